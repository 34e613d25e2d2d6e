/*
 * Intersects two sets without changing either. One method copies the first set and keeps what the
 * second holds; the other only counts the shared elements.
 */
package edu.cmu.ml.rtw.users.nak.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that leave their inputs unchanged.
 */
public class SetOps {

	public static <T> Set<T> getSetIntersection(Set<T> set1, Set<T> set2) {
		Set<T> result = new HashSet<T>(set1);
		result.retainAll(set2);
		return result;
	}

	public static <T> int getSetIntersectionSize(Set<T> set1, Set<T> set2) {
		// Loops over the smaller set and looks each element up in the larger.
		Set<T> small = set1.size() <= set2.size() ? set1 : set2;
		Set<T> large = small == set1 ? set2 : set1;
		int n = 0;
		for (T t : small)
			if (large.contains(t)) n++;
		return n;
	}
}
