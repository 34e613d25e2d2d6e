// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.util.Collections;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** A parametric factor with no parameters: every parameter vector gives the same factor. */
public class ConstantParametricFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;
  private final Factor factor;

  public ConstantParametricFactor(VariableNumMap vars, Factor factor) {
    super(vars);
    this.factor = factor;
  }

  public SufficientStatistics getNewSufficientStatistics() {
    return new ListSufficientStatistics(Collections.<String>emptyList(), Collections.<SufficientStatistics>emptyList());
  }

  public Factor getModelFromParameters(SufficientStatistics parameters) { return factor; }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) { return ""; }

  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {}

  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {}
}
