// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultHashMap<K, V> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Map<K, V> map = new HashMap<K, V>();
  private final V defaultValue;

  public DefaultHashMap(V defaultValue) { this.defaultValue = defaultValue; }

  public V get(K key) { return map.containsKey(key) ? map.get(key) : defaultValue; }

  public void put(K key, V value) { map.put(key, value); }

  public Set<K> keySet() { return map.keySet(); }
}
