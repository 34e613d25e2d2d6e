package edu.cmu.ml.rtw.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their value, smallest first.
 */
class HashMapEntryComparator2 implements Comparator<Map.Entry<Integer,Integer>> {
	public int compare(Map.Entry<Integer,Integer> a, Map.Entry<Integer,Integer> b) {
		return a.getValue().compareTo(b.getValue());
	}
}
