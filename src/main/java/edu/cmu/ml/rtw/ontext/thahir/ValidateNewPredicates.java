/*
 * Reads a fixed relation-pattern file and, for each pair where exactly one side is a known
 * category instance, records which candidate patterns the pair occurs with and their counts. The
 * candidate patterns are hard-coded here for the "actor" category. Each pattern and its instances
 * are then printed. ExtractRelationCategoryInstances.main runs first with the program arguments,
 * so the getCategories lookups have loaded data.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ValidateNewPredicates {

	private static final int MIN_PATTS_REL = 3;
	private static final int MIN_CLUS_INS = 15;
	private static final int MIN_CAT_INS = 5;
	
	public static void main(String[] args) {
		
		int THRESHOLD = 1000;
		
		String relationFile = "C:/Sample/rtw/rel_nps_all.txt.prune3";
		String relPatternsFile = "C:/Sample/rtw/rel_pairs_np-idx.txt";
		HashMap<String, ArrayList<String>> relations = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> altNames = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> mappingCount = new HashMap<String, ArrayList<String>>();
		// Nesting is category, then pattern text, then instance "cat1/cat2", then the count from
		// the file.
		HashMap<String, HashMap<String, HashMap<String, Integer>>> relPatternMap = new HashMap<String, HashMap<String, HashMap<String, Integer>>>();
		HashMap<String, HashMap<String, Integer>> relPatterns = new HashMap<String, HashMap<String, Integer>>();
		HashMap<String, ArrayList<String>> endpoints = new HashMap<String, ArrayList<String>>();;
		HashMap<String, ArrayList<String>> endpointsInv = new HashMap<String, ArrayList<String>>();
		ExtractRelationCategoryInstances.main(args);
		// Keys are lower-case category names and values are pattern texts with arg1 and arg2
		// removed; lines are collected only for categories present here.
		HashMap<String, HashSet<String>> newPatterns = new HashMap<String, HashSet<String>>();
		HashSet<String> patterns1 = new HashSet<String>();
		newPatterns.put("actor", patterns1);
		patterns1.add("stars");
		patterns1.add("starring");
		patterns1.add("star");
		patterns1.add("film");
		patterns1.add("movie");
		System.out.println("DONE LOADING RELATION CATEGORY INSTANCES");
		PrintWriter pw = null;
		PrintWriter pw_rel = null;
		try {
			pw = new PrintWriter(new FileWriter(relationFile+".relations"));
			pw_rel = new PrintWriter(new FileWriter(relationFile+".relationsDet"));
			System.out.println("DONE PARSING REL NPS FILE");
			System.out.println("GETTING CONTEXTS");
			BufferedReader br1 = null;
			try {
				br1 = new BufferedReader(new FileReader(relPatternsFile));
				String line = br1.readLine();
				while(line != null) {
					getContexts(mappingCount, line, relPatternMap, relPatterns, newPatterns);
					line = br1.readLine();
				}
			}catch(Exception e) {
				throw new RuntimeException("Caught exception while reading "+relPatternsFile, e);
			} finally {
				if(br1 != null) {
					br1.close();
				}
			}
			System.out.println("Done getting contexts");
			// Output follows HashMap iteration order, not the order of the input file.
			Iterator<String> it1 = relPatternMap.keySet().iterator();
			while(it1.hasNext()) {
				String str = it1.next();
				HashMap<String, HashMap<String, Integer>> relmap = relPatternMap.get(str);
				Iterator<String> it = relmap.keySet().iterator();
				while(it.hasNext()) {
					String pat = it.next();
					System.out.println("PATTERN = "+pat);
					HashMap<String, Integer> instances = relmap.get(pat);
					Iterator<String> it2 = instances.keySet().iterator();
					while(it2.hasNext()) {
						System.out.println("   Instance = "+ it2.next());
					}
				}
			}			
			pw_rel.close();
			pw.close();
		}catch(Exception e) {
			throw new RuntimeException("Caught exception while processing patterns", e);
		} finally {
			if(pw_rel != null) {
				pw_rel.close();
			}
			if(pw != null) {
				pw.close();
			}
		}		
	}
	
	/**
	 * Parses a line the same way as getContexts, and prints the instance once it finds a pattern
	 * equal to context, ignoring case. It returns at the first pattern without both placeholders.
	 */
	private static void getPatternInstances(HashMap<String, ArrayList<String>> mappingCount, 
			String line, HashMap<String, HashMap<String, HashMap<String, Integer>>> relPatternMap, 
			HashMap<String, HashMap<String, Integer>> relPatterns, String context) {
		
		try {
			StringTokenizer st = new StringTokenizer(line, "\t");
			String relation = st.nextToken();					
			
			// StringTokenizer takes "||" as a set of delimiter characters, so "paris|france" and
			// "paris||france" both give paris and france.
			StringTokenizer st1 = new StringTokenizer(relation, "||");
			String cat1 = st1.nextToken().trim();
			String cat2 = st1.nextToken().trim();
			cat1 = cat1.toLowerCase();
			cat2 = cat2.toLowerCase();
						
			ArrayList<String> headers1 = ExtractRelationCategoryInstances.getCategories(cat1);
			ArrayList<String> headers2 = ExtractRelationCategoryInstances.getCategories(cat2);
			
			// Unlike getContexts, a pair with neither side known is not rejected here.
			if (!headers1.isEmpty() && !headers2.isEmpty()) {
				return;
			}
			if(headers1.isEmpty()) {
				headers1 = headers2;
			}		
			
			String instance = cat1+"/"+cat2;
			while(st.hasMoreTokens()) {
				try {
					String pattern = st.nextToken();
					// This splits on '-' and '#' separately: "arg1 stars arg2-#-12" gives "arg1
					// stars arg2" and "12", but a hyphen inside a pattern would split it early.
					StringTokenizer st2 = new StringTokenizer(pattern, "-#-");
					String pat = st2.nextToken().trim();
					String cnt_pat = st2.nextToken().trim();
					if(!pat.contains("arg1") || !pat.contains("arg2")) {
						return;
					}
					// "arg1 stars in arg2" becomes "stars in" after the trim.
					pat = pat.replaceFirst("arg1", "");
					pat = pat.replaceFirst("arg2", "");
					pat = pat.trim();
					pat = pat.toLowerCase();
					if( context.equalsIgnoreCase(pat)) {
						System.out.println(instance);
						return;
					}
				}catch(Exception e) {
					System.out.println("Error in parsing pattern = "+e.getClass().getName());	
				}
			}
		}catch(Exception e) {
			throw new RuntimeException("Error in getting context: "+line, e);
		}
		
	}
	
	// records, per known category, the instances seen with each of its candidate patterns
	private static void getContexts(HashMap<String, ArrayList<String>> mappingCount, 
			String line, HashMap<String, HashMap<String, HashMap<String, Integer>>> relPatternMap, 
			HashMap<String, HashMap<String, Integer>> relPatterns, HashMap<String, HashSet<String>> newPatterns) {
		
		try {
			// The first tab field is the entity pair, and each later field is a pattern with its
			// count.
			StringTokenizer st = new StringTokenizer(line, "\t");
			String relation = st.nextToken();					
			
			StringTokenizer st1 = new StringTokenizer(relation, "||");
			String cat1 = st1.nextToken().trim();
			String cat2 = st1.nextToken().trim();
			cat1 = cat1.toLowerCase();
			cat2 = cat2.toLowerCase();
			
			
			ArrayList<String> headers1 = ExtractRelationCategoryInstances.getCategories(cat1);
			ArrayList<String> headers2 = ExtractRelationCategoryInstances.getCategories(cat2);
			
			// only pairs where exactly one side belongs to a known category are used
			if(headers1.isEmpty() && headers2.isEmpty()) {
				return;
			}else if (!headers1.isEmpty() && !headers2.isEmpty()) {
				return;
			}
			if(headers1.isEmpty()) {
				headers1 = headers2;
			}		
			
			String instance = cat1+"/"+cat2;
			// Iterates over the categories of whichever side is known.
			for(int i=0;i<headers1.size();i++) {
				String rel = headers1.get(i).toLowerCase();
				HashSet<String> patterns = newPatterns.get(rel);
				if(patterns == null) {
					continue;
				}
					int cnt = 0;
					HashMap<String, Integer> map = new HashMap<String, Integer>();
					HashMap<String, HashMap<String, Integer>> relmap = new HashMap<String, HashMap<String, Integer>>();
					HashMap<String, Integer> ilist = new HashMap<String, Integer>();
					// Maps that already exist for a category are reused, so matches from earlier
					// lines accumulate under it.
					if(relPatterns.containsKey(rel)) {
						relmap = relPatternMap.get(rel);
						map = relPatterns.get(rel);
					}else {
						relPatternMap.put(rel, relmap);
						relPatterns.put(rel, map);
					}
					// st is shared across categories, so the first category with candidates
					// consumes all remaining pattern fields of the line.
					while(st.hasMoreTokens()) {
						try {
							String pattern = st.nextToken();
							StringTokenizer st2 = new StringTokenizer(pattern, "-#-");
							String pat = st2.nextToken().trim();
							String cnt_pat = st2.nextToken().trim();
							// The first pattern that lacks a placeholder ends the scan of this
							// line; a pattern that is not a candidate is skipped.
							if(!pat.contains("arg1") || !pat.contains("arg2")) {
								break;
							}
							pat = pat.replaceFirst("arg1", "");
							pat = pat.replaceFirst("arg2", "");
							pat = pat.trim();
							pat = pat.toLowerCase();
							if(!patterns.contains(pat)) {
								continue;
							}
							// A non-numeric count throws into the inner catch, and only this
							// pattern is skipped.
							int count_pattern_ins = Integer.parseInt(cnt_pat);
							ilist = new HashMap<String, Integer>();
							if(relmap.containsKey(pat)) {
								ilist = relmap.get(pat);
							}else {
								relmap.put(pat, ilist);
							}
							// A later line with the same instance and pattern overwrites the
							// earlier count.
							ilist.put(instance, count_pattern_ins);
						}catch(Exception e) {
							System.out.println("Error in parsing pattern = "+e.getClass().getName());	
						}
					}
			}
		}catch(Exception e) {
			throw new RuntimeException("Error in getting context: "+line, e);
		}
	}
}
