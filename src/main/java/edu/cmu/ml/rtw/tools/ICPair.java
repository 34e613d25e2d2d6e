package edu.cmu.ml.rtw.tools;

/**
 * A feature index and its count; pairs are ordered by their count (TFeatures keeps the largest).
 */
class ICPair implements Comparable<ICPair> {
	int index;
	double count;

	public ICPair(int i, double c) {
		this.index = i;
		this.count = c;
	}

	public int compareTo(ICPair icp) {
		return Double.compare(this.count, icp.count);
	}
}
