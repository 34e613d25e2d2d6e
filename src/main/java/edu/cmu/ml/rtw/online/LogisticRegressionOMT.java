/*
 * Online logistic regression with one sigmoid output per label, trained by per-instance gradient
 * steps on a label-by-feature weight matrix whose last column is a bias. classify scores every
 * label and adds the feature-label priors once, on its first call. Each update method (supervised,
 * EM-style, mutual-exclusion and multi-view) first computes all predictions, then takes gradient
 * steps on selected label rows, then calls regularize with its weight. Shrinkage is periodic: step
 * weights accumulate and L2 decay fires only once they pass l2Period. Parameters can be inspected,
 * dumped to text or replaced.
 */
package edu.cmu.ml.rtw.online;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.RankedFeatureVector;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LogisticRegressionOMT extends OnlineMultiTaskClassifier {

	private double learningRate = 0.5;
	private double featurePrior = 2;
	private double negativeScale = 1;

	private int l2Period = 100;
	private double l2Variance = 1;
	private double l2Gravity = 0.01;
	/**
	 * Sum of update weights since the last shrink; it is a double because semi-supervised updates
	 * add fractional lambda weights.
	 */
	private double numSteps = 0;

	/**
	 * The extra final column, at index bias, holds each label's intercept.
	 */
	private double[][] params; // label index, feature index
	private int bias;

	// vars used by OMT/OSSL code
	private double minMutexValue = 0.6;
	private double minMultiViewValue = 0.85;

	/**
	 * Set once the priors have been added, so they are applied only on the first classification.
	 */
	private boolean featurePriors = false;

	static Logger log = Logger.getLogger(LogisticRegressionOMT.class); 

	/**
	 * Constructor
	 * 
	 * @param lres Label set (act as rows of parameter matrix)
	 * @param fres Features set (columns of matrix)
	 * @throws Exception
	 */
	public LogisticRegressionOMT(Alphabet lres, Alphabet fres) throws Exception {
		this(lres, fres, fres.size());
	}

	public LogisticRegressionOMT(Alphabet lres, Alphabet fres, int featureSetSize) throws Exception {
		super(lres, fres, featureSetSize);
		if (lres == null || lres.size() == 0 || fres == null || featureSetSize == 0) {
			throw new Exception("The provided alphabets are not initialized correctly.");
		}

		// The bias sits just past the features; e.g. 1000 features gives feature columns 0..999
		// and the bias at column 1000.
		bias = featureSetSize;
		params = new double[lres.size()][featureSetSize + 1];
	}


	@Override
	public double[] classify(FeatureVector instance) {
		double[] scores = new double[labelAlphabet.size()];
		for (int li=0; li < scores.length; li++) {
			scores[li] = classify(instance, li);
		}
		return scores;
	}
	
	/**
	 * Returns the sigmoid of the bias plus the dot product of the instance's stored entries with
	 * row li; e.g. a logit of 0 gives 0.5.
	 */
	public double classify(FeatureVector instance, int li) {
		doFeaturePriors();
		double lwi = params[li][bias];
		for (int fvi = 0; fvi < instance.numLocations(); fvi++) {
			int fi = instance.indexAtLocation(fvi);
			lwi += instance.value(fi)*params[li][fi];
		}

		return (1.0 / (1 + Math.exp(-lwi)));
	}

	@Override
	public void labeledUpdate(FeatureVector instance, int[] posLabels, int[] negLabels) {
		// All predictions are computed before any step, so every label's update uses the same
		// pre-update scores.
		double[] preds = classify(instance);

		//treat positives
		for (int pi : posLabels) {
			gradientUpdate(1, preds[pi], pi, instance);
		}
		for (int ni : negLabels) {
			gradientUpdate(0, preds[ni], ni, instance, negativeScale);
		}
		regularize(1);
	}


	/**
	 * Reads featureLabelConstraints as feature index to signed label indices: a positive entry
	 * adds featurePrior to that label's weight for the feature, and a negative one subtracts it
	 * from the row at its absolute value; e.g. -3 lowers params[3][fi] by 2 with the default
	 * prior.
	 */
	private void doFeaturePriors() {
		if (!featurePriors) {
			if (!(featureLabelConstraints == null || featureLabelConstraints.isEmpty())) {
				for (int fi : featureLabelConstraints.keySet()) {
					for (int li : featureLabelConstraints.get(fi)) {
						int liAbs = Math.abs(li);
						int sign = liAbs == li ? 1 : -1; 
						params[liAbs][fi] += sign*featurePrior;
					}
				}
			}
			featurePriors = true;
		}
	}

	/**
	 * Decay fires only once the accumulated weight exceeds l2Period; each weight then moves toward
	 * zero by numSteps*l2Gravity*learningRate/l2Variance of itself. With defaults and numSteps 101
	 * that is 101*0.01*0.5/1 = 0.505, about half of each weight.
	 */
	private void regularize(double weight) {
		numSteps += weight;
		if (numSteps > l2Period) {
			double before = 0;
			double after = 0;
			for (int li=0; li<params.length; li++) {
				for (int fi=0; fi<params[li].length; fi++) {
					double prior = fi == bias ? 0 : 0;
					before += params[li][fi]*params[li][fi];
					params[li][fi] += numSteps*l2Gravity*learningRate*(prior - params[li][fi])/l2Variance;
					after += params[li][fi]*params[li][fi];
				}
			}
			numSteps = 0.0;
			log.info("L2 regularization (" + name + "): " + Math.sqrt(before) + " --> " + Math.sqrt(after) +
					" (" + featureAlphabet.size() + " features)");
		}
	}

	private void gradientUpdate(double target, double pred, int li, FeatureVector instance) {
		gradientUpdate(target, pred, li, instance, 1);
	}

	private void gradientUpdate(double target, double pred, int li, FeatureVector instance, double weight) {
		// Gradient of squared error through the sigmoid; e.g. target 1 and pred 0.5 give
		// 2*0.5*0.5*0.5 = 0.25, so with learning rate 0.5 and weight 1 the step is 0.125 times
		// each feature value.
		double deltaErr = 2 * (target - pred) * pred * (1 - pred);
		double direction = weight * learningRate * deltaErr;
		params[li][bias] += direction;

		for (int fi=0; fi < params[li].length; fi++) {
			double delta = direction * instance.value(fi);
			params[li][fi] += delta;
		}
	}

	/**
	 * Each label is pushed toward 1 with weight lambdaEM*p and toward 0 with weight
	 * lambdaEM*(1-p), p being its own prediction; e.g. p = 0.9 puts nine times more weight on the
	 * positive step.
	 */
	@Override
	public void emSSLUpdate(FeatureVector instance) {
		double[] preds = classify(instance);
		for (int li=0; li < preds.length; li++) {
			gradientUpdate(1, preds[li], li, instance, lambdaEM*preds[li]); // mass on true label
			gradientUpdate(0, preds[li], li, instance, lambdaEM*(1-preds[li])); // mass on not true
		}
		regularize(lambdaEM);
	}
	
	/**
	 * For each pair of mutually exclusive labels both predicted at or above 0.6, lowers each
	 * label's score in proportion to the other's. Skipping mi <= li means a pair is handled only
	 * from its lower-indexed label.
	 */
	@Override
	public void multiTaskSSLUpdate(FeatureVector instance) {
		double[] preds = classify(instance);
		for (int li=0; li < preds.length; li++) {
			if (preds[li] < minMutexValue) continue; // We're only triggering constraints on those guesses that are sufficiently confident

			for(int mi : mutexConstraints.get(li)) {
				if ((mi <= li) || (preds[mi] < minMutexValue)) continue;
				mutexGradientUpdate(preds[mi], preds[li], li, instance, lambdaMT);
				mutexGradientUpdate(preds[li], preds[mi], mi, instance, lambdaMT);
			}
		}
		regularize(lambdaMT);
	}

	private void mutexGradientUpdate(double other, double pred, int li, FeatureVector instance, double weight) {
		// Non-positive for predictions in [0,1], so this step only lowers the logit; e.g. other
		// 0.8 and pred 0.7 give -0.8*0.7*0.3 = -0.168.
		double deltaErr = -1* other * pred * (1-pred);
		double direction = weight * learningRate * deltaErr;
		params[li][bias] += direction;

		for (int fi=0; fi < params[li].length; fi++) {
			double delta = direction * instance.value(fi);
			params[li][fi] += delta;
		}
	}

	/**
	 * A label is updated only when this classifier is confident either way, predicting at least
	 * 0.85 or at most 0.15; the other view's prediction then serves as a soft target for a step
	 * weighted by lambdaMV.
	 */
	@Override
	public void multiViewSSLUpdate(FeatureVector instance, double[] otherPredictions) {
		double[] preds = classify(instance);
		for (int li=0; li < otherPredictions.length; li++) {
			if ((preds[li] < minMultiViewValue) && (1-preds[li] < minMultiViewValue)) {
				continue; // We have to have high confidence in at least one classification to give a bias update
			}
			gradientUpdate(otherPredictions[li], preds[li], li, instance, lambdaMV);
		}
		regularize(lambdaMV);
	}

	@Override
	public double getFeatureLabelScore(int fi, int li) {
		return params[li][fi];
	}

	@Override
	public void parameterDump(String outputDir, int iterationID) {
		// E.g. iteration 7 writes 00007.<name>.lr.params.txt in outputDir; if the file cannot be
		// opened, the stack trace is printed and nothing is written.
		String path = outputDir + File.separator + String.format("%05d", iterationID) + "." + name + ".lr.params.txt"; 
		try {
			PrintWriter output = new PrintWriter(path);
			for (int li=0; li<labelAlphabet.size(); li++) {
				output.print(labelAlphabet.lookupObject(li));

				// Top-weighted features for this label
				Map<String, Double> topFeatures = topFeatures(li);
				for (String feature : topFeatures.keySet()) {
					output.print("\t" + feature + ":" + df.format(topFeatures.get(feature)));
				}
				output.println();
			}
			output.println();
			output.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the bias under "<BIAS>" plus up to 50 top-ranked features for the label; only the
	 * first featureAlphabet.size() columns are ranked, so the bias column stays out of the
	 * ranking.
	 */
	public Map<String, Double> topFeatures(int labelIndex) {
		Map<String, Double> ret = Maps.newHashMap();

		ret.put("<BIAS>", params[labelIndex][bias]);
		double[] featureParams = new double[featureAlphabet.size()];
		System.arraycopy(params[labelIndex], 0, featureParams, 0, featureParams.length);

		RankedFeatureVector rfv = new RankedFeatureVector(featureAlphabet, featureParams);
		for (int rank=0; rank < 50 && rank < featureParams.length; rank ++) {
			ret.put((String) rfv.getObjectAtRank(rank), rfv.getValueAtRank(rank));
		}
		return ret;
	}

	/**
	 * Scores each feature present in fv by its value times this label's weight, so the sign shows
	 * whether it raised or lowered the prediction, and lists the top numFeatures as name:score
	 * pairs separated by two spaces.
	 */
	public String provenance(FeatureVector fv, int labelIndex, int numFeatures) {
		int[] indices = fv.getIndices();
		double[] polarities = new double[indices.length]; // polarity of feature impact
		for (int fvi=0; fvi<polarities.length; fvi++) {
			int fi = indices[fvi];
			polarities[fvi] = fv.value(fi) * getFeatureLabelScore(fi, labelIndex);
		}
		RankedFeatureVector patterns = new RankedFeatureVector(fv.getAlphabet(),indices,polarities);

		StringBuffer sb = new StringBuffer();
		for (int rank=0; rank < Math.min(numFeatures, patterns.numLocations()); rank++) {
			sb.append(patterns.getObjectAtRank(rank)+":"+df.format(patterns.getValueAtRank(rank)) + "  ");
		}
		return sb.toString();
	}

	public double[][] getParams() {
		return params;
	}

	/**
	 * Keeps the given array itself, and the shape checks run only when assertions are enabled.
	 */
	public void setParams(double[][] params) {
		assert (params.length == this.params.length);
		assert (params[0].length == this.params[0].length);
		this.params = params;
	}

	public double getLearningRate() {
		return learningRate;
	}

	public void setLearningRate(double learningRate) {
		this.learningRate = learningRate;
	}

	public double getFeaturePrior() {
		return featurePrior;
	}

	public void setFeaturePrior(double featurePrior) {
		this.featurePrior = featurePrior;
	}

	public double getNegativeScale() {
		return negativeScale;
	}

	public void setNegativeScale(double negativeScale) {
		this.negativeScale = negativeScale;
	}

	public double getL2Variance() {
		return l2Variance;
	}

	public void setL2Variance(double l2Variance) {
		this.l2Variance = l2Variance;
	}

	public int getL2Period() {
		return l2Period;
	}

	public void setL2Period(int l2Period) {
		this.l2Period = l2Period;
	}

	public double getL2Gravity() {
		return l2Gravity;
	}

	public void setL2Gravity(double l2Gravity) {
		this.l2Gravity = l2Gravity;
	}
}
