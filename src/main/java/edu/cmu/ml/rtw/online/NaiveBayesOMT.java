/*
 * Keeps a naive Bayes model for each label as tables of smoothed positive and negative counts, and
 * turns them into a logistic probability per label. Labeled updates add hard counts, with
 * negatives at reduced weight. The EM and multi-view updates add soft counts, weighted by a
 * probability and a lambda. A score is the bias log-odds plus, for each present feature, its value
 * times its log-ratio of positive to negative count shares. Feature-label constraints become
 * pseudo-counts once, on the first classify call, so they must be set before that call.
 */
package edu.cmu.ml.rtw.online;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.RankedFeatureVector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class NaiveBayesOMT extends OnlineMultiTaskClassifier {

    /**
     * Used only by the constructor to seed every count cell, so setSmoothing afterwards does not
     * change counts already built.
     */
    private double smoothing = 1.0d;
    private double alpha = 50.0d;
    /**
     * Weight applied to negative labels in labeledUpdate, so a negative example adds half the
     * count of a positive one.
     */
    private double negativeScale = 0.5d;
    /**
     * Indexed [label][slot][outcome]. Slots below featureSetSize hold feature counts, slot bias
     * holds the label's prior counts and slot denom holds the label's totals over all features.
     * Outcome 1 is positive evidence and 0 is negative.
     */
    private double[][][] params; //[label][feature]
    private int bias;
    private int denom; //[label] [n1, n0] <- priors, [feature] [n1, n0] <- feature stats

    private boolean featurePriors = false;

    public NaiveBayesOMT(Alphabet labelAlphabet,
                         Alphabet featureAlphabet) throws Exception {
        this(labelAlphabet, featureAlphabet, featureAlphabet.size());
    }

    public NaiveBayesOMT(Alphabet labelAlphabet,
                         Alphabet featureAlphabet,
                         int featureSetSize) throws Exception {
        super(labelAlphabet, featureAlphabet, featureSetSize);
        if (labelAlphabet == null || labelAlphabet.size() == 0 ||
            featureAlphabet == null || featureSetSize == 0)
            throw new Exception("The provided alphabets are not initialized correctly.");
        // Example: featureSetSize 3 gives bias slot 3 and denom slot 4. Seeding with smoothing 1
        // puts 1 and 1 in each feature and 3 and 3 in denom, so every feature score and the bias
        // log-odds start at zero.
        bias = featureSetSize;
        denom = featureSetSize + 1;
        params = new double[labelAlphabet.size()][featureSetSize + 2][2];
        for (int li = 0; li < labelAlphabet.size(); li++) {
            params[li][bias][1] = smoothing;
            params[li][bias][0] = smoothing;
            for (int fi = 0; fi < featureSetSize; fi++) {
                params[li][fi][1] = smoothing;
                params[li][fi][0] = smoothing;
                params[li][denom][1] += smoothing;
                params[li][denom][0] += smoothing;
            }
        }
    }

    public void labeledUpdate(FeatureVector instance, int[] posLabels, int[] negLabels) {
        for (int pi : posLabels) {
            updateCounts(1.0d, pi, instance);
        }
        for (int ni : negLabels) {
            updateCounts(0.0d, ni, instance, negativeScale);
        }
    }

    private void updateCounts(double prob, int li, FeatureVector instance) {
        updateCounts(prob, li, instance, 1.0d);
    }

    /**
     * prob splits each feature value between the positive and negative side, and denom grows by
     * the same amounts. Example: prob 0.8, weight 0.1 and value 2 add 0.16 to the positive count
     * and 0.04 to the negative count. The bias gets weight*prob and weight*(1-prob) once per call.
     */
    private void updateCounts(double prob, int li, FeatureVector instance, double weight) {
        for (int loc = 0; loc < instance.numLocations(); loc++) {
            int fi = instance.indexAtLocation(loc);
            double v = instance.valueAtLocation(loc);
            params[li][fi][1] += weight * prob * v;
            params[li][denom][1] += weight * prob * v;
            params[li][fi][0] += weight * (1.0d - prob) * v;
            params[li][denom][0] += weight * (1.0d - prob) * v;
        }
        params[li][bias][1] += weight * prob;
        params[li][bias][0] += weight * (1.0d - prob);
    }

    public double[] classify(FeatureVector instance) {
        double[] scores = new double[labelAlphabet.size()];
        for (int li = 0; li < scores.length; li++) {
            scores[li] = classify(instance, li);
        }
        return scores;
    }

    public double classify(FeatureVector instance, int labelIndex) {
        // Constraints are applied lazily here, so the first classify call of either kind alters
        // the counts.
        this.doFeaturePriors();
        double p = Math.log(params[labelIndex][bias][1] / params[labelIndex][bias][0]);
        for (int loc = 0; loc < instance.numLocations(); loc++) {
            p += instance.valueAtLocation(loc) * this.getFeatureLabelScore(instance.indexAtLocation(loc), labelIndex);
        }
        return 1.0d / (1.0d + Math.exp(-p));
    }

    private void doFeaturePriors() {
        if (!this.featurePriors) {
            if (featureLabelConstraints != null && !featureLabelConstraints.isEmpty()) {
                for (Integer featureKey : featureLabelConstraints.keySet()) {
                    int fi = featureKey;
                    for (Integer labelValue : featureLabelConstraints.get(fi)) {
                        int li = labelValue;
                        // A negative entry marks negative evidence for label abs(value). Label 0
                        // can only act as positive, since abs(0) equals 0.
                        int liAbs = Math.abs(li);
                        boolean sign = liAbs == li;
                        params[liAbs][fi][sign ? 1 : 0] += alpha;
                        params[liAbs][denom][sign ? 1 : 0] += alpha;
                    }
                }
            }
            this.featurePriors = true;
        }
    }

    public void emSSLUpdate(FeatureVector instance) {
        // The model's own probabilities serve as soft labels, so it reinforces its current
        // predictions at strength lambdaEM.
        double[] preds = this.classify(instance);
        for (int li = 0; li < preds.length; li++) {
            updateCounts(preds[li], li, instance, lambdaEM);
        }
    }

    public void multiTaskSSLUpdate(FeatureVector instance) {
	return;
    }

    public void multiViewSSLUpdate(FeatureVector instance, double[] otherPredictions) {
        for (int li = 0; li < otherPredictions.length; li++) {
            updateCounts(otherPredictions[li], li, instance, lambdaMV);
        }
    }

    /**
     * Example: positive count 3 of total 10 and negative count 1 of total 10 give log 3, about
     * 1.10.
     */
    public double getFeatureLabelScore(int fi, int li) {
        return Math.log((params[li][fi][1] * params[li][denom][0]) /
                        (params[li][fi][0] * params[li][denom][1]));
    }

    @Override
    public void parameterDump(String outputDir, int id) {
        String path = outputDir + File.separator + String.format("%05d", id) + "." + name + ".nb.params.txt";
        PrintWriter output;
        try {
            output = new PrintWriter(path);
            for (int li = 0; li < labelAlphabet.size(); li++) {
                output.print(labelAlphabet.lookupObject(li));
                output.print("\t<BIAS>:" + df.format(Math.log(params[li][bias][1] / params[li][bias][0])));
                double[] logOdds = new double[featureSetSize];
                for (int fi = 0; fi < logOdds.length; fi++) {
                    logOdds[fi] = this.getFeatureLabelScore(fi, li);
                }
                // RankedFeatureVector orders features highest score first, so the loop below takes
                // the strongest positive indicators.
                RankedFeatureVector rfv = new RankedFeatureVector(featureAlphabet, logOdds);
                // Writes up to the 50 highest-ranked features per label after the bias term.
                for (int rank = 0; rank < Math.min(50, logOdds.length); rank++) {
                    output.print("\t" + rfv.getObjectAtRank(rank) + ":" + df.format(rfv.getValueAtRank(rank)));
                }
                output.println();
            }
            output.println();
            output.close();
        } catch (FileNotFoundException e) {
            // If the file cannot be created, nothing is written apart from the printed stack
            // trace.
            e.printStackTrace();
        }
    }

    public double[][] toLogistic() {
        // Each label's row is laid out as a logistic weight vector, with feature weights first and
        // the bias at index featureSetSize.
        double[][] logOdds = new double[labelAlphabet.size()][featureSetSize + 1];
        for (int li = 0; li < labelAlphabet.size(); li++) {
            logOdds[li][bias] = Math.log(params[li][bias][1] / params[li][bias][0]);
            for (int fi = 0; fi < featureSetSize; fi++) {
                logOdds[li][fi] = this.getFeatureLabelScore(fi, li);
            }
        }
        return logOdds;
    }

    public double getSmoothing() {
        return smoothing;
    }

    public void setSmoothing(double smoothing) {
        this.smoothing = smoothing;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    /**
     * Returns the live count array, so edits by the caller change the model directly.
     */
    public double[][][] getParams() {
        return params;
    }

    public void setParams(double[][][] params) {
        // These check only the label and slot dimensions, and only when assertions are enabled.
        assert params.length == this.params.length;
        assert params[0].length == this.params[0].length;
        this.params = params;
    }
}
