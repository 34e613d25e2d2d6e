// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.inference;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
 */
public class JunctionTree implements MarginalCalculator {
  private static final long MAX_ASSIGNMENTS = 2000000;

  static Map<Assignment, Double> enumerate(FactorGraph graph) {
    Assignment observed = graph.getConditionedValues();
    VariableNumMap hidden = graph.getVariables().removeAll(observed.getVariableNums());
    Map<Assignment, Double> joint = new LinkedHashMap<Assignment, Double>();
    extend(graph, observed, hidden, joint, new long[] {0});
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

  public MarginalSet computeMarginals(FactorGraph factorGraph) {
    return new MarginalSet(enumerate(factorGraph), factorGraph.getConditionedValues());
  }

  public MaxMarginalSet computeMaxMarginals(FactorGraph factorGraph) {
    return new MaxMarginalSet(enumerate(factorGraph), factorGraph.getConditionedValues());
  }
}
