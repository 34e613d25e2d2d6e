/*
 * An immutable noun-phrase pair with an integer label, all set once in the constructor.
 */
package edu.cmu.ml.rtw.clustering;

public class NpPairInstance {

	private final String np1;
	private final String np2;
	private final int label;
	
	public NpPairInstance(String np1, String np2, int label) {
		this.np1 = np1;
		this.np2 = np2;
		this.label = label;	
	}
	
	public String getNp1() {
		return np1;
	}
	
	public String getNp2() {
		return np2;
	}
	
	public int getLabel() {
		return label;
	}
}
