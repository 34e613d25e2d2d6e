package edu.cmu.ml.rtw.mapred.cbl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.speedblue.util.Trie;

/**
 * Finds noun-phrase instances and the contextual patterns next to them in POS-tagged sentences,
 * given as arrays of "word/TAG" tokens. Indices in a MatchData are inclusive token positions; the
 * content holds the words only. A determiner right before an instance lies inside its span but is
 * left out of its content. In patterns "_" marks the side of the instance and digits become "D".
 */
public class ExtractorBase {

	public static class MatchData {
		public String content;
		public int beginInd;
		public int endInd;

		public MatchData(String content, int beginInd, int endInd) {
			this.content = content;
			this.beginInd = beginInd;
			this.endInd = endInd;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MatchData)) return false;
			MatchData md = (MatchData) o;
			return beginInd == md.beginInd && endInd == md.endInd && content.equals(md.content);
		}

		@Override
		public int hashCode() {
			return content.hashCode() * 31 * 31 + beginInd * 31 + endInd;
		}

		@Override
		public String toString() {
			return content + " [" + beginInd + "," + endInd + "]";
		}
	}

	/** Titles that take a "." and precede a name: "St . Louis", "Gov . Arnold". */
	public static final Set<String> prefixAbbreviations = new HashSet<String>(Arrays.asList(
			"St", "Mt", "Ft", "Mr", "Mrs", "Ms", "Dr", "Gov", "Sen", "Rep", "Gen", "Col", "Lt", "Capt",
			"Sgt", "Adm", "Prof", "Rev", "Pres", "Hon"));

	/** Company and name suffixes written after a comma: "Louis , Inc .". */
	public static final Set<String> suffixAbbreviations = new HashSet<String>(Arrays.asList(
			"Inc", "LLC", "Ltd", "Corp", "Co", "Cos", "LLP", "PLC", "Bros", "Jr", "Sr"));

	public static final Set<String> stopWords = new HashSet<String>(Arrays.asList(
			"a", "about", "after", "all", "also", "an", "and", "any", "are", "as", "at", "be", "been",
			"before", "but", "by", "can", "could", "did", "do", "does", "for", "from", "had", "has",
			"have", "he", "her", "his", "how", "i", "if", "in", "into", "is", "it", "its", "may", "more",
			"most", "no", "not", "of", "on", "or", "other", "our", "out", "over", "she", "should", "so",
			"some", "such", "than", "that", "the", "their", "them", "then", "there", "these", "they",
			"this", "those", "to", "up", "was", "we", "were", "what", "when", "where", "which", "while",
			"who", "will", "with", "would", "you", "your"));

	/** Prepositions that never end a pattern. */
	private static final Set<String> rejectedPrepositions = new HashSet<String>(Arrays.asList(
			"because", "that"));

	private static final int maxPhraseTokens = 12;
	private static Trie phraseTrie = null;

	/** Reads the phrase list from a file, or from the class path when no such file exists. */
	public static void initializePhraseTrie(String path) {
		try {
			Reader r;
			if (new File(path).exists()) r = new FileReader(path);
			else r = new InputStreamReader(ExtractorBase.class.getResourceAsStream("/" + path), "UTF-8");
			initializePhraseTrie(r);
		} catch (IOException e) {
			throw new RuntimeException("initializePhraseTrie(\"" + path + "\")", e);
		}
	}

	/** One phrase per line, words separated by single spaces. The reader is closed. */
	public static void initializePhraseTrie(Reader reader) {
		Trie trie = new Trie(1000);
		try {
			BufferedReader br = new BufferedReader(reader);
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				line = line.trim().replaceAll("\\s+", " ");
				if (line.length() > 0) trie.setEntry(line, 1);
			}
			br.close();
		} catch (IOException e) {
			throw new RuntimeException("initializePhraseTrie(<Reader>)", e);
		}
		phraseTrie = trie;
	}

	public static boolean isPhraseTrieInitialized() {
		return phraseTrie != null;
	}

	public static void clearPhraseTrie() {
		phraseTrie = null;
	}

	private static String word(String[] tokens, int i) {
		if (i < 0 || i >= tokens.length) return "";
		int p = tokens[i].lastIndexOf('/');
		return p < 0 ? tokens[i] : tokens[i].substring(0, p);
	}

	private static String tag(String[] tokens, int i) {
		if (i < 0 || i >= tokens.length) return "";
		return tokens[i].substring(tokens[i].lastIndexOf('/') + 1);
	}

	private static boolean isProper(String[] t, int i) {
		return tag(t, i).startsWith("NNP");
	}

	private static boolean isCommonNoun(String[] t, int i) {
		String tg = tag(t, i);
		return tg.equals("NN") || tg.equals("NNS") || tg.equals("CD");
	}

	private static boolean isAdjective(String[] t, int i) {
		return tag(t, i).startsWith("JJ");
	}

	private static boolean isVerb(String[] t, int i) {
		String tg = tag(t, i);
		return tg.startsWith("VB");
	}

	private static boolean isPreposition(String[] t, int i) {
		String tg = tag(t, i);
		return (tg.equals("IN") || tg.equals("TO")) && !rejectedPrepositions.contains(word(t, i).toLowerCase());
	}

	private static String words(String[] t, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int k = from; k <= to; k++) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(word(t, k));
		}
		return sb.toString();
	}

	/** Last token of the longest listed phrase that starts at i, or -1. */
	private static int phraseEndingFrom(String[] t, int i) {
		if (phraseTrie == null) return -1;
		int end = -1;
		String s = word(t, i);
		for (int k = i + 1; k < t.length && k < i + maxPhraseTokens; k++) {
			s = s + " " + word(t, k);
			Trie.PrefixResult pr = phraseTrie.isPrefixOfAnEntry(s);
			if (pr == Trie.PrefixResult.NOT_A_PREFIX) break;
			if (pr == Trie.PrefixResult.PREFIX_AND_CONTAINED) end = k;
		}
		return end;
	}

	/** First token of the longest listed phrase that ends at i, or -1. */
	private static int phraseStartingTo(String[] t, int i) {
		if (phraseTrie == null) return -1;
		int start = -1;
		for (int k = i - 1; k >= 0 && k > i - maxPhraseTokens; k--) {
			if (phraseTrie.getEntry(words(t, k, i)) >= 0) start = k;
		}
		return start;
	}

	/**
	 * Last token of the name that starts at proper noun i: proper nouns joined directly, across
	 * "'s" or after a title abbreviation and its ".", with a trailing ", Inc ." absorbed, or a
	 * listed phrase. Joining stops at anything else, such as "and".
	 */
	private static int nameEnd(String[] t, int i) {
		int k = Math.max(i, phraseEndingFrom(t, i));
		while (true) {
			if (isProper(t, k + 1)) {
				k++;
			} else if (word(t, k + 1).equals(".") && prefixAbbreviations.contains(word(t, k)) && isProper(t, k + 2)) {
				k += 2;
			} else if (tag(t, k + 1).equals("POS") && isProper(t, k) && isProper(t, k + 2)) {
				k += 2;
			} else if (word(t, k + 1).equals(",") && suffixAbbreviations.contains(word(t, k + 2))) {
				k += 2;
				if (word(t, k + 1).equals(".")) k++;
				return k;
			} else {
				return k;
			}
		}
	}

	/** First token of the name that ends at i, the mirror image of nameEnd. */
	private static int nameStart(String[] t, int i) {
		int k = i;
		if (word(t, k).equals(".") && suffixAbbreviations.contains(word(t, k - 1)) && word(t, k - 2).equals(",")) {
			k -= 3;
		} else if (suffixAbbreviations.contains(word(t, k)) && word(t, k - 1).equals(",")) {
			k -= 2;
		}
		int p = phraseStartingTo(t, k);
		if (p >= 0) k = p;
		while (true) {
			if (isProper(t, k - 1)) {
				k--;
			} else if (word(t, k - 1).equals(".") && prefixAbbreviations.contains(word(t, k - 2)) && isProper(t, k - 2)) {
				k -= 2;
			} else if (tag(t, k - 1).equals("POS") && isProper(t, k - 2) && isProper(t, k)) {
				k -= 2;
			} else {
				return k;
			}
		}
	}

	private static boolean endsName(String[] t, int i) {
		return isProper(t, i) || (word(t, i).equals(".") && isProper(t, i - 1) && suffixAbbreviations.contains(word(t, i - 1)));
	}

	/**
	 * Instances that end at token i: adjectives, then nouns or numbers, with names kept whole.
	 * There is one result for each word the instance may start at.
	 */
	public static List<MatchData> extractInstanceBeforePattern(int i, String[] tokens) {
		List<MatchData> result = new ArrayList<MatchData>();
		int s;
		if (endsName(tokens, i)) s = nameStart(tokens, i);
		else if (isCommonNoun(tokens, i)) s = i;
		else return result;
		List<Integer> starts = new ArrayList<Integer>();
		starts.add(s);
		while (true) {
			if (isCommonNoun(tokens, s - 1)) s--;
			else if (endsName(tokens, s - 1)) s = nameStart(tokens, s - 1);
			else break;
			starts.add(s);
		}
		while (isAdjective(tokens, s - 1)) {
			starts.add(--s);
		}
		for (int start : starts) {
			int begin = (start == s && tag(tokens, start - 1).equals("DT")) ? start - 1 : start;
			result.add(new MatchData(words(tokens, start, i), begin, i));
		}
		return result;
	}

	/** The longest instance that starts at token i (or right after a determiner at i). */
	public static List<MatchData> extractInstanceAfterPattern(int i, String[] tokens) {
		List<MatchData> result = new ArrayList<MatchData>();
		int begin = i, s = i;
		if (tag(tokens, i).equals("DT")) s = i + 1;
		else if (tag(tokens, i - 1).equals("DT")) begin = i - 1;
		int e = s - 1;
		while (isAdjective(tokens, e + 1)) e++;
		int nounsFrom = e + 1;
		while (true) {
			int p = phraseEndingFrom(tokens, e + 1);
			if (isProper(tokens, e + 1)) e = nameEnd(tokens, e + 1);
			else if (p > e) e = p;
			else if (isCommonNoun(tokens, e + 1)) e++;
			else break;
		}
		if (e >= nounsFrom) result.add(new MatchData(words(tokens, s, e), begin, e));
		return result;
	}

	/**
	 * Patterns that end at token i, right before an instance: a noun phrase or pronoun, an
	 * optional comma, verbs, adverbs or adjectives, and prepositions, with at least one verb or
	 * preposition. There is one result for each word of the noun phrase the pattern may start at.
	 * A name right before a preposition is taken to be part of a longer name, so it starts none.
	 */
	public static List<MatchData> extractPatternsBeforeInstance(int i, String[] tokens) {
		List<MatchData> result = new ArrayList<MatchData>();
		int k = i;
		boolean verbOrPrep = false;
		while (isPreposition(tokens, k)) {
			k--;
			verbOrPrep = true;
		}
		while (tag(tokens, k).equals("RB") || isAdjective(tokens, k)) k--;
		while (isVerb(tokens, k)) {
			k--;
			verbOrPrep = true;
		}
		if (!verbOrPrep) return result;
		int tailStart = k + 1;
		if (word(tokens, k).equals(",")) k--;
		List<Integer> starts = new ArrayList<Integer>();
		if (tag(tokens, k).equals("PRP")) {
			starts.add(k);
		} else if (tag(tokens, k).startsWith("NN")) {
			if (isProper(tokens, k) && k + 1 == tailStart && isPreposition(tokens, tailStart)) return result;
			while (tag(tokens, k).startsWith("NN")) starts.add(k--);
			while (isAdjective(tokens, k)) starts.add(k--);
		}
		for (int start : starts) {
			result.add(new MatchData(words(tokens, start, i).replaceAll("[0-9]", "D") + " _", start, i));
		}
		return result;
	}

	/**
	 * Patterns that start at token i, right after an instance: verbs, adverbs and then either a
	 * preposition or a noun phrase ending at its last noun; or a possessive "'s" and a noun phrase.
	 */
	public static List<MatchData> extractPatternsAfterInstance(int i, String[] tokens) {
		List<MatchData> result = new ArrayList<MatchData>();
		int k = i;
		if (tag(tokens, i).equals("POS")) {
			k++;
		} else if (isVerb(tokens, i)) {
			while (isVerb(tokens, k)) k++;
			while (tag(tokens, k).equals("RB")) k++;
			if (tag(tokens, k).equals("IN") && isPreposition(tokens, k)) {
				result.add(new MatchData(("_ " + words(tokens, i, k)).replaceAll("[0-9]", "D"), i, k));
				return result;
			}
			if (tag(tokens, k).equals("DT")) k++;
		} else {
			return result;
		}
		while (isAdjective(tokens, k)) k++;
		if (!tag(tokens, k).startsWith("NN")) return result;
		while (tag(tokens, k + 1).startsWith("NN")) k++;
		result.add(new MatchData(("_ " + words(tokens, i, k)).replaceAll("[0-9]", "D"), i, k));
		return result;
	}

	public static boolean containsNonStopWord(String phrase) {
		for (String w : phrase.split(" ")) {
			if (w.length() > 0 && !stopWords.contains(w.toLowerCase())) return true;
		}
		return false;
	}

	public static boolean containsNonCapitalizedWord(String phrase) {
		for (String w : phrase.split(" ")) {
			if (w.length() > 0 && !Character.isUpperCase(w.charAt(0))) return true;
		}
		return false;
	}

	/** Words carry no tags here, so a word that is neither capitalized nor a number counts as one. */
	public static boolean containsNonNoun(String phrase) {
		for (String w : phrase.split(" ")) {
			if (w.length() > 0 && !Character.isUpperCase(w.charAt(0)) && !w.matches("[0-9.,-]+")) return true;
		}
		return false;
	}
}
