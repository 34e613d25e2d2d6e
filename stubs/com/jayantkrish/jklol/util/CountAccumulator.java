// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountAccumulator<T> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Map<T, Double> counts = new HashMap<T, Double>();
  private double total = 0.0;

  public static <T> CountAccumulator<T> create() { return new CountAccumulator<T>(); }

  public void increment(T item, double amount) {
    Double c = counts.get(item);
    counts.put(item, (c == null ? 0.0 : c) + amount);
    total += amount;
  }

  public void incrementByOne(T item) { increment(item, 1.0); }

  public void incrementByOne(Collection<? extends T> items) { for (T t : items) { increment(t, 1.0); } }

  public double getCount(T item) { Double c = counts.get(item); return c == null ? 0.0 : c; }

  public double getTotalCount() { return total; }

  public Map<T, Double> getCountMap() { return counts; }

  public Set<T> keySet() { return counts.keySet(); }

  public Set<T> getKeysAboveCountThreshold(double threshold) {
    Set<T> keys = new HashSet<T>();
    for (Map.Entry<T, Double> e : counts.entrySet()) { if (e.getValue() > threshold) { keys.add(e.getKey()); } }
    return keys;
  }
}
