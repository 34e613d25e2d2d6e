/*
 * Loads tab-separated triple predictions into a static map keyed by document ID and then by arg1,
 * keeping only relations that the NELL-to-KBP map renames to KBP names or that are already KBP
 * names (keys of kbp2nell). init must run before addTrippleFeatures, since until then the map is
 * null and every lookup returns an empty list; a later init call replaces the shared state. For a
 * query, predictions stored under the instance's document and under "*" are looked up by the
 * query's arg1. Each predicted arg2 is found in the lowercased instance text, mapped back to a
 * token span, rejected if it overlaps arg1, and turned into an SFAnswer whose provenance covers
 * both arguments.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import cc.mallet.types.Token;

import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds SFAnswers from NELL triple predictions whose arg2 is found in an instance.
 */
public class TrippleFeatures {

	private static final Logger log = Logger.getLogger(TrippleFeatures.class);

	protected static Map<String, String> nell2kbp;
	protected static Map<String, String> kbp2nell;

	/**
	 * Sorts by relation, then by descending score, then by arg2.
	 */
	protected static class TripplePrediction implements Comparable<TripplePrediction> {
		public String arg2;
		public String relation;
		public double score;
		public TripplePrediction(String arg2, String relation, double score) {
			this.arg2 = arg2;
			this.relation = relation;
			this.score = score;
		}
		@Override
		public int compareTo(TripplePrediction other) {
			int v = relation.compareTo(other.relation);
			if (v != 0) return v;
			v = - Double.compare(score, other.score); // descending
			if (v != 0) return v;
			return arg2.compareTo(other.arg2);
		}
	}

	/**
	 * docID maps to arg1, which maps to that arg1's predictions; the "*" docID is read for every
	 * instance, so entries under it apply to all documents.
	 */
	protected static Map<String, Map<String, List<TripplePrediction>>> tripplePredictionMap = null;


	protected static void logTripplePredictionMap() {
	}

	/**
	 * A line needs at least four tab fields (docID, arg1, arg2, relation); shorter lines are
	 * skipped and extra fields are ignored. Any failure, including a null map from calling this
	 * before init, is rethrown with the file name.
	 */
	protected static void accumulatePredictions(String file, double minScore) {
		try {
			int cnt = 0;
			for (String line : FileUtility.readFileIntoList(file)) {
				String[] ar = line.split("\t");
				if (ar.length < 4) continue;
				String docID = ar[0];
				String arg1 = ar[1];
				String arg2 = ar[2];
				String relation = ar[3];
				// A NELL relation found in nell2kbp is stored under its KBP name; one found in
				// neither map is dropped.
				String kbpRelation = nell2kbp.get(relation);
				if (kbpRelation != null) {
					relation = kbpRelation;
				} else if (kbp2nell.get(relation) == null) {
					// skip relations that are neither KBP nor Nell
					continue;
				}
				Map<String, List<TripplePrediction>> docMap = tripplePredictionMap.get(docID);
				if (docMap == null) {
					docMap = new HashMap<String, List<TripplePrediction>>();
					tripplePredictionMap.put(docID, docMap);
				}
				List<TripplePrediction> list = docMap.get(arg1);
				if (list == null) {
					list = new ArrayList<TripplePrediction>();
					docMap.put(arg1, list);
				}
				list.add(new TripplePrediction(arg2, relation, 1.0));
				cnt++;
			}
			log.debug("Added " + cnt + " Tripple predictions from " + file + " scoring at least " + minScore);
		}
		catch (Exception e) {
			throw new RuntimeException("accumulateIntPredictions(" + file + ", " + minScore + ")", e);
		}
	}

	public static void init(Map<String, String> nell2kbp_, Map<String, String> kbp2nell_, String[] files, double minScore) {
		nell2kbp = nell2kbp_;
		kbp2nell = kbp2nell_;
		tripplePredictionMap = new HashMap<String, Map<String, List<TripplePrediction>>>();
		for (String file : files) {
			accumulatePredictions(file, minScore);
		}
	}

	/**
	 * The emptiness checks come before addAll because either list may be the immutable
	 * Collections.EMPTY_LIST.
	 */
	public static List<SFAnswer> addTrippleFeatures(SFJInstance sfi, SFQuery query) {
		List<SFAnswer> list1 = addTrippleFeaturesInternal(sfi, sfi.docID, query);
		List<SFAnswer> list2 = addTrippleFeaturesInternal(sfi, "*", query);
		if (list2.isEmpty()) return list1;
		if (list1.isEmpty()) return list2;
		list1.addAll(list2);
		return list1;
	}
	
	protected static List<SFAnswer> addTrippleFeaturesInternal(SFJInstance sfi, String docID, SFQuery query) {

		// This shared immutable empty list is swapped for an ArrayList on the first accepted
		// answer.
		List<SFAnswer> answerList = Collections.EMPTY_LIST;

		if (tripplePredictionMap == null) return answerList;
		if (query == null) return answerList;

		Map<String, List<TripplePrediction>> docMap = tripplePredictionMap.get(docID);
		if (docMap == null) return answerList;

		List<TripplePrediction> list = docMap.get(query.arg1);
		if (list == null) return answerList;

		// Holds each token's start offset in cInstance. Tokens "Barack", "Obama", "visited" give
		// "barack obama visited " with offsets 0, 7, 13.
		List<Integer> offsetTable = new ArrayList<Integer>();
		String cInstance = "";
		for (Token token : sfi.instance) {
			offsetTable.add(cInstance.length());
			cInstance += token.getText().toLowerCase() + " ";
		}

		for (TripplePrediction p : list) {

			String cTripple = p.arg2.toLowerCase();
			Pair<Integer, Integer> pair = SFProvFixer.matchUsingIndexOf(cTripple, cInstance);
			if (pair == null) continue;

			// The match must start exactly on a token start; the scan stops once offsets pass the
			// match start, since offsets increase.
			int startToken = -1;
			for (int i = 0; i < offsetTable.size(); i++) {
				int offset = offsetTable.get(i);
				if (offset == pair.getLeft()) {
					startToken = i;
					break;
				}
				if (offset > pair.getLeft()) break;
			}
			if (startToken < 0) {
				log.debug("Not exact start token match for \"" + cTripple + "\": " + cInstance);
				continue;
			}

			// The first later token must start one or two characters past the match's right end.
			// For "obama" at left 7 with right 12, token 2 at offset 13 gives delta 1, so endToken
			// is 2. A later token starting before the right end sets -1, which gives a negative
			// length that is rejected below. If no later token is checked, endToken stays at the
			// token count.
			int endToken = offsetTable.size();
			for (int i = startToken + 1; i < offsetTable.size(); i++) {
				int offset = offsetTable.get(i);
				int delta = offset - pair.getRight();
				if (delta <= 2 && delta > 0) {
					endToken = i;
					break;
				}
				if (delta < 0) {
					endToken = -1;
					break;
				}
			}
			if (endToken < -1) {
				log.debug("Insufficiently exact end token match for \"" + cTripple + "\": " + cInstance);
				continue;
			}

			//arg1 should not overlap
			boolean arg1Match = false;
			if (!arg1Match) {
				// Overlap means the first or last arg2 token falls inside [arg1Index, arg1Index +
				// arg1Len).
				arg1Match = (startToken >= sfi.arg1Index && startToken < sfi.arg1Index + sfi.arg1Len) || (endToken - 1 >= sfi.arg1Index && endToken - 1 < sfi.arg1Index + sfi.arg1Len);
				if(arg1Match) {
					log.debug("Rejecting Tripple match \"" + cTripple + "\" that overlaps arg1: " + cInstance);
					continue;
				}
			}

			SFAnswer answer = new SFAnswer();
			answer.relation = p.relation;
			answer.docID = sfi.docID;

			answer.arg1 = sfi.arg1;
			answer.arg1Index = sfi.arg1Index;
			answer.arg1Len = sfi.arg1Len;

			answer.arg2 = p.arg2;
			answer.arg2Index = startToken;
			answer.arg2Len = endToken - startToken;
			if (answer.arg2Len < 0) {
				log.warn("Wound up with negative arg2 len for tripple match " + query.arg1 + " " + p.relation + " " + p.arg2 + " in: " + cInstance);
				log.warn(answer.arg1Index + "\t" + answer.arg1Len + "\t" + answer.arg2Index + "\t" + answer.arg2Len);
				continue;
			}
			// provenance spans from the earlier argument to the end of the later one
			if (answer.arg1Index < startToken) {
				// Joins the words from arg1's start to arg2's end, so arg1 at 0 with length 1 and
				// arg2 at token 1 yields "Barack Obama". The other branch runs from arg2's start
				// to arg1's end, and prov stays null when the range is empty.
				String prov = null;
				for (int i = answer.arg1Index; i < endToken; i++) {
					if (prov == null) prov = "";
					else prov += " ";
					prov += sfi.tokens.getWord(i);
				}
				answer.provenance = prov;
			} else {
				String prov = null;
				for (int i = startToken; i < answer.arg1Index + answer.arg1Len; i++) {
					if (prov == null) prov = "";
					else prov += " ";
					prov += sfi.tokens.getWord(i);
				}
				answer.provenance = prov;
			}
			if (answer.provenance == null) {
				log.warn("Wound up with null provenance for tripple match " + query.arg1 + " " + p.relation + " " + p.arg2 + " in: " + cInstance);
				log.warn(answer.arg1Index + "\t" + answer.arg1Len + "\t" + answer.arg2Index + "\t" + answer.arg2Len);
				continue;
			}

			// Character offsets for the provenance are not computed here and are left at -1.
			answer.provenanceBegin = -1;
			answer.provenanceEnd = -1;
			answer.sentenceIndex = sfi.sentenceIndex;
			answer.sentenceText = sfi.getSentenceText();

			if (answerList.size() == 0) answerList = new ArrayList<SFAnswer>();
			answerList.add(answer);

			log.debug("Tripple match " + query.arg1 + " " + p.relation + " " + p.arg2 + " in: " + cInstance);
		}

		return answerList;
	}

}
