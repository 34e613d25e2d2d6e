// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

/** Accumulates a loss over predictions. */
public interface LossFunction<I, O> {
  void accumulateLoss(Predictor.Prediction<I, O> prediction);
}
