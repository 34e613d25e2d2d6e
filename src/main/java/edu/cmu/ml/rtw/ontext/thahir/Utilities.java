/*
 * Provides POS-tagging helpers over shared static state: tagDic and tagFile must be set and
 * initPOS called before checkIfValidRelation uses the tagger. isHearst and checkIfValidRelation
 * both test the same three fixed phrases.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.util.StringTokenizer;

import opennlp.tools.lang.english.PosTagger;
import opennlp.tools.postag.POSDictionary;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.TagDictionary;

public class Utilities {
	
	public static TagDictionary tg = null;
	public static POSTagger pos = null;
	public static String tagDic = "";
	public static String tagFile = "";
	/**
	 * Matched as plain, case-sensitive substrings anywhere in the text, so "Such as" does not
	 * match.
	 */
	public static String[] hearst = {"such as", "and other", "part of"};
	
	public static void main(String[] args) {
		tagDic = args[0];
		tagFile = args[1];
		initPOS();
		boolean ret = checkIfValidRelation("arg1 of his arg2");
		System.out.println("Returning "+ret);
	}
	
	/**
	 * Returns 1 or 0 instead of a boolean.
	 */
	public static int isHearst(String pat) {
		if(containsPattern(hearst, pat)) {
			return 1;
		}else {
			return 0;
		}
	}
	
	/**
	 * A load failure is rethrown unchecked, so the tagger is either fully set or the call fails.
	 */
	public static void initPOS() {
		try {
			tg = new POSDictionary(tagDic);
			pos = new PosTagger(tagFile, tg);
		}catch(Exception e) {
			throw new RuntimeException("error in loading POS tagger", e);
		}
	}
	
	// a pattern is valid if it is a Hearst pattern, or contains a verb or noun and no conjunction
	public static boolean checkIfValidRelation(String sentence) {
		try {
			String postags = pos.tag(sentence);
			// The tagged text is split on '/' and space, so tokens alternate word and tag:
			// "arg1/NN of/IN" yields arg1, NN, of, IN.
			StringTokenizer st = new StringTokenizer(postags, "/ ");
			if(containsPattern(hearst, sentence)) {
				return true;
			}
			boolean hasVB = false;
			boolean hasNoun = false;
			boolean hasConj = false;
			while(st.hasMoreTokens()) {
				String tok = st.nextToken();
				String tag = st.nextToken();
				if(tok.equalsIgnoreCase("arg1") || tok.equalsIgnoreCase("arg2")) {
					continue;
				}
				tag = tag.trim();
				if(tag.startsWith("VB")) {
					hasVB = true;
				}
				// Only NN and NNS count as nouns; proper-noun tags such as NNP do not.
				if(tag.equals("NN") || tag.equals("NNS")) {
					hasNoun = true;
				}
				if(tag.startsWith("CC")) {
					hasConj = true;
				}
			}
			if(hasVB || hasNoun) {
				if(!hasConj) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		}catch(Exception e) {
			throw new RuntimeException("error", e);
		}
	}
	
	private static boolean containsPattern(String[] hearst, String sentence) {
		
		for(int i=0;i<hearst.length;i++) {
			if(sentence.indexOf(hearst[i])>=0) {
				return true;
			}
		}
		return false;
	}
}
