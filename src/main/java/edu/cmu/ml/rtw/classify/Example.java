/*
 * Holds one example's feature values, keeping the given list itself rather than a copy.
 */
package edu.cmu.ml.rtw.classify;

import gnu.trove.TDoubleArrayList;

public class Example
{
	final TDoubleArrayList features;
	
	public Example(TDoubleArrayList x)
	{
		features = x;
	}
	
	public TDoubleArrayList getFeatureVector()
	{
		return features;
	}
}
