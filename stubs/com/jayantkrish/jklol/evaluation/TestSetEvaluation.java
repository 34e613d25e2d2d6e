// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.common.collect.Lists;

/** Training, validation and test data, and the evaluation of predictors on the test data. */
public class TestSetEvaluation<I, O> {
  private final List<Example<I, O>> trainingData;
  private final List<Example<I, O>> validationData;
  private final List<Example<I, O>> testData;

  public TestSetEvaluation(Iterable<Example<I, O>> trainingData, Iterable<Example<I, O>> validationData,
      Iterable<Example<I, O>> testData) {
    this.trainingData = Lists.newArrayList(trainingData);
    this.validationData = Lists.newArrayList(validationData);
    this.testData = Lists.newArrayList(testData);
  }

  /** Shuffles the examples, then holds out the given fractions as validation and test data. */
  public static <I, O> TestSetEvaluation<I, O> createHoldOutEvaluation(List<Example<I, O>> examples,
      double validationFraction, double testFraction) {
    List<Example<I, O>> shuffled = new ArrayList<Example<I, O>>(examples);
    Collections.shuffle(shuffled);
    int numValidation = (int) (validationFraction * shuffled.size());
    int numTest = (int) (testFraction * shuffled.size());
    return new TestSetEvaluation<I, O>(shuffled.subList(numValidation + numTest, shuffled.size()),
        shuffled.subList(0, numValidation), shuffled.subList(numValidation, numValidation + numTest));
  }

  public List<Example<I, O>> getTrainingData() { return trainingData; }


  public List<Example<I, O>> getTestData() { return testData; }

  public void evaluateLoss(PredictorTrainer<I, O> trainer, List<? extends LossFunction<I, O>> losses) {
    evaluateLoss(trainer.train(trainingData), losses);
  }

  public void evaluateLoss(Predictor<I, O> predictor, List<? extends LossFunction<I, O>> losses) {
    for (Example<I, O> example : testData) {
      Predictor.Prediction<I, O> prediction = predictor.getBestPrediction(example.getInput(), example.getOutput());
      for (LossFunction<I, O> loss : losses) { loss.accumulateLoss(prediction); }
    }
  }

  @SafeVarargs
  public final void evaluateLoss(Predictor<I, O> predictor, LossFunction<I, O>... losses) {
    evaluateLoss(predictor, Arrays.asList(losses));
  }
}
