package edu.cmu.ml.rtw.morph.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds lower-case prefixes and suffixes of 2 to 5 characters of each word of the literal; only
 * affixes strictly shorter than their word, and those of the head (last) word are marked HEAD_.
 */
public class AffixPipe extends Pipe {
    private static final long serialVersionUID = 1L;
    static final int[] affixLengths = {2, 3, 4, 5};

    public Instance pipe(Instance carrier) {
        TokenSequence ts = (TokenSequence) carrier.getData();
        for (String f : features(carrier.getName().toString())) ts.add(f);
        return carrier;
    }

    /** e.g. "big cat" gives PREFIX=bi SUFFIX=ig HEAD_PREFIX=ca HEAD_SUFFIX=at */
    public static List<String> features(String literal) {
        List<String> ret = new ArrayList<String>();
        String[] words = literal.trim().split("\\s+");
        for (int i = 0; i < words.length; ++i) {
            String pfx = (i == words.length - 1) ? "HEAD_" : "";
            String w = words[i].toLowerCase();
            int wlen = w.length();
            for (int alen : affixLengths) {
                if (wlen > alen) {
                    ret.add(pfx + "PREFIX=" + w.substring(0, alen));
                    ret.add(pfx + "SUFFIX=" + w.substring(wlen - alen, wlen));
                }
            }
        }
        return ret;
    }
}
