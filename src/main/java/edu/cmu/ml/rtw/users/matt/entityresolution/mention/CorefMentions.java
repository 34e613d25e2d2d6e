package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

/**
 * Represents a pair of mentions that are known to corefer in a document.
 */
public class CorefMentions {

	/** The referring mention */
	private final Mention referring;
	
	/** The antecedent mention */
	private final Mention antecedent;
	
	/**
	 * Create a new CorefMentions
	 */
	public CorefMentions(Mention referring, Mention antecedent) {
		// Either mention may be null when convert finds no mention at a relation's head.
		this.referring = referring;
		this.antecedent = antecedent;
	}

	/**
	 * @return the referring
	 */
	public Mention getReferring() {
		return referring;
	}

	/**
	 * @return the antecedent
	 */
	public Mention getAntecedent() {
		return antecedent;
	}
}
