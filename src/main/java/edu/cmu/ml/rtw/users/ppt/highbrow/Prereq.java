/*
 * Holds one prerequisite edge: a base topic, the derived topic requiring it, and a score that
 * weights the edge's slack cost.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow;

public class Prereq {
	private String base;
	private String derived;
	private double prereqScore;
	
	public Prereq(String b, String d, double score) {
		base = b;
		derived = d;
		prereqScore = score;
	}
	
	public String GetBase() {
		return base;
	}
	
	public String GetDerived() {
		return derived;
	}
	
	public double GetScore() {
		return prereqScore;
	}
}
