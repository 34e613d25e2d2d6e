package edu.cmu.ml.rtw.micro.features;

/** The featurizer the factorie-based jobs use. */
public class FeaturizerFactory {
    public static Object createFeaturizer() {
        return new DocFeaturizer();
    }
}
