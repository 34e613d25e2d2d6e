package edu.cmu.ml.rtw.tools;

// Each IndexCountPair object represents a pair containing a feature index and the count of that feature;
// Pairs are ordered by their feature index;

class IndexCountPair implements Comparable<IndexCountPair> {
	int index;
	double count;
	public IndexCountPair(int i, double c) {
		this.index = i;
		this.count = c;
	}
	public int compareTo(IndexCountPair icp) {
		return Integer.compare(this.index, icp.index);
	}
}
