// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LossFunctions {
  public static <I, O> Accuracy<I, O> newAccuracy() { return new Accuracy<I, O>(); }

  public static <T> PrecisionRecall<T> newPrecisionRecall() { return new PrecisionRecall<T>(); }

  /** The fraction of predictions whose best output equals the true output. */
  public static class Accuracy<I, O> implements LossFunction<I, O> {
    private int correct = 0;
    private int total = 0;

    public void accumulateLoss(Predictor.Prediction<I, O> prediction) {
      O best = prediction.getBestPrediction();
      if (best != null && best.equals(prediction.getOutput())) { correct++; }
      total++;
    }

    public double getAccuracy() { return ((double) correct) / total; }
  }

  /** Precision and recall of boolean predictions, each with a confidence score. */
  public static class PrecisionRecall<T> {
    private final List<double[]> scored = new ArrayList<double[]>();
    private int truePositives = 0;
    private int positivePredictions = 0;
    private int positiveInstances = 0;
    private int correct = 0;
    private int instances = 0;

    public void accumulatePrediction(boolean predicted, boolean actual, double score) {
      instances++;
      if (predicted == actual) { correct++; }
      if (predicted) { positivePredictions++; }
      if (actual) { positiveInstances++; }
      if (predicted && actual) { truePositives++; }
      scored.add(new double[] {score, actual ? 1 : 0});
    }

    public double getPrecision() { return ((double) truePositives) / positivePredictions; }

    public double getRecall() { return ((double) truePositives) / positiveInstances; }

    public double getAccuracy() { return ((double) correct) / instances; }

    public int getNumInstances() { return instances; }

    public int getNumPositiveInstances() { return positiveInstances; }

    public int getNumPositivePredictions() { return positivePredictions; }

    /** Precision and recall when predicting positive for the k highest-scored instances, for each k. */
    public void getPrecisionRecallCurve(List<Double> precisions, List<Double> recalls) {
      List<double[]> sorted = new ArrayList<double[]>(scored);
      Collections.sort(sorted, new Comparator<double[]>() {
        public int compare(double[] a, double[] b) { return Double.compare(b[0], a[0]); }
      });
      int tp = 0;
      for (int k = 0; k < sorted.size(); k++) {
        tp += (int) sorted.get(k)[1];
        precisions.add(((double) tp) / (k + 1));
        recalls.add(((double) tp) / positiveInstances);
      }
    }

    @Override
    public String toString() { return "precision=" + getPrecision() + " recall=" + getRecall(); }
  }
}
