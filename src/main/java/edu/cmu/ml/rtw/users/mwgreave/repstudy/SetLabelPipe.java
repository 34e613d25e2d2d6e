package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.Label;

import java.util.Collection;

/**
 * Sets the target of an instance to the given label if present, otherwise to "negative".
 */
public class SetLabelPipe extends Pipe {

	private static final long serialVersionUID = 1L;
	protected String label;
	
	public SetLabelPipe(String label) {
		this.label = label;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Instance pipe(Instance carrier) {
		// The target must be a Label whose entry is a Collection of Strings. It is replaced by a
		// plain String, either the label itself or "negative".
		Label target = (Label) carrier.getTarget();
		Collection<String> labels = (Collection<String>) target.getEntry();
		if (labels.contains(label))
			carrier.setTarget(label);
		else
			carrier.setTarget("negative");
		return carrier;
	}
}
