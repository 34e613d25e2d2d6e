// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {
  public static <A, B> Map<A, B> fromLists(List<A> keys, List<B> values) {
    Map<A, B> map = new LinkedHashMap<A, B>();
    for (int i = 0; i < keys.size(); i++) { map.put(keys.get(i), values.get(i)); }
    return map;
  }

  /** Entries in increasing order of value. */
  public static <A, B extends Comparable<B>> Map<A, B> sortByValue(Map<A, B> map) {
    List<Map.Entry<A, B>> entries = new ArrayList<Map.Entry<A, B>>(map.entrySet());
    Collections.sort(entries, new Comparator<Map.Entry<A, B>>() {
      public int compare(Map.Entry<A, B> x, Map.Entry<A, B> y) { return x.getValue().compareTo(y.getValue()); }
    });
    Map<A, B> sorted = new LinkedHashMap<A, B>();
    for (Map.Entry<A, B> e : entries) { sorted.put(e.getKey(), e.getValue()); }
    return sorted;
  }

  /** The same entries in reverse iteration order. */
  public static <A, B> Map<A, B> reverse(Map<A, B> map) {
    List<A> keys = new ArrayList<A>(map.keySet());
    Collections.reverse(keys);
    Map<A, B> reversed = new LinkedHashMap<A, B>();
    for (A key : keys) { reversed.put(key, map.get(key)); }
    return reversed;
  }
}
