// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.loglinear;

import java.util.Iterator;

import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.Assignment;

class LogLinearUtils {
  /** Increments by each outcome of the (discrete) marginal, weighted by its probability. */
  static void incrementFromMarginal(ParametricFactor family, SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    if (marginal.getVars().size() == 0) {
      family.incrementSufficientStatisticsFromAssignment(statistics, currentParameters, conditionalAssignment, count);
      return;
    }
    DiscreteFactor discrete = marginal.coerceToDiscrete();
    for (Iterator<DiscreteFactor.Outcome> iter = discrete.outcomeIterator(); iter.hasNext();) {
      DiscreteFactor.Outcome outcome = iter.next();
      family.incrementSufficientStatisticsFromAssignment(statistics, currentParameters,
          outcome.getAssignment().union(conditionalAssignment), count * outcome.getProbability() / partitionFunction);
    }
  }
}
