package edu.cmu.ml.rtw.nlp;

import cc.mallet.pipe.TokenSequenceRemoveStopwords;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

/** English stop words (MALLET's list), matched without regard to case. */
public class Stopwords {
    protected TokenSequenceRemoveStopwords stoplist = new TokenSequenceRemoveStopwords(false, false);

    /** True if word is a stop word, e.g. "The" or "of". */
    public boolean is(String word) {
        TokenSequence ts = new TokenSequence();
        ts.add(word.toLowerCase());
        return ((TokenSequence) stoplist.pipe(new Instance(ts, null, null, null)).getData()).isEmpty();
    }
}
