// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.Map;

import com.jayantkrish.jklol.util.Assignment;

/**
 * Requires, for each output (boolean) variable named in the constraint values, that the output is
 * true exactly when some input variable takes the constraint value. Stand-in: evaluates the
 * constraint on complete assignments; it has no inference engine.
 */
public class OrConstraintFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap inputVars;
  private final VariableNumMap outputVars;
  private final Map<String, Object> constraintValues;

  private OrConstraintFactor(VariableNumMap inputVars, VariableNumMap outputVars, Map<String, Object> constraintValues) {
    super(inputVars.union(outputVars));
    this.inputVars = inputVars;
    this.outputVars = outputVars;
    this.constraintValues = constraintValues;
  }

  public static OrConstraintFactor createWithoutDistributions(VariableNumMap inputVars, VariableNumMap outputVars,
      Map<String, Object> constraintValues) {
    return new OrConstraintFactor(inputVars, outputVars, constraintValues);
  }

  public double getUnnormalizedProbability(Assignment assignment) {
    for (int i = 0; i < outputVars.size(); i++) {
      int outputNum = outputVars.getVariableNums().get(i);
      if (!assignment.contains(outputNum)) { continue; }
      Object value = constraintValues.get(outputVars.getVariableNames().get(i));
      boolean any = false;
      for (int inputNum : inputVars.getVariableNums()) { any |= value != null && value.equals(assignment.getValue(inputNum)); }
      if (!Boolean.valueOf(any).equals(assignment.getValue(outputNum)) && !(any ? "T" : "F").equals(assignment.getValue(outputNum))) {
        return 0.0;
      }
    }
    return 1.0;
  }

  /** Stand-in: conditioning keeps the constraint; it is checked once the assignment is complete. */
  public Factor conditional(Assignment assignment) { return this; }
}
