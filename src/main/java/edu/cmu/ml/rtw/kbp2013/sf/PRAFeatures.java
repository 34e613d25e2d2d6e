/*
 * Loads PRA predictions from per-relation score files and turns them into per-token CRF features.
 * init reads the scores, drops those below a minimum, and maps the graph node IDs on both sides to
 * surface strings using @ALIAS@ edges and the node dictionary. It then fills the static
 * praPredictionMap, keyed by arg1 surface string, with deduplicated predictions. addPRAFeatures
 * reads that map, so it does nothing until init has run. It finds each predicted arg2 string in an
 * instance's tokens and sets a "PRA=relation" feature to the prediction's score.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import cc.mallet.types.Token;

import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PRAFeatures {
	protected static class PRAPrediction implements Comparable<PRAPrediction> {
		public String arg2;
		public String relation;
		public double score;
		
		public PRAPrediction(String arg2, String relation, double score) {
			this.arg2 = arg2;
			this.relation = relation;
			this.score = score;
		}

		/**
		 * Orders by relation ascending, then score descending, then arg2 ascending, so a sorted
		 * list groups each relation with its best answers first.
		 */
		public int compareTo(PRAPrediction other) {
			int v;
			v = relation.compareTo(other.relation);
			if (v != 0) return v;
			v = -Double.compare(score, other.score);
			if (v != 0) return v;
			return arg2.compareTo(other.arg2);
		}
	}
	
	/**
	 * Holds a prediction while its target is still a graph node ID, before init translates it to
	 * surface strings.
	 */
	protected static class PRAIntPrediction {
		public int int2;
		public String relation;
		public double score;
		
		public PRAIntPrediction(int int2, String relation, double score) {
			this.int2 = int2;
			this.relation = relation;
			this.score = score;
		}
	}
	
	private static final Logger log = Logger.getLogger(PRAFeatures.class);
	
	/**
	 * Stays null until init runs, and each init call replaces it. Keys are exact-case arg1 surface
	 * strings.
	 */
	protected static Map<String, List<PRAPrediction>> praPredictionMap = null;
	
	protected static void logPRAPredictionMap() {
		List<String> arg1List = new ArrayList<String>(praPredictionMap.keySet());
		Collections.sort(arg1List);
		for (String arg1 : arg1List) {
			List<PRAPrediction> list = praPredictionMap.get(arg1);
			// Sorts the stored lists in place, so later readers of the map see them in this order.
			Collections.sort(list);
			for (PRAPrediction p : list)
				log.debug("PRA: " + arg1 + " " + p.relation + " " + p.arg2 + " " + p.score);
		}
	}
	
	/**
	 * Takes the relation name from the directory name and reads its scores.tsv as source ID,
	 * target ID and score columns. Predictions are appended to dst under their source ID, so
	 * repeated calls merge relations into one map.
	 */
	protected static void accumulateIntPredictions(Map<Integer, List<PRAIntPrediction>> dst,
		File dir, double minScore)
	{
		try {
			String relation = dir.getName();
			File f = new File(dir, "scores.tsv");
			if (!f.isFile()) {
				log.error(f + " is not a file.  Not reading predictions for " + relation);
				return;
			}
			int cnt = 0;
			for (String line : FileUtility.readFileIntoList(f)) {
				String[] ar = line.split("\t");
				// Lines with fewer than three tab-separated fields are skipped; a field that is
				// not a number throws, and the exception is wrapped with the arguments.
				if (ar.length < 3) {
					continue;
				}
				int srcId = Integer.valueOf(ar[0]);
				int dstId = Integer.valueOf(ar[1]);
				double score = Double.valueOf(ar[2]);
				if (score < minScore) continue;
				
				List<PRAIntPrediction> list = dst.get(srcId);
				if (list == null) {
					list = new ArrayList<PRAIntPrediction>();
					dst.put(srcId, list);
				}
				list.add(new PRAIntPrediction(dstId, relation, score));
				cnt++;
			}
			log.debug("Added " + cnt + " PRA predictions from " + f + " scoring at least " + minScore);
		} catch (Exception e) {throw new RuntimeException("accumulateIntPredictions(<dst>, " +
			dir + ", " + minScore + ")", e);}
	}

	/**
	 * Each subdirectory of praResultsDir counts as one relation; plain files at the top level are
	 * ignored.
	 */
	protected static void accumulateIntPredictions(Map<Integer, List<PRAIntPrediction>> dst,
		String praResultsDir, double minScore)
	{
		try {
			File d = new File(praResultsDir);
			for (File f : d.listFiles()) {
				if (f.isDirectory())
					accumulateIntPredictions(dst, f, minScore);
			}
		} catch (Exception e) {throw new RuntimeException("accumulateIntPredictions(<dst>, \"" +
			praResultsDir + "\")", e);}
	}

	protected static void populateSurfaceForms(Map<Integer, List<String>> dst, String praGraphDir) {
		try {
			// From edge name to ID in the graph_chi edge-type numbering system
			String edgeDictName = praGraphDir + "/edge_dict.tsv";
			Integer aliasID = null;
			FileLineIterable fli = new FileLineIterable(edgeDictName);
			for (String line : fli) {
				String[] ar = line.split("\t");
				// Takes the first @ALIAS@ line found; the column layout is ID then name.
				if (ar[1].equals("@ALIAS@")) {
					aliasID = Integer.valueOf(ar[0]);
					break;
				}
			}
			fli.close();
			if (aliasID == null)
				throw new RuntimeException("Unable to find ID for @ALIAS@ edge in " + edgeDictName);
			log.debug("ID of @ALIAS@ edge is " + aliasID);
			
			// From nodes to the nodes linked to them by an @ALIAS@ edge
			Map<Integer, List<Integer>> aliasMap = new HashMap<Integer, List<Integer>>();
			
			Map<Integer, String> id2Surface = new HashMap<Integer, String>();
			
			String edgeName = praGraphDir + "/graph_chi/edges.tsv";
			fli = new FileLineIterable(edgeName);
			for (String line : fli) {
				String[] ar = line.split("\t");
				int edgeID = Integer.valueOf(ar[2]);
				// The edge-type ID is in the third column; every other edge type is skipped.
				if (edgeID != aliasID) continue;
				int srcId = Integer.valueOf(ar[0]);
				int dstId = Integer.valueOf(ar[1]);
				// An alias edge counts in both directions, so a wanted node may sit at either end.
				// The other end is marked with an empty placeholder to be filled from
				// node_dict.tsv.
				if (dst.containsKey(srcId)) {
					List<Integer> list = aliasMap.get(srcId);
					if (list == null) {
						list = new ArrayList<Integer>();
						aliasMap.put(srcId, list);
					}
					list.add(dstId);
					
					id2Surface.put(dstId, "");
				}
				if (dst.containsKey(dstId)) {
					List<Integer> list = aliasMap.get(dstId);
					if (list == null) {
						list = new ArrayList<Integer>();
						aliasMap.put(dstId, list);
					}
					list.add(srcId);
					
					id2Surface.put(srcId, "");
				}
			}
			fli.close();
			
			// Check for instanced nodes that have no @ALIAS@ links
			Set<Integer> noAlias = new HashSet<Integer>();
			// Wanted nodes with no alias edge will fall back to their own names from the node
			// dictionary.
			for (int id : dst.keySet()) {
				if (!aliasMap.containsKey(id))
					noAlias.add(id);
			}
			
			String nodeDictName = praGraphDir + "/node_dict.tsv";
			fli = new FileLineIterable(nodeDictName);
			for (String line : fli) {
				String[] ar = line.split("\t");
				int nodeID = Integer.valueOf(ar[0]);
				if (id2Surface.containsKey(nodeID)) {
					// A "concept:" name leaves the placeholder empty, and empty strings are
					// dropped when the lists are built below.
					if (ar[1].startsWith("concept:")) {
						log.info("Ignoring non-surface-form node " + ar[1]);
						continue;
					}
					id2Surface.put(nodeID, ar[1]);
				}
				// The fallback keeps the text after the last colon and turns underscores into
				// spaces, so "concept:city:new_york" becomes "new york".
				if (noAlias.contains(nodeID)) {
					String fallback = ar[1];
					
					// Cut off prefix
					int pos = fallback.lastIndexOf(":");
					if (pos >= 0)
						fallback = fallback.substring(pos + 1);
					
					// Replace _ with space
					fallback = fallback.replace('_', ' ');
					
					log.debug("No @ALIAS@ links found in " + edgeName + " for " + ar[1] + " (node " + nodeID + "). " +
						" Using \"" + fallback + "\"");
					
					id2Surface.put(nodeID, fallback);
					List<Integer> aliasList = aliasMap.get(nodeID);
					if (aliasList == null) {
						aliasList = new ArrayList<Integer>();
						aliasMap.put(nodeID, aliasList);
					}
					// The node is listed as its own alias, so the final loop picks up the fallback
					// string.
					aliasList.add(nodeID);
				}
			}
			fli.close();
			
			for (int id : dst.keySet()) {
				List<String> dstList = dst.get(id);
				List<Integer> aliasList = aliasMap.get(id);
				if (aliasList == null)
					continue;
				for (int surfaceID : aliasList) {
					String surface = id2Surface.get(surfaceID);
					// A missing or empty surface is dropped, so a node whose only aliases were
					// "concept:" names ends with an empty list.
					if (surface == null || surface.length() == 0)
						continue;
					dstList.add(surface);
				}
			}
		} catch (Exception e) {throw new RuntimeException("populateSurfaceForms(<dst>, \"" +
			praGraphDir + "\")", e);}
	}
	
	/**
	 * Control runs from reading the integer predictions, to resolving surface forms for every node
	 * involved, to expanding each prediction over every pair of arg1 and arg2 surface strings.
	 */
	public static void init(String praGraphDir, String praResultsDir, double praMinScore) {
		log.info("Reading raw PRA predictions to use as CRF features...");
		Map<Integer, List<PRAIntPrediction>> praIntPredictionMap = new HashMap<Integer, List<PRAIntPrediction>>();
		accumulateIntPredictions(praIntPredictionMap, praResultsDir, praMinScore);
		
		Map<Integer, List<String>> id2Surface = new HashMap<Integer, List<String>>();
		// Must look up IDs of all nodes in both relation slots
		for (int srcId : praIntPredictionMap.keySet()) {
			id2Surface.put(srcId, new ArrayList<String>());
			for (PRAIntPrediction p : praIntPredictionMap.get(srcId))
				id2Surface.put(p.int2, new ArrayList<String>());
		}
		log.info("Converting PRA nodes to surface forms...");
		populateSurfaceForms(id2Surface, praGraphDir);
		
		log.info("Translating PRA predictions into surface forms and deduplicating...");
		praPredictionMap = new HashMap<String, List<PRAPrediction>>();
		int cnt = 0;
		// Source nodes that share a surface string feed the same list, so their predictions merge
		// there.
		for (int srcId : praIntPredictionMap.keySet())
			for (String arg1 : id2Surface.get(srcId)) {
				List<PRAPrediction> dstList = praPredictionMap.get(arg1);
				if (dstList == null) {
					dstList = new ArrayList<PRAPrediction>();
					praPredictionMap.put(arg1, dstList);
				}
				for (PRAIntPrediction p : praIntPredictionMap.get(srcId))
					for (String arg2 : id2Surface.get(p.int2)) {
						PRAPrediction existing = null;
						// The duplicate check is a linear scan of the list on each (relation,
						// arg2) pair. A duplicate keeps the higher of the two scores.
						for (PRAPrediction pp : dstList)
							if (pp.relation.equals(p.relation) && pp.arg2.equals(arg2)) {
								existing = pp;
								break;
							}
						if (existing != null) {
							if (p.score > existing.score)
								existing.score = p.score;
						} else {
							// An answer equal to arg1, ignoring case, is never added.
							if (arg1.equalsIgnoreCase(arg2)) continue;
							dstList.add(new PRAPrediction(arg2, p.relation, p.score));
							cnt++;
						}
					}
			}
		log.info("Loaded " + cnt + " PRA predictions after expanding nodular answers to all known surface literals and deduplicating");
	}
	
	/**
	 * The arg1 lookup is case-sensitive, while the match against the sentence is done in lower
	 * case.
	 */
	public static void addPRAFeatures(SFJInstance sfi, SFQuery query) {
		if (praPredictionMap == null) return;
		if (query == null) return;
		
		List<PRAPrediction> list = praPredictionMap.get(query.arg1);
		if (list == null) {
			log.debug("No PRA predictions for query " + query.id + " with arg1=\"" + query.arg1 + "\"");
			return;
		}
		
		// Map token positions in string
		List<Integer> offsetTable = new ArrayList<Integer>();
		String cInstance = "";
		for (Token token : sfi.instance) {
			offsetTable.add(cInstance.length());
			cInstance += token.getText().toLowerCase() + " ";
		}
		
		for (PRAPrediction p : list) {
			String cPRA = p.arg2.toLowerCase();
			Pair<Integer, Integer> pair = SFProvFixer.matchUsingIndexOf(cPRA, cInstance);
			if (pair == null) continue;
			
			// Find token where string starts
			int startToken = -1;
			// The match must begin exactly at a token start. The scan stops once offsets pass the
			// match start, since offsets increase.
			for (int i = 0; i < offsetTable.size(); i++) {
				int offset = offsetTable.get(i);
				if (offset == pair.getLeft()) {
					startToken = i;
					break;
				}
				if (offset > pair.getLeft())
					break;
			}
			// If we didn't find exact correspondence, don't match at all
			if (startToken < 0) {
				log.debug("Not exact start token match for \"" + cPRA + "\": " + cInstance);
				continue;
			}
			
			// If no later token closes the match, it runs to the last token.
			int endToken = offsetTable.size();
			for (int i = startToken + 1; i < offsetTable.size(); i++) {
				int offset = offsetTable.get(i);
				
				// Token starting just past the end of the match ends the match
				int delta = offset - pair.getRight();
				// The first later token that starts one or two characters past the right position
				// ends the match. With offsets [0, 7, 13], left 7 and right 12, token 2 gives
				// delta 1, so endToken is 2 and only token 1 is marked. A delta of zero or less
				// means the match still spans that token, so the scan goes on.
				if (delta <= 2 && delta > 0) {
					endToken = i;
					break;
				}
				
				// If the token boundary doesn't line up with the end of the PRA result, it's not an exact match, give up
				if (delta > 2) {
					endToken = -1;
					break;
				}
			}
			// If this most recent case, then suppress matching this PRA node
			if (endToken < 0) {
				log.debug("Insufficiently exact end token match for \"" + cPRA + "\": " + cInstance);
				continue;
			}
			
			// Verify that there is no overlap with the first argument
			boolean arg1Match = false;
			// The match [startToken, endToken) is rejected if its first or last token falls inside
			// arg1 or if it encloses arg1. For example, with arg1Index 3 and arg1Len 2, any match
			// that touches token 3 or 4 is dropped.
			if ((startToken >= sfi.arg1Index && startToken < sfi.arg1Index + sfi.arg1Len) ||
				((endToken - 1) >= sfi.arg1Index && (endToken - 1) < sfi.arg1Index + sfi.arg1Len) ||
				(startToken <= sfi.arg1Index && endToken >= sfi.arg1Index + sfi.arg1Len))
			{
				// An overlap with the first argument is considered an incorrect match
				log.debug("Rejecting PRA match \"" + cPRA + "\" that overlaps arg1: " + cInstance);
				continue;
			}
			
			// Every token the match covers gets the same feature, named by relation, with the
			// prediction's score as its value.
			String featureName = "PRA=" + p.relation;
			for (int i = startToken; i < endToken; i++)
				sfi.setFeatureValue(i, featureName, p.score);
			log.debug("PRA match " + query.arg1 + " " + p.relation + " " + p.arg2 + " in: " + cInstance);
		}
	}
}
