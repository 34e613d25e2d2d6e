/*
 * Holds a feature index and its accumulated count; compareTo puts larger counts first.
 */
package edu.cmu.ml.rtw.tools;

class Feature implements Comparable<Feature> {

	int index;
	double count;
	
	public Feature(int i) {
		index = i;
		count = 0;
	}
	
	@Override
	public int compareTo(Feature f) {
		if (f.count == count)
			return 0;
		if (count > f.count)
			return -1;
		return 1;		
	}
}
