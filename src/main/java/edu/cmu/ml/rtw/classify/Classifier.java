package edu.cmu.ml.rtw.classify;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface Classifier
{
	/**
	 * Keys are category indices; each vector holds that category's training examples.
	 */
	public void train(Map<Integer, Vector<Example>> trainingSet);

	/*
	 * returns a list of values, where index [i] is the confidence in category i.
	 */
	public List<Double> classifyExample(Example example);
}
