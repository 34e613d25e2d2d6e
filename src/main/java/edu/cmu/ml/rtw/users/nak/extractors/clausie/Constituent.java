package edu.cmu.ml.rtw.users.nak.extractors.clausie;

/**
 * A part of a clause (subject, verb, object, ...) as used in a proposition.
 */
public abstract class Constituent {

	public enum Type {
		SUBJECT, VERB, DOBJ, IOBJ, COMPLEMENT, CCOMP, XCOMP, ACOMP, ADVERBIAL, UNKOWN
	}

	protected Type type;

	protected Constituent(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/** The words of the constituent. */
	public String text() {
		return rootString();
	}

	/** The head word of the constituent. */
	public abstract String rootString();

	@Override
	public String toString() {
		return text();
	}
}
