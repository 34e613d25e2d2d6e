// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.inference;

import java.util.LinkedHashMap;
import java.util.Map;

import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.AllAssignmentIterator;
import com.jayantkrish.jklol.util.Assignment;

/**
 * Stand-in for exact inference: enumerates every joint assignment of the unobserved variables
 * (which must all be discrete) instead of building a junction tree. Exact, but exponential.
 */
public class JunctionTree implements MarginalCalculator {
  private static final long MAX_ASSIGNMENTS = 2000000;

  static Map<Assignment, Double> enumerate(FactorGraph graph) {
    Assignment observed = graph.getConditionedValues();
    VariableNumMap hidden = graph.getVariables().removeAll(observed.getVariableNums());
    long count = 1;
    for (Object v : hidden.getVariables()) {
      if (!(v instanceof DiscreteVariable)) {
        throw new UnsupportedOperationException("Stand-in inference cannot enumerate non-discrete variable " + v);
      }
      count *= ((DiscreteVariable) v).numValues();
      if (count > MAX_ASSIGNMENTS) { throw new UnsupportedOperationException("Too many assignments to enumerate"); }
    }
    Map<Assignment, Double> joint = new LinkedHashMap<Assignment, Double>();
    for (AllAssignmentIterator iter = new AllAssignmentIterator(hidden); iter.hasNext();) {
      Assignment a = iter.next();
      Assignment full = a.union(observed);
      double w = 1.0;
      for (Factor f : graph.getFactors()) { w *= f.getUnnormalizedProbability(full); }
      if (w > 0.0) { joint.put(a, w); }
    }
    if (hidden.size() == 0 && joint.isEmpty()) { joint.put(Assignment.EMPTY, 0.0); }
    return joint;
  }

  public MarginalSet computeMarginals(FactorGraph factorGraph) {
    return new MarginalSet(enumerate(factorGraph), factorGraph.getConditionedValues());
  }

  public MaxMarginalSet computeMaxMarginals(FactorGraph factorGraph) {
    return new MaxMarginalSet(enumerate(factorGraph), factorGraph.getConditionedValues());
  }
}
