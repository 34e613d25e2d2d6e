package edu.cmu.ml.rtw.morph.features;

import cc.mallet.types.AugmentableFeatureVector;

/** The features of {@link PosPipe}, added to a feature vector. */
public class PosPipe3 extends MorphPipe {
    public PosPipe3() {
        PosPipe.getTagger();
    }

    public void morphGen(AugmentableFeatureVector afv, String literal) {
        addAll(afv, PosPipe.features(literal));
    }
}
