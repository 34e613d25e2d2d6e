package edu.cmu.ml.rtw.users.matt.entityresolution.training;

import edu.cmu.ml.rtw.util.Pair;

import java.util.List;

/**
 * A TrainingExample consists of the correct FeatureVector describing the
 * correct label for the current mention given the labels for previous mentions
 * in this document and a list of FeatureVectors describing all possible
 * labels, one of which is identical to the observed example.
 */
public class TrainingExample extends Pair<CombinedFeatureVector, List<CombinedFeatureVector>> {
	/**
	 * l is the gold candidate's vector and r holds every candidate, including l.
	 */
	public TrainingExample(CombinedFeatureVector l, List<CombinedFeatureVector> r) {
		super(l, r);
	}
	
	public CombinedFeatureVector getObservedVector() {
		return getLeft();
	}
	
	public List<CombinedFeatureVector> getPossibleVectors() {
		return getRight();
	}
}
