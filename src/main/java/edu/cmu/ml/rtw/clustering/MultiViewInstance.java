/*
 * Holds one noun-phrase pair with feature sets and scores keyed by view name, plus an optional
 * binary label. getViewFeatureVector turns one view's FeatureSet into a Mallet FeatureVector over
 * a given Alphabet.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import java.util.HashMap;

public class MultiViewInstance {

	private String np1;
	private String np2;
	private HashMap<String, FeatureSet> featureSets;
	private HashMap<String, Double> scores;
	
	// Binary labels
	int label = 0;
	/**
	 * Records whether addLabel was called, since the default label of 0 cannot be told apart from
	 * a real 0.
	 */
	boolean hasLabel = false;
	
	public MultiViewInstance(String np1, String np2) {
		this.np1 = np1;
		this.np2 = np2;
		featureSets = new HashMap<String, FeatureSet>();
		scores = new HashMap<String,Double>();
	}
	
	public String getNP1() {
		return np1;
	}
	
	public String getNP2() {
		return np2;
	}
		
	public void addFeatureSet(FeatureSet featureMap, String viewName) {
		featureSets.put(viewName, featureMap);
	}
	
	public FeatureSet getFeatureSet(String viewName) {
		return featureSets.get(viewName);
	}
	
	public String toString() {
		return np1 + " <==> " + np2 + "\n(" + featureSets.toString()
				 + ")\n" + scores.toString();
	}

	public boolean isLabeled() {
		return hasLabel;
	}
	
	public void addLabel(int theLabel) {
		label = theLabel;
		hasLabel = true;
	}
	
	public int getLabel() {
		// The assert runs only when assertions are enabled; otherwise an unlabeled instance
		// returns 0.
		assert(hasLabel);
		return label;
	}
	
	public void setScore(String viewName, double score) {
		scores.put(viewName, score);
	}
	
	public double getScore(String viewName) {
		// Unboxing throws NullPointerException when no score was set for this view.
		return scores.get(viewName);
	}
	
	public FeatureVector getViewFeatureVector(String viewName, Alphabet alphabet) {
		FeatureSet featureSet = getFeatureSet(viewName);
		
		Object[] activeFeatures = featureSet.getActiveFeatures().toArray();
		
		// Passing true adds unseen feature names to the alphabet, and index i stays paired with
		// value i through activeFeatures' order.
		int[] featureIndices = alphabet.lookupIndices(activeFeatures, true);
		
		double[] values = new double[activeFeatures.length];
		for (int i = 0; i < activeFeatures.length; i++) {
			values[i] = featureSet.getFeature((String) activeFeatures[i]);
		}
		
		return new FeatureVector(alphabet, featureIndices, values);
	}
}
