// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Function;

/** Predicts outputs for inputs; as a function it returns the best prediction. */
public interface Predictor<I, O> extends Function<I, O> {
  Prediction<I, O> getBestPrediction(I input);

  Prediction<I, O> getBestPrediction(I input, O output);

  /** The numPredictions best outputs for input; output, if not null, is the true output. */
  Prediction<I, O> getBestPredictions(I input, O output, int numPredictions);

  /** An input, its (possibly null) true output, and ranked predictions with scores. */
  public static class Prediction<I, O> {
    private final I input;
    private final O output;
    private final double outputScore;
    private final double[] scores;
    private final List<O> predictions;

    public Prediction(I input, O output, double outputScore, double[] scores, List<O> predictions) {
      this.input = input;
      this.output = output;
      this.outputScore = outputScore;
      this.scores = scores;
      this.predictions = new ArrayList<O>(predictions);
    }

    public static <I, O> Prediction<I, O> create(I input, O output, double outputScore, double[] scores,
        List<O> predictions) {
      return new Prediction<I, O>(input, output, outputScore, scores, predictions);
    }

    public I getInput() { return input; }

    public O getOutput() { return output; }

    public double getOutputScore() { return outputScore; }

    public double[] getScores() { return scores; }

    public List<O> getPredictions() { return predictions; }

    /** The best prediction, or null if there are none. */
    public O getBestPrediction() { return predictions.isEmpty() ? null : predictions.get(0); }

    @Override
    public String toString() { return input + " -> " + predictions; }
  }
}
