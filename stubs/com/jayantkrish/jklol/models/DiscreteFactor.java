// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

/** A factor over discrete variables whose weights are a tensor indexed by value indexes. */
public abstract class DiscreteFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;

  public DiscreteFactor(VariableNumMap vars) { super(vars); }

  public abstract Tensor getWeights();

  public double getUnnormalizedProbability(Assignment assignment) {
    Assignment a = assignment.intersection(getVars());
    return getVars().isValidAssignment(a) ? getWeights().getByDimKey(getVars().assignmentToIntArray(a)) : 0.0;
  }

  public double size() { return getWeights().size(); }

  public Iterator<Outcome> outcomeIterator() {
    final Tensor weights = getWeights();
    List<Outcome> outcomes = new ArrayList<Outcome>();
    for (int i = 0; i < weights.size(); i++) {
      outcomes.add(new Outcome(getVars().intArrayToAssignment(weights.keyNumToDimKey(weights.indexToKeyNum(i))), weights.getByIndex(i)));
    }
    return outcomes.iterator();
  }

  public DiscreteFactor conditional(Assignment assignment) {
    Assignment a = assignment.intersection(getVars());
    if (a.size() == 0) { return this; }
    VariableNumMap fixed = getVars().intersection(a.getVariableNums());
    Tensor sliced = getWeights().slice(fixed.getVariableNumsArray(), fixed.assignmentToIntArray(a));
    return new TableFactor(getVars().removeAll(a.getVariableNums()), sliced);
  }

  public DiscreteFactor marginalize(VariableNumMap toEliminate) {
    return new TableFactor(getVars().removeAll(toEliminate), getWeights().sumOutDimensions(toEliminate.getVariableNums()));
  }

  public DiscreteFactor marginalize(Collection<Integer> varNumsToEliminate) {
    return marginalize(getVars().intersection(varNumsToEliminate));
  }

  /** Keeps, for each assignment of the remaining variables, the largest weight over the eliminated ones. */
  public DiscreteFactor maxMarginalize(VariableNumMap toEliminate) {
    VariableNumMap kept = getVars().removeAll(toEliminate);
    TableFactorBuilder builder = new TableFactorBuilder(kept);
    java.util.Map<Assignment, Double> max = new java.util.HashMap<Assignment, Double>();
    for (Iterator<Outcome> iter = outcomeIterator(); iter.hasNext();) {
      Outcome o = iter.next();
      Assignment a = o.getAssignment().intersection(kept);
      Double old = max.get(a);
      if (old == null || o.getProbability() > old) { max.put(a, o.getProbability()); }
    }
    for (java.util.Map.Entry<Assignment, Double> e : max.entrySet()) { builder.setWeight(e.getKey(), e.getValue()); }
    return builder.build();
  }

  public DiscreteFactor maxMarginalize(Collection<Integer> varNumsToEliminate) {
    return maxMarginalize(getVars().intersection(varNumsToEliminate));
  }

  public DiscreteFactor product(double constant) { return new TableFactor(getVars(), getWeights().elementwiseProduct(constant)); }

  public DiscreteFactor outerProduct(DiscreteFactor other) {
    return new TableFactor(getVars().union(other.getVars()), getWeights().outerProduct(other.getWeights()));
  }

  public DiscreteFactor coerceToDiscrete() { return this; }

  public List<Assignment> getMostLikelyAssignments(int numAssignments) {
    List<Assignment> best = new ArrayList<Assignment>();
    for (long keyNum : getWeights().getLargestValues(numAssignments)) {
      best.add(getVars().intArrayToAssignment(getWeights().keyNumToDimKey(keyNum)));
    }
    return best;
  }

  public String describeAssignments(List<Assignment> assignments) {
    StringBuilder sb = new StringBuilder();
    for (Assignment a : assignments) { sb.append(a.getValues()).append(" ").append(getUnnormalizedProbability(a)).append("\n"); }
    return sb.toString();
  }

  @Override
  public String getParameterDescription() { return describeAssignments(getMostLikelyAssignments(getWeights().size())); }

  /** One stored assignment and its weight. */
  public static class Outcome {
    private final Assignment assignment;
    private final double probability;

    public Outcome(Assignment assignment, double probability) { this.assignment = assignment; this.probability = probability; }

    public Assignment getAssignment() { return assignment; }

    public double getProbability() { return probability; }
  }
}
