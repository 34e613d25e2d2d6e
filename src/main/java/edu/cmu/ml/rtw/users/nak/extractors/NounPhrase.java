package edu.cmu.ml.rtw.users.nak.extractors;

/**
 * A noun phrase found in a WordSequence: the positions of its first and last token (both
 * included) and its words joined by spaces.
 */
public class NounPhrase {
	protected int start;
	protected int end;
	protected String text;

	public NounPhrase(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	public int startInWordSequence() {
		return start;
	}

	/** Position of the last token of the phrase (included). */
	public int endInWordSequence() {
		return end;
	}

	@Override
	public String toString() {
		return text;
	}
}
