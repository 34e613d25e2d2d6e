/*
 * Holds a relation context's seed text and the regex that HelperMethods.RegexSentence derives from
 * it, which RelationContextInTaggedSentence compiles for matching.
 */
package edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation;

import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;

public class RelationContext
{
	String Context_Seed;
	String ContextToRegex;

	public String getContextToRegex() {
		return ContextToRegex;
	}

	public void setContextToRegex(String contextToRegex) {
		ContextToRegex = contextToRegex;
	}

	public String getContext_Seed() {
		return Context_Seed;
	}

	public void setContext_Seed(String context_Seed) {
		Context_Seed = context_Seed;
	}

	/**
	 * Leaves both fields null until the setters run.
	 */
	public RelationContext() {}
	
	public RelationContext(String rawContext) 
	{
		this.Context_Seed = rawContext;
		this.ContextToRegex = HelperMethods.RegexSentence(rawContext);
	}
}
