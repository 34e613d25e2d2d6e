// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import com.jayantkrish.jklol.models.parametric.SufficientStatistics;

/** Computes a model from parameters and the gradient of an objective on one example. */
public interface GradientOracle<M, E> {
  M instantiateModel(SufficientStatistics parameters);

  SufficientStatistics initializeGradient();

  /** Adds the example's gradient to gradient and returns the example's objective value. */
  double accumulateGradient(SufficientStatistics gradient, SufficientStatistics currentParameters, M model,
      E example, LogFunction log);
}
