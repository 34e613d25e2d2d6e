package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.io.Serializable;

public class Metric implements Serializable
{
	/**
	 * 
	 */
	private static final long serialVersionUID = 1L;

	// Instance fields
	// not final: written to disk, read from disk
	public String name;
	public double average;	// average over the label values
	
	public double[] labelMValues; // values for each label

	public Metric(String metricName,int numLbls)
	{
		name=metricName;
		// Double.MIN_VALUE is the smallest positive double. It remains the average when there are
		// no labels.
		average=Double.MIN_VALUE;
		labelMValues=new double[numLbls];
	}

	public double computeAvg()
	{
		if(labelMValues.length>0)
		{
			average = 0;

			for(Double val : labelMValues)
			average+=val;

			average /= labelMValues.length;
		}

		return average;
	}

	@Override
	public String toString()
	{	
		return "Average "+name+"\t\t"+average;
	}

}
