package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.classify.Classifier;
import cc.mallet.classify.ClassifierTrainer;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.LabelVector;

import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;

import java.util.concurrent.ExecutorService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Trains a single classifier on a flattened list in which each instance is repeated once per
 * correct label.
 */
public class MultiClassTrainerForOneClassifier {

	private static Logger log = Logger.getLogger(MultiClassTrainerForOneClassifier.class);

	public ClassifierTrainer<?> trainer;
	public InstanceList superList;
	public Evaluator eval;
	public LabelAlphabet targets;
	private ExecutorService trainPool;

	public MultiClassTrainerForOneClassifier(Pipe instancePipe, ClassifierTrainer<?> trainer, Evaluator eval) {
		log.setLevel(Level.INFO);

		// 10000 is only the initial capacity; the list grows beyond it.
		superList = new InstanceList(instancePipe, 10000);
		targets = (LabelAlphabet) instancePipe.getTargetAlphabet();
		this.trainer = trainer;
		this.eval = eval;
	}

	public String instance2String(Instance inst) {
		StringBuilder sb = new StringBuilder();
		// Print out the instance label and its data
		sb.append("\n" + inst.getName() + " --> " + inst.getLabeling());

		// The data must be a FeatureVector whose alphabet entries are Strings, or these casts
		// throw.
		FeatureVector fv = (FeatureVector) inst.getData();
		int numLocs = fv.numLocations();
		int[] indicies = fv.getIndices();
		double[] values = fv.getValues();
		int index;
		double value;

		for (int i = 0; i < numLocs; i++) {
			// Get the next feature index, name, and value
			index = indicies[i];
			String context = (String) inst.getDataAlphabet().lookupObject(index);
			value = values[i];

			// Print out the all the features of the instance with context
			sb.append("\t\t" + context + " : " + value + "\n");
		}

		return sb.toString();
	}

	/**
	 * Builds one single-label example for each correct label of each training instance, collects
	 * them in the super list and trains the single classifier on it.
	 */
	public Classifier train(InstanceList trainingSet) {
		// ------- Preparing Super List of training instances and training classifier --------------
		// Preparing super list
		for (Instance inst : trainingSet) {
			// The instance name must be the String entity key, because the evaluator is asked for
			// that entity's correct labels.
			String entity = (String) inst.getName();
			log.debug(entity);
			// An entity with three correct labels adds three instances, and one with none adds
			// nothing. superList is never cleared, so every call appends to what earlier calls
			// added.
			for (String label : eval.correctLabels(entity)) {
				Instance newInstance = makeSingleExample(inst, label, targets); // convert multiple labels to single label
				if (log.isDebugEnabled())
					log.debug(label + "\n" + instance2String(newInstance));
				superList.add(newInstance);
			}
		}

		// Training on Super List
		log.info("Training on SUPER LIST, size= " + superList.size());
		// A null trainer ends in a RuntimeException whose message carries the original exception's
		// text.
		if (trainer == null) {
			try {
				throw new RuntimeException("trainer Y U NULL?");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
		}
		return trainer.train(superList);
	}

	/**
	 * Creates a new instance with the same data, name and source as the given one, labeled only with
	 * the given label. Throws if the given label is not part of the instance's labeling.
	 * @param inst
	 * @param label
	 * @param targets
	 * @return the single-label instance
	 */
  public static Instance makeSingleExample(Instance inst, String label, LabelAlphabet targets){
  	// The instance's labeling must be a LabelVector.
  	LabelVector oldLabeling = (LabelVector) inst.getLabeling();
		int[] oldLblIndices = oldLabeling.getIndices(); // captures all the labels
		double[] oldLblValues = oldLabeling.getValues();
		
		int lblIndex = targets.lookupIndex(label);
		Label l = targets.lookupLabel(lblIndex); 
		int[] lblIndices = { lblIndex }; // index of the given label
		double[] lblValues = null;
		// The new instance shares the data, name and source of the original and carries only the
		// single Label.
		Instance newInstance = new Instance(inst.getData(), l, inst.getName(), inst.getSource());
		
		// This loop only checks that the label's index appears in the old labeling; the value it
		// finds is not put on the new instance.
		for (int i = 0; i < oldLblIndices.length; i++) {
			if (oldLblIndices[i] == lblIndex) {
				lblValues = new double[] { oldLblValues[i] };
				break;
			}
		}
		
		if (lblValues == null)
			throw new RuntimeException("Label values for instance \"" + inst +	"\" are null!!!");
			
		return newInstance;
  }
}
