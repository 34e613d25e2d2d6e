package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Word lists and attachment priors for prepositional phrase attachment.
 */
public class Preposition {

	/**
	 * The prepositions that head most ambiguous prepositional phrases in news text. "of" is left
	 * out: it nearly always attaches to the noun.
	 */
	public static final List<String> mostFrequentPrepositions = Arrays.asList("in", "on", "at", "as", "for",
			"from", "with", "by", "over", "into");

	static final Set<String> toBeForms = new HashSet<String>(Arrays.asList("be", "am", "is", "are", "was", "were",
			"been", "being", "'m", "'re"));

	/**
	 * Share of noun attachments per preposition: "of" almost always attaches to the noun, while
	 * "into" and "by" mostly attach to the verb.
	 */
	static final Map<String, Double> nounAttachmentShare = new HashMap<String, Double>();
	static {
		String[] preps = { "of", "in", "on", "at", "as", "for", "from", "with", "by", "over", "into" };
		double[] shares = { 0.99, 0.45, 0.45, 0.3, 0.25, 0.45, 0.45, 0.35, 0.3, 0.35, 0.2 };
		for (int i = 0; i < preps.length; i++)
			nounAttachmentShare.put(preps[i], shares[i]);
	}

	public static boolean isFrequentPreposition(String prep) {
		return mostFrequentPrepositions.contains(prep);
	}

	/** True for a form of "to be", in any case. */
	public static boolean istoBeVerb(String verb) {
		return toBeForms.contains(verb.toLowerCase());
	}

	/**
	 * Prior that a phrase headed by prep attaches to site ("N" for the noun, "V" for the verb).
	 * The two sites of a preposition add up to 1; a preposition without a known share gets 0.5.
	 */
	public static double getPronounAttachmentPrior(String prep, String site) {
		Double share = nounAttachmentShare.get(prep.toLowerCase());
		double n = share == null ? 0.5 : share;
		return site.equals("N") ? n : 1 - n;
	}
}
