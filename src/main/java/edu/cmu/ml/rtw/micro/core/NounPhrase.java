/*
 * Represents a noun phrase built either from a dependency subtree or from a span. It keeps the
 * full subtree and a trimmed base tree, whose content is the phrase text and whose index gives the
 * head. Tree indices are one-based, while token indices and the spans returned by toSpan and
 * toBaseSpan are zero-based, so each conversion adds or subtracts one. A static phrase trie,
 * loaded from a file, answers multi-word-unit lookups and must be loaded before isMultiWordUnit is
 * called.
 */
package edu.cmu.ml.rtw.micro.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.speedblue.util.Trie;

/**
 * A noun phrase wraps a span, but provides a bit more functionality; it
 * provides both the subtree, and 'basephrase' subtree that can be used for 'clean
 * extraction'
 *
 */
public class NounPhrase {

	public enum MentionType {PRONOUN,NAME,NOMINAL};

	public MentionType mentionType;
	public Tree subtree;
	public String fullNpStr;
	public int nsbc, nsac;
	public int sentStartInd;
	public Entity entity = null;
	public Tree baseNp;
	public int startTokenIndex;
	public int endTokenIndex;
	
	private static Logger log = Logger.getLogger(NounPhrase.class);

	/**
	 * Mostly Penn Treebank part-of-speech tags, filled once when the class loads; the set is
	 * public and mutable and is shared by every user of the class.
	 */
	public static Set<String> npPOStags = new HashSet<String>();

	static {
		npPOStags.add("NNP");
		npPOStags.add("NNPS");
		npPOStags.add("NN");
		npPOStags.add("NNS");
		npPOStags.add("PRP");
		npPOStags.add("PRP$");
		npPOStags.add("WP");
		npPOStags.add("WP$");
		npPOStags.add("CD");
		npPOStags.add("ZNP");
		npPOStags.add("ZNPS");
		npPOStags.add("FW");
		npPOStags.add("JJS");
		npPOStags.add("JJ");
		npPOStags.add("DT");
	}

	public static Set<String> functionWords = new HashSet<String>();
	static {
		functionWords.add("one");
		functionWords.add("two");
		functionWords.add("three");
		functionWords.add("four");
		functionWords.add("five");
		functionWords.add("six");
		functionWords.add("seven");
		functionWords.add("eight");
		functionWords.add("nine");
		functionWords.add("ten");
		functionWords.add("of");
		functionWords.add("both");
		functionWords.add("in");
		functionWords.add("to");
		functionWords.add("from");
		functionWords.add("between");
		functionWords.add("out");
		functionWords.add("the");
		functionWords.add("who");
		functionWords.add("this");
		functionWords.add("that");
		functionWords.add("those");
		functionWords.add("these");
		functionWords.add("all");
		functionWords.add("such");
		functionWords.add("what");
		functionWords.add("himself");
		functionWords.add("herself");
		functionWords.add("itself");
		functionWords.add("themselves");
		functionWords.add("each");
		functionWords.add("some");
		functionWords.add("an");
		functionWords.add("a");
		functionWords.add("many");
		functionWords.add("few");
		functionWords.add("his");
		functionWords.add("her");
		functionWords.add("my");
		functionWords.add("your");
		functionWords.add("yours");
		functionWords.add("theirs");
		functionWords.add("ours");
		functionWords.add("our");
		functionWords.add("hers");
	}

	private static Trie phraseTrie;
	private static boolean phraseTrieInitialized;
	static {
		phraseTrieInitialized = false;
	}

	/**
	 * Reads one phrase per line into a new trie, each with value 1, and sets the flag only after
	 * the last line. Any exception stops loading and leaves the flag as it was. Exceptions whose
	 * message starts with 'The word is already' are dropped silently; others are printed to
	 * standard output. The reader is closed in every case.
	 */
	public static void initializePhraseTrie(String phraseFilePath) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(phraseFilePath));
			phraseTrie = new Trie();
			String str;
			while ((str = in.readLine()) != null)
				phraseTrie.addEntry(str, 1);
			phraseTrieInitialized = true;
		} catch (Exception e) {
			if (e.getMessage() == null || !e.getMessage().startsWith("The word is already"))
				System.out.println(e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					System.out.println(e.toString());
				}
			}
		}
	}

	/**
	 * Only the trie reference is cleared; phraseTrieInitialized keeps its value.
	 */
	public static void clearPhraseTrie() {
		phraseTrie = null;
	}

	public static boolean isPhraseTrieInitialized() {
		return phraseTrieInitialized;
	}

	/**
	 * True when the trie's getEntry result for the exact string is above -1.
	 */
	public static boolean isMultiWordUnit(String np) {
		return phraseTrie.getEntry(np) > -1;
	}

	/**
	 * Sets only baseNp, with its head at the span's last token. mentionType, subtree and the token
	 * indices keep their defaults, so toBaseSpan, not toSpan, carries the span's bounds.
	 */
	public NounPhrase(Span s) {
		// Add one to transform back from zero-indexing
		baseNp = new Tree(s.endTokenIndex+1, s.sent);
		baseNp.beginInd = s.startTokenIndex+1;
		baseNp.endInd = s.endTokenIndex+1;
		baseNp.content = s.getText();
	}

	/**
	 * subtree must be assigned before setBaseNp runs, since setBaseNp copies it.
	 */
	public NounPhrase(MentionType mt, Tree t) {
		mentionType = mt;
		subtree = t;
		setBaseNp();
		// Subtract 1 to transform from Tree 1-indexing to 0-indexing
		startTokenIndex = t.beginInd-1;
		endTokenIndex = t.endInd-1;
	}
	
	public Span toSpan() {
		Span ret = new Span(startTokenIndex, endTokenIndex, getText());
		ret.head = head();
		return ret;
	}
	
	public Span toBaseSpan() {
		Span ret = new Span(baseNp.beginInd - 1, baseNp.endInd - 1, getText());
		ret.head = head();
		return ret;
	}

	/**
	 * Bounds are inclusive, so sharing a single index counts as overlap. The test is whether this
	 * base NP's end or start falls inside n's, or n's lies inside this one.
	 */
	public boolean baseOverlaps(NounPhrase n) {
		// For example, base bounds 3..5 and 5..8 overlap through this first test, since 5 lies in
		// 5..8.
		if ((baseNp.endInd >= n.baseNp.beginInd && baseNp.endInd <= n.baseNp.endInd)) {
			return true;
		} else if (baseNp.beginInd <= n.baseNp.endInd
				&& baseNp.beginInd >= n.baseNp.beginInd) {
			return true;
		} else if (baseNp.beginInd <= n.baseNp.beginInd && baseNp.endInd >= n.baseNp.endInd) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same three tests as baseOverlaps on the zero-based token indices. For example, 2..4
	 * against 0..9 matches the first test, while 0..9 against 2..4 needs the third.
	 */
	public boolean tokenOverlaps(NounPhrase n) {
		if ((endTokenIndex >= n.startTokenIndex && endTokenIndex <= n.endTokenIndex)) {
			return true;
		} else if (startTokenIndex <= n.endTokenIndex
				&& startTokenIndex >= n.startTokenIndex) {
			return true;
		} else if (startTokenIndex <= n.startTokenIndex && endTokenIndex >= n.endTokenIndex) {
			return true;
		}
		return false;
	}

	
	public String getText() {
		return baseNp.content;
	}

	/**
	 * Returns a zero-indexed version of the head
	 */
	public int head() {
		return baseNp.index - 1;
	}

	/**
	 * Works on a copy so subtree stays whole. It drops dependents after the head index, then any
	 * cop or nsubj dependents, then the head's dependents to its left whose tag lookup gives ','.
	 * The result replaces baseNp, so getText and head follow it.
	 */
	public void setBaseNp() {
		Tree t = subtree.copy();
		t.deleteDepsAfterInd(subtree.index);
		List<String> l = Arrays.asList("cop", "nsubj");
		for (Integer i : t.getDepsWithDeprelIn(l)) {
			t.deleteDepAtIndex(i);
		}

		for (Integer i : Tree.getDepInds(subtree.index, subtree.sent)) {
			if (i < subtree.index
					&& subtree.sent.getPos(i + 1 - 1).equals(",")) {
				t.deleteDepAtIndex(i);
			}
		}
		baseNp = t;
	}

	public Tree getBaseNp() {
		return baseNp;
	}

	/**
	 * Collects the full subtree text and the text cut after the head. It then adds each shorter
	 * text left by removing leftmost dependents one at a time until none remain, and the set
	 * merges any duplicate strings.
	 */
	public Set<String> getSubNps() {
		Set<String> res = new HashSet<String>();
		res.add(subtree.content);
		Tree t = subtree.copy();
		t.deleteDepsAfterInd(t.index);
		res.add(t.content);
		while (t.hasLeftDep()) {
			t.deleteLeftMostDep();
			log.trace("Extracting sub-NP: " + t.content);
			res.add(t.content);
		}
		return res;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (o.getClass() != this.getClass()))
			return false;
		NounPhrase n = (NounPhrase) o;
		// Compares only mention type and subtree, where both null, the same object or equal
		// subtrees count. baseNp and the token indices are ignored, and hashCode uses the same two
		// fields.
		return ((mentionType == n.mentionType)
				&& ((subtree == n.subtree) 
						|| ((subtree != null) 
						&& subtree.equals(n.subtree))));
	}

	/*
	 * Combines the fields with the usual 31-multiplier scheme.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + mentionType.ordinal();
		hash = 31 * hash + (null == subtree ? 0 : subtree.hashCode());
		return hash;
	}

	@Override
	public String toString() {
		return mentionType+":"+subtree.content+" (base:"+baseNp.content+") + <"+startTokenIndex+","+endTokenIndex+">";
	}
}
