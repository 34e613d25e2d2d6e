/*
 * Stores similarity scores for string pairs in a hash map keyed by ordered pair and looks them up
 * in either order.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.util.Pair;

import java.util.HashMap;

/** Useful for implementing a string similarity with lookup in a table.
 * Currently only maintains the scores from one direction.
 */
public class PairwiseStringSimilarity {
	private HashMap<Pair<String, String>, Double> scores;

	public PairwiseStringSimilarity() {
		scores = new HashMap<Pair<String, String>, Double>();
	}
	
	public void setSimilarity(String np1, String np2, double score) {
		// Only the given order is stored, so setting (b, a) later adds a second entry instead of
		// replacing (a, b).
		scores.put(new Pair<String,String>(np1, np2), score);
	}
	
	public double getSimilarity(String np1, String np2) {
		Pair<String,String> key1 = new Pair<String,String>(np1, np2);
		Pair<String,String> key2 = new Pair<String,String>(np2, np1);
		
		// The (np1, np2) order is checked first, so it wins if both orders were set. Pairs that
		// were never set score 0.
		if (scores.containsKey(key1)) {
			return scores.get(key1);
		} else if (scores.containsKey(key2)) {
			return scores.get(key2);
		} else {
			return 0;
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, String> key : scores.keySet()) {
			sb.append(key + " : " + scores.get(key) + "\n");
		}
		return sb.toString();
	}
}
