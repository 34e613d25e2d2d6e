// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.Collections;

import com.google.common.base.Function;
import com.jayantkrish.jklol.util.Assignment;

/** A deterministic factor: weight 1 where the range value is the function of the domain value. */
public class FunctionFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap domainVar;
  private final VariableNumMap rangeVar;
  private final Function<Object, Object> function;
  private final Factor domainFactor;
  private final Factor rangeFactor;

  public FunctionFactor(VariableNumMap domainVar, VariableNumMap rangeVar, Function<Object, Object> function,
      Factor domainFactor, Factor rangeFactor) {
    super(domainVar.union(rangeVar));
    this.domainVar = domainVar;
    this.rangeVar = rangeVar;
    this.function = function;
    this.domainFactor = domainFactor;
    this.rangeFactor = rangeFactor;
  }

  public double getUnnormalizedProbability(Assignment assignment) {
    Object input = assignment.getValue(domainVar.getOnlyVariableNum());
    Object output = assignment.getValue(rangeVar.getOnlyVariableNum());
    double p = function.apply(input).equals(output) ? 1.0 : 0.0;
    if (domainFactor != null) { p *= domainFactor.getUnnormalizedProbability(assignment); }
    return rangeFactor != null ? p * rangeFactor.getUnnormalizedProbability(assignment) : p;
  }

  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
    return new FunctionFactor(relabeling.apply(domainVar), relabeling.apply(rangeVar), function,
        domainFactor == null ? null : domainFactor.relabelVariables(relabeling),
        rangeFactor == null ? null : rangeFactor.relabelVariables(relabeling));
  }

  /** Conditioning on the domain value gives a point distribution on its image. */
  public Factor conditional(Assignment assignment) {
    if (!assignment.contains(domainVar.getOnlyVariableNum())) { return this; }
    Object output = function.apply(assignment.getValue(domainVar.getOnlyVariableNum()));
    Assignment image = rangeVar.outcomeArrayToAssignment(output);
    DiscreteObjectFactor point = new DiscreteObjectFactor(rangeVar, Collections.singletonMap(image, 1.0));
    return point.conditional(assignment);
  }
}
