package edu.cmu.ml.rtw.morph.features;

import cc.mallet.types.AugmentableFeatureVector;

import java.util.List;

/**
 * One kind of orthographic feature of a literal string, added straight into a feature vector
 * (the CMC3 form of the MALLET pipes in this package).
 */
public abstract class MorphPipe {

    /** Adds this pipe's features of literal to afv. */
    public abstract void morphGen(AugmentableFeatureVector afv, String literal);

    /** Adds each feature with value 1; features outside a closed alphabet are left out. */
    protected static void addAll(AugmentableFeatureVector afv, List<String> features) {
        for (String f : features) add(afv, f, 1.0);
    }

    protected static void add(AugmentableFeatureVector afv, String feature, double value) {
        int i = afv.getAlphabet().lookupIndex(feature);
        if (i >= 0) afv.add(i, value);
    }
}
