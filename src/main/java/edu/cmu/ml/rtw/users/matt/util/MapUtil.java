/*
 * Map helpers where an absent key, or one mapped to null, reads as a given default.
 */
package edu.cmu.ml.rtw.users.matt.util;

import java.util.Map;

public class MapUtil {
  public static <K> void incrementCount(Map<K, Integer> map, K key) {
    // A key not yet counted is stored as 1.
    map.put(key, getWithDefault(map, key, 0) + 1);
  }

  public static <K, V> V getWithDefault(Map<K, V> map, K key, V default_value) {
    V value = map.get(key);
    return value == null ? default_value : value;
  }
}
