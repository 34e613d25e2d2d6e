/*
 * Turns a tab-separated relations file into real-valued knowledge-base features keyed by
 * dictionary indices, and writes features back out in the same two-column layout. The constructor
 * sets its own fields first and then passes the file to the inherited setFromFile loader. For any
 * entity pair, getFeaturesFromKb returns one fixed, very small "no paths found" feature.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * This class provides features about two entities, read from a file of
 * relations derived from Wikipedia and Freebase.
 */
public class WikipediaFreebaseFeatures extends KbFeatures {

    private final int not_related_feature;
    private final boolean binarize_features;

    public WikipediaFreebaseFeatures(
            Dictionary dict,
            File relations_file,
            EntityFactory factory,
            Set<Entity> attested_entities,
            boolean binarize_features) {
        super(dict);

        // binarize_features is assigned before setFromFile runs, so any readFeatureFromLine call
        // made during loading already sees it.
        not_related_feature = dict.getIndex("no paths found");
        this.binarize_features = binarize_features;
        setFromFile(relations_file, factory, attested_entities);
    }

    @Override
    public Collection<RealValuedFeature> getFeaturesFromKb(
            Pair<Entity, Entity> pair) {

        // Whatever pair is passed, the list holds only the "no paths found" feature, with value
        // 0.00001.
        Collection<RealValuedFeature> features =
            new ArrayList<RealValuedFeature>();

        // Since we don't store "not related" entries, just give all pairs
        // this feature
        features.add(new RealValuedFeature(not_related_feature, 0.00001f));

        return features;
    }

    @Override
    public RealValuedFeature readFeatureFromLine(String line) {
        // Column one is the feature name and column two its value. When binarize_features is on,
        // column two is never read, so a one-column line still yields 1.0. Otherwise a missing or
        // non-numeric second column throws.
        String[] parts = line.split("\t");
        int feature_type = dict.getIndex(parts[0]);

        float feature_value;
        if (binarize_features) {
            feature_value = 1.0f;
        } else {
            feature_value = Float.parseFloat(parts[1]);
        }

        return new RealValuedFeature(feature_type, feature_value);

    }

    @Override
    public String printFeatureToLine(RealValuedFeature feature) {
        return dict.getString(feature.getType()) + "\t" + feature.getValue();
    }

}
