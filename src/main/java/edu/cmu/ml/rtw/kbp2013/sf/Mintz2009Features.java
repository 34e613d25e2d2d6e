/*
 * Builds binary string features for a slot-filling instance by pairing its first argument span
 * with each other token, taken one at a time as a candidate second argument. For each pair,
 * lexical features join the normalized words and coarse tags between the two spans, framed by the
 * NER labels of both span heads, with optional one- or two-token context on either side. Syntactic
 * features come from the parse path between the two heads, optionally extended by words adjacent
 * to the path. Every feature is written with value 1.0 onto the candidate's token positions. The
 * static length limits are shared by all calls.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Token;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.old.SyntacticExtractorBase;
import edu.cmu.ml.rtw.nlp.wordbag.StopWords;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Mintz2009Features {
  static Logger log = Logger.getLogger(Mintz2009Features.class);
  
	static Set<String> simplePosTags = new HashSet<String>(Arrays.asList("N","V","R","A","C","F"));

	static Set<String> stopWords = new HashSet<String>(Arrays.asList(StopWords.SHORT));
	static Pattern puncPatt = Pattern.compile("^\\p{Punct}+$");

	/**
	 * A gap of more than maxLexLength tokens between spans, or a path of more than maxPathLength+1
	 * words, suppresses that feature family unless restrictFeatureLength is false.
	 */
	static int maxPathLength = 6;
	static int maxLexLength = 5;
	static boolean restrictFeatureLength = true;
	
	/**
	 * Keeps the first tag letter when it is N, V, R, A, C or F, and otherwise returns P; for
	 * example "NNS" gives "N", "VBD" gives "V", and both "IN" and "JJ" give "P".
	 */
	private static String normalizePOS(String pos) {
		if (simplePosTags.contains(pos.substring(0,1)))
			return pos.substring(0,1);
		else
			return "P";
	}
	
	private static String normalizeWord2(String word) {
		if (word.matches("^[A-Z].*")) {
			return "NNP";
		} else {
			return word;
		}
	}
	
	/**
	 * A lemma starting with an uppercase letter collapses to "nnp" after lowercasing, so "Paris"
	 * and "London" give the same token while "said" stays "said".
	 */
	private static String normalizeWord(Token t) {
		return normalizeWord2(t.getLemma()).toLowerCase();
	}
	
	/**
	 * The check is applied to the surface word, not the lemma, and a token made only of
	 * punctuation never counts as content.
	 */
	private static boolean isContentWord(String word) {
		return !stopWords.contains(word) && !puncPatt.matcher(word).matches();
	}

	// ----- feature generation -----
	
	
	public static void addFeatures(HashMap<String,String> verb2RelMap, SFJInstance sfi) {
		// Each token index startIndex+i is tried as a one-token second argument, except indices
		// inside arg1; with arg1Index 3 and arg1Len 2, tokens 3 and 4 are skipped.
		for (int i=0; i<sfi.instance.size(); i++) {
			int candArg2TokenIndex = sfi.startIndex+i;
			if (candArg2TokenIndex < sfi.arg1Index || candArg2TokenIndex >= sfi.arg1Index+sfi.arg1Len) {
				addFeatures(verb2RelMap, sfi, sfi.arg1Index, sfi.arg1Len, 
										   candArg2TokenIndex, 1);
			}
		}
	}
	
	// Generates lexical and syntactic features between arg1 and a candidate arg2
	private static void addFeatures(HashMap<String, String> verb2RelMap, SFJInstance sfi, int arg1Index, int arg1Len, int candArg2Index, int candArg2Len) {
		Sentence sent = sfi.tokens;
		
		int span1StartTokenIndex = arg1Index;
		int span1EndTokenIndex = arg1Index+arg1Len;
		int span2StartTokenIndex = candArg2Index;
		int span2EndTokenIndex = candArg2Index+candArg2Len;
		int span1Head = span1EndTokenIndex-1;
		int span2Head = span2EndTokenIndex-1;
									
		boolean arg1First = true;
		// The spans are reordered so that span1 is always the leftmost; for example, arg1 at [5,7)
		// and candidate 2 give span1 [2,3) and span2 [5,7) with heads 2 and 6, and the "_rev"
		// prefix records the swap.
		if (candArg2Index < arg1Index) {
			arg1First = false;
			span1StartTokenIndex = candArg2Index;
			span2StartTokenIndex = arg1Index;
			span1EndTokenIndex = candArg2Index+candArg2Len;
			span2EndTokenIndex = arg1Index+arg1Len;
			int swapHead = span1Head;
			span1Head = span2Head;
			span2Head = swapHead;
		}
		
		// LEXICAL FEATURES
		if (span2StartTokenIndex-span1EndTokenIndex <= maxLexLength || !restrictFeatureLength) 
		{
			boolean containsContentWord = false;
			
			StringBuilder lexFeatBase = new StringBuilder();
			// The base feature reads NER of the left head, then "_lemma/TAG" for each token
			// between the spans, then "_" and NER of the right head; a between-token with lemma
			// "be" and tag VBD adds "_be/V".
			lexFeatBase.append(sent.getNer(span1Head));

			// BASE LEXICAL FEATURE: part of speech and words only
			for (int i=span1EndTokenIndex; i<span2StartTokenIndex; i++) {
				if (lexFeatBase.length() > 0) {
					lexFeatBase.append("_");
				}
				lexFeatBase.append(normalizeWord(sent.getToken(i))+"/"+normalizePOS(sent.getPos(i)));
				if (isContentWord(sent.getWord(i)))
					containsContentWord = true;
			}
			
			lexFeatBase.append("_");
			lexFeatBase.append(sent.getNer(span2Head));

			StringBuilder prefix = new StringBuilder();
			prefix.append("LEX");
			if (!arg1First)
	  		  prefix.append("_rev");
			prefix.append("_");

			// LEXICAL FEATURE: part of speech and words only 
			if (containsContentWord)
				addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix+lexFeatBase.toString());

			// CONTEXT FEATURES
			boolean contentOnLeft = false;
			StringBuilder leftContext = new StringBuilder();
			// A one-token context feature is emitted only when that neighbour is a content word.
			if (span1StartTokenIndex > 0) {
			  leftContext.append("_");
			  leftContext.append(normalizeWord(sent.getToken(span1StartTokenIndex-1)));
	  		  leftContext.append("/");
	  		  leftContext.append(normalizePOS(sent.getPos(span1StartTokenIndex-1)));
	  		  if (isContentWord(sent.getWord(span1StartTokenIndex-1))) {
	  		    containsContentWord = true;
	  		    contentOnLeft = true;
	  		    addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix.toString()+leftContext+lexFeatBase);
  			  }
			}

			boolean contentOnRight = false;
			StringBuilder rightContext = new StringBuilder();
			// This bound keeps index span2EndTokenIndex inside the sentence.
			if (span2EndTokenIndex < sent.size()) {
			  rightContext.append("_");
			  rightContext.append(normalizeWord(sent.getToken(span2EndTokenIndex)));
	  		  rightContext.append("/");
	  		  rightContext.append(normalizePOS(sent.getPos(span2EndTokenIndex)));
	  		  if (isContentWord(sent.getWord(span2EndTokenIndex))) {
	  		    containsContentWord = true;
	  		    contentOnRight = true;
	  		    addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix.toString()+lexFeatBase+rightContext);
	  		  }
			}

			// The feature with both contexts is emitted only when the single neighbours on both
			// sides were content words.
			if ((span2EndTokenIndex < sent.size()-1 || span1StartTokenIndex > 0) 
					&& contentOnLeft && contentOnRight) {
				addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix.toString()+leftContext+lexFeatBase+rightContext);
			}

			// CONTEXT FEATURE2
			boolean expanded = false;
			// Because contentOnLeft keeps its earlier value, the two-token left feature is emitted
			// when either of the two preceding tokens is a content word; the right side below
			// works the same way.
			if (span1StartTokenIndex > 1) {
				expanded = true;
			  leftContext.insert(0,"_");
	  		  leftContext.insert(0,normalizePOS(sent.getPos(span1StartTokenIndex-2)));
	  		  leftContext.insert(0,"/");
	  		  leftContext.insert(0,normalizeWord(sent.getToken(span1StartTokenIndex-2)));
	  		  if (isContentWord(sent.getWord(span1StartTokenIndex-2))) {
                containsContentWord = true;
                contentOnLeft = true;
              }
	  		  if (contentOnLeft) {
	  		    addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix.toString()+leftContext+lexFeatBase);
	  		  }
			}

			if (span2EndTokenIndex < sent.size()-1) {
				expanded = true;
				rightContext.append("_");
				rightContext.append(normalizeWord(sent.getToken(span2EndTokenIndex+1)));
				rightContext.append("/");
				rightContext.append(normalizePOS(sent.getPos(span2EndTokenIndex+1)));
				if (isContentWord(sent.getWord(span2EndTokenIndex+1))) {
					containsContentWord = true;
					contentOnRight = true;
				}
				if (contentOnRight) {
	                addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix.toString()+lexFeatBase+rightContext);
                }
			}

			// The feature with both two-token contexts needs content on both sides and at least
			// one side widened to two tokens.
			if ((span2EndTokenIndex < sent.size()-1 || span1StartTokenIndex > 0) 
					&& contentOnLeft && contentOnRight && expanded) {
				addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix.toString()+leftContext+lexFeatBase+rightContext);
			}
			
		}
		
		// SYNTACTIC FEATURES
		boolean longFound = false;
		// Subtrees are looked up one past each head's token index, and either lookup being null
		// skips all syntactic features.
		Tree[] subtrees = sent.getSubtrees();
		Tree t1 = subtrees[span1Head+1];
		Tree t2 = subtrees[span2Head+1];
		if (t1 != null && t2 != null) {

			ParsePattern p = SyntacticExtractorBase.extractParsePattern(t1, t2, sent, true, false);
			
			// Beyond the base path feature, each left neighbour, each right neighbour and each
			// left-right combination adds one more, so 2 left and 3 right neighbours give
			// 1+2+3+6=12 syntactic features.
			if (p != null && (p.getWordInds().size() <= maxPathLength+1 || !restrictFeatureLength)) {
				StringBuilder synFeatBase = new StringBuilder();
				
	  		    synFeatBase.append(sent.getNer(span1Head));
	  		    synFeatBase.append("_");
	  		    synFeatBase.append(p.toPathStringProperNounBackoff());
	  		    synFeatBase.append("_");
	  		    synFeatBase.append(sent.getNer(span2Head));
	  		    
				StringBuilder prefix = new StringBuilder();
				prefix.append("SYN");
				if (!arg1First)
	  		  	  prefix.append("_rev");
				prefix.append("_");
	  		      
				// SYNTACTIC FEATURE (simple version): parse path between the two heads
	  		    addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, prefix+synFeatBase.toString());

	  		    // CONTEXT LEXICAL FEATURE (big context)
	  		    List<Integer> leftWindowNodes = SyntacticExtractorBase.getNeighbors(t1, p.getWordInds(), sent);
				for (Integer lwn : leftWindowNodes) {
					addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, 
							prefix+normalizeWord(sent.getToken(lwn))+ParsePattern.getConnector(lwn, t1.index-1, sent)+synFeatBase);
				}
				List<Integer> rightWindowNodes = SyntacticExtractorBase.getNeighbors(t2, p.getWordInds(), sent);
				for (Integer rwn : rightWindowNodes) {
					addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, 
							prefix.toString()+synFeatBase+ParsePattern.getConnector(t2.index-1, rwn, sent)+normalizeWord(sent.getToken(rwn)));
				}

				for (int i=0; i<leftWindowNodes.size(); i++) {
					int lwn = leftWindowNodes.get(i);
					for (int j=0; j<rightWindowNodes.size(); j++) {
						int rwn = rightWindowNodes.get(j);
						addFeatureToSpan(sfi, candArg2Index, candArg2Index+candArg2Len-1, 
								prefix+normalizeWord(sent.getToken(lwn))+ParsePattern.getConnector(lwn, t1.index-1, sent)+
								synFeatBase+ParsePattern.getConnector(t2.index-1, rwn, sent)+
								normalizeWord(sent.getToken(rwn)));
					}
				}
	    	}
		}
	}

	/**
	 * The end index is inclusive and is also capped by the instance size; setting a feature string
	 * that is already present just writes 1.0 again, so features stay binary.
	 */
	private static void addFeatureToSpan(SFJInstance sfi, int startIndex, int endIndex, String feat) {
		for (int i=startIndex; i<sfi.instance.size() && i<=endIndex; i++) {
			sfi.setFeatureValue(i, feat, 1.0);
		}
	}
	
}
