// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.io.Serializable;
import java.util.List;

import com.jayantkrish.jklol.util.Assignment;

/** Shared parts of factors; operations a factor type does not support throw. */
public abstract class AbstractFactor implements Factor, Serializable {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap vars;

  public AbstractFactor(VariableNumMap vars) { this.vars = vars; }

  public VariableNumMap getVars() { return vars; }

  public double getUnnormalizedProbability(Object... outcome) {
    return getUnnormalizedProbability(vars.outcomeArrayToAssignment(outcome));
  }

  public double getUnnormalizedLogProbability(Assignment assignment) { return Math.log(getUnnormalizedProbability(assignment)); }

  public Factor marginalize(VariableNumMap toEliminate) { throw unsupported("marginalize"); }

  public Factor maxMarginalize(VariableNumMap toEliminate) { throw unsupported("maxMarginalize"); }

  public Factor product(double constant) { throw unsupported("product"); }

  public DiscreteFactor coerceToDiscrete() { throw unsupported("coerceToDiscrete"); }

  public DiscreteObjectFactor coerceToDiscreteObject() { throw unsupported("coerceToDiscreteObject"); }

  public List<Assignment> getMostLikelyAssignments(int numAssignments) { throw unsupported("getMostLikelyAssignments"); }

  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) { throw unsupported("relabelVariables"); }

  public String getParameterDescription() { return toString(); }

  protected UnsupportedOperationException unsupported(String op) {
    return new UnsupportedOperationException(op + " is not supported by " + getClass().getSimpleName());
  }

  @Override
  public String toString() { return getClass().getSimpleName() + vars; }
}
