// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jayantkrish.jklol.util.Assignment;

/** A factor over arbitrary values given as an explicit map from assignment to weight. */
public class DiscreteObjectFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;
  private final Map<Assignment, Double> weights;

  public DiscreteObjectFactor(VariableNumMap vars, Map<Assignment, Double> weights) {
    super(vars);
    this.weights = new LinkedHashMap<Assignment, Double>(weights);
  }

  public Set<Assignment> assignments() { return weights.keySet(); }

  public double size() { return weights.size(); }

  public double getUnnormalizedProbability(Assignment assignment) {
    Double w = weights.get(assignment.intersection(getVars()));
    return w == null ? 0.0 : w;
  }

  @Override
  public DiscreteObjectFactor coerceToDiscreteObject() { return this; }

  @Override
  public Factor product(double constant) {
    Map<Assignment, Double> scaled = new LinkedHashMap<Assignment, Double>();
    for (Map.Entry<Assignment, Double> e : weights.entrySet()) { scaled.put(e.getKey(), e.getValue() * constant); }
    return new DiscreteObjectFactor(getVars(), scaled);
  }

  public Factor conditional(Assignment assignment) {
    Assignment a = assignment.intersection(getVars());
    Map<Assignment, Double> kept = new LinkedHashMap<Assignment, Double>();
    for (Map.Entry<Assignment, Double> e : weights.entrySet()) {
      if (e.getKey().intersection(a.getVariableNums()).equals(a)) { kept.put(e.getKey(), e.getValue()); }
    }
    return new DiscreteObjectFactor(getVars(), kept);
  }

  @Override
  public List<Assignment> getMostLikelyAssignments(int numAssignments) {
    List<Assignment> sorted = new ArrayList<Assignment>(weights.keySet());
    Collections.sort(sorted, new Comparator<Assignment>() {
      public int compare(Assignment x, Assignment y) { return Double.compare(weights.get(y), weights.get(x)); }
    });
    return sorted.subList(0, Math.min(numAssignments, sorted.size()));
  }
}
