// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.inference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jayantkrish.jklol.models.DiscreteObjectFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/**
 * Stand-in for exact inference: enumerates the joint assignments of the unobserved variables
 * instead of building a junction tree. A variable takes the values that a factor, conditioned on
 * the values chosen so far, lists explicitly (e.g. the trees a CFG factor's beam finds for its
 * sentence); otherwise, if discrete, all of its values. Exact over those values, but exponential.
 * For max-marginals a graph that splits into parts joined only by one constraint factor (e.g. the
 * sentences of a relation extractor, joined by the constraint over their extracted relations) is
 * enumerated a part at a time; see {@link #enumerateByParts}.
 */
public class JunctionTree implements MarginalCalculator {
  private static final long MAX_ASSIGNMENTS = 2000000;

  static Map<Assignment, Double> enumerate(FactorGraph graph, boolean max) {
    Assignment observed = graph.getConditionedValues();
    VariableNumMap hidden = graph.getVariables().removeAll(observed.getVariableNums());
    Map<Assignment, Double> joint = new LinkedHashMap<Assignment, Double>();
    if (!max || !enumerateByParts(graph, hidden, joint)) {
      extend(graph, observed, hidden, joint, new long[] {0});
    }
    if (hidden.size() == 0 && joint.isEmpty()) { joint.put(Assignment.EMPTY, 0.0); }
    return joint;
  }

  private static void extend(FactorGraph graph, Assignment partial, VariableNumMap hidden,
      Map<Assignment, Double> joint, long[] count) {
    if (hidden.size() == 0) {
      if (++count[0] > MAX_ASSIGNMENTS) { throw new UnsupportedOperationException("Too many assignments to enumerate"); }
      double w = 1.0;
      for (Factor f : graph.getFactors()) { w *= w == 0.0 ? 1.0 : f.getUnnormalizedProbability(partial); }
      if (w > 0.0) { joint.put(partial.removeAll(graph.getConditionedValues().getVariableNums()), w); }
      return;
    }
    // A factor that cannot be conditioned yet (e.g. it needs a value not chosen so far) is passed
    // over; its failure is what the caller gets if no other factor can list the values.
    RuntimeException failure = null;
    for (Factor f : graph.getFactors()) {
      VariableNumMap open = f.getVars().intersection(hidden.getVariableNums());
      if (open.size() == 0) { continue; }
      Factor conditional;
      try {
        conditional = f.conditional(partial);
      } catch (RuntimeException e) {
        failure = failure == null ? e : failure;
        continue;
      }
      if (!(conditional instanceof DiscreteObjectFactor)) { continue; }
      Set<Assignment> values = new LinkedHashSet<Assignment>();
      for (Assignment a : ((DiscreteObjectFactor) conditional).assignments()) { values.add(a.intersection(open)); }
      if (values.contains(Assignment.EMPTY)) { continue; }
      for (Assignment a : values) { extend(graph, partial.union(a), hidden.removeAll(a.getVariableNums()), joint, count); }
      return;
    }
    for (int num : hidden.getVariableNums()) {
      Object v = hidden.intersection(num).getOnlyVariable();
      if (v instanceof DiscreteVariable) {
        for (Object value : ((DiscreteVariable) v).getValues()) {
          extend(graph, partial.union(hidden.intersection(num).outcomeArrayToAssignment(value)), hidden.removeAll(Arrays.asList(num)), joint, count);
        }
        return;
      }
    }
    if (failure != null) { throw failure; }
    throw new UnsupportedOperationException("Stand-in inference cannot enumerate the values of " + hidden);
  }

  /**
   * Sets aside the factor over the most hidden variables if it lists no values (a constraint
   * checked on complete assignments); the other factors split the hidden variables into parts.
   * Each part is enumerated with its own factors, keeping for each value of the variables it
   * shares with the set-aside factor only its best assignment; the joint is enumerated over
   * those. The best joint assignment is the same as by plain enumeration; lesser ones may be
   * missing. Returns false, enumerating nothing, if the graph does not split so.
   */
  private static boolean enumerateByParts(FactorGraph graph, VariableNumMap hidden, Map<Assignment, Double> joint) {
    Assignment observed = graph.getConditionedValues();
    Factor constraint = null;
    int widest = 1;
    for (Factor f : graph.getFactors()) {
      int size = f.getVars().intersection(hidden.getVariableNums()).size();
      if (size > widest && listsNoValues(f, observed)) {
        constraint = f;
        widest = size;
      }
    }
    if (constraint == null) { return false; }
    // The parts: the hidden variables connected by the other factors.
    Map<Integer, Integer> parent = new HashMap<Integer, Integer>();
    for (int num : hidden.getVariableNums()) { parent.put(num, num); }
    for (Factor f : graph.getFactors()) {
      List<Integer> nums = f.getVars().intersection(hidden.getVariableNums()).getVariableNums();
      for (int i = 1; f != constraint && i < nums.size(); i++) { parent.put(root(parent, nums.get(i)), root(parent, nums.get(0))); }
    }
    Map<Integer, List<Integer>> parts = new LinkedHashMap<Integer, List<Integer>>();
    for (int num : hidden.getVariableNums()) {
      if (!parts.containsKey(root(parent, num))) { parts.put(root(parent, num), new ArrayList<Integer>()); }
      parts.get(root(parent, num)).add(num);
    }
    List<Integer> shared = constraint.getVars().getVariableNums();
    boolean reduces = false;
    for (List<Integer> part : parts.values()) { reduces |= !shared.containsAll(part); }
    if (parts.size() < 2 || !reduces) { return false; }

    List<List<Assignment>> best = new ArrayList<List<Assignment>>();
    for (List<Integer> part : parts.values()) {
      List<Factor> own = new ArrayList<Factor>();
      for (Factor f : graph.getFactors()) {
        if (f != constraint && f.getVars().intersection(part).size() > 0) { own.add(f); }
      }
      Map<Assignment, Double> partJoint = new LinkedHashMap<Assignment, Double>();
      extend(new FactorGraph(graph.getVariables(), own, observed), observed, hidden.intersection(part), partJoint, new long[] {0});
      Map<Assignment, Assignment> bestByShared = new LinkedHashMap<Assignment, Assignment>();
      for (Assignment a : partJoint.keySet()) {
        Assignment old = bestByShared.get(a.intersection(shared));
        if (old == null || partJoint.get(a) > partJoint.get(old)) { bestByShared.put(a.intersection(shared), a); }
      }
      best.add(new ArrayList<Assignment>(bestByShared.values()));
    }
    combine(graph, best, 0, observed, joint, new long[] {0});
    return true;
  }

  private static boolean listsNoValues(Factor f, Assignment observed) {
    try {
      return !(f.conditional(observed) instanceof DiscreteObjectFactor);
    } catch (RuntimeException e) {
      // Not conditionable on the observed values alone: left to plain enumeration.
      return false;
    }
  }

  private static int root(Map<Integer, Integer> parent, int num) {
    return parent.get(num) == num ? num : root(parent, parent.get(num));
  }

  private static void combine(FactorGraph graph, List<List<Assignment>> parts, int next, Assignment partial,
      Map<Assignment, Double> joint, long[] count) {
    if (next < parts.size()) {
      for (Assignment a : parts.get(next)) { combine(graph, parts, next + 1, partial.union(a), joint, count); }
      return;
    }
    extend(graph, partial, VariableNumMap.EMPTY, joint, count);
  }

  public MarginalSet computeMarginals(FactorGraph factorGraph) {
    return new MarginalSet(enumerate(factorGraph, false), factorGraph.getConditionedValues());
  }

  public MaxMarginalSet computeMaxMarginals(FactorGraph factorGraph) {
    return new MaxMarginalSet(enumerate(factorGraph, true), factorGraph.getConditionedValues());
  }
}
