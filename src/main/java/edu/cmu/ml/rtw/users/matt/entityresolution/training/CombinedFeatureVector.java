/*
 * Holds, for one candidate entity of a mention, the discourse features and real-valued KB features
 * that getTrainingExamplesFromDocument gathers and convertFeatureVector later turns into one
 * sparse tensor.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.training;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Simple representation of a model feature vector, consisting of binary
 * indicator valued discourse features and real-valued knowledge base features.
 */
public class CombinedFeatureVector {
	/**
	 * Both lists start empty and only grow; adding keeps duplicates, and convertFeatureVector sums
	 * duplicate entries into a single tensor column.
	 */
	private Collection<BinaryFeature> discourse_features;
	private Collection<RealValuedFeature> kb_features;
	
	public CombinedFeatureVector() {
		this.discourse_features = new ArrayList<BinaryFeature>();
		this.kb_features = new ArrayList<RealValuedFeature>();
	}
	
	public void addDiscourseFeatures(Collection<BinaryFeature> features) {
		discourse_features.addAll(features);
	}
	
	public void addKbFeatures(Collection<RealValuedFeature> features) {
		kb_features.addAll(features);
	}
	
	/**
	 * Returns the live list held in the field, not a copy.
	 */
	public Collection<BinaryFeature> getDiscourseFeatures() {
		return discourse_features;
	}
	
	public Collection<RealValuedFeature> getKbFeatures() {
		return kb_features;
	}
}
