package edu.cmu.ml.rtw.shell.classify;

// Each Feature object represents a feature, along with its CC (correlation coefficient) value. This is used for feature selection purpose

class Feature implements Comparable<Feature> {
	private String str;
	private double cc;
	/**
	 * @return the cc
	 */
	public double getCc() {
		return cc;
	}
	/**
	 * @param cc the cc to set
	 */
	public void setCc(double cc) {
		this.cc = cc;
	}
	public Feature(String str, double cc) {
		this.setStr(str);
		this.cc = cc;
	}
	/**
	 * Orders features by ascending cc, so a PriorityQueue of them holds the smallest cc at its
	 * head. Equal cc compares as equal, whatever str is.
	 */
	public int compareTo(Feature f) {
		if(this.cc==f.cc) 
			return 0;
		else if(this.cc>f.cc)
			return 1;
		else
			return -1;
	}
	/**
	 * @return the str
	 */
	public String getStr() {
		return str;
	}
	/**
	 * @param str the str to set
	 */
	public void setStr(String str) {
		this.str = str;
	}
}
