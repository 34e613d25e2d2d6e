// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.loglinear;

import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.AbstractParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.models.parametric.TensorSufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensor;
import com.jayantkrish.jklol.util.Assignment;

/** One indicator feature (and parameter) per assignment; only assignments where initialWeights is nonzero are allowed. */
public class IndicatorLogLinearFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;
  private final DiscreteFactor initialWeights;

  public IndicatorLogLinearFactor(VariableNumMap vars, DiscreteFactor initialWeights) {
    super(vars);
    this.initialWeights = initialWeights;
  }

  public SufficientStatistics getNewSufficientStatistics() {
    return TensorSufficientStatistics.createSparse(getVars(),
        SparseTensor.empty(getVars().getVariableNumsArray(), getVars().getVariableSizes()));
  }

  public Factor getModelFromParameters(SufficientStatistics parameters) {
    return new ExponentialFactor(getVars(), ((TensorSufficientStatistics) parameters).get(), initialWeights);
  }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) { return parameters.toString(); }

  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    ((TensorSufficientStatistics) statistics).incrementFeature(assignment, count);
  }

  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    LogLinearUtils.incrementFromMarginal(this, statistics, currentParameters, marginal, conditionalAssignment, count, partitionFunction);
  }
}
