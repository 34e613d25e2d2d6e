// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.Map;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class IntMultimap extends ForwardingMultimap<Integer, Integer> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Multimap<Integer, Integer> delegate = HashMultimap.create();

  public static IntMultimap create() { return new IntMultimap(); }

  public static IntMultimap invertFrom(Multimap<? extends Integer, ? extends Integer> map) {
    IntMultimap inverse = create();
    for (Map.Entry<? extends Integer, ? extends Integer> e : map.entries()) { inverse.put(e.getValue(), e.getKey()); }
    return inverse;
  }

  /** The library sorts its arrays here; a hash multimap needs no reindexing. */
  public void reindexItems() {}

  @Override
  protected Multimap<Integer, Integer> delegate() { return delegate; }
}
