package edu.cmu.ml.rtw.users.nak.extractors;

import java.util.ArrayList;
import java.util.List;

/**
 * A tagged sentence: parallel lists of words and their part-of-speech tags, filled one token at
 * a time.
 */
public class WordSequence {
	protected List<String> words = new ArrayList<String>();
	protected List<String> tags = new ArrayList<String>();

	public void appendWord(String word) {
		words.add(word);
	}

	public void appendTag(String tag) {
		tags.add(tag);
	}

	public String getWord(int i) {
		return words.get(i);
	}

	public String getTag(int i) {
		return tags.get(i);
	}

	public int size() {
		return words.size();
	}

	/** The tokens as "word/TAG" separated by spaces. */
	public String WordTagToString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words.size(); i++)
			sb.append(i == 0 ? "" : " ").append(words.get(i)).append('/').append(i < tags.size() ? tags.get(i) : "");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String w : words)
			sb.append(sb.length() == 0 ? "" : " ").append(w);
		return sb.toString();
	}
}
