/*
 * Holds one temporal slot filling instance: identifiers, argument strings, their token positions
 * in a sentence, and optional temporal relations with their argument spans. Each instance carries
 * a one-token mallet TokenSequence whose single token receives every feature, plus a one-element
 * LabelSequence holding the relation label. Feature names pass through a static table shared by
 * all instances, which can be enabled, disabled or cleared between runs. After discardContent the
 * sentence is gone, so getSentenceText and getMRString must be called before it.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import cc.mallet.types.Alphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TSFJInstance 
{
	private static final Logger log = Logger.getLogger(TSFJInstance.class);
	
	public String queryID;
	public String docID;
	public String origArg1;
	public String arg1;
	public String origArg2;
	public String arg2;
	public String slotName;
	public List<String> temporalReations;
	public List<String> temporalArg;
	public TokenSequence instance;
	public LabelSequence labels;
	public Document document;
	public Integer sentenceIndex;
	public Sentence tokens;
	public Integer startIndex;
	public Integer endIndex;
	public Integer arg1Index;
	public Integer arg1Len;
	public Integer origArg1Len;
	public Integer arg2Index;
	public Integer arg2Len;
	public Integer origArg2Len;
	/**
	 * These arrays run parallel to temporalReations and temporalArg: entry i gives the token start
	 * and length of temporal argument i. The two longer constructors require equal lengths when
	 * relations are present.
	 */
	public int[] temporalArgIndexes;
	public int[] temporalArgLens;
	/**
	 * Set only by the longest constructor; the other two leave these lists and the orig fields
	 * null.
	 */
	public List<Integer> origArg1Sentences;
	public List<Integer> origArg2Sentences;

	
	public static final String ARG1 = "ARG1";
	public static final String ARG2 = "ARG2";
	
	
	// Feature deduplification table. Each thread adds to this table, so it
	// has to be thread-safe. However, this table is not reset when executing
	// new threads, allowing previous parses to cache their string features.
	public static IndexedList<String> featureDedupMap = IndexedList.<String>create();
	
	/**
	 * Enabling always installs a fresh empty table, dropping any cached strings. Disabling sets it
	 * to null, after which setFeatureValue stores feature strings as given.
	 */
	public static void enableFeatureDedupMap(boolean enable) {
		if (enable) {
			featureDedupMap = IndexedList.<String>create(); // can add synchronized wrapper.
		} else {
			featureDedupMap = null;
		}
	}
	
	/**
	 * Creates an instance without temporal relations or temporal arguments.
	 */
	public TSFJInstance(String queryID, String docID, String arg1, String arg2, Document document, int sentenceIndex, 
			Sentence tokens, int instanceStartIndex, String label, int sf_arg1Index, int sf_arg1Len, int sf_arg2Index, 
			int sf_arg2Len, int instanceEndIndex, Alphabet alphabet, boolean useBA){
		
		// Leaves temporalArg and temporalReations null, so getMRString prints null in both
		// temporal columns.
		this.queryID = queryID;
		this.docID = docID;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.slotName = label;
		this.temporalReations = null;
		this.instance = new TokenSequence();
		
		this.labels = new LabelSequence(alphabet);
		
		this.document = document;
		this.sentenceIndex = sentenceIndex;
		this.tokens = tokens;
		this.startIndex = instanceStartIndex;
		this.endIndex = instanceEndIndex;
		this.arg1Index = sf_arg1Index;
		this.arg1Len = sf_arg1Len;
		this.arg2Index = sf_arg2Index;
		this.arg2Len = sf_arg2Len;
		this.temporalArgIndexes = null;
		this.temporalArgLens = null;
		
		// Exactly one token is added so the setFeatureValue methods, which write to token 0,
		// always have a target.
		this.instance.add("DUMMY_TOKEN");
		this.labels.add("A"); // since this will not be used. It's redundant.
		
	}
	
	/**
	 * For this constructor temporalRelations and tbeoArg may be null.
	 */
	public TSFJInstance(String queryID, String docID, String arg1, String arg2, String label,
			List<String> temporalRelations, List<String> tbeoArg, Document document, int sentenceIndex, 
			Sentence tokens, int instanceStartIndex, int sf_arg1Index, int sf_arg1Len, int sf_arg2Index, 
			int sf_arg2Len, int[] temporalArgIndexes, int[] temporalArgLens, int instanceEndIndex, Alphabet alphabet, boolean useBA, boolean useRelationBIE) {
		this.queryID = queryID;
		this.docID = docID;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.slotName = label;
		this.temporalReations = temporalRelations;
		this.temporalArg = tbeoArg;
		this.instance = new TokenSequence();
		
		this.labels = new LabelSequence(alphabet);
		
		this.document = document;
		this.sentenceIndex = sentenceIndex;
		this.tokens = tokens;
		this.startIndex = instanceStartIndex;
		this.endIndex = instanceEndIndex;
		this.arg1Index = sf_arg1Index;
		this.arg1Len = sf_arg1Len;
		this.arg2Index = sf_arg2Index;
		this.arg2Len = sf_arg2Len;
				
		// check sizes
		if( temporalRelations != null){
			// When relations are given, tbeoArg and both arrays must be non-null and of the same
			// length, e.g. two relations need two arguments, two indexes and two lengths. A
			// mismatch throws IllegalArgumentException.
			Preconditions.checkArgument(temporalRelations.size() == tbeoArg.size());
			Preconditions.checkArgument(temporalRelations.size() == temporalArgIndexes.length);
			Preconditions.checkArgument(temporalRelations.size() == temporalArgLens.length);
		}
		
		// Only the upper bound is checked: both indexes must be below the sentence's token count.
		Preconditions.checkArgument(instanceEndIndex < tokens.size());
		Preconditions.checkArgument(instanceStartIndex < tokens.size());
		
		this.temporalArgIndexes = temporalArgIndexes;
		this.temporalArgLens = temporalArgLens;
		
		if(tbeoArg != null) {
			// A non-null tbeoArg must hold at least one entry; it is not size-checked when
			// temporalRelations is null.
			this.instance.add(tbeoArg.get(0)); // first temporal argument
		}
		else {
			this.instance.add("DUMMY_TOKEN"); // corresponding to temporal argument
			// Replacing the null list makes getMRString print DUMMY_TEMPORAL_ARG rather than null
			// in the temporal-argument column.
			this.temporalArg = new ArrayList<String>();
			this.temporalArg.add("DUMMY_TEMPORAL_ARG");			
		}
		if(temporalRelations != null) {
			// Only the first relation becomes the label, prefixed with RELATION=, so relations [r,
			// s] give the label RELATION=r.
			this.labels.add("RELATION=" + this.temporalReations.get(0)); // should always get something
		}
		else {
			this.labels.add("A"); // should never use this, because there is no temporal relation.
		}
	}
	
	public TSFJInstance(String queryID, String docID, String origArg1, String arg1, 
			String origArg2, String arg2, String label, List<String> temporalRelations, 
			List<String> tbeoArg, Document document, int sentenceIndex, 
			Sentence tokens, int instanceStartIndex, int sf_arg1Index, int origArg1Len, 
			int sf_arg1Len, int sf_arg2Index, int origArg2Len, int sf_arg2Len, int[] temporalArgIndexes, 
			int[] temporalArgLens, int instanceEndIndex, Alphabet alphabet, boolean useBA, 
			boolean useRelationBIE, List<Integer> origArg1Sentences, List<Integer> origArg2Sentences) {
		// Fills the same fields and runs the same checks as the previous constructor. It also
		// keeps the original argument strings, their lengths and the sentences they occur in.
		this.queryID = queryID;
		this.docID = docID;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.origArg1 = origArg1;
		this.origArg2 = origArg2;
		this.slotName = label;
		this.temporalReations = temporalRelations;
		this.temporalArg = tbeoArg;
		this.instance = new TokenSequence();
		
		this.labels = new LabelSequence(alphabet);
		
		this.document = document;
		this.sentenceIndex = sentenceIndex;
		this.tokens = tokens;
		this.startIndex = instanceStartIndex;
		this.endIndex = instanceEndIndex;
		this.arg1Index = sf_arg1Index;
		this.arg1Len = sf_arg1Len;
		this.arg2Index = sf_arg2Index;
		this.arg2Len = sf_arg2Len;
		this.origArg1Len = origArg1Len;
		this.origArg2Len = origArg2Len;
		this.origArg1Sentences = origArg1Sentences;
		this.origArg2Sentences = origArg2Sentences;
				
		// check sizes
		if( temporalRelations != null){
			Preconditions.checkArgument(temporalRelations.size() == tbeoArg.size());
			Preconditions.checkArgument(temporalRelations.size() == temporalArgIndexes.length);
			Preconditions.checkArgument(temporalRelations.size() == temporalArgLens.length);
		}
		
		Preconditions.checkArgument(instanceEndIndex < tokens.size());
		Preconditions.checkArgument(instanceStartIndex < tokens.size());
		
		this.temporalArgIndexes = temporalArgIndexes;
		this.temporalArgLens = temporalArgLens;
		
		if(tbeoArg != null) {
			this.instance.add(tbeoArg.get(0)); // first temporal argument
		}
		else {
			this.instance.add("DUMMY_TOKEN"); // corresponding to temporal argument
			this.temporalArg = new ArrayList<String>();
			this.temporalArg.add("DUMMY_TEMPORAL_ARG");			
		}
		if(temporalRelations != null) {
			this.labels.add("RELATION=" + this.temporalReations.get(0)); // should always get something
		}
		else {
			this.labels.add("A"); // should never use this, because there is no temporal relation.
		}
	}
	
	/**
	 * Joins the token texts with single spaces. With the one-token sequences the constructors
	 * build, this is just the temporal argument or DUMMY_TOKEN; an empty sequence gives null.
	 */
	public String getText() {
		String text = null;
		for (Token token : this.instance) {
			if (text == null) {
				text = token.getText();
			} else {
				text += " " + token.getText();
			}
		}
		return text;
	}
	
	public String getSentenceText() {
		return (this.tokens.toShortString());
	}
	
	/**
	 * Adds the feature value to the first token; tokenIndex is not used.
	 * @param tokenIndex
	 * @param feature
	 * @param value
	 */
	public void setFeatureValue(int tokenIndex, String feature, double value) {
		// With the table on, the string stored under the index that add returns is used in place
		// of feature, so equal names from many instances share the table's entry. The lock covers
		// the add and the lookup together.
		String internedFeature;
		if (featureDedupMap != null) {
			synchronized (featureDedupMap) {
				int featureIndex = featureDedupMap.add(feature);
				internedFeature = featureDedupMap.get(featureIndex);
			}
		} else {
			internedFeature = feature;
		}
		// Unlike the two-argument version there is no size check, so an empty sequence throws
		// here.
		this.instance.get(0).setFeatureValue(internedFeature, value);
	}
	
	/**
	 * There is only one token and add feature values to it.
	 * @param feature
	 * @param value
	 */
	public void setFeatureValue(String feature, double value) {
		String internedFeature;
		if (featureDedupMap != null) {
			synchronized (featureDedupMap) {
				int featureIndex = featureDedupMap.add(feature);
				internedFeature = featureDedupMap.get(featureIndex);
			}
		} else {
			internedFeature = feature;
		}
		if(this.instance.size() > 0) {
			this.instance.get(0).setFeatureValue(internedFeature, value);	
		}
	}
	
	/**
	 * A disabled table stays null; an enabled one is replaced by a new empty table.
	 */
	public static void clearFeatureDeduplicationMap() {
		if (featureDedupMap != null) {
			featureDedupMap = IndexedList.<String>create();
		}
	}
	
	public void discardContent() {
		// Memory management - have to get rid of this stuff because it works
		// with a ridiculous amount of memory.
		document = null;
		tokens = null;
	}
	
	/**
	 * Produces eight tab-separated columns. For example, Q1, D1, 3, a, b, relations [r, s] and
	 * arguments [t] give Q1, D1, 3, a, b, r ## s, t and then the sentence text. A null list, or
	 * one holding any null, prints null instead.
	 */
	public String getMRString(){
		//queryID docID sentenceIndex arg1 arg2 temporalRelations temporalArgs sentenceText
		return queryID + "\t" + docID + "\t" + sentenceIndex + "\t" + arg1 + "\t" + arg2 + "\t"
				+ (temporalReations != null && !containsNull(temporalReations) ?
						Joiner.on(" ## ").join(temporalReations): "null") + "\t" 
				+ (temporalArg != null && !containsNull(temporalArg) ? Joiner.on(" ## ").join(temporalArg): "null") + "\t" + getSentenceText();
	}
	
	/**
	 * An empty list counts as null-free, so getMRString joins it to an empty column.
	 */
	private boolean containsNull(List<String> l){
		
		for(String s: l){
			if(s == null) return true;
		}
		return false;
	}
	
}
