/*
 * Side flags passed to HelperMethods to pick left or right handling.
 */
package edu.cmu.ml.rtw.mapred.pt.misc;

public class Symbol
{
	public static final int LEFT = 2;
	public static final int RIGHT= 3;
		
}
