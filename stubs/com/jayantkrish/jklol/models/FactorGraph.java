// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.util.Assignment;

/** A set of variables, the factors over them and the values observed so far. */
public class FactorGraph implements Serializable {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap variables;
  private final List<Factor> factors;
  private final Assignment conditionedValues;

  public FactorGraph(VariableNumMap variables, List<Factor> factors, Assignment conditionedValues) {
    this.variables = variables;
    this.factors = new ArrayList<Factor>(factors);
    this.conditionedValues = conditionedValues;
  }

  public VariableNumMap getVariables() { return variables; }

  public VariableNumMap getAllVariables() { return variables; }

  public List<Factor> getFactors() { return factors; }

  public Factor getFactor(int index) { return factors.get(index); }

  public Assignment getConditionedValues() { return conditionedValues; }

  public FactorGraph conditional(Assignment assignment) {
    return new FactorGraph(variables, factors, conditionedValues.union(assignment));
  }

  public double getUnnormalizedLogProbability(Assignment assignment) {
    Assignment full = conditionedValues.union(assignment);
    double logProb = 0.0;
    for (Factor f : factors) { logProb += f.getUnnormalizedLogProbability(full); }
    return logProb;
  }

  public String getParameterDescription() {
    StringBuilder sb = new StringBuilder();
    for (Factor f : factors) { sb.append(f.getParameterDescription()).append("\n"); }
    return sb.toString();
  }

  @Override
  public String toString() { return "FactorGraph" + variables + factors; }
}
