// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicFactorGraph;
import com.jayantkrish.jklol.models.dynamic.DynamicVariableSet;
import com.jayantkrish.jklol.models.dynamic.PlateFactor;
import com.jayantkrish.jklol.models.dynamic.ReplicatedFactor;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.util.Assignment;

/** A family of (dynamic) factor graphs: constant factors plus parametric factors, one parameter block each. */
public class ParametricFactorGraph implements ParametricFamily<DynamicFactorGraph> {
  private static final long serialVersionUID = 1L;
  private final DynamicVariableSet variables;
  private final List<PlateFactor> constantFactors;
  private final List<ParametricFactor> factors;
  private final List<VariablePattern> patterns;
  private final List<String> factorNames;

  public ParametricFactorGraph(DynamicVariableSet variables, List<PlateFactor> constantFactors,
      List<ParametricFactor> factors, List<VariablePattern> patterns, List<String> factorNames) {
    this.variables = variables;
    this.constantFactors = new ArrayList<PlateFactor>(constantFactors);
    this.factors = new ArrayList<ParametricFactor>(factors);
    this.patterns = new ArrayList<VariablePattern>(patterns);
    this.factorNames = new ArrayList<String>(factorNames);
  }

  public DynamicVariableSet getVariables() { return variables; }

  public SufficientStatistics getNewSufficientStatistics() {
    List<SufficientStatistics> stats = new ArrayList<SufficientStatistics>();
    for (ParametricFactor f : factors) { stats.add(f.getNewSufficientStatistics()); }
    return new ListSufficientStatistics(factorNames, stats);
  }

  public DynamicFactorGraph getModelFromParameters(SufficientStatistics parameters) {
    List<SufficientStatistics> stats = parameters.coerceToList().getStatistics();
    List<PlateFactor> all = new ArrayList<PlateFactor>(constantFactors);
    for (int i = 0; i < factors.size(); i++) {
      all.add(new ReplicatedFactor(factors.get(i).getModelFromParameters(stats.get(i)), patterns.get(i)));
    }
    return new DynamicFactorGraph(variables, all);
  }

  /** Adds count times the statistics of the assignment, for every match of every parametric factor. */
  public void incrementSufficientStatistics(SufficientStatistics gradient, SufficientStatistics currentParameters,
      VariableNumMap vars, Assignment assignment, double count) {
    List<SufficientStatistics> grads = gradient.coerceToList().getStatistics();
    List<SufficientStatistics> params = currentParameters.coerceToList().getStatistics();
    for (int i = 0; i < factors.size(); i++) {
      for (VariablePattern.VariableMatch match : patterns.get(i).matchVariables(vars)) {
        Assignment matchedValues = assignment.intersection(match.getMatchedVariables());
        Map<Integer, Integer> toTemplate = match.getMappingToTemplate().getMapping();
        List<Integer> nums = new ArrayList<Integer>();
        for (int num : matchedValues.getVariableNums()) { nums.add(toTemplate.get(num)); }
        factors.get(i).incrementSufficientStatisticsFromAssignment(grads.get(i), params.get(i),
            new Assignment(nums, matchedValues.getValues()), count);
      }
    }
  }

  public String getParameterDescription(SufficientStatistics parameters) { return getParameterDescription(parameters, -1); }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    List<SufficientStatistics> stats = parameters.coerceToList().getStatistics();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < factors.size(); i++) {
      sb.append(factorNames.get(i)).append(":\n").append(factors.get(i).getParameterDescription(stats.get(i), numFeatures));
    }
    return sb.toString();
  }

  @Override
  public String toString() { return "ParametricFactorGraph" + factorNames; }
}
