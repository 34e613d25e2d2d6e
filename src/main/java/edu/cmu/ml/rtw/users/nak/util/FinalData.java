package edu.cmu.ml.rtw.users.nak.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Fixed word lists. Lookups are case-sensitive and the lists are lowercase.
 */
public class FinalData {

	/** English function words. */
	public static final Set<String> stopWords = new HashSet<String>(Arrays.asList(
			"a", "an", "the", "and", "or", "but", "nor", "if", "then", "else", "of", "in", "on",
			"at", "by", "for", "with", "from", "to", "into", "onto", "over", "under", "about",
			"as", "than", "that", "this", "these", "those", "which", "who", "whom", "whose",
			"what", "where", "when", "why", "how", "is", "am", "are", "was", "were", "be", "been",
			"being", "has", "have", "had", "having", "do", "does", "did", "will", "would",
			"shall", "should", "can", "could", "may", "might", "must", "not", "no", "so", "such",
			"it", "its", "he", "him", "his", "she", "her", "hers", "they", "them", "their",
			"we", "us", "our", "you", "your", "i", "me", "my", "there", "here", "also", "very",
			"all", "any", "each", "some", "more", "most", "other", "only", "own", "same", "too"));

	/** Frequent words that carry no relation meaning of their own. */
	public static final Set<String> otherStopwords = new HashSet<String>(Arrays.asList(
			"s", "said", "says", "say", "one", "two", "new", "many", "much", "well", "just",
			"now", "like", "up", "out", "after", "before", "while", "during", "between", "among",
			"against", "through", "per", "via", "mr", "mrs", "ms", "dr", "year", "years"));
}
