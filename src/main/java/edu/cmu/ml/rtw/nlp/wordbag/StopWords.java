package edu.cmu.ml.rtw.nlp.wordbag;

/** Stop-word lists for bag-of-words features. */
public class StopWords {

    /** The most common English function words. */
    public static final String[] SHORT = {
        "a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "if", "in", "into", "is",
        "it", "no", "not", "of", "on", "or", "such", "that", "the", "their", "then", "there",
        "these", "they", "this", "to", "was", "will", "with"
    };
}
