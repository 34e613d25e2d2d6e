package edu.cmu.ml.rtw.morph.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the word shapes of the literal: per word its shape (upper case A, lower case a, digit 0,
 * other x) and the shape with runs collapsed, and the collapsed shape of the whole phrase.
 */
public class WordClassPipe extends Pipe {
    private static final long serialVersionUID = 1L;

    public Instance pipe(Instance carrier) {
        TokenSequence ts = (TokenSequence) carrier.getData();
        for (String f : features(carrier.getName().toString())) ts.add(f);
        return carrier;
    }

    /** e.g. "iPhone3" gives WORDSHAPE=aAaaaa0 SHORT_WORDSHAPE=aAa0 FULL_WORDSHAPE=aAa0 */
    public static List<String> features(String literal) {
        List<String> ret = new ArrayList<String>();
        for (String word : literal.trim().split("\\s+")) {
            String pattern = word.replaceAll("[A-Z]", "A").replaceAll("[a-z]", "a")
                    .replaceAll("[0-9]", "0").replaceAll("[^A-Za-z0-9]", "x");
            ret.add("WORDSHAPE=" + pattern);
            pattern = pattern.replaceAll("A+", "A").replaceAll("a+", "a").replaceAll("0+", "0")
                    .replaceAll("x+", "x");
            ret.add("SHORT_WORDSHAPE=" + pattern);
        }
        String full = literal.trim().replaceAll("[A-Z]+", "A").replaceAll("[a-z]+", "a")
                .replaceAll("[0-9]+", "0").replaceAll("\\s+", "_").replaceAll("[^A-Za-z0-9_]+", "x");
        ret.add("FULL_WORDSHAPE=" + full);
        return ret;
    }
}
