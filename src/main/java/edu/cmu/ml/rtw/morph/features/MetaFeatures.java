package edu.cmu.ml.rtw.morph.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;

/**
 * Runs after the feature vector is built: adds the real-valued lengths of the literal,
 * CHAR_LENGTH = log(1 + characters) and WORD_LENGTH = log(1 + words).
 */
public class MetaFeatures extends Pipe {
    private static final long serialVersionUID = 1L;

    public Instance pipe(Instance carrier) {
        add((AugmentableFeatureVector) carrier.getData(), carrier.getName().toString());
        return carrier;
    }

    static void add(AugmentableFeatureVector afv, String literal) {
        MorphPipe.add(afv, "CHAR_LENGTH", Math.log(1 + literal.length()));
        MorphPipe.add(afv, "WORD_LENGTH", Math.log(1 + literal.trim().split("\\s+").length));
    }
}
