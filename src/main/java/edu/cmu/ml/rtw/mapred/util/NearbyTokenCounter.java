/*
 * Loads a vocabulary list and a phrase list into two tries. It then scans a space-separated line
 * for every run of tokens that is a listed phrase, and pairs that phrase with each vocabulary
 * token found within five tokens on either side of the run. initialize must be called before
 * countNearbyWords, because both tries are created there. Entries are lowercased when loaded, but
 * lines are matched exactly as given.
 */
package edu.cmu.ml.rtw.mapred.util;

import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.speedblue.util.Trie;

public class NearbyTokenCounter {

	// trie containing the vocabulary
	private Trie vocab;
	
	/**
	 * Phrase entries are whole space-joined token runs; prefix queries let the scan stop extending
	 * as soon as no phrase can start with the current run.
	 */
	private Trie phrases;
	
	// how many words to examine on each side
	private final int windowSize = 5;
	
	/**
	 * Each call builds fresh tries, so earlier entries are dropped; both readers are read to the
	 * end and closed.
	 */
	public void initialize(BufferedReader vocabBdr, BufferedReader phrasesBdr) {
		vocab = new Trie(1);
		phrases = new Trie(1);
		readFileIntoTrie(vocabBdr, vocab);
		readFileIntoTrie(phrasesBdr, phrases);
	}
	
	public List<Pair<String,String>> countNearbyWords(String line) {
		List<Pair<String,String>> matches = new ArrayList<Pair<String,String>>();
		
		String[] tokens = line.split(" ");
		
		for (int startIndex = 0; startIndex < tokens.length; startIndex++) {
			String candidate = tokens[startIndex];
			// The candidate grows by one token per step. For "new york city" with only "new york"
			// listed, the result is "new" prefix, then "new york" contained, then "new york city"
			// not a prefix, so the scan breaks.
			for (int length = 1; length <= (tokens.length - startIndex); length++) {
				if (length > 1)	
					candidate = candidate + " " + tokens[startIndex + length - 1];
				Trie.PrefixResult pr = phrases.isPrefixOfAnEntry(candidate);
				if (pr == Trie.PrefixResult.NOT_A_PREFIX)
					break;
				else if (pr == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
					int contextStart = Math.max(startIndex - windowSize, 0);
					// Example: startIndex 2, length 2 and 20 tokens give the window [0, 9), and
					// the phrase's own tokens 2 and 3 are skipped.
					int contextEnd = Math.min(startIndex + length + windowSize, tokens.length);
					for (int j = contextStart; j < contextEnd; j++)
						if (j < startIndex || j >= (startIndex + length))
							if (vocab.getEntry(tokens[j]) != -1) {
								matches.add(Pair.create(candidate, tokens[j]));
							}
				}
			}
		}
		
		return matches;
	}
	
	/**
	 * A line the trie rejects is printed and skipped; an IOException ends reading, leaving the
	 * entries added so far.
	 */
	private void readFileIntoTrie(BufferedReader bdr, Trie t) {	    
		try {
	    	String line = bdr.readLine();
	    	while (line != null) {
	    		line = line.trim();
	    		if (line.length() > 0) {
	    			try {
		    			t.addEntry(line.toLowerCase(), 1);
	    			} catch (Exception e) {
	    				System.out.println(e.toString());
	    			}
	    		}
	    		line = bdr.readLine();
	    	}
	    	bdr.close();
	    } catch (IOException ioe) {
	    	System.err.println(ioe.toString());
	    }
	}
}
