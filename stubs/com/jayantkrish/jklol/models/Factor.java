// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.List;

import com.jayantkrish.jklol.util.Assignment;

/** A nonnegative function of an assignment to a set of variables. */
public interface Factor {
  VariableNumMap getVars();

  double getUnnormalizedProbability(Assignment assignment);

  double getUnnormalizedProbability(Object... outcome);

  double getUnnormalizedLogProbability(Assignment assignment);

  Factor conditional(Assignment assignment);

  Factor marginalize(VariableNumMap vars);

  Factor maxMarginalize(VariableNumMap vars);

  Factor product(double constant);

  DiscreteFactor coerceToDiscrete();

  DiscreteObjectFactor coerceToDiscreteObject();

  List<Assignment> getMostLikelyAssignments(int numAssignments);

  Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling);

  String getParameterDescription();
}
