package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A KB features generator for use when no KB features are desired to be used.
 */
public class EmptyKbFeatures extends KbFeatures {

	/** Feature returned when two Entities have no paths in the KB */
	private final int not_related_feature;

	public EmptyKbFeatures(Dictionary dict) {
		super(dict);
		not_related_feature = dict.getIndex("no paths found");
	}

	/**
	 * Every pair gets the same single feature with value 1.0, whatever the entities.
	 */
	@Override
	public Collection<RealValuedFeature> getFeaturesFromKb(Pair<Entity, Entity> pair) {
		Collection<RealValuedFeature> features = new ArrayList<RealValuedFeature>();
		features.add(new RealValuedFeature(not_related_feature, 1.0f));

		return features;
	}

	@Override
	public RealValuedFeature readFeatureFromLine(String line) {
		String[] parts = line.split("\t");
		int feature_type = dict.getIndex(parts[0]);
		// Any value after the tab is ignored, so a read feature always has value 1.0.
		float feature_value = 1.0f;
		return new RealValuedFeature(feature_type, feature_value);
	}

	@Override
	public String printFeatureToLine(RealValuedFeature feature) {
		return dict.getString(feature.getType()) + "\t" + feature.getValue();
	}
}
