/*
 * Loads verb-trigger-to-relation maps from tab-separated files and tags instances with them. For a
 * noun at endIdx, every run of stemmed tokens between startIdx and endIdx that matches a trigger
 * adds a VERBREL feature at that noun.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class VerbForRelations {

	static Logger log = Logger.getLogger(VerbForRelations.class);
	
	private static Object syncBlock = new Object();
	
	/**
	 * fileList is comma-separated. On each line, field 0 is the relation, and the first
	 * space-separated word of each later field is the key, so "verb_marry" is stored as "marry"
	 * and "_verb_marry" as "_marry". A later duplicate key overwrites an earlier one.
	 */
	public static HashMap<String, String> loadVerb2RelationMap(String fileList) {
		HashMap<String, String> retMap = new HashMap<String, String>();
		for(String f: fileList.split(",")) {
			ArrayList<String> lines = IoUtil.LoadFile(f);
			for(String l : lines) {
				String[] fields = l.split("\t");
				//relation name first
				//each following where verb_<verb-root> is the verb trigger
				for(int fi = 1; fi < fields.length; fi++) {
					String[] parts = fields[fi].split(" ");
					if(parts[0].startsWith("verb_")) parts[0] = parts[0].replaceFirst("verb_", "");
					if(parts[0].startsWith("_verb_")) parts[0] = parts[0].replaceFirst("_verb_", "_");
					retMap.put(parts[0], fields[0]);
				}
			}
		}
		log.info("Total verb2relations maps loaded: " + retMap.size());
		return retMap;
	}

	/*
	 * adds a VERBREL feature at endIdx for every stemmed token sequence between startIdx and endIdx
	 * that is found in retMap; only applied when the token at endIdx is a noun.
	 */
	public static void addVerbRelationFeatures(HashMap<String, String> retMap, SFJInstance sfi, int startIdx, int endIdx) {
		// The static lock makes concurrent calls run one at a time.
		synchronized(syncBlock) {
			if(retMap.size() == 0)
				return;
			
			Sentence sent = sfi.tokens;
			// A tag starting with "N" marks a noun; any other tag adds nothing.
			if(!sent.getToken(endIdx).getPos().startsWith("N"))
				return;
			
			// Every span from idx1 to idx2 is tried, clipped to the sentence. With stems a and b,
			// the key "a_b" is looked up first and "_a_b" second.
			for(int idx1 = startIdx; idx1 <= endIdx && idx1 < sent.size(); idx1++) {
				StringBuilder sb = new StringBuilder();
				for(int idx2 = idx1; idx2 <= endIdx && idx2 < sent.size(); idx2++) {
					sb.append(" " + Stemmer.Stem(sent.getToken(idx2).getWord()));
					String featRel = "";
					String currStr = sb.toString().trim().replaceAll(" ", "_");
					if(retMap.containsKey(currStr))
						featRel = retMap.get(currStr);
					else if(retMap.containsKey("_" + currStr)) {
						currStr = "_" + currStr;
						featRel = retMap.get(currStr);
					}
					if(featRel.length() > 0 && endIdx < sent.size()) {
						log.info("VERBREL=" + featRel + " for /" + currStr + "/ feat at " + sent.getToken(endIdx).getWord());
						// endIdx indexes the sentence, so subtracting sfi.startIndex makes the
						// feature position relative to the instance.
						sfi.setFeatureValue(endIdx - sfi.startIndex, "VERBREL=" + featRel, 1.0);
					}
				}
			}
		}
	}
}
