package edu.cmu.ml.rtw.online;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import com.google.common.collect.HashMultimap;

import edu.cmu.ml.rtw.kb.RTWValue;

import java.text.DecimalFormat;
import java.util.Collection;

/**
 * Base for per-label online classifiers that share label and feature alphabets, learning rates and
 * constraint maps.
 */
public abstract class OnlineMultiTaskClassifier {

    /**
     * Six-decimal format used when writing parameter dumps.
     */
    protected DecimalFormat df = new DecimalFormat("0.000000");

    protected String name = "generic";

    //Default learning rates.
    protected double lambdaEM = 0.1d;
    /**
     * Each lambda weights one kind of semi-supervised update. All three default to 0.1.
     */
    protected double lambdaMT = 0.1d;
    protected double lambdaMV = 0.1d;

    /**
     * Subclasses size their per-label storage from this alphabet at construction.
     */
    protected Alphabet labelAlphabet; //Output dimensions
    protected Alphabet featureAlphabet; //Input dimensions
    /**
     * May differ from featureAlphabet.size() when passed explicitly.
     */
    protected int featureSetSize;

    //constraints
    protected HashMultimap<Integer, Integer> parentConstraints; // Category -> parent categories
    /**
     * Any of these maps may be null until a setter is called. Users must check for null before
     * reading them.
     */
    protected HashMultimap<Integer, Integer> childConstraints; // Category -> child categories
    protected HashMultimap<Integer, Integer> mutexConstraints;
    /**
     * The sign of each value picks the positive or negative side. The absolute value is the label
     * index.
     */
    protected HashMultimap<Integer, Integer> featureLabelConstraints;// feature index -> signed label indices

    public OnlineMultiTaskClassifier(Alphabet labelAlphabet, Alphabet featureAlphabet) {
        // A null featureAlphabet fails here, before any subclass check runs.
        this(labelAlphabet, featureAlphabet, featureAlphabet.size());
    }

    public OnlineMultiTaskClassifier(Alphabet labelAlphabet, Alphabet featureAlphabet, int featureSetSize) {
        this.labelAlphabet = labelAlphabet;
        this.featureAlphabet = featureAlphabet;
        this.featureSetSize = featureSetSize;
    }

    /**
     * Predict output scores. The predictions do not have an
     * a priori meaning. They more or less rely on the margin,
     * but this may not be meaningful for all classifiers. As
     * always, refer to the specific implementation to confirm
     * how to interpret the output.
     * @param instance
     * @return
     */
    public abstract double[] classify(FeatureVector instance);

    /**
     * Predict output one dimension. The prediction does not have an
     * a priori meaning. It more or less relies on the margin,
     * but this may not be meaningful for all classifiers. As
     * always, refer to the specific implementation to confirm
     * how to interpret the output.
     * @param instance
     * @param labelIndex
     * @return
     */
    public abstract double classify(FeatureVector instance, int labelIndex);

    /**
     * Predict output as itemized by the input label name. The prediction does not have an
     * a priori meaning. It more or less relies on the margin,
     * but this may not be meaningful for all classifiers. As
     * always, refer to the specific implementation to confirm
     * how to interpret the output.
     * @param instance
     * @param label
     * @return
     */
    public double classify(FeatureVector instance, String label) {
        // Mallet's lookupIndex can add an unseen label to a growing alphabet. The resulting index
        // then lies past arrays sized at construction.
        return classify(instance, labelAlphabet.lookupIndex(label));
    }

    /**
     * Update the model with labeled data for some set of outputs.
     * @param instance
     * @param posLabels
     * @param negLabels
     */
    public abstract void labeledUpdate(FeatureVector instance, int[] posLabels, int[] negLabels);

    /**
     * Update the model with labeled data for some set of outputs.
     *
     * This variant simply uses the RTWValue's as opposed to indices.
     * @param instance
     * @param posLabels
     * @param negLabels
     */
    public void labeledUpdate(FeatureVector instance, Collection<RTWValue> posLabels, Collection<RTWValue> negLabels) {
        // Converts label values to indices through their string form, keeping the iteration order
        // of each collection.
        int[] positives = new int[posLabels.size()];
        int[] negatives = new int[negLabels.size()];
        int pi = 0;
        for (RTWValue label : posLabels) {
            positives[pi] = labelAlphabet.lookupIndex(label.asString());
            pi++;
        }
        int ni = 0;
        for (RTWValue label : negLabels) {
            negatives[ni] = labelAlphabet.lookupIndex(label.asString());
            ni++;
        }
        this.labeledUpdate(instance, positives, negatives);
    }

    /**
     * This performs a single SSL update according to classic EM. The "lambda"
     * value weights the strength of the SSL. In the simplest case, "lambda"
     * can be treated as a confidence measure for the model's predictions.
     * @param instance
     */
    public abstract void emSSLUpdate(FeatureVector instance);

    /**
     * This performs a single SSL update according to multi-task learning. The "lambda"
     * value weights the strength of the SSL. In this case, "lambda" should likely be
     * a constant value that controlls the strength of constraints within the models.
     *
     * The "instance" parameter is needed to provide the predictions from other models
     * encoded within this one. The ordering is not guaranteed and likely unspecified.
     * It should also be noted that this model does not "know" other model identities in
     * any capacity.
     * @param instance
     */
    public abstract void multiTaskSSLUpdate(FeatureVector instance);

    /**
     * This performs a single SSL update according to multi-view learning. The
     * "lambda" value weights the strength of the SSL. In this case, "lambda"
     * should likely be a constant value that controls the strength of
     * correlation between models on identical features.
     *
     * The "instance" parameter is needed to provide the predictions from other models
     * encoded within this one. The ordering is not guaranteed and likely unspecified.
     * It should also be noted that this model does not "know" other model identities in
     * any capacity.
     * @param instance
     * @param otherPredictions
     */
    public abstract void multiViewSSLUpdate(FeatureVector instance, double[] otherPredictions);


    /**
     * Returns the score assigned to a feature conditioned on a label. This is intended
     * mostly as a direct check of the model parameters, though it may be useful for other
     * metrics such as feature pruning.
     * @param fi
     * @param li
     * @return
     */
    public abstract double getFeatureLabelScore(int fi, int li);

    /**
     * Dumps all parameter estimates.
     * @param outputDir
     * @param id
     */
    public abstract void parameterDump(String outputDir, int id);

    public HashMultimap<Integer, Integer> getParentConstraints() {
        return parentConstraints;
    }

    public void setParentConstraints(HashMultimap<Integer, Integer> parentConstraints) {
        this.parentConstraints = parentConstraints;
    }

    public HashMultimap<Integer, Integer> getChildConstraints() {
        return childConstraints;
    }

    public void setChildConstraints(HashMultimap<Integer, Integer> childConstraints) {
        this.childConstraints = childConstraints;
    }

    public HashMultimap<Integer, Integer> getMutexConstraints() {
        return mutexConstraints;
    }

    public void setMutexConstraints(HashMultimap<Integer, Integer> mutexConstraints) {
        this.mutexConstraints = mutexConstraints;
    }

    public HashMultimap<Integer, Integer> getFeatureLabelConstraints() {
        return featureLabelConstraints;
    }

    public void setFeatureLabelConstraints(HashMultimap<Integer, Integer> featureLabelConstraints) {
        this.featureLabelConstraints = featureLabelConstraints;
    }

    public double getLambdaEM() {
        return lambdaEM;
    }

    public void setLambdaEM(double lambdaEM) {
        this.lambdaEM = lambdaEM;
    }

    public double getLambdaMT() {
        return lambdaMT;
    }

    public void setLambdaMT(double lambdaMT) {
        this.lambdaMT = lambdaMT;
    }

    public double getLambdaMV() {
        return lambdaMV;
    }

    public void setLambdaMV(double lambdaMV) {
        this.lambdaMV = lambdaMV;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
