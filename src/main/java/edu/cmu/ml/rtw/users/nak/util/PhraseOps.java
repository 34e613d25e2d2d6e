package edu.cmu.ml.rtw.users.nak.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Splits phrases into word sets. Lowercasing and fuzzy matching of phrases are in
 * PredicateRelatedness.
 */
public class PhraseOps {

	/** The distinct space-separated words of phrase, in a new set the caller may change. */
	public static Set<String> getWords(String phrase) {
		return getWords(phrase, " ");
	}

	/** The distinct words of phrase split on delim (a regular expression, e.g. "\t"). */
	public static Set<String> getWords(String phrase, String delim) {
		Set<String> words = new HashSet<String>();
		for (String w : phrase.split(delim))
			if (w.length() > 0) words.add(w);
		return words;
	}
}
