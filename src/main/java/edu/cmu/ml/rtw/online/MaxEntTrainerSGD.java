/*
 * Trains a MALLET MaxEnt classifier by stochastic gradient ascent on log-likelihood, one instance
 * at a time. train shuffles the instances each pass, updates the classifier after every instance
 * with a step size that shrinks as 1/t, and stops when a pass's total log-likelihood changes by
 * less than 0.001 or the iteration budget runs out. Parameters live in the classifier as one flat
 * array with a row per label and a trailing default-feature column; each step reads them, adds a
 * gradient and writes them back.
 */
package edu.cmu.ml.rtw.online;

import cc.mallet.classify.Boostable;
import cc.mallet.classify.ClassifierTrainer;
import cc.mallet.classify.MaxEnt;
import cc.mallet.types.Alphabet;
import cc.mallet.types.AlphabetCarrying;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.LabelAlphabet;
import cc.mallet.types.Labeling;
import cc.mallet.types.MatrixOps;
import cc.mallet.util.MalletLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

public class MaxEntTrainerSGD extends ClassifierTrainer<MaxEnt>
	implements ClassifierTrainer.ByInstanceIncrements<MaxEnt>, Boostable, AlphabetCarrying 
{
	private static Logger logger = MalletLogger.getLogger(MaxEntTrainerSGD.class.getName());
  	
	/**
	 * Together these set the step size schedule, learningRate = 1/(lambda*t), with t incremented
	 * once per instance.
	 */
	protected double t;
	protected double lambda;
	
	protected double learningRate = 0.005;
	protected double gaussianPriorVariance = 1.0;
	protected int iterationCount = 0;
	protected MaxEnt classifier;
	protected Alphabet dict;
	protected LabelAlphabet ldict;
	private int numLabels, numFeatures, defaultFeatureIndex;


	public MaxEntTrainerSGD (MaxEnt initialClassifier) {
		classifier = initialClassifier;
		dict = classifier.getAlphabet();
		ldict = classifier.getLabelAlphabet();
		numLabels = ldict.size();
		// One column per feature plus a default feature that acts as a bias at the last index.
		numFeatures = dict.size() + 1;
		defaultFeatureIndex = numFeatures - 1;
	}

	/**
	 * Leaves classifier null; the first train call builds one from the training set with all-zero
	 * parameters, and trainIncremental(Instance) needs a classifier to exist already.
	 */
	public MaxEntTrainerSGD() { }

	public MaxEnt getClassifier() { return classifier; }

	public double getLearningRate ( ) {
		return learningRate;
	}

	public void setLearningRate ( double r) {
		learningRate = r;
	}

	public double getGaussianPriorVariance ( ) {
		return gaussianPriorVariance;
	}

	public void setGaussianPriorVariance ( double gpv) {
		gaussianPriorVariance = gpv;
	}

	public MaxEnt train (InstanceList trainingSet) {
		// With Integer.MAX_VALUE iterations this runs until the log-likelihood converges.
		return train (trainingSet, Integer.MAX_VALUE);
	}

	public MaxEnt train (InstanceList trainingSet, int numIterations) {
		if (classifier == null) {
			dict = trainingSet.getAlphabet();
			ldict = (LabelAlphabet)trainingSet.getTargetAlphabet();
			numLabels = ldict.size();
			numFeatures = dict.size() + 1;
			defaultFeatureIndex = numFeatures - 1;
			classifier = new MaxEnt(trainingSet.getPipe(),new double[numLabels * numFeatures]);
		}
		assert(classifier.alphabetsMatch(trainingSet));

		// t starts at 1/(lambda*learningRate), so the first step uses the current rate and later
		// steps decay; e.g. 100 instances and rate 0.005 give t = 20000, and after one pass t =
		// 20100 and the rate is about 0.004975. The field keeps the decayed value, so a later
		// train call starts from it.
		lambda = 1.0 / ((double) trainingSet.size());
		t = 1.0 / (lambda*learningRate);

		// Allocate some memory before we get started
		ArrayList<Integer> trainingIndices = new ArrayList<Integer>(trainingSet.size());
		for (int i = 0; i < trainingSet.size(); i++) {
			// Initialize trainingIndices so that we can shuffle, rather than recreate, the list each iteration.
			trainingIndices.add(i);
		}
		double totalLL = 0;
		double oldLL = Double.NEGATIVE_INFINITY;
		while (numIterations-- > 0) {
			iterationCount++;

			Collections.shuffle(trainingIndices);

			totalLL = 0;
			Instance inst;
			for (int i = 0; i < trainingSet.size(); i++) {
				learningRate = 1/(lambda*t);
				inst = trainingSet.get(trainingIndices.get(i));
				totalLL += trainIncrementalLikelihood(inst, trainingSet.getInstanceWeight(trainingIndices.get(i)));
				t += 1;
			}
			// The printed index is the count of iterations still remaining.
			System.err.println ("loglikelihood[" + numIterations +"] = "+totalLL);

			// Are we converged?
			if (Math.abs(totalLL - oldLL) < 1e-3) {
				break;
			} else {
				oldLL = totalLL;
			}

			Runtime.getRuntime().gc();
		}

		return classifier;
	}

	public MaxEnt trainIncremental(InstanceList trainingSet) {
		train(trainingSet, 1);
		return classifier;
	}

	public MaxEnt trainIncremental (Instance inst) {
		trainIncrementalLikelihood(inst);
		return classifier;
	}

	/** Train on one instance */
	private double trainIncrementalLikelihood(Instance inst) {
		return trainIncrementalLikelihood(inst, 1.0);
	}

	private double trainIncrementalLikelihood (Instance instance, double instanceWeight)
	{
		Labeling labeling = instance.getLabeling();
		// Unlabeled instances add nothing and leave the parameters unchanged.
		if (labeling == null) return 0;
		double[] scores = new double[numLabels];
		classifier.getClassificationScores(instance, scores);
		FeatureVector fv = (FeatureVector) instance.getData();
		int li = labeling.getBestIndex();
		double singleLL = instanceWeight * Math.log(scores[li]);
		if (Double.isNaN(singleLL)) {
			logger.fine ("MaxEntTrainer: Instance "+instance.getName() +
					"has NaN value. log(scores)= " + Math.log(scores[li]) +
					" scores = " + scores[li] +
					" has instance weight = " + instanceWeight);
		}
		// An infinite value means the true label scored 0; the instance is skipped, adding 0 and
		// changing no parameters.
		if (Double.isInfinite(singleLL)) {
			logger.warning ("Instance "+instance.getName() +
			" has infinite value; skipping");
			return 0;
		}
		double[] params = classifier.getParameters();
		double[] gradient = new double[params.length];
		// The true label's row gains its features times weight. The loop below subtracts
		// each label's features times weight*score and skips labels whose score is 0.
		MatrixOps.rowPlusEquals (gradient, numFeatures, li, fv, instanceWeight);
		// That cell is still zero here, because feature indices stop below the default-feature
		// column.
		gradient[numFeatures*li + defaultFeatureIndex] = instanceWeight;

		for (int si = 0; si < numLabels; si++) {
			if (scores[si] == 0) continue;
			assert(!Double.isInfinite(scores[si]));
			MatrixOps.rowPlusEquals (gradient, numFeatures, si, fv, -instanceWeight*(scores[si]));
			gradient[numFeatures*si + defaultFeatureIndex] += - (instanceWeight
					* (scores[si]));
		}            

		// Adds learningRate times the gradient, an ascent step, and setParameters stores the
		// result back in the classifier.
		MatrixOps.plusEquals(params, gradient, learningRate);
		classifier.setParameters(params);
		return singleLL;
	}

	public Alphabet getAlphabet() { return dict; }
	public Alphabet[] getAlphabets() { return new Alphabet[] { dict, ldict }; }

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append ("MaxEntTrainerSGD");
		if (gaussianPriorVariance != 0.0)
			buf.append(",gaussianPriorVariance="+gaussianPriorVariance);
		return buf.toString();
	}

}
