// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.inference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.models.DiscreteObjectFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** Max-marginals: the joint assignments of a factor graph ranked by weight. */
public class MaxMarginalSet extends MarginalSet {
  public MaxMarginalSet(Map<Assignment, Double> joint, Assignment conditionedValues) { super(joint, conditionedValues); }

  private List<Assignment> ranked(Assignment portion) {
    List<Assignment> ranked = new ArrayList<Assignment>();
    for (Assignment a : joint.keySet()) {
      if (a.union(conditionedValues).intersection(portion.getVariableNums()).equals(portion)) { ranked.add(a); }
    }
    Collections.sort(ranked, new Comparator<Assignment>() {
      public int compare(Assignment x, Assignment y) { return Double.compare(joint.get(y), joint.get(x)); }
    });
    return ranked;
  }

  /** The n-th best complete assignment (including the conditioned values). */
  public Assignment getNthBestAssignment(int n) { return getNthBestAssignment(n, Assignment.EMPTY); }

  /** The n-th best complete assignment that agrees with the given portion. */
  public Assignment getNthBestAssignment(int n, Assignment portion) {
    List<Assignment> ranked = ranked(portion);
    if (n >= ranked.size()) { throw new MarginalCalculator.ZeroProbabilityError(); }
    return ranked.get(n).union(conditionedValues);
  }

  public Factor getMaxMarginal(VariableNumMap vars) {
    Map<Assignment, Double> max = new LinkedHashMap<Assignment, Double>();
    for (Map.Entry<Assignment, Double> e : joint.entrySet()) {
      Assignment a = e.getKey().union(conditionedValues).intersection(vars);
      Double old = max.get(a);
      max.put(a, old == null ? e.getValue() : Math.max(old, e.getValue()));
    }
    return new DiscreteObjectFactor(vars, max);
  }
}
