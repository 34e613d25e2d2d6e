// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

public abstract class AbstractPredictor<I, O> implements Predictor<I, O> {
  public Prediction<I, O> getBestPrediction(I input) { return getBestPredictions(input, null, 1); }

  public O apply(I input) { return getBestPrediction(input).getBestPrediction(); }

  public Prediction<I, O> getBestPrediction(I input, O output) { return getBestPredictions(input, output, 1); }
}
