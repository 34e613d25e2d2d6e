package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulates both the quality of a set of {@link Prediction Predictions} 
 * as measured by a {@link OptimizationFunction} and the set itself.
 */
public class ScoreSet implements Comparable {
	public double score;
	public Set<Prediction<String>> canidateSet;

	/**
	 * Negative infinity lets any finite score compare greater, so this serves as a seed for
	 * maximum searches.
	 */
	public ScoreSet() {
		this.score = Double.NEGATIVE_INFINITY;
		this.canidateSet = new HashSet<Prediction<String>>();
	}

	/**
	 * Keeps the given set itself rather than a copy.
	 */
	public ScoreSet(double score, Set<Prediction<String>> canidateSet) {
		super();
		this.score = score;
		this.canidateSet = canidateSet;
	}

	public double getScore() {
		return score;
	}

	public Set<Prediction<String>> getCanidateSet() {
		return canidateSet;
	}

	public String toString() {
		return "(" + score + ")\t" + canidateSet.toString();
	}

	@SuppressWarnings("unchecked")
	public boolean equals(Object o) {
		return this.canidateSet.equals(((ScoreSet) o).canidateSet);
	}

	public int hashCode() {
		return this.canidateSet.hashCode();
	}

	public int compareTo(Object arg0) {
		return Double.compare(this.score, ((ScoreSet) arg0).score);
	}

}
