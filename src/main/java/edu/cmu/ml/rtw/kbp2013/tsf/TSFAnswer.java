/*
 * Holds one temporal slot-filling answer: the inherited document, argument and relation fields
 * plus the temporal argument, its normalized form and its relation, and original argument
 * sentences with offset lists.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import edu.cmu.ml.rtw.kbp2013.sf.SFAnswer;

import java.util.List;

public class TSFAnswer extends SFAnswer{
	public String queryId;
	public String temporalArg;
	public String temporalArgNormalized;
	public String temporalRelation;
	public int temporalArgIndex;
	public int temporalArgLen;
	public String temporalProvenance;
	
	public String origArg1, origArg2 ;
	public List<String> origArg1Sentences, origArg2Sentences ;
	public static String separator = "::dsepsentences::";
	public List<Integer> origArg1Begin, origArg2Begin ;
	public List<Integer> origArg1End, origArg2End ;
	public List<Integer> temporalArgBegin, temporalArgEnd ;
	
	/**
	 * Joins the sentences with the separator placed only between items, so ["a","b"] gives
	 * "a::dsepsentences::b" and an empty list gives "". The list must be set first, since the
	 * no-argument constructor leaves it null.
	 */
	public String getOrigArg1Sentences() {
		StringBuilder sb =  new StringBuilder();
		for(String s : origArg1Sentences) {
			if(sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(s);
		}
		return sb.toString();
	}
	public String getOrigArg2Sentences() {
		StringBuilder sb =  new StringBuilder();
		for(String s : origArg2Sentences) {
			if(sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	public TSFAnswer(String queryId, String arg1, String slot, String docId, String arg2, String temporalSlot, String temporalArg) {
		this.docID = docId;
		this.queryId = queryId;
		this.arg1 = arg1;
		this.relation = slot;
		this.arg2 = arg2;
		this.temporalArg = temporalArg;
		// The normalized value starts equal to the raw temporal argument.
		this.temporalArgNormalized = temporalArg;
		this.temporalRelation = temporalSlot;
	}
	
	public TSFAnswer() {
		
	}
	public String prettyPrint() {
		return "(" + temporalRelation + ", " + temporalArg +  ", " + temporalArgNormalized + ")" ;
	}
	

}
