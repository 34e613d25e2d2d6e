/*
 * A MALLET Pipe stage that takes an Instance whose data is already a FeatureVector and returns the
 * same carrier unchanged; the no-argument constructor supplies a fresh, empty data alphabet.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class ContextFrequencyAndUniqunessFilters extends Pipe {

	private static final long serialVersionUID = 1L;
	
	protected Logger log = Logger.getLogger(ContextFrequencyAndUniqunessFilters.class);

	
	public ContextFrequencyAndUniqunessFilters() {
		this(new Alphabet());
	}
	
	public ContextFrequencyAndUniqunessFilters(Alphabet dataDict) {
		super(dataDict, new LabelAlphabet());

		log.setLevel((Level) Priority.INFO);
	}	
		
	public Instance pipe(Instance carrier) {	
		// The cast throws ClassCastException unless an earlier pipe has already turned the data
		// into a FeatureVector.
		FeatureVector fv = (FeatureVector) carrier.getData();
		int numFeatures = fv.numLocations();
		
		int i=0;
		for (; i < numFeatures; ++i) {
			
		}
		
		return carrier;
	}
}
