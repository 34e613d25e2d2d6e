/*
 * A Feature whose value is fixed at 1.0, so only its type varies.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

/**
 * A binary feature.
 */
public class BinaryFeature extends Feature {
	
	public BinaryFeature(int type) {
		super(type, 1.0f);
	}
}
