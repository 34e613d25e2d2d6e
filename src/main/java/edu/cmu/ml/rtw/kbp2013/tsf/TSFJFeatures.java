/*
 * Turns one dependency-parsed sentence, with two argument spans and a time expression marked on a
 * TSFJInstance, into binary features stored as "NAME=value" strings with value 1.0. A caller uses
 * one of the three public entry points per instance. Each entry point finds the span heads, then
 * the verb governing the time expression, then the verb above both arguments, and finally the verb
 * joining that event to the time. Each token index found is passed to the private extractors for
 * words, tags, prepositions, the timex comparison with docDCT, tree positions and syntactic paths.
 * The entry points differ only in which extractors run and which of their boolean switches are on.
 * Token heads are read as one-based with zero for the root, so every extractor subtracts one and
 * treats a negative result as the root.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import com.ibm.icu.util.Calendar;

import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Token;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.old.SyntacticExtractorBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state: every member is static and every feature goes straight into the
 * TSFJInstance passed in, so calls for different instances do not interact through this class.
 */
public class TSFJFeatures {
	static Logger log = Logger.getLogger(TSFJFeatures.class);
	static Set<String> simplePosTags = new HashSet<String>(Arrays.asList("N", "V", "R", "A", "C", "F")); 
	/**
	 * Checked by addVerbFeature against the surface word of a modal attached to the verb by an aux
	 * relation; any aux modal already yields FUTURE, so this set only restates that outcome.
	 */
	static Set<String> futureModalVerbs = new HashSet<String>(Arrays.asList("can", "will", "shall", "may", "must"));
	/**
	 * A modal word in this set turns the tense feature to PAST, overriding the FUTURE set just
	 * before it.
	 */
	static Set<String> pastModalVerbs = new HashSet<String>(Arrays.asList("could", "would", "should", "might"));
	/**
	 * Matched by addVerbSemanticClass against lowercased lemmas or two-word lemma phrases in
	 * sentence order, so multiword entries must be written as lemmas, such as "be bear" for a
	 * passive "was born".
	 */
	static Set<String> beginningVerbs = new HashSet<String>(Arrays.asList("marry", "start", "elect", "debut", 
			"succeed", "name", "welcome", "hire", "sign", "confirm", "settle", "win", "sweep", "move to", 
			"be bear", "disappear into", "arrive", "infiltrate"));
	/**
	 * For each candidate the beginning list is tried before this one, so a phrase present in both
	 * would count as a start; "be succeed" wins over "succeed" from the beginning list only
	 * because phrase candidates are tried before the bare verb.
	 */
	static Set<String> endingVerbs = new HashSet<String>(Arrays.asList("divorce", "stop", "be succeed", "resign", 
			"leave", "fire", "dismiss", "sack", "terminate", "eject", "move from", "kill", "die",
			"disappear from", "be lay", "capture in"));
	/**
	 * Tried last for each candidate and yields the REPORTING class.
	 */
	static Set<String> reportingVerbs = new HashSet<String>(Arrays.asList("continue", "serve", "remain", "sit", 
			"work", "come from", "head", "lead", "manage", "visit from", "note", "run", "attend", "fly from",
			"live", "extend", "travel from", "place in", "grow in", "keep in", "win in", "lose in", "play in"));
	
	/**
	 * A syntactic path whose word list is longer than maxPathLength + 1, seven words with this
	 * value, is dropped entirely when restrictFeatureLength is true.
	 */
	static int maxPathLength = 6;
	static int maxLexLength = 5;
	/**
	 * Setting this to false keeps syntactic paths of any length.
	 */
	static boolean restrictFeatureLength = true;
	
	/**
	 * Keeps only the first tag letter when it is in simplePosTags, so "NNS" gives "N", "VBD" gives
	 * "V" and "CD" gives "C", while "IN", "DT" and "JJ" all give "P"; the tag must not be empty.
	 */
	private static String normalizePOS(String pos) {
		if (TSFJFeatures.simplePosTags.contains(pos.substring(0, 1))) {
	    return pos.substring(0,1);
		} 
		return "P";
	}
  
	/**
	 * Replaces any word starting with an ASCII capital letter by the string "NNP", so all
	 * capitalised forms share one value; other words pass through unchanged.
	 */
	private static String normalizeWord2(String word) {
    if (word.matches("^[A-Z].*")) {
      return "NNP";
    } else {
      return word;
    }
	}
	
	/**
	 * Applies the capital-letter backoff to the lemma before lowercasing, so a lemma "Obama"
	 * yields "nnp" and "say" stays "say"; lowercasing first would stop any lemma from backing off.
	 */
	private static String normalizeWord(Token t) {
    return TSFJFeatures.normalizeWord2(t.getLemma()).toLowerCase();
	}


  /**
   * Full feature set: every extractor runs and every boolean switch passed to them is true.
   * positionTime is computed once before the verb blocks because all three joint-position features
   * compare against it.
   */
  public static void addFeatures(TSFJInstance sfi, String docDCT) {
    // Span ends are inclusive, index + length - 1, so an argument at index 4 with length 3 covers
    // tokens 4 to 6.
    int span1StartTokenIndex = sfi.arg1Index;
    int span1EndTokenIndex = sfi.arg1Index + sfi.arg1Len - 1;
    
    int span2StartTokenIndex = sfi.arg2Index;
    int span2EndTokenIndex = sfi.arg2Index + sfi.arg2Len - 1;
    
    // Only the first temporal argument is used; any further entries in temporalArgIndexes and
    // temporalArgLens are ignored.
    int temporalStartTokenIndex = sfi.temporalArgIndexes[0];
    int temporalEndTokenIndex = sfi.temporalArgIndexes[0] + sfi.temporalArgLens[0] - 1;
    
    // Find each of the span's head
    int span1Head = findHead(sfi, span1StartTokenIndex, span1EndTokenIndex);
    int span2Head = findHead(sfi, span2StartTokenIndex, span2EndTokenIndex);
    // temporalHead is the start of the time verb search and the far end of every syntactic and
    // position path below; findHead returns -1 for it only when the time span is empty or outside
    // the sentence.
    int temporalHead = findHead(sfi, temporalStartTokenIndex, temporalEndTokenIndex);
    
    // Verbs between Arg1 and the Temporal
    TSFJFeatures.addInterveningVerbFeatures(sfi, "VERB_BETWEEN_ARG1_TEMPORAL", Math.min(sfi.arg1Index, sfi.temporalArgIndexes[0]), 
    				Math.max(sfi.arg1Index, sfi.temporalArgIndexes[0]));
    
    // Verbs between Arg2 and the Temporal
    TSFJFeatures.addInterveningVerbFeatures(sfi, "VERB_BETWEEN_ARG2_TEMPORAL", Math.min(sfi.arg2Index, sfi.temporalArgIndexes[0]), 
        Math.max(sfi.arg2Index, sfi.temporalArgIndexes[0]));
    
    // Prepositions between Arg1 and the Temporal
    TSFJFeatures.addInterveningPrepositionFeatures(sfi, "PREP_BETWEEN_ARG1_TEMPORAL", Math.min(sfi.arg1Index, sfi.temporalArgIndexes[0]), 
        Math.max(sfi.arg1Index, sfi.temporalArgIndexes[0]));
    
    // Prepositions between Arg2 and the Temporal
    TSFJFeatures.addInterveningPrepositionFeatures(sfi, "PREP_BETWEEN_ARG2_TEMPORAL", Math.min(sfi.arg2Index, sfi.temporalArgIndexes[0]), 
        Math.max(sfi.arg2Index, sfi.temporalArgIndexes[0]));
    		
        
    // Get features for the time expression
    TSFJFeatures.addWordFeature("TIME_WORDS", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true, true);
    TSFJFeatures.addPosFeature("TIME_POS", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
    TSFJFeatures.addPrepositionFeature("TIME_PREP", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
    // Finds the verb governing the time expression, starting from its head; the index returned, or
    // -1 when no verb is found, decides whether the TIME_VERB block below runs.
    int idx = TSFJFeatures.addVerbFeature("TIME", temporalHead, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true, true, true, true, true, true, true, true, true, true);
    // docDCT is used both to resolve "today" and as the reference date for the BEFORE, AFTER and
    // EQUAL feature.
    TSFJFeatures.addTimexFeature("TIMEX", temporalStartTokenIndex, temporalEndTokenIndex, docDCT, sfi, true, true);
    
    //Position between time expression and the root
    String positionTime = TSFJFeatures.addPositionFeature("POSITION_TIME", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true);
    
    // Get conjunction adverbs features
    TSFJFeatures.addConjunctionAdverbsFeature(sfi);
    
    // Added unconditionally, so every instance carries one RELATION_NAME feature naming its slot.
    sfi.setFeatureValue("RELATION_NAME=" + sfi.slotName , 1.0);
    
    // Attach each of the features to the verb attached to temporal expression
    if (idx >= 0) {
    	// The first and last tokens of the time span stand in as the two argument positions whose
    	// prepositional attachments may form phrases with the verb lemma.
    	TSFJFeatures.addVerbSemanticClass("TIME_VERB_CLASS", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi);
    	TSFJFeatures.addPosFeature("TIME_VERB_POS", idx, idx, sfi, true, true);
      // Only prepositions over time-span tokens that sit somewhere under the time verb are
      // reported.
      TSFJFeatures.addVerbPrepositionFeature("TIME_VERB_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
      TSFJFeatures.addSyntacticPathBetweenEventAndTime("TIME_VERB_SYN_PATH", idx, temporalHead, sfi, true, true, true);
      // This position string is needed as input to the two features that follow; setFeature true
      // also emits it on its own.
      String positionEvent = TSFJFeatures.addPositionFeature("POSITION_TIME_VERB", idx, idx, sfi, true);
      TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_TIME_VERB", positionEvent, positionTime, sfi);
      // Reads the time verb's position labels along the tree path from that verb down or across to
      // the time head.
      TSFJFeatures.addPositionFromEventToTime("POSITION_TIME_VERB_TO_TIME_WRT_TIME_VERB", idx, temporalHead,
    					positionEvent, sfi);
    }
           
    // Get peripheral verb
    int eventIdx = TSFJFeatures.findLCA(sfi, span1StartTokenIndex, span1EndTokenIndex, span2StartTokenIndex, span2EndTokenIndex);

    // eventIdx is the lowest token whose chain, itself included, holds both argument heads; -1
    // means the heads share no ancestor and no event features are added.
    if (eventIdx >=  0) {
    	 // The verb search falls back to the tokens from the leftmost argument start to the
    	 // rightmost argument end when neither eventIdx nor its ancestors is a verb; idx now holds
    	 // the event verb, no longer the time verb.
    	 idx = TSFJFeatures.addVerbFeature("EVENT", eventIdx, Math.min(span1StartTokenIndex, span2StartTokenIndex), Math.max(span1EndTokenIndex, span2EndTokenIndex), sfi, true, true, true, true, true, true, true, true, true, true, true);
    	 // The else further down pairs with this test, not with the eventIdx test: it runs when an
    	 // argument ancestor exists but no verb was found for it.
    	 if (idx >= 0) {
    	 	// The two argument heads are the positions whose prepositions may combine with the
    	 	// event verb lemma.
    	 	TSFJFeatures.addVerbSemanticClass("EVENT_CLASS", idx, span1Head, span2Head, sfi); 
    		TSFJFeatures.addPosFeature("EVENT_POS", idx, idx, sfi, true, true);
      	TSFJFeatures.addVerbPrepositionFeature("EVENT_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
      	TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH", idx, temporalHead, sfi, true, true, true);
        // The event verb's position string feeds the joint feature with positionTime and the path
        // feature right after it.
        String positionEvent = TSFJFeatures.addPositionFeature("POSITION_EVENT", idx, idx, sfi, true);
        TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_EVENT", positionEvent, positionTime, sfi);
        TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_EVENT", idx, temporalHead,
						positionEvent, sfi);
        // Get the verb at the lowest common ancestor of the event verb and the time expression
        int LCABetweenTimeAndEvent = TSFJFeatures.findLCA(sfi, idx, idx, temporalStartTokenIndex, temporalEndTokenIndex);
        // With the event verb as a one-token span, findLCA returns the verb itself whenever the
        // time head lies under it, which addVerbFeature then maps back to the same verb.
        if (LCABetweenTimeAndEvent >= 0) {
        	// The verb search is run again from the shared node; the LCA_ group is added only when
        	// it lands on a verb distinct from the event verb.
        	int idxLCA = TSFJFeatures.addVerbFeature("LCA", LCABetweenTimeAndEvent, Math.min(idx, temporalStartTokenIndex), Math.max(idx, temporalEndTokenIndex), 
        					sfi, true, true, true, true, true, true, true, true, true, true, true);
        	if (idxLCA  >= 0 && idxLCA != idx) {
            TSFJFeatures.addVerbSemanticClass("LCA_CLASS", idxLCA, LCABetweenTimeAndEvent, temporalHead, sfi);
        		TSFJFeatures.addPosFeature("LCA_POS", idxLCA, idxLCA, sfi, true, true);
          	TSFJFeatures.addVerbPrepositionFeature("LCA_PREP", idxLCA, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
						// Besides the direct SYN_PATH, the path is split at the LCA verb into an
						// event half and a time half.
						TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH_EVENT_TO_LCA", idx, idxLCA, sfi, true, true, true);
						TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH_LCA_TO_TIME", idxLCA, temporalHead, sfi, true, true, true);
          	String positionLCA = TSFJFeatures.addPositionFeature("POSITION_LCA", idxLCA, idxLCA, sfi, true);
          	TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_LCA", positionLCA, positionTime, sfi);
        		// Uses the LCA verb's position labels but walks the tree path from the event verb
        		// to the time head.
        		TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_LCA", idx, temporalHead,
        						positionLCA, sfi);
        	}
        }
     } else {
     	// Reached with eventIdx valid but no verb found for it: the node joining eventIdx and the
     	// time head is tried instead, and the verb search window is widened to cover both.
     	int LCABetweenTimeAndEvent = TSFJFeatures.findLCA(sfi, eventIdx, eventIdx, temporalStartTokenIndex, temporalEndTokenIndex);
     	if (LCABetweenTimeAndEvent >= 0) {
     		idx = TSFJFeatures.addVerbFeature("EVENT", LCABetweenTimeAndEvent, Math.min(eventIdx, temporalStartTokenIndex), Math.max(eventIdx, temporalEndTokenIndex), 
      				  sfi, true, true, true, true, true, true, true, true, true, true, true);
     		if (idx >= 0) {
     			// The argument ancestor and the time head act as the two argument positions whose
     			// prepositions may combine with the verb.
     			TSFJFeatures.addVerbSemanticClass("EVENT_CLASS", idx, eventIdx, temporalHead, sfi);
    			TSFJFeatures.addPosFeature("EVENT_POS", idx, idx, sfi, true, true);
        	TSFJFeatures.addVerbPrepositionFeature("EVENT_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
        	TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH", idx, temporalHead, sfi, true, true, true);
          String positionEvent = TSFJFeatures.addPositionFeature("POSITION_EVENT", idx, idx, sfi, true);
          TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_EVENT", positionEvent, positionTime, sfi);
        	TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_EVENT", idx, temporalHead,
							positionEvent, sfi);
        }
      } 
    }
  }
  
  }
  /**
   * Same flow and branch structure as addFeatures, including the else that pairs with the inner
   * idx test, but with a reduced feature set. It has no preposition-between features and no
   * TIME_VERB_PREP, and several extractors run with narrower switches.
   */
  public static void addFeaturesWithFeatureSelection(TSFJInstance sfi, String docDCT) {
  	int span1StartTokenIndex = sfi.arg1Index;
    int span1EndTokenIndex = sfi.arg1Index + sfi.arg1Len - 1;
    
    int span2StartTokenIndex = sfi.arg2Index;
    int span2EndTokenIndex = sfi.arg2Index + sfi.arg2Len - 1;
    
    int temporalStartTokenIndex = sfi.temporalArgIndexes[0];
    int temporalEndTokenIndex = sfi.temporalArgIndexes[0] + sfi.temporalArgLens[0] - 1;
    
    // Find each of the span's head
    int span1Head = findHead(sfi, span1StartTokenIndex, span1EndTokenIndex);
    int span2Head = findHead(sfi, span2StartTokenIndex, span2EndTokenIndex);
    int temporalHead = findHead(sfi, temporalStartTokenIndex, temporalEndTokenIndex);
    
    // Verbs between Arg1 and the Temporal
    TSFJFeatures.addInterveningVerbFeatures(sfi, "VERB_BETWEEN_ARG1_TEMPORAL", Math.min(sfi.arg1Index, sfi.temporalArgIndexes[0]), 
    				Math.max(sfi.arg1Index, sfi.temporalArgIndexes[0]));
    
    // Verbs between Arg2 and the Temporal
    TSFJFeatures.addInterveningVerbFeatures(sfi, "VERB_BETWEEN_ARG2_TEMPORAL", Math.min(sfi.arg2Index, sfi.temporalArgIndexes[0]), 
        Math.max(sfi.arg2Index, sfi.temporalArgIndexes[0]));
        
    // Get features for the time expression
    TSFJFeatures.addWordFeature("TIME_WORDS", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true, true); // all true
    TSFJFeatures.addPosFeature("TIME_POS", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true); // all true
    TSFJFeatures.addPrepositionFeature("TIME_PREP", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true); // all true
    // Of the eleven switches only the verb lemma, modal word, has-modal, polarity and tense are
    // on; the surface verb, adverbs, auxiliaries and modal lemma are left out.
    int idx = TSFJFeatures.addVerbFeature("TIME", temporalHead, temporalStartTokenIndex, temporalEndTokenIndex, sfi, false, true, false, false, false, false, true, false, true, true, true);
    TSFJFeatures.addTimexFeature("TIMEX", temporalStartTokenIndex, temporalEndTokenIndex, docDCT, sfi, true, true);  // all true
    
    //Position between time expression and the root
    String positionTime = TSFJFeatures.addPositionFeature("POSITION_TIME", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true);
    
    // Get conjunction adverbs features
    TSFJFeatures.addConjunctionAdverbsFeature(sfi);
    
    // Same unconditional slot-name feature as in addFeatures.
    sfi.setFeatureValue("RELATION_NAME=" + sfi.slotName , 1.0);
    
    // Attach each of the features to the verb attached to temporal expression
    if (idx >= 0) {
    	TSFJFeatures.addVerbSemanticClass("TIME_VERB_CLASS", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi);
    	TSFJFeatures.addPosFeature("TIME_VERB_POS", idx, idx, sfi, true, true); // All true
      // All three path switches stay on for the time verb, unlike the event path below.
      TSFJFeatures.addSyntacticPathBetweenEventAndTime("TIME_VERB_SYN_PATH", idx, temporalHead, sfi, true, true, true);
      String positionEvent = TSFJFeatures.addPositionFeature("POSITION_TIME_VERB", idx, idx, sfi, true);
      TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_TIME_VERB", positionEvent, positionTime, sfi);
      TSFJFeatures.addPositionFromEventToTime("POSITION_TIME_VERB_TO_TIME_WRT_TIME_VERB", idx, temporalHead,
    					positionEvent, sfi);
    }
           
    // Get peripheral verb
    int eventIdx = TSFJFeatures.findLCA(sfi, span1StartTokenIndex, span1EndTokenIndex, span2StartTokenIndex, span2EndTokenIndex);

    if (eventIdx >=  0) {
    	 // Adverb word and adverb lemma are off; the other nine verb features stay on.
    	 idx = TSFJFeatures.addVerbFeature("EVENT", eventIdx, Math.min(span1StartTokenIndex, span2StartTokenIndex), Math.max(span1EndTokenIndex, span2EndTokenIndex), sfi, true, true, false, false, true, true, true, true, true, true, true);
    	
    	 if (idx >= 0) {
    	 	TSFJFeatures.addVerbSemanticClass("EVENT_CLASS", idx, span1Head, span2Head, sfi);
    		TSFJFeatures.addPosFeature("EVENT_POS", idx, idx, sfi, true, true); // all true
      	TSFJFeatures.addVerbPrepositionFeature("EVENT_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true); // all true
      	// Only the dependency path is emitted, and includeEnds is false for this pattern.
      	TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH", idx, temporalHead, sfi, true, false, false);
        String positionEvent = TSFJFeatures.addPositionFeature("POSITION_EVENT", idx, idx, sfi, true);
        TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_EVENT", positionEvent, positionTime, sfi);
        TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_EVENT", idx, temporalHead,
						positionEvent, sfi);
        // Get the verb at the lowest common ancestor of the event verb and the time expression
        int LCABetweenTimeAndEvent = TSFJFeatures.findLCA(sfi, idx, idx, temporalStartTokenIndex, temporalEndTokenIndex);
        if (LCABetweenTimeAndEvent >= 0) {
        	// The LCA verb keeps all eleven switches on, so only the event and time verbs are
        	// trimmed.
        	int idxLCA = TSFJFeatures.addVerbFeature("LCA", LCABetweenTimeAndEvent, Math.min(idx, temporalStartTokenIndex), Math.max(idx, temporalEndTokenIndex), 
        					sfi, true, true, true, true, true, true, true, true, true, true, true); // all true
        	if (idxLCA  >= 0 && idxLCA != idx) {
            TSFJFeatures.addVerbSemanticClass("LCA_CLASS", idxLCA, LCABetweenTimeAndEvent, temporalHead, sfi);
        		TSFJFeatures.addPosFeature("LCA_POS", idxLCA, idxLCA, sfi, true, true); // all true
          	TSFJFeatures.addVerbPrepositionFeature("LCA_PREP", idxLCA, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true); // all true
						TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH_EVENT_TO_LCA", idx, idxLCA, sfi, true, true, true);
						TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH_LCA_TO_TIME", idxLCA, temporalHead, sfi, true, true, true);
          	String positionLCA = TSFJFeatures.addPositionFeature("POSITION_LCA", idxLCA, idxLCA, sfi, true);
          	TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_LCA", positionLCA, positionTime, sfi);
        		TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_LCA", idx, temporalHead,
        						positionLCA, sfi);
        	}
        }
     } else {
     	int LCABetweenTimeAndEvent = TSFJFeatures.findLCA(sfi, eventIdx, eventIdx, temporalStartTokenIndex, temporalEndTokenIndex);
     	if (LCABetweenTimeAndEvent >= 0) {
     		// The fallback event verb uses the same trimmed switches as the main event branch,
     		// keeping EVENT_ feature names consistent across both branches.
     		idx = TSFJFeatures.addVerbFeature("EVENT", LCABetweenTimeAndEvent, Math.min(eventIdx, temporalStartTokenIndex), Math.max(eventIdx, temporalEndTokenIndex), 
      				  sfi, true, true, false, false, true, true, true, true, true, true, true);
     		if (idx >= 0) {
     			TSFJFeatures.addVerbSemanticClass("EVENT_CLASS", idx, eventIdx, temporalHead, sfi);
    			TSFJFeatures.addPosFeature("EVENT_POS", idx, idx, sfi, true, true); // all true
        	TSFJFeatures.addVerbPrepositionFeature("EVENT_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true); // all true
        	TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH", idx, temporalHead, sfi, true, false, false);
          String positionEvent = TSFJFeatures.addPositionFeature("POSITION_EVENT", idx, idx, sfi, true);
          TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_EVENT", positionEvent, positionTime, sfi);
        	TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_EVENT", idx, temporalHead,
							positionEvent, sfi);
        }
      } 
    }
  }
    
  }
  /**
   * A smaller variant of the same flow. It has no intervening verb or preposition features, no
   * time-span word or tag features, no conjunction-adverb features and no path-position feature
   * for the time verb, and several extractors emit lemmas only.
   */
  public static void addFeaturesWithFeatureSelectionOld(TSFJInstance sfi, String docDCT) {
    	int span1StartTokenIndex = sfi.arg1Index;
      int span1EndTokenIndex = sfi.arg1Index + sfi.arg1Len - 1;
      
      int span2StartTokenIndex = sfi.arg2Index;
      int span2EndTokenIndex = sfi.arg2Index + sfi.arg2Len - 1;
      
      int temporalStartTokenIndex = sfi.temporalArgIndexes[0];
      int temporalEndTokenIndex = sfi.temporalArgIndexes[0] + sfi.temporalArgLens[0] - 1;
      
      // Find each of the span's head
      int span1Head = findHead(sfi, span1StartTokenIndex, span1EndTokenIndex);
      int span2Head = findHead(sfi, span2StartTokenIndex, span2EndTokenIndex);
      int temporalHead = findHead(sfi, temporalStartTokenIndex, temporalEndTokenIndex);
          
      // Get features for the time expression
      TSFJFeatures.addPrepositionFeature("TIME_PREP", temporalStartTokenIndex, temporalEndTokenIndex, sfi, false, true);
      // On are the verb lemma, modal lemma, has-modal, polarity and tense; everything else is off.
      int idx = TSFJFeatures.addVerbFeature("TIME", temporalHead, temporalStartTokenIndex, temporalEndTokenIndex, sfi, false, true, false, false, false, false, false, true, true, true, true);
      // Only the comparison with docDCT is emitted, not the raw timex value.
      TSFJFeatures.addTimexFeature("TIMEX", temporalStartTokenIndex, temporalEndTokenIndex, docDCT, sfi, false, true);
      
      //Position between time expression and the root
      String positionTime = TSFJFeatures.addPositionFeature("POSITION_TIME", temporalStartTokenIndex, temporalEndTokenIndex, sfi, true);
      
      sfi.setFeatureValue("RELATION_NAME=" + sfi.slotName , 1.0);
      
      // Attach each of the features to the verb attached to temporal expression
      if (idx >= 0) {
      	TSFJFeatures.addVerbSemanticClass("TIME_VERB_CLASS", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi);
      	// Raw tag only, without the normalized class.
      	TSFJFeatures.addPosFeature("TIME_VERB_POS", idx, idx, sfi, true, false);
      	TSFJFeatures.addVerbPrepositionFeature("TIME_VERB_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, false, true);
        // Dependency and tag paths, with includeEnds false.
        TSFJFeatures.addSyntacticPathBetweenEventAndTime("TIME_VERB_SYN_PATH", idx, temporalHead, sfi, true, true, false);
        // setFeature is false: this position string is computed only to feed the joint-position
        // feature below.
        String positionEvent = TSFJFeatures.addPositionFeature("POSITION_TIME_VERB", idx, idx, sfi, false);
        TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_TIME_VERB", positionEvent, positionTime, sfi);
      }
             
      // Get peripheral verb
      int eventIdx = TSFJFeatures.findLCA(sfi, span1StartTokenIndex, span1EndTokenIndex, span2StartTokenIndex, span2EndTokenIndex);

      if (eventIdx >=  0) {
      	 // Here the adverb word is off but its lemma is on, the reverse of what the name pattern
      	 // of the other variants might suggest.
      	 idx = TSFJFeatures.addVerbFeature("EVENT", eventIdx, Math.min(span1StartTokenIndex, span2StartTokenIndex), Math.max(span1EndTokenIndex, span2EndTokenIndex), sfi, true, true, false, true, true, true, true, true, true, true, true);
       	 if (idx >= 0) {
      	 	TSFJFeatures.addVerbSemanticClass("EVENT_CLASS", idx, span1Head, span2Head, sfi); 
      		TSFJFeatures.addPosFeature("EVENT_POS", idx, idx, sfi, true, true);
        	// Preposition lemmas only for the event verb.
        	TSFJFeatures.addVerbPrepositionFeature("EVENT_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, false, true);
        	TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH", idx, temporalHead, sfi, true, true, true);
          String positionEvent = TSFJFeatures.addPositionFeature("POSITION_EVENT", idx, idx, sfi, true);
          TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_EVENT", positionEvent, positionTime, sfi);
          TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_EVENT", idx, temporalHead,
					positionEvent, sfi);
          // Get the verb at the lowest common ancestor of the event verb and the time expression
          int LCABetweenTimeAndEvent = TSFJFeatures.findLCA(sfi, idx, idx, temporalStartTokenIndex, temporalEndTokenIndex);
          if (LCABetweenTimeAndEvent >= 0) {
        	  int idxLCA = TSFJFeatures.addVerbFeature("LCA", LCABetweenTimeAndEvent, Math.min(idx, temporalStartTokenIndex), Math.max(idx, temporalEndTokenIndex), 
        					sfi, true, true, true, true, true, true, true, true, true, true, true);
        	  if (idxLCA  >= 0 && idxLCA != idx) {
              TSFJFeatures.addVerbSemanticClass("LCA_CLASS", idxLCA, LCABetweenTimeAndEvent, temporalHead, sfi);
          		TSFJFeatures.addPosFeature("LCA_POS", idxLCA, idxLCA, sfi, true, true);
            	TSFJFeatures.addVerbPrepositionFeature("LCA_PREP", idxLCA, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
  						TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH_EVENT_TO_LCA", idx, idxLCA, sfi, true, true, true);
  						TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH_LCA_TO_TIME", idxLCA, temporalHead, sfi, true, true, true);
            	String positionLCA = TSFJFeatures.addPositionFeature("POSITION_LCA", idxLCA, idxLCA, sfi, true);
            	TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_LCA", positionLCA, positionTime, sfi);
          		TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_LCA", idx, temporalHead,
          						positionLCA, sfi);
        	  }
          }
       } else {
       	int LCABetweenTimeAndEvent = TSFJFeatures.findLCA(sfi, eventIdx, eventIdx, temporalStartTokenIndex, temporalEndTokenIndex);
       	if (LCABetweenTimeAndEvent >= 0) {
       		// Unlike the other two variants, this fallback branch runs the verb extractor with
       		// every switch on.
       		idx = TSFJFeatures.addVerbFeature("EVENT", LCABetweenTimeAndEvent, Math.min(eventIdx, temporalStartTokenIndex), Math.max(eventIdx, temporalEndTokenIndex), 
        				  sfi, true, true, true, true, true, true, true, true, true, true, true);
       		if (idx >= 0) {
       			TSFJFeatures.addVerbSemanticClass("EVENT_CLASS", idx, eventIdx, temporalHead, sfi);
      			TSFJFeatures.addPosFeature("EVENT_POS", idx, idx, sfi, true, true);
          	TSFJFeatures.addVerbPrepositionFeature("EVENT_PREP", idx, temporalStartTokenIndex, temporalEndTokenIndex, sfi, true, true);
          	TSFJFeatures.addSyntacticPathBetweenEventAndTime("SYN_PATH", idx, temporalHead, sfi, true, true, true);
            String positionEvent = TSFJFeatures.addPositionFeature("POSITION_EVENT", idx, idx, sfi, true);
            TSFJFeatures.addJointPosition("JOINT_POSITION_WRT_EVENT", positionEvent, positionTime, sfi);
          	TSFJFeatures.addPositionFromEventToTime("POSITION_EVENT_TO_TIME_WRT_EVENT", idx, temporalHead,
  							positionEvent, sfi);
          }
        } 
      }
  }
    
  }
	/**
	 * Adds lowercased word and lemma for each V-tagged token in [startIdx, endIdx]; the loop
	 * condition clips the range to the sentence and stops at once on a negative start, so an empty
	 * or outside window adds nothing.
	 */
	protected static void addInterveningVerbFeatures(TSFJInstance sfi, String labelPrefix, int startIdx, int endIdx) {
		for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
			String pos = sfi.tokens.getToken(ti).getPos();
 			if (pos.startsWith("V")) {
 				sfi.setFeatureValue(labelPrefix + "=" + sfi.tokens.getToken(ti).getWord().toLowerCase(), 1.0);
 				sfi.setFeatureValue(labelPrefix + "_LEMMA=" + sfi.tokens.getToken(ti).getLemma().toLowerCase(), 1.0);
 			}
		}
	}
	
	/**
	 * Same scan as addInterveningVerbFeatures but keeps tokens whose tag starts with I, which
	 * among Penn tags is IN.
	 */
	protected static void addInterveningPrepositionFeatures(TSFJInstance sfi, String labelPrefix, int startIdx, int endIdx) {
		for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
			String pos = sfi.tokens.getToken(ti).getPos();
 			if (pos.startsWith("I")) {
 				sfi.setFeatureValue(labelPrefix + "=" + sfi.tokens.getToken(ti).getWord().toLowerCase(), 1.0);
 				sfi.setFeatureValue(labelPrefix + "_LEMMA=" + sfi.tokens.getToken(ti).getLemma().toLowerCase(), 1.0);
 			}
		}
	}

  /**
   * Reduces each span to its head, then returns the first node on the second head's chain, walking
   * upward, that also lies on the first chain. Because chains include their start token, a head
   * that governs the other head is itself the answer. Example: chains [3,1] and [5,2,1] give 1.
   * Returns -1 when nothing is shared.
   */
  private static int findLCA(TSFJInstance sfi, int arg1Start,
      int arg1End, int arg2Start, int arg2End) {
    int arg1Head = findHead(sfi, arg1Start, arg1End);
    int arg2Head = findHead(sfi, arg2Start, arg2End);
    
    ArrayList<Integer> ancestorsOfArg1 = findAncestor(sfi, arg1Head);
    ArrayList<Integer> ancestorsOfArg2 = findAncestor(sfi, arg2Head);
    
    for (int i = 0; i < ancestorsOfArg2.size(); i++) {
      int candidateLCA = ancestorsOfArg2.get(i);
      if (ancestorsOfArg1.contains(candidateLCA))
        return candidateLCA;
    }
    return -1;
  }
  
  /**
   * Returns the chain from the given token up to the root, starting with the token itself.
   * Example: token 3 with one-based head 2, whose own head is 0, gives [3,1]. For a start of -1
   * the list is just [-1] and no token is read.
   */
  private static ArrayList<Integer> findAncestor(TSFJInstance sfi,
      int arg1Head) {
    ArrayList<Integer> result = new ArrayList<Integer>();
    int head = arg1Head;
    result.add(head);
    while (head > -1) {
      // getHead is one-based with 0 for the root, so subtracting one gives -1 at the root and ends
      // the walk.
      head = sfi.tokens.getToken(head).getHead() - 1;
      if (head >= 0)
        result.add(head);
    }
    
    return result;
  }

  /**
   * Picks the head of an inclusive span: among tokens attached outside the span, the root
   * included, the one with the most direct dependents inside the span wins, and ties go to the
   * later token. While that best count is still zero, every token visited replaces the choice, so
   * the last token of the span is returned. Example: span 3..5 with 3→5, 4→5 and 5 outside gives 5
   * with count 2. An empty or outside span returns -1.
   */
  private static int findHead(TSFJInstance sfi, int startTokenIndex,
      int endTokenIndex) {
    //TODO revise this, potential of having >1 head disconnected
    int max = 0;
    int maxHead = -1;
    for (int ti = startTokenIndex; ti >=0 && ti < sfi.tokens.size() && ti <= endTokenIndex; ti++) {
      int head = sfi.tokens.getToken(ti).getHead() - 1;
      // A token attached inside the span is no head candidate; it is taken only as a fallback
      // while no candidate has in-span dependents.
      if (head >= startTokenIndex && head <= endTokenIndex) {
        if (max == 0)
          maxHead = ti;
        continue;
      } else {
        // Counts the tokens of the span that attach directly to ti.
        int tempMax = 0;
        for (int ti2 = startTokenIndex; ti2 >=0 && ti2 < sfi.tokens.size() && ti2 <= endTokenIndex; ti2++) {
          if (ti2 == ti) 
            continue;
          int head2 = sfi.tokens.getToken(ti2).getHead() - 1;
          if (head2 == ti) {
            tempMax ++;
          }
        }
        if (tempMax > max) {
          maxHead = ti;
          max = tempMax;
        } else if (tempMax == max) {
          // ti always exceeds any earlier choice, so a tie moves the head to the later token.
          if (ti > maxHead) {
            maxHead = ti;
          }
        }
      }
    }
    
    return maxHead;
  }


	/**
	 * Checks only the first and last token of the sentence. A tag of IN or CC, or one containing
	 * RB, adds the lowercased lemma through the setFeatureValue overload that also takes the token
	 * index. A one-token sentence tests the same token twice.
	 */
	private static void addConjunctionAdverbsFeature(TSFJInstance sfi) {
		// Check if the first token is a conjunction/adverb
		String pos = sfi.tokens.getToken(0).getPos();
		if (pos.equalsIgnoreCase("IN") || pos.equalsIgnoreCase("CC") ||
					pos.contains("RB")) {
			sfi.setFeatureValue(0, "CONJUNCTION_ADVERB=" + sfi.tokens.getToken(0).getLemma().toLowerCase(), 1.0);
		}
		
		int size = sfi.tokens.size();
		pos = sfi.tokens.getToken(size-1).getPos();
		if (pos.equalsIgnoreCase("IN") || pos.equalsIgnoreCase("CC") ||
					pos.contains("RB")) {
			sfi.setFeatureValue(size-1, "CONJUNCTION_ADVERB=" + sfi.tokens.getToken(size-1).getLemma().toLowerCase(), 1.0);
		}
	}
	
	// Get the position label between the path from the event to the time 
	private static void addPositionFromEventToTime(String labelPrefix, int eventIdx, int temporalHead, 
			String positionEvent, TSFJInstance sfi) {
		// Builds the label sequence along the tree path from eventIdx to temporalHead, reading
		// labels from positionEvent, a string from addPositionFeature with one label per token.
		// Example: event 1 and time head 3 with chains [1] and [3,2,1] give eventCand 0 and
		// temporalCand 2, so the labels of tokens 1, 2 and 3 are joined.
		String[] positionEvents = positionEvent.split("_");
		// A label count other than the sentence length cannot be indexed by token, so nothing is
		// added.
		if (positionEvents.length != sfi.tokens.size()) {
			return;
		}	

		ArrayList<Integer> ancestorsEvent = findAncestor(sfi, eventIdx);
		ArrayList<Integer> ancestorsTemporal = findAncestor(sfi, temporalHead);
		
		int eventCand = -1;
		int temporalCand = -1;
		
		// The first event-chain node found on the time chain is the lowest shared ancestor; its
		// position in each chain bounds the two walks below.
		for (int i = 0; i < ancestorsEvent.size(); i++) {
				int cand = ancestorsEvent.get(i);
				if (ancestorsTemporal.contains(cand)) {
					eventCand = i;
					temporalCand = ancestorsTemporal.indexOf(cand);
					break;
				}
		}
		
		// No shared node, which includes a -1 time head, leaves the path undefined.
		if (eventCand < 0 || temporalCand < 0) {
			return;
		}
		
		StringBuilder positionS = new StringBuilder();
		boolean append = false;
		for (int i = 0; i < ancestorsEvent.size(); i++) {
			// Event side, going up the event's chain and stopping short of the shared node.
			if (i < eventCand) {
				int cand = ancestorsEvent.get(i);
				if (!append) {
					append = true;
					positionS.append(positionEvents[cand]);
				} else {
					positionS.append("_" + positionEvents[cand]);
				}
			}
		}
		
		// Time side, from the shared node down the time chain to the time head at index 0, so the
		// shared node appears once.
		for (int i = temporalCand; i >= 0; i--) {
			int cand = ancestorsTemporal.get(i);
			if (!append) {
				append = true;
				positionS.append(positionEvents[cand]);
			} else {
				positionS.append("_" + positionEvents[cand]);
			}
		}

		if (append) {
			sfi.setFeatureValue(labelPrefix + "=" + positionS.toString(), 1.0);
		}
	}
	
	/**
	 * Pairs two position strings token by token and keeps "first/second" where the first label is
	 * TARGET or ANC or the second is DES. Callers pass the verb's positions as the first string
	 * and the time expression's as the second. Example: "TARGET_ANC_SIB" with "ANC_DES_TARGET"
	 * gives "TARGET/ANC_ANC/DES".
	 */
	private static void addJointPosition(String labelPrefix,
			String positionTime, String positionEvent, TSFJInstance sfi) {
		
		// Split the position into token labels
		String[] posTimes = positionTime.split("_");
		String[] posEvents = positionEvent.split("_");
		// Strings of different lengths cannot be paired token by token, so nothing is added.
		if (posTimes.length != posEvents.length) {
			return;
		}
		
		StringBuilder jointPositionS = new StringBuilder();		
		for (int i = 0; i < posTimes.length; i++) {
			String posTime = posTimes[i];
			String posEvent = posEvents[i];
			if (posTime.equalsIgnoreCase("TARGET") || posTime.equalsIgnoreCase("ANC") ||
							posEvent.equalsIgnoreCase("DES")) {
				String label = posTime + "/" + posEvent;
				// The separator depends on the index alone, so when position 0 is not kept the
				// value starts with an underscore, and when nothing is kept the feature is just
				// the prefix and "=".
				if (i > 0) {
					jointPositionS.append("_" + label);
				} else {
					jointPositionS.append(label);
				}
			}
		}

		sfi.setFeatureValue(labelPrefix + "=" + jointPositionS.toString(), 1.0);
	}

	// Adding feature of position of each token with respect to the target span in the tree
	private static String addPositionFeature(String labelPrefix, int startIdx, int endIdx,
			TSFJInstance sfi, boolean setFeature) {

		// Initialize labels
		int labeled = 0;
		// Labels every token relative to [startIdx, endIdx]: TARGET inside it, and PARENT for
		// tokens a span token attaches to directly. The rest take labels from their head: SIB
		// below PARENT or SIB, DES below TARGET or DES, and ANC for root tokens and anything below
		// an ANC token. Returns one label per token joined by underscores, the format
		// addJointPosition and addPositionFromEventToTime index into.
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < sfi.tokens.size(); i++) {
			if (i >= startIdx && i <= endIdx) {
				labels.add("TARGET");
				labeled++;
			} else {
				labels.add("");
			}
		}
		
		// PARENT goes only to unlabeled heads, so a span token attached inside the span leaves its
		// head as TARGET, and a root head (-1) is skipped.
		for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
			int head = sfi.tokens.getToken(ti).getHead() - 1;
			if (head >= 0 && labels.get(head).length() == 0) {
				labels.set(head, "PARENT");
				labeled++;
			}
		}

		// Up and down
		while (labeled < sfi.tokens.size()) {
			// Each pass labels every token whose head already has a label, and tokens under an
			// unlabeled head wait for a later pass. Example: tokens 0→1, 1 root, 2→1 and 3→2 with
			// target 3 mark 2 as PARENT; pass one labels 1 ANC, pass two labels 0 ANC, giving
			// "ANC_ANC_ANC_TARGET".
			for (int i = 0; i < sfi.tokens.size(); i++) {
				if (labels.get(i).length() == 0) {
					int head = sfi.tokens.getToken(i).getHead() - 1;
					if (head >= 0) {
						String label = labels.get(head);
						if (label.equalsIgnoreCase("PARENT")) {
							labels.set(i, "SIB");
							labeled++;
							// Breaking once the count reaches the sentence length also satisfies
							// the while test, ending both loops.
							if (labeled == sfi.tokens.size()) {
								break;
							}
						} else if (label.equalsIgnoreCase("TARGET")) {
							labels.set(i, "DES");
							labeled++;
							if (labeled == sfi.tokens.size()) {
								break;
							}
						} else if (label.equalsIgnoreCase("ANC")) {
							labels.set(i, "ANC");
							labeled++;
							if (labeled == sfi.tokens.size()) {
								break;
							}
						} else if (label.equalsIgnoreCase("DES")) {
							labels.set(i, "DES");
							labeled++;
							if (labeled == sfi.tokens.size()) {
								break;
							}
						} else if (label.equalsIgnoreCase("SIB")) {
							labels.set(i, "SIB");
							labeled++;
							if (labeled == sfi.tokens.size()) {
								break;
							}
						}
					} else {
						// A token attached to the root starts an ANC region that its unlabeled
						// descendants inherit.
						labels.set(i, "ANC");
						labeled++;
						if (labeled == sfi.tokens.size()) {
							break;
						}
					}
				}
			}
		}
		
		// Adding the features
		StringBuilder positionS = new StringBuilder();
		for (int i = 0; i < sfi.tokens.size(); i++) {
			String label = labels.get(i);
			// PARENT is kept apart during labeling only so its other children become SIB; in the
			// output it merges into ANC.
			if (label.equalsIgnoreCase("PARENT")) {
				label = "ANC";
			}
			
			if (i > 0) {
				positionS.append("_" + label);
			} else {
				positionS.append(label);
			}
		}
		// With setFeature false the string is returned for use by other features without being
		// added itself.
		if (setFeature) {
			sfi.setFeatureValue(labelPrefix + "=" + positionS.toString(), 1.0);
		}
		
		return positionS.toString();
	}
	
	// Add (undirected) syntactic path between event and time
	private static void addSyntacticPathBetweenEventAndTime(String labelPrefix, int eventIdx, int temporalHead,
			TSFJInstance sfi, boolean bDep, boolean bPOS, boolean includeEnds) {
		// Orders the two tokens left to right before extracting the parse pattern between their
		// subtrees. When the time head comes first the feature gets a "rev_" prefix, so the same
		// path in the two directions yields different values.
		Sentence sent = sfi.tokens;
		boolean eventFirst = true;
		int span1Head = eventIdx; 
		int span2Head = temporalHead;
		if (temporalHead < eventIdx) {
			eventFirst = false;
			span1Head = temporalHead;
			span2Head = eventIdx;
		}
		
		// Get the subtree
		Tree[] subtrees = sent.getSubtrees();
		// The subtree array is offset by one from token indices; a null entry for either end means
		// no pattern and no feature.
		Tree t1 = subtrees[span1Head + 1];
		Tree t2 = subtrees[span2Head + 1];
		
		if (t1 == null || t2 == null) {
			return;
		}
	
		ParsePattern p = SyntacticExtractorBase.extractParsePattern(t1, t2, sent,
				true, includeEnds);
		
		if (p == null) {
			return;
		}
		
		// A path over the length limit is dropped, not truncated, so long paths leave no trace in
		// the features.
		if (p.getWordInds().size() > maxPathLength + 1 && restrictFeatureLength) {
			return;
		}
		
		StringBuilder prefix = new StringBuilder();
		if (!eventFirst)
			prefix.append("rev_");
		
		// bDep adds the string from toPathStringProperNounBackoff and bPOS the one from
		// toPosPathString; both carry the same direction prefix.
		if (bDep) {
			sfi.setFeatureValue(labelPrefix + "_DEP=" + prefix + p.toPathStringProperNounBackoff(), 1.0);
		}
		if (bPOS) {
			sfi.setFeatureValue(labelPrefix + "_POS=" + prefix + p.toPosPathString(), 1.0);
		}
	}

	/**
	 * Uses the timex value of the first token in the span that has one, cut to at most ten
	 * characters, and stops there. With bToDCT both docDCT and that value are parsed as
	 * yyyy-MM-dd, then yyyy-MM, then yyyy, and coarser forms are placed on the first day of the
	 * month or year. Example: value "2010" against docDCT "2010-05-12" is 1 January 2010, earlier,
	 * giving TIMEX_TO_DCT=BEFORE.
	 */
	private static void addTimexFeature(String labelPrefix, int startIdx, int endIdx, 
      String docDCT, TSFJInstance sfi, boolean bTimex, boolean bToDCT) {
		SimpleDateFormat mainDateFormatDate = new SimpleDateFormat(
		"yyyy-MM-dd");
		SimpleDateFormat mainDateFormatMonth = new SimpleDateFormat(
		"yyyy-MM");
		SimpleDateFormat mainDateFormatYear = new SimpleDateFormat(
		"yyyy");
		
		// Turns off leniency in date/time parsing
		mainDateFormatDate.setLenient(false);
		mainDateFormatMonth.setLenient(false);
		mainDateFormatYear.setLenient(false);
		
    int ti = startIdx;
    while (ti >=0 && ti < sfi.tokens.size() && ti <= endIdx) {
      String timex = sfi.tokens.getToken(ti).getTimex();
      // A token reading "today", in any case, takes docDCT as its value when docDCT is not blank,
      // even if the token has its own timex.
      String word = sfi.tokens.getWord(ti);
      // Special case handling when the time expression is today
      if (word != null && word.equalsIgnoreCase("today") 
      		&& docDCT != null && docDCT.trim().length() > 0) {
      	timex = docDCT;
      }
      
      // Blank values are skipped; the first value found ends the loop through the break below,
      // whether or not a feature was added.
      if (timex == null || timex.trim().length() <= 0) {
        ti++;
      } else {
        // Keeps at most the first ten characters, the length of a yyyy-MM-dd date.
        timex = timex.substring(0, Math.min(10, timex.length()));
        if (bTimex) {
        	sfi.setFeatureValue(labelPrefix + "_VALUE=" + timex, 1.0);
        }
        
        // Adding features of whether timex value is after or before the DCT
        if (bToDCT) {
	        if (docDCT != null && docDCT.trim().length() > 0) {
	        	// Reassigning the parameter trims docDCT only within this call.
	        	docDCT = docDCT.substring(0, Math.min(10, docDCT.length()));
	        	Date dateDCT = null;
	        	Date dateTimex = null;
	        	
	        	try {
	        		dateDCT = mainDateFormatDate.parse(docDCT);
	        	} catch (Exception e) {
	        		dateDCT = null;
	        	}
	
	        	if (dateDCT == null) { 
	        		// parse(String) needs only a prefix of the text to match, so a value read by
	        		// none of the longer patterns can still pass the year pattern if it starts
	        		// with digits.
	        		try {
	        			dateDCT = mainDateFormatMonth.parse(docDCT);
	        			Calendar c = Calendar.getInstance();
		        		c.setTime(dateDCT);
		        		c.set(Calendar.DAY_OF_MONTH, 1);
		        		dateDCT = c.getTime();
	        		} catch (Exception e) {
	        			dateDCT = null;
	        		}
	        		
	        		if (dateDCT == null) {
	        			try {
		        			dateDCT = mainDateFormatYear.parse(docDCT);
		        			Calendar c = Calendar.getInstance();
			        		c.setTime(dateDCT);
			        		c.set(Calendar.DAY_OF_MONTH, 1);
			        		c.set(Calendar.MONTH, Calendar.JANUARY);
			        		dateDCT = c.getTime();
		        		} catch (Exception e) {
		        			dateDCT = null;
		        		}
	        		}
	        	}
        	
	        	if (dateDCT != null) {
	        		// If the timex starts with XXXX (no year), try to take year from the DCT
	        		if (timex.startsWith("XXXX")) {
	        			// A value with XXXX in place of a year takes the first four characters of
	        			// docDCT, so "XXXX-05-12" with docDCT "2011-01-03" becomes "2011-05-12".
	        			String year = docDCT.substring(0,4);
	        			timex = timex.replaceFirst("XXXX", year);
	        		}
	        			try {
	        				dateTimex = mainDateFormatDate.parse(timex);
		        		} catch (Exception e) {
		        			dateTimex = null;
		        		}
		        		
		        		if (dateTimex == null) { 
		        			try {
			        			dateTimex = mainDateFormatMonth.parse(timex);
			        			Calendar c = Calendar.getInstance();
				        		c.setTime(dateTimex);
				        		c.set(Calendar.DAY_OF_MONTH, 1);
				        		dateTimex = c.getTime();
		        			} catch (Exception e) {
			        			dateTimex = null;
			        		}
			        		
			        		// Example: "2010-W23" fails yyyy-MM-dd and yyyy-MM at the "W", then
			        		// the year pattern reads "2010" and the date becomes 1 January 2010.
			        		if (dateTimex == null) {
			        			try {
				        			dateTimex = mainDateFormatYear.parse(timex);
				        			Calendar c = Calendar.getInstance();
					        		c.setTime(dateTimex);
					        		c.set(Calendar.DAY_OF_MONTH, 1);
					        		c.set(Calendar.MONTH, Calendar.JANUARY);
					        		dateTimex = c.getTime();
			        			} catch (Exception e) {
			        				dateTimex = null;
			        			}
			        		}
		        		} 
	        	
	        		if (dateDCT != null && dateTimex != null) {
	        			// compareTo is negative when docDCT is earlier than the value, so AFTER
	        			// means the time expression lies after docDCT.
	        			if (dateDCT.compareTo(dateTimex) < 0) {
	        				sfi.setFeatureValue(labelPrefix + "_TO_DCT=AFTER", 1.0);
	            } else if (dateDCT.compareTo(dateTimex) > 0) {
	            	sfi.setFeatureValue(labelPrefix + "_TO_DCT=BEFORE", 1.0);
	            } else {
	            	sfi.setFeatureValue(labelPrefix + "_TO_DCT=EQUAL", 1.0);
	            }
	        		}
	        	}
	        }
        }
        // Later tokens of the span are never looked at once a value has been found.
        break;
      }
    }
	}
	
	/**
	 * Assigns at most one class to the verb at eventIdx by testing candidate phrases built from
	 * its lemma against the three lexicons. Candidates come in a fixed order: prepositions linking
	 * an argument to the verb, prepositions directly over an argument, aux or preposition
	 * dependents of the verb, then the bare lemma. Example: passive "was succeeded" tries "be
	 * succeed" before "succeed", so it is ASPECTUAL_END although "succeed" alone is a start verb.
	 */
	private static void addVerbSemanticClass(String labelPrefix, int eventIdx, int arg1Head, int arg2Head, TSFJInstance sfi) {
		// The event index must point at a real token; the lemma is lowercased so it matches the
		// lowercase lexicon entries.
		String candVerb = sfi.tokens.getToken(eventIdx).getLemma().toLowerCase();
		ArrayList<String> candidates = new ArrayList<String>();
		 
		// Matches argument → preposition → verb: the argument's head is I-tagged and that token's
		// own head is the verb.
		int head = sfi.tokens.getToken(arg2Head).getHead() - 1;
		if (head >= 0) {
			int head2 = sfi.tokens.getToken(head).getHead() - 1;
			if (head2 == eventIdx) {
				String pos = sfi.tokens.getToken(head).getPos();
				String word = sfi.tokens.getToken(head).getLemma().toLowerCase();
				if (pos.startsWith("I")) {
					if (head < eventIdx) {
						candidates.add(word + " " + candVerb);
					} else {
						candidates.add(candVerb + " " + word);
					}
				}
			}
		}
			
		head = sfi.tokens.getToken(arg1Head).getHead() - 1;
		if (head >= 0) {
			int head2 = sfi.tokens.getToken(head).getHead() - 1;
			if (head2 == eventIdx) {
				String pos = sfi.tokens.getToken(head).getPos();
				String word = sfi.tokens.getToken(head).getLemma().toLowerCase();
				if (pos.startsWith("I")) {
					if (head < eventIdx) {
						candidates.add(word + " " + candVerb);
					} else {
						candidates.add(candVerb + " " + word);
					}
				}
			}
		}
		
		// Looser test: a preposition directly over the argument qualifies whatever it attaches to,
		// so it may repeat a phrase added above, which changes nothing in the outcome.
		head = sfi.tokens.getToken(arg2Head).getHead() - 1;
		if (head >= 0) {
			String pos = sfi.tokens.getToken(head).getPos();
			String word = sfi.tokens.getToken(head).getLemma().toLowerCase();
			if (pos.startsWith("I")) {
				// Phrase word order follows the sentence: a preposition left of the verb comes
				// first.
				if (head < eventIdx) {
					candidates.add(word + " " + candVerb);
				} else {
					candidates.add(candVerb + " " + word);
				}
			}
		}
			
		head = sfi.tokens.getToken(arg1Head).getHead() - 1;
		if (head >= 0) {
			String pos = sfi.tokens.getToken(head).getPos();
			String word = sfi.tokens.getToken(head).getLemma().toLowerCase();
			if (pos.startsWith("I")) {
				if (head < eventIdx) {
					candidates.add(word + " " + candVerb);
				} else {
					candidates.add(candVerb + " " + word);
				}
			}
		}
		
		for (int i = 0; i < sfi.tokens.size(); i++) {
			head = sfi.tokens.getToken(i).getHead() - 1;
			if (head == eventIdx) {
				String depRel = sfi.tokens.getToken(i).getDepRel();
				String pos = sfi.tokens.getToken(i).getPos();
				String word = sfi.tokens.getToken(i).getLemma().toLowerCase();
				if (depRel.startsWith("aux") || pos.startsWith("I")) {
					if (i < eventIdx) {
						candidates.add(word + " " + candVerb);
					} else {
						candidates.add(candVerb + " " + word);
					}
				}
			}
		}
		
		// The bare lemma is tried last, so any matching phrase takes priority over it.
		candidates.add(candVerb);
		
		// For each candidate the lists are tried start, end, reporting; break stops at the first
		// match, so at most one class feature is added, and none when nothing matches.
		for (String cand: candidates) {
			if (TSFJFeatures.beginningVerbs.contains(cand)) {
				sfi.setFeatureValue(labelPrefix + "=ASPECTUAL_START", 1.0);
				break;
			}
			if (TSFJFeatures.endingVerbs.contains(cand)) {
				sfi.setFeatureValue(labelPrefix + "=ASPECTUAL_END", 1.0);
				break;
			}
			if (TSFJFeatures.reportingVerbs.contains(cand)) {
				sfi.setFeatureValue(labelPrefix + "=REPORTING", 1.0);
				break;
			}
		}
	}

	/**
	 * Finds the verb for a span and adds verb, adverb, auxiliary, modal, has-modal, polarity and
	 * tense features, each behind its own switch; returns the verb's index or -1 when none is
	 * found.
	 */
	private static int addVerbFeature(String labelPrefix, int headInSpan, int startIdx, int endIdx, TSFJInstance sfi,
			boolean bVerb, boolean bVerbLemma, boolean bAdverb,
			boolean bAdverbLemma, boolean bAux, boolean bAuxLemma,
			boolean bModal, boolean bModalLemma, boolean bHasModal, boolean bPolarity, boolean bVerbTense) {
		
		String pos = sfi.tokens.getToken(headInSpan).getPos();
		int verbIdx = -1;
		
		// Get verb in the span or among its ancestors
		if (!pos.startsWith("V")) {
			// The chain is scanned from its root end, so the verb highest in the tree is taken,
			// not the nearest one above headInSpan.
			List<Integer> ancestors = findAncestor(sfi, headInSpan);
			for (int i = ancestors.size()-1; i >= 0; i--) {
				int head = ancestors.get(i);
				pos = sfi.tokens.getToken(head).getPos();
				if (pos.startsWith("V")) {
					verbIdx = head;
					break;
				}
			}
		} else {
			verbIdx = headInSpan;
		}
		
		// If there is no verb, then try to find verb among all tokens in the phrase
		if (verbIdx < 0) {
			// Fallback: each token of the clipped range contributes the verb highest on its own
			// chain. The candidate that most other candidates attach to directly wins, and ties,
			// including all counts at zero, go to the later candidate. Example: candidates [5, 2]
			// where 5 attaches to 2 give counts 0 and 1, so 2 is chosen.
			ArrayList<Integer> candVerb = new ArrayList<Integer>();
			for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
				List<Integer> ancestors = findAncestor(sfi, ti);
				for (int i = ancestors.size()-1; i >= 0; i--) { 
					int head = ancestors.get(i);
					pos = sfi.tokens.getToken(head).getPos();
					if (pos.startsWith("V")) {
						candVerb.add(head);
						break;
					}
				}
			}
			
			int maxCountDep = 0;
			int maxVerb = -1; 
			
			for (int i = 0; i < candVerb.size(); i++) {
				int cand1 = candVerb.get(i);
				int count = 0;
				for (int j = 0; j < candVerb.size(); j++) {
					if (i != j) {
						int cand2 = candVerb.get(j);
						int headCand2 = sfi.tokens.getToken(cand2).getHead() - 1;
						if (headCand2 == cand1) {
							count++;
						}
					}
				}
				if (count > maxCountDep) {
					maxCountDep = count;
					maxVerb = cand1;
				} else if (count == maxCountDep) {
					maxVerb = cand1;
				}
			}
			if (maxVerb < 0 && candVerb.size() > 0) {
				maxVerb = candVerb.get(candVerb.size()-1);
			}
			verbIdx = maxVerb;
		} 
		
		if (verbIdx >= 0) {
			String verbWord = sfi.tokens.getToken(verbIdx).getWord().toLowerCase();
			String verbLemma = sfi.tokens.getToken(verbIdx).getLemma().toLowerCase();
			String tense = "";
			
			if (bVerb) {
				sfi.setFeatureValue(labelPrefix + "_VERB=" + verbWord, 1.0);
			}
			if (bVerbLemma) {
				sfi.setFeatureValue(labelPrefix + "_VERB_LEMMA=" + verbLemma, 1.0);
			}
			
			// Tense comes from spelling and tags. A word ending in d whose lemma does not gives
			// PAST, e.g. "elected" with "elect"; a word ending in s whose lemma does not resets to
			// PRESENT, e.g. "was" with "be". A VBD or VBN tag then forces PAST, which puts "was"
			// back to PAST, and an aux modal below may still override.
			tense = "PRESENT";
			if (verbWord.endsWith("d")) {
				if (!verbLemma.endsWith("d")) {
					tense = "PAST";
				}
			}
	
			if (verbWord.endsWith("s")) {
				if (!verbLemma.endsWith("s")) {
					tense = "PRESENT";
				}
			}
			
			pos = sfi.tokens.getToken(verbIdx).getPos();
			if (pos.equalsIgnoreCase("VBD") || pos.equalsIgnoreCase("VBN")) {
				tense = "PAST"; 
			}
	
			boolean hasModal = false;
			boolean isNegated = false;
			// Scans every token attached directly to the verb; the adverb, auxiliary and modal
			// branches exclude each other because the tag is tested against RB, then V, then MD.
			for (int i = 0; i < sfi.tokens.size(); i++) {
				int headOfToken = sfi.tokens.getToken(i).getHead() - 1;
				if (headOfToken == verbIdx) {
					pos = sfi.tokens.getToken(i).getPos();
					if (pos.contains("RB")) {
						if (bAdverb) {
							sfi.setFeatureValue(labelPrefix + "_ADVERB=" + sfi.tokens.getToken(i).getWord().toLowerCase(), 1.0);
						}
						if (bAdverbLemma) {
							sfi.setFeatureValue(labelPrefix + "_ADVERB_LEMMA=" + sfi.tokens.getToken(i).getLemma().toLowerCase(), 1.0);
						}
						String depRel = sfi.tokens.getToken(i).getDepRel();
						// Negation is noticed only on RB-tagged dependents with a neg-prefixed
						// relation, such as "not".
						if (depRel.startsWith("neg")) {
							isNegated = true;
						}
					} else if (pos.startsWith("V")) {
						// A verb dependent counts as an auxiliary only with an aux-prefixed
						// relation, which also covers passive auxiliaries.
						if (sfi.tokens.getToken(i).getDepRel().startsWith("aux")) {
							if (bAux) {
								sfi.setFeatureValue(labelPrefix + "_AUX=" + sfi.tokens.getToken(i).getWord().toLowerCase(), 1.0);
							}
							if (bAuxLemma) {
								sfi.setFeatureValue(labelPrefix + "_AUX_LEMMA=" + sfi.tokens.getToken(i).getLemma().toLowerCase(), 1.0);
							}
						}
					} else if (pos.startsWith("MD") && sfi.tokens.getToken(i).getDepRel().startsWith("aux")) {
						// Any aux-attached modal sets FUTURE and the past list turns it to PAST,
						// so "would" gives PAST and an unlisted modal stays FUTURE; with several
						// modals the last one scanned decides.
						hasModal = true;
						tense = "FUTURE";
						String modalVerb = sfi.tokens.getToken(i).getWord().toLowerCase();
						String modalLemma = sfi.tokens.getToken(i).getLemma().toLowerCase();
						if (TSFJFeatures.futureModalVerbs.contains(modalVerb)) {
							tense = "FUTURE";
						}
						if (TSFJFeatures.pastModalVerbs.contains(modalVerb)) {
							tense = "PAST";
						}
						if (bModal) {
							sfi.setFeatureValue(labelPrefix + "_MODAL=" + modalVerb, 1.0);
						}
						if (bModalLemma) {
							sfi.setFeatureValue(labelPrefix + "_MODAL_LEMMA=" + modalLemma, 1.0);
						}
					}
				}
			}
	
			// When switched on, HAS_MODAL and POLARITY are always emitted with YES/NO or NEG/POS,
			// so the absence of a modal or a negation is an explicit feature too.
			if (bHasModal) {
				if (!hasModal) {
					sfi.setFeatureValue(labelPrefix + "_HAS_MODAL=NO" , 1.0);
				} else {
					sfi.setFeatureValue(labelPrefix + "_HAS_MODAL=YES" , 1.0);
				}	
			}
			
			if (bPolarity) {
				if (isNegated) {
					sfi.setFeatureValue(labelPrefix + "_POLARITY=NEG" , 1.0);
				} else {
					sfi.setFeatureValue(labelPrefix + "_POLARITY=POS" , 1.0);
				}
			}
			
			if (tense.length() > 0) {
				if (bVerbTense) {
					sfi.setFeatureValue(labelPrefix + "_TENSE=" + tense , 1.0);
				}
			}
			
		}
		
		return verbIdx;
	}

	/**
	 * For each token in [startIdx, endIdx] whose head is I-tagged, adds that preposition's word
	 * and lemma if verbIdx lies on the preposition's chain, itself included, so prepositions
	 * anywhere under the verb count. The range is used as given, without the clipping the other
	 * span loops apply.
	 */
	private static void addVerbPrepositionFeature(String labelPrefix, int verbIdx, int startIdx, int endIdx, 
			TSFJInstance sfi, boolean bWord, boolean bLemma) {
		for (int i = startIdx; i <= endIdx; i++) {
			int head = sfi.tokens.getToken(i).getHead() - 1;
			if (head >= 0) {
				String pos = sfi.tokens.getToken(head).getPos();
				if (pos.startsWith("I")) {
					List<Integer> ancestors = findAncestor(sfi, head);
					// A chain in the tree has no repeated nodes, so the match fires at most once
					// per span token.
					for (int ancestor: ancestors) {
						if (ancestor == verbIdx) {
							if (bWord) {
								sfi.setFeatureValue(labelPrefix + "=" + sfi.tokens.getToken(head).getWord().toLowerCase(), 1.0);
							}
							if (bLemma) {
								sfi.setFeatureValue(labelPrefix + "_LEMMA=" + sfi.tokens.getToken(head).getLemma().toLowerCase(), 1.0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the word and lemma of each I-tagged token that a span token attaches to directly, such
	 * as "in" above a year, whatever verb it sits under.
	 */
	private static void addPrepositionFeature(String labelPrefix, int startIdx, int endIdx,
			TSFJInstance sfi, boolean bWord, boolean bLemma) {
 		for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
 			int head = sfi.tokens.getToken(ti).getHead() - 1;
 			if (head >= 0) {
	 			String pos = sfi.tokens.getToken(head).getPos();
	 			if (pos.startsWith("I")) {
	 				if (bWord) {
	 					sfi.setFeatureValue(labelPrefix + "=" + sfi.tokens.getToken(head).getWord().toLowerCase(), 1.0);
	 				}
	 				if (bLemma) {
	 					sfi.setFeatureValue(labelPrefix + "_LEMMA=" + sfi.tokens.getToken(head).getLemma().toLowerCase(), 1.0);
	 				}
	 			}
 			}
 		}
	}

	/**
	 * Adds the raw tag and its normalizePOS class for each token of the clipped range; verb
	 * callers pass one index as both ends.
	 */
	private static void addPosFeature(String labelPrefix, int startIdx, int endIdx, TSFJInstance sfi,
				boolean bPos, boolean bNormalized) {
		for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
      String pos = sfi.tokens.getToken(ti).getPos();
      if (bPos) {
      	sfi.setFeatureValue(labelPrefix + "=" + pos, 1.0);
      }
      if (bNormalized) {
      	sfi.setFeatureValue(labelPrefix + "_NORMALIZED=" + TSFJFeatures.normalizePOS(pos), 1.0);
      }
    }
	}

	/**
	 * Adds the lowercased word, the lowercased lemma and the capital-letter backoff of the lemma
	 * for each token of the clipped range; the backoff looks at the lemma's original case.
	 */
	private static void addWordFeature(String labelPrefix, int startIdx, int endIdx, 
			TSFJInstance sfi, boolean bWord, boolean bLemma, boolean bNormalized) {
    for (int ti = startIdx; ti >=0 && ti < sfi.tokens.size() && ti <= endIdx; ti++) {
      String word = sfi.tokens.getToken(ti).getWord().toLowerCase();
      String lemma = sfi.tokens.getToken(ti).getLemma().toLowerCase();
      if (bWord) {
      	sfi.setFeatureValue(labelPrefix + "=" + word, 1.0);
      }
      if (bLemma) {
      	sfi.setFeatureValue(labelPrefix + "_LEMMA=" + lemma, 1.0);
      }
      if (bNormalized) {
      	sfi.setFeatureValue(labelPrefix + "_NORMALIZED=" + TSFJFeatures.normalizeWord(sfi.tokens.getToken(ti)), 1.0);
      }
    }
	}
}
