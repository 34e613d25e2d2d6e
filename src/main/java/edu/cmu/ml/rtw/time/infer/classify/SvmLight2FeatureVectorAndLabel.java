package edu.cmu.ml.rtw.time.infer.classify;

/**
 * MALLET's pipe from SVM-light formatted lines ("label feat:value ...") to a FeatureVector and
 * label, under the name the classifiers of this package use.
 */
public class SvmLight2FeatureVectorAndLabel extends cc.mallet.pipe.SvmLight2FeatureVectorAndLabel {
    private static final long serialVersionUID = 1L;
}
