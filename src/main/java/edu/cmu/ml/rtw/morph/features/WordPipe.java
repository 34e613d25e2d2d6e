package edu.cmu.ml.rtw.morph.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the words of the instance's name (the literal string) to its TokenSequence: each word,
 * the first word when there are several, and the head (last) word, all in lower case.
 */
public class WordPipe extends Pipe {
    private static final long serialVersionUID = 1L;

    public Instance pipe(Instance carrier) {
        TokenSequence ts = (TokenSequence) carrier.getData();
        for (String f : features(carrier.getName().toString())) ts.add(f);
        return carrier;
    }

    /** e.g. "New York City" gives WORD=new WORD=york WORD=city FIRST_WORD=new HEAD_WORD=city */
    public static List<String> features(String literal) {
        List<String> ret = new ArrayList<String>();
        String[] words = literal.trim().split("\\s+");
        for (String word : words) ret.add("WORD=" + word.toLowerCase());
        if (words.length > 1) ret.add("FIRST_WORD=" + words[0].toLowerCase());
        ret.add("HEAD_WORD=" + words[words.length - 1].toLowerCase());
        return ret;
    }
}
