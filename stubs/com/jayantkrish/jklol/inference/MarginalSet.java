// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.inference;

import java.util.Map;

import com.jayantkrish.jklol.models.DiscreteObjectFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** The weighted joint assignments of a factor graph's unobserved variables, and their marginals. */
public class MarginalSet {
  protected final Map<Assignment, Double> joint;
  protected final Assignment conditionedValues;

  public MarginalSet(Map<Assignment, Double> joint, Assignment conditionedValues) {
    this.joint = joint;
    this.conditionedValues = conditionedValues;
  }

  public Map<Assignment, Double> getJointWeights() { return joint; }

  public Assignment getConditionedValues() { return conditionedValues; }

  public double getPartitionFunction() {
    double z = 0.0;
    for (double w : joint.values()) { z += w; }
    return z;
  }

}
