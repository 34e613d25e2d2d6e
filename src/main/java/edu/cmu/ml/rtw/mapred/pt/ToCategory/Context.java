/*
 * Holds one context pattern parsed from a comma-separated line: the entity side as a number, the
 * seed text, and a regex built from the seed.
 */
package edu.cmu.ml.rtw.mapred.pt.ToCategory;

import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;

public class Context {

	int entityOrientation;
	String Context_Seed;
	String ContextToRegex;

	public int getEntityOrientation() {
		return entityOrientation;
	}

	public void setEntityOrientation(int entityOrientation) {
		this.entityOrientation = entityOrientation;
	}

	public String getContext_Seed() {
		return Context_Seed;
	}

	public void setContext_Seed(String Context_Seed) {
		this.Context_Seed = Context_Seed;
	}

	public String getContextToRegex() {
		return ContextToRegex;
	}

	public void setContextToRegex(String ContextToRegex) {
		this.ContextToRegex = ContextToRegex;
	}

	public Context() {
	}

	/**
	 * Needs at least two comma fields, else indexing throws; further fields are ignored. The regex
	 * is built from the untrimmed second field and trimmed afterwards.
	 */
	public Context(String rawContext) {
		String[] splitRawContext = rawContext.split(",");

		entityOrientation = convertOrientation(splitRawContext[0].trim());
		Context_Seed = splitRawContext[1].trim();
		ContextToRegex = HelperMethods.RegexSentence(splitRawContext[1]).trim();
	}

	/**
	 * Only exactly "L" maps to 2 (entity left of the context); any other value, such as "l" or an
	 * empty field, maps to 3.
	 */
	private int convertOrientation(String orientation) {
		if ("L".equals(orientation))
			return 2;
		else
			return 3;
	}

}
