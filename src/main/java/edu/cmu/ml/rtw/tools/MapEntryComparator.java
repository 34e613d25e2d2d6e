package edu.cmu.ml.rtw.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their Integer values, smallest first (e.g. patterns by their index).
 */
public class MapEntryComparator implements Comparator<Map.Entry<String, Integer>> {
    public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
        return a.getValue().compareTo(b.getValue());
    }
}
