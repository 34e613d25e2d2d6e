// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

public interface PredictorTrainer<I, O> {
  Predictor<I, O> train(Iterable<Example<I, O>> trainingData);
}
