package edu.cmu.ml.rtw.morph.features;

import cc.mallet.types.AugmentableFeatureVector;

/** The features of {@link WordPipe}, added to a feature vector. */
public class WordPipe3 extends MorphPipe {
    public void morphGen(AugmentableFeatureVector afv, String literal) {
        addAll(afv, WordPipe.features(literal));
    }
}
