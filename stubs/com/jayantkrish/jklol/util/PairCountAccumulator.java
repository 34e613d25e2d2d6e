// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PairCountAccumulator<A, B> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Map<A, CountAccumulator<B>> counts = new HashMap<A, CountAccumulator<B>>();

  public static <A, B> PairCountAccumulator<A, B> create() { return new PairCountAccumulator<A, B>(); }

  public void incrementOutcome(A first, B second, double amount) {
    if (!counts.containsKey(first)) { counts.put(first, CountAccumulator.<B>create()); }
    counts.get(first).increment(second, amount);
  }

  public double getCount(A first, B second) { return counts.containsKey(first) ? counts.get(first).getCount(second) : 0.0; }

  public Set<A> keySet() { return counts.keySet(); }

  public Set<B> getValues(A first) { return counts.get(first).keySet(); }
}
