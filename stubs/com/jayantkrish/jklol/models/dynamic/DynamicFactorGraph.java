// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** A factor graph template: instantiating its plates for an assignment gives a FactorGraph. */
public class DynamicFactorGraph implements Serializable {
  private static final long serialVersionUID = 1L;
  private final DynamicVariableSet variables;
  private final List<PlateFactor> plateFactors;

  public DynamicFactorGraph(DynamicVariableSet variables, List<PlateFactor> plateFactors) {
    this.variables = variables;
    this.plateFactors = new ArrayList<PlateFactor>(plateFactors);
  }

  public DynamicVariableSet getVariables() { return variables; }

  public FactorGraph getFactorGraph(DynamicAssignment assignment) {
    int max = 0;
    for (int num : variables.getFixedVariables().getVariableNums()) { max = Math.max(max, num + 1); }
    VariableNumMap vars = (VariableNumMap) variables.instantiate(assignment, "", new int[] {Math.max(max, 1000)})[0];
    List<Factor> factors = new ArrayList<Factor>();
    for (PlateFactor pf : plateFactors) { factors.addAll(pf.instantiateFactors(vars)); }
    return new FactorGraph(vars, factors, Assignment.EMPTY);
  }

  /** The values of a dynamic assignment, numbered as in getFactorGraph of an assignment with the same plate sizes. */
  public Assignment flatten(DynamicAssignment assignment) {
    int max = 0;
    for (int num : variables.getFixedVariables().getVariableNums()) { max = Math.max(max, num + 1); }
    return (Assignment) variables.instantiate(assignment, "", new int[] {Math.max(max, 1000)})[1];
  }

  /** Instantiates the plates for the assignment and conditions on its values. */
  public FactorGraph conditional(DynamicAssignment assignment) {
    return getFactorGraph(assignment).conditional(flatten(assignment));
  }
}
