package edu.cmu.ml.rtw.clustering;

import java.util.HashMap;
import java.util.Set;

/**
 * A sparse set of named feature values. A feature that was never set has the value 0.
 */
public class FeatureSet {
    private HashMap<String, Double> features = new HashMap<String, Double>();

    /** Sets the feature to value, replacing what it had. */
    public void updateFeature(String name, double value) {
        features.put(name, value);
    }

    /** Adds value to the feature. */
    public void incrementFeature(String name, double value) {
        features.put(name, getFeature(name) + value);
    }

    public double getFeature(String name) {
        Double v = features.get(name);
        return v == null ? 0 : v;
    }

    public Set<String> getActiveFeatures() {
        return features.keySet();
    }

    public String toString() {
        return features.toString();
    }
}
