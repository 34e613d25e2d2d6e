package edu.cmu.ml.rtw.morph.features;

import cc.mallet.types.AugmentableFeatureVector;

/** The features of {@link WordClassPipe}, added to a feature vector. */
public class WordClassPipe3 extends MorphPipe {
    public void morphGen(AugmentableFeatureVector afv, String literal) {
        addAll(afv, WordClassPipe.features(literal));
    }
}
