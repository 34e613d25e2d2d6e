package edu.cmu.ml.rtw.morph.features;

import cc.mallet.types.AugmentableFeatureVector;

/** The features of {@link AffixPipe}, added to a feature vector. */
public class AffixPipe3 extends MorphPipe {
    public void morphGen(AugmentableFeatureVector afv, String literal) {
        addAll(afv, AffixPipe.features(literal));
    }
}
