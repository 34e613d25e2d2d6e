package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;

/**
 * Turns a multi-label instance into a dense one-versus-rest labeling over every target index.
 */
public class SetLabelingPipe extends Pipe {

	private static final long serialVersionUID = 1L;

	public static final int POS_VALUE = 1;	// labeled examples should receive a value of 1
	public static final int NEG_VALUE = 0; // unlabeled examples should receive a value of 0
	int lblIndex; // index of the class label to be trained
	int[] lblIndicies;
	double[] lblVals, negLblVals;
	LabelAlphabet targets;

	public SetLabelingPipe(LabelAlphabet targets, Alphabet features, String label) {
		super(features, targets);
		this.targets = targets;
		lblIndex = targets.lookupIndex(label);
		// An unknown label fails here at construction rather than later during piping.
		if (lblIndex == -1)
			throw new IllegalArgumentException("Label \"" + label + "\" is not in target alphabet!");
		int numLbls = targets.size();
		
		// positive and negative example label indices and values
		lblIndicies = new int[numLbls];
		lblVals = new double[numLbls];
		negLblVals = new double[numLbls];
		// With 3 labels and lblIndex 1, lblVals is {0, 1, 0} and negLblVals is {0, 0, 0}; both use
		// lblIndicies {0, 1, 2}.
		for (int i = 0; i < numLbls; i++) {
			lblIndicies[i] = i;
			negLblVals[i] = NEG_VALUE;
			lblVals[i] = (i == lblIndex) ? POS_VALUE : NEG_VALUE;
		}
	}

	/**
	 * Inspects the current instance for the label of interest: if it's there, the positive
	 * example data (lblVals) is set, and the negative example data (negLblVals) is used otherwise.
	 */
	@Override
	public Instance pipe(Instance carrier) {
		// The incoming labeling must be a LabelVector. Only the presence of the index counts; its
		// value in the old labeling is ignored.
		LabelVector oldLabeling = (LabelVector) carrier.getLabeling();
		// The carrier is left unchanged. A new instance with the same data, name and source
		// carries the new labeling.
		Instance newCarrier = new Instance(carrier.getData(), null,
				carrier.getName(), carrier.getSource());
		
		// determine if the label in question is present in this instance's labeling
		int[] lblIndices = oldLabeling.getIndices(); // captures all the labels
		for (int i = 0; i < lblIndices.length; i++) {
			if (lblIndices[i] == lblIndex) { // label found
				System.out.println("(+)lblIndex: " + lblIndex + "\t" + carrier.getName());
				newCarrier.setLabeling(new LabelVector(targets, lblIndicies, lblVals));
				return newCarrier;
			}
		}
		
		System.out.println("(-)lblIndex: " + lblIndex + "\t" + carrier.getName());
		newCarrier.setLabeling(new LabelVector(targets, lblIndicies, negLblVals));

		return newCarrier;
	}
}
