// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import com.jayantkrish.jklol.models.parametric.SufficientStatistics;

public interface GradientOptimizer {
  <M, E> SufficientStatistics train(GradientOracle<M, E> oracle, SufficientStatistics initialParameters,
      Iterable<E> trainingData);
}
