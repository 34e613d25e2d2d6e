// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** The product of several parametric factors, with one named block of parameters each. */
public class CombiningParametricFactor extends AbstractParametricFactor {
  private static final long serialVersionUID = 1L;
  private final List<String> names;
  private final List<ParametricFactor> factors;

  public CombiningParametricFactor(VariableNumMap vars, List<String> names, List<? extends ParametricFactor> factors,
      boolean combineFactors) {
    super(vars);
    this.names = new ArrayList<String>(names);
    this.factors = new ArrayList<ParametricFactor>(factors);
  }

  public SufficientStatistics getNewSufficientStatistics() {
    List<SufficientStatistics> stats = new ArrayList<SufficientStatistics>();
    for (ParametricFactor f : factors) { stats.add(f.getNewSufficientStatistics()); }
    return new ListSufficientStatistics(names, stats);
  }

  public Factor getModelFromParameters(SufficientStatistics parameters) {
    List<SufficientStatistics> stats = parameters.coerceToList().getStatistics();
    final List<Factor> models = new ArrayList<Factor>();
    for (int i = 0; i < factors.size(); i++) { models.add(factors.get(i).getModelFromParameters(stats.get(i))); }
    return new ProductFactor(getVars(), models);
  }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    List<SufficientStatistics> stats = parameters.coerceToList().getStatistics();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < factors.size(); i++) { sb.append(factors.get(i).getParameterDescription(stats.get(i), numFeatures)); }
    return sb.toString();
  }

  public void incrementSufficientStatisticsFromAssignment(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Assignment assignment, double count) {
    List<SufficientStatistics> stats = statistics.coerceToList().getStatistics();
    List<SufficientStatistics> params = currentParameters.coerceToList().getStatistics();
    for (int i = 0; i < factors.size(); i++) {
      factors.get(i).incrementSufficientStatisticsFromAssignment(stats.get(i), params.get(i), assignment, count);
    }
  }

  public void incrementSufficientStatisticsFromMarginal(SufficientStatistics statistics,
      SufficientStatistics currentParameters, Factor marginal, Assignment conditionalAssignment,
      double count, double partitionFunction) {
    List<SufficientStatistics> stats = statistics.coerceToList().getStatistics();
    List<SufficientStatistics> params = currentParameters.coerceToList().getStatistics();
    for (int i = 0; i < factors.size(); i++) {
      factors.get(i).incrementSufficientStatisticsFromMarginal(stats.get(i), params.get(i), marginal,
          conditionalAssignment, count, partitionFunction);
    }
  }

  /** The product of the component factors. */
  public static class ProductFactor extends com.jayantkrish.jklol.models.AbstractFactor {
    private static final long serialVersionUID = 1L;
    private final List<Factor> factors;

    public ProductFactor(VariableNumMap vars, List<Factor> factors) {
      super(vars);
      this.factors = factors;
    }

    public double getUnnormalizedProbability(Assignment assignment) {
      double p = 1.0;
      for (Factor f : factors) { p *= f.getUnnormalizedProbability(assignment); }
      return p;
    }

    public Factor conditional(Assignment assignment) {
      List<Factor> conditioned = new ArrayList<Factor>();
      for (Factor f : factors) { conditioned.add(f.conditional(assignment)); }
      return new ProductFactor(getVars().removeAll(assignment.getVariableNums()), conditioned);
    }
  }
}
