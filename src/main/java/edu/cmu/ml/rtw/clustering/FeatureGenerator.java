package edu.cmu.ml.rtw.clustering;

/**
 * Computes the named, real-valued features of one instance (e.g. a pair of noun phrases).
 */
public interface FeatureGenerator<T> {
    public FeatureSet generateFeatures(T instance);
}
