/*
 * Merges the features that several generators produce for one instance into a single set, running
 * the generators in collection order. When two generators give the same feature name, the later
 * generator's value is the last one written.
 */
package edu.cmu.ml.rtw.clustering;

import java.util.Collection;

public class CombiningFeatureGenerator<T> implements FeatureGenerator<T> {

    private Collection<FeatureGenerator<T>> featureGenerators;

    public CombiningFeatureGenerator(Collection<FeatureGenerator<T>> featureGenerators) {
        this.featureGenerators = featureGenerators;
    }
    
    public FeatureSet generateFeatures(T instance) {
        FeatureSet allFeatures = new FeatureSet();
        for (FeatureGenerator<T> generator : featureGenerators) {
            FeatureSet generatedFeatures = generator.generateFeatures(instance);
            for (String activeFeature : generatedFeatures.getActiveFeatures()) {
                allFeatures.updateFeature(activeFeature, generatedFeatures.getFeature(activeFeature));
            }
        }
        return allFeatures;
    }
}
