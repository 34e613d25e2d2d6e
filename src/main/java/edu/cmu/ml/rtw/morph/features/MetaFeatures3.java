package edu.cmu.ml.rtw.morph.features;

import cc.mallet.types.AugmentableFeatureVector;

/** The features of {@link MetaFeatures}, added to a feature vector. */
public class MetaFeatures3 extends MorphPipe {
    public void morphGen(AugmentableFeatureVector afv, String literal) {
        MetaFeatures.add(afv, literal);
    }
}
