package edu.cmu.ml.rtw.nlp;

import com.aliasi.tokenizer.PorterStemmerTokenizerFactory;

/** Porter stemming of single words, e.g. "running" gives "run". */
public class Stemmer {

    public static String Stem(String word) {
        return PorterStemmerTokenizerFactory.stem(word);
    }
}
