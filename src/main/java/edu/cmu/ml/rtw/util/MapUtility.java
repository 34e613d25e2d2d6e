package edu.cmu.ml.rtw.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Static map helpers.
 */
public class MapUtility {
    /** The entries of map sorted by value, largest first when descending is set. */
    public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> sortMapByValue(
            Map<K, V> map, final boolean descending) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                int c = a.getValue().compareTo(b.getValue());
                return descending ? -c : c;
            }
        });
        return entries;
    }
}
