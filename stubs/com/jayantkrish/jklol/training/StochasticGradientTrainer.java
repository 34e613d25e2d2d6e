// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;
import com.jayantkrish.jklol.inference.MarginalCalculator;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;

/** Minibatch stochastic gradient ascent with L2 regularization. */
public class StochasticGradientTrainer implements GradientOptimizer {
  private final long numIterations;
  private final int batchSize;
  private final double stepSize;
  private final boolean decayStepSize;
  private final boolean returnAveragedParameters;
  private final double l2Penalty;
  private final double l2Frequency;
  private final LogFunction log;

  public StochasticGradientTrainer(long numIterations, int batchSize, double stepSize, boolean decayStepSize,
      boolean returnAveragedParameters, double l2Penalty, double l2Frequency, LogFunction log) {
    this.numIterations = numIterations;
    this.batchSize = Math.max(1, batchSize);
    this.stepSize = stepSize;
    this.decayStepSize = decayStepSize;
    this.returnAveragedParameters = returnAveragedParameters;
    this.l2Penalty = l2Penalty;
    this.l2Frequency = l2Frequency;
    this.log = log;
  }

  public static StochasticGradientTrainer createWithL2Regularization(long numIterations, int batchSize,
      double stepSize, boolean decayStepSize, boolean returnAveragedParameters, double l2Penalty, LogFunction log) {
    return new StochasticGradientTrainer(numIterations, batchSize, stepSize, decayStepSize, returnAveragedParameters,
        l2Penalty, 1.0, log);
  }

  public static StochasticGradientTrainer createWithStochasticL2Regularization(long numIterations, int batchSize,
      double stepSize, boolean decayStepSize, boolean returnAveragedParameters, double l2Penalty,
      double l2Frequency, LogFunction log) {
    return new StochasticGradientTrainer(numIterations, batchSize, stepSize, decayStepSize, returnAveragedParameters,
        l2Penalty, l2Frequency, log);
  }

  public <M, E> SufficientStatistics train(GradientOracle<M, E> oracle, SufficientStatistics initialParameters,
      Iterable<E> trainingData) {
    List<E> data = new ArrayList<E>(Lists.newArrayList(trainingData));
    SufficientStatistics parameters = initialParameters;
    SufficientStatistics average = returnAveragedParameters ? parameters.duplicate() : null;
    int next = 0;
    for (long i = 0; i < numIterations && !data.isEmpty(); i++) {
      log.notifyIterationStart(i);
      SufficientStatistics gradient = oracle.initializeGradient();
      M model = oracle.instantiateModel(parameters);
      double objective = 0.0;
      for (int j = 0; j < batchSize; j++) {
        E example = data.get(next);
        next = (next + 1) % data.size();
        try {
          objective += oracle.accumulateGradient(gradient, parameters, model, example, log);
        } catch (MarginalCalculator.ZeroProbabilityError e) {
          // The example contributes nothing to this batch.
        }
      }
      double step = decayStepSize ? stepSize / Math.sqrt(i + 2) : stepSize;
      if (l2Penalty > 0 && (i % Math.max(1, Math.round(1.0 / Math.max(l2Frequency, 1e-9))) == 0)) {
        parameters.multiply(1.0 - step * l2Penalty);
      }
      parameters.increment(gradient, step / batchSize);
      if (average != null) {
        average.multiply(i / (i + 1.0));
        average.increment(parameters, 1.0 / (i + 1.0));
      }
      log.logStatistic(i, "objective", objective);
      log.notifyIterationEnd(i);
    }
    return average != null ? average : parameters;
  }
}
