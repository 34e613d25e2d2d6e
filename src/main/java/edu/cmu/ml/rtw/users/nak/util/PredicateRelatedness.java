package edu.cmu.ml.rtw.users.nak.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PredicateRelatedness {

	/**
	 * Maps each indexed word to the functional relation phrases that contain it. The map is filled
	 * on the first isFunction call, and an empty map means it has not been loaded yet.
	 */
	private static HashMap<String, HashSet<String>> function_index = new HashMap<String, HashSet<String>>();

	/**
	 * Determines if a relation is functional, by matching it against a list of
	 * known functional relations.
	 * 
	 * @param r
	 *            -- a relation phrase to be tested
	 * @return true iff. the relation is functional
	 * @throws IOException
	 */
	public static boolean isFunction(String r) throws IOException {
		if (r == null)
			return false;
		if (function_index.size() == 0) {
			HashSet<String> functions = new HashSet<String>();
			functions.add("was born in");
			functions.add("is married to");
			functions.add("is husband of");
			functions.add("died in");

			String filename ="/home/user/evidence/data/lin_functions.csv";
			
			BufferedReader br = new BufferedReader(new FileReader(new File(
					filename)));
			String line = null;
			try {
			while ((line = br.readLine()) != null) {
				// Each CSV row needs at least four fields. Field 3 equal to "yes" marks the
				// relation as functional. Field 1 must contain "(", and the trimmed text before it
				// is the relation, so "died in (x)" gives "died in". Without "(" the substring
				// call throws.
				String[] line_split = line.split(",");
				boolean isfunctional = line_split[3].compareTo("yes") == 0;
				if (isfunctional) {
					String rel = line_split[1].substring(0,
							line_split[1].indexOf("(")).trim();
					functions.add(rel);
				}
			}
			} finally {
				br.close();
			}

			// now index the functions predicates into a special "words" index
			// that is keyed by words
			for (String relation : functions) {
				// Words shorter than four characters and stopwords are not indexed. A relation
				// made only of such words can never become a candidate.
				String[] words = relation.split(" ");
				for (String word : words) {
					// skip useless words
					if (FinalData.stopWords.contains(word.trim())
							|| FinalData.otherStopwords.contains(word.trim())
							|| word.length() < 4)
						continue;
					// index the relation
					if (function_index.get(word) == null)
						function_index.put(word, new HashSet<String>());
					function_index.get(word).add(relation);
				}
			}
		}

		// check for functional profile
		boolean function = false;
		
		// lookup all items in the index
		String[] words = r.split(" ");
		HashSet<String> candidates = new HashSet<String>();
		for (String word : words)
			if (function_index.get(word) != null)
				candidates.addAll(function_index.get(word));
		// The index only narrows the candidates. A relation is functional only if some candidate
		// has exactly the same word set (score 1.0).
		for (String candidate_relation : candidates) {
			double match = fuzzyStringMatch(candidate_relation, r);
			if (match == 1.0) {
				function = true;
			}
		}

		return function;
	}

	
	public static HashMap<String, Double> correlatedPhrases()
	{
		return new HashMap<String, Double>();
	}
	
	// keyed by word, index into the correlations data
	private static HashMap<String, HashMap<String, Double>> correlations = new HashMap<String, HashMap<String, Double>>();
	private static HashMap<String, HashSet<String>> correlation_index = new HashMap<String, HashSet<String>>();
	
	public static HashMap<String, Double> getCorrelations(String relation)
			throws IOException {
		if (correlation_index.size() == 0) {
			// format is
			// <p_a> <p_b> <conf( p_b |p_a)>

			// first load the correlations and index them,
			// discarding low correlations
			double minconfidence = 0.05;
			String filename = "/home/user/evidence/data/correlations.tsv";
			
			BufferedReader br = new BufferedReader(new FileReader(new File(
					filename)));
			String line = null;
			// Each row needs at least three tab-separated fields, and field 2 must parse as a
			// double. A row below 0.05 still leaves an empty map for its first phrase.
			try {
			while ((line = br.readLine()) != null) {
				String[] parts = line.split("\t");
				// setup the correlation map
				if (correlations.get(parts[0]) == null)
					correlations.put(parts[0], new HashMap<String, Double>());
				double conf = Double.parseDouble(parts[2]);
				if(conf < minconfidence)
					continue;
				// correlations are asymmetric
				correlations.get(parts[0]).put(parts[1], conf);
				
				// index both phrases by their words
				for (int i = 0; i < 2; i++) {
					String[] words = parts[i].split(" ");
					for (String word : words) {
						// skip useless words
						if (FinalData.stopWords.contains(word.trim())
								|| FinalData.otherStopwords.contains(word.trim())
								|| word.length() < 4)
							continue;
						// index the relation
						if (correlation_index.get(word) == null)
							correlation_index.put(word, new HashSet<String>());
						correlation_index.get(word).add(parts[i]);
					}
				}
			}
			} finally {
				br.close();
			}
		}

		// heuristic, anything that shares a word with the input

		String[] words = relation.split(" ");
		HashSet<String> candidates = new HashSet<String>();
		for (String word : words)
			if (correlation_index.get(word) != null)
				candidates.addAll(correlation_index.get(word));
		
		HashMap<String, Double> local_correlations = new HashMap<String, Double>();
		for (String candidate_relation : candidates) {
			double match = fuzzyStringMatch(candidate_relation, relation);
			// When several candidates match, their maps are merged. For a phrase found in more
			// than one, the value from whichever candidate comes last in HashSet order wins.
			if (correlations.get(candidate_relation) != null && match == 1.0)
				local_correlations.putAll(correlations.get(candidate_relation));
		}
		
		return local_correlations;
	}
	
 
	public static String toLowerCase(String word) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < word.length(); i++) {
			sb.append(Character.toLowerCase(word.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Word overlap between two phrases.
	 * 
	 * @param s1
	 * @param s2
	 * @return 1 iff. s1=s2 (modulo case), 0 iff. s1 is disjoint from s2 (ignoring stopwords)
	 */
	public static double fuzzyStringMatch(String s1, String s2) {
		// Jaccard overlap of word sets. The stopword test sees the word in its original case, and
		// lowercasing happens only after it. For example, sets of 2 and 3 words sharing 1 give
		// 1/(2+3-1) = 0.25. If both sets are empty the result is 0/0 = NaN, which never equals
		// 1.0.
		HashSet<String> uniqueWords1 = new HashSet<String>();
		for (String w : s1.split(" ")) {
			if (!FinalData.stopWords.contains(w) && w.length() != 1)
				uniqueWords1.add(toLowerCase(w));
		}

		HashSet<String> uniqueWords2 = new HashSet<String>();
		for (String w : s2.split(" ")) {
			if (!FinalData.stopWords.contains(w) && w.length() != 1)
				uniqueWords2.add(toLowerCase(w));
		}

		int intersect = SetOps.getSetIntersectionSize(uniqueWords1,
				uniqueWords2);
		int union = uniqueWords1.size() + uniqueWords2.size() - intersect;
		return ((double) intersect) / ((double) union);

	}
	
	/**
	 * Check if s1 and s2 have opposite polarity
	 * @param s1
	 * @param s2
	 * @return -1 if the negation matches (someone was NOT born in <location>) 0 otherwise
	 */
	public static double fuzzyNegation(String s1, String s2) {
		double fuzzymatch = fuzzyStringMatch(s1,s2); 
		// A NaN overlap fails the <= test, so such pairs still go on to the negation check.
		if(fuzzymatch <= 0.0) return 0.0;
		
		// Only the whole tokens "never" and "not" count, after lowercasing. Tokens with attached
		// punctuation do not match.
		List<String> negatingWords = Arrays.asList("never", "not");
		HashSet<String> uniqueWords1 = new HashSet<String>();
		HashSet<String> uniqueWords2 = new HashSet<String>();
		
		for (String w : s1.split(" ")) {
		    uniqueWords1.add(toLowerCase(w));
		}
		for (String w : s2.split(" ")) {
		    uniqueWords2.add(toLowerCase(w));
		}
		
		boolean negatedS1 = false;
		boolean negatedS2 = false;
		for (String negativeWord: negatingWords) {
			if (uniqueWords1.contains(negativeWord)) {
				negatedS1 = true;
			}
			if (uniqueWords2.contains(negativeWord)) {
				negatedS2 = true;
			}
		}
		
		// if one of the phrases is negated and the other is not, they likely contradict each other
		if(negatedS1 != negatedS2) {
			return -1.0;
		} else {
			return 0.0;
		}
	}
	

	public static enum RelatednesMethod {
		WORDOVERLAP {
			public double relatedness(String s1, String s2) {
				return fuzzyStringMatch(s1,s2);
			}
		}, WORDNET {
			// Scores exactly like WORDOVERLAP.
			public double relatedness(String s1, String s2) {
				return fuzzyStringMatch(s1,s2);
			}
		}, NEGATION {
			public double relatedness(String s1, String s2) {
				return fuzzyNegation(s1,s2);
			}
		}, CORRELATION {
			// Returns conf(s2 | s1), so swapping the arguments can change the result. An
			// unreadable correlations file gives 0.0.
			public double relatedness(String s1, String s2) {
				// The input is asymetric as well as the output
				HashMap<String, Double> relation_correlations = null;
				try {
					relation_correlations = getCorrelations(s1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (relation_correlations != null
						&& relation_correlations
								.containsKey(s2))
					return relation_correlations.get(s2);
				else{
					return 0.0;
				}
			}
		};

		/**
		 * Relatedness is a boolean [0,1] OR it could be a fuzzy number
		 * 
		 * @param phrase1
		 * @param phrase2
		 * @return The relatedness between two phrases
		 */
		public abstract double relatedness(String phrase1, String phrase2);
	}

	public static void main(String args[]) throws IOException {
		PredicateRelatedness.getCorrelations("husband of");
	}
}
