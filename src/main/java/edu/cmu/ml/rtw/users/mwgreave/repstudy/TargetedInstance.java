package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;

/**
 * Instance that can be built as a copy of the data, target, name and source of another instance.
 */
public class TargetedInstance extends Instance {

	private static final long serialVersionUID = 1L;

	public TargetedInstance(Object data, Object target, Object name, Object source) {
		super(data, target, name, source);
	}
	
	/**
	 * Builds the new instance from the other instance's data, target, name and source as they are.
	 */
	public TargetedInstance(Pipe instancePipe, Instance inst) {
		super(inst.getData(), inst.getTarget(), inst.getName(), inst.getSource());
	}
}
