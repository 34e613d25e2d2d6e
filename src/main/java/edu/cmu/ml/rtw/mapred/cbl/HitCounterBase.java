package edu.cmu.ml.rtw.mapred.cbl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.speedblue.util.Trie;

/**
 * Loads single phrases and "arg1 || arg2" relation pairs, then finds both in space-separated text.
 */
public class HitCounterBase {

	private Trie phrases;
	private Trie refRelationArg1Instances;
	private Map<String, Trie> arg1ToArg2RelationInstanceMap;
	
	public HitCounterBase() {
		arg1ToArg2RelationInstanceMap = new HashMap<String, Trie>();
	}

	/**
	 * This must run before findMatches, which uses both tries created here. It closes the reader
	 * once every line has been read.
	 */
	public void initializeFromPhraseFile(BufferedReader bdr) {
		phrases = new Trie(10);
		refRelationArg1Instances = new Trie(10); 
		
		try {
			for (String line = bdr.readLine(); line != null; line = bdr.readLine()) {
				line = line.trim();
				if (line.length() > 0) {
					
					// Entry is either just a phrase or an instance of an arbitrary binary
					// relationship, of form "arg1 || arg2", where the space is either side
					// of the "||".
					if (line.indexOf(" || ") == -1) {
						try {
							phrases.addEntry(line, 1);
						} catch (Exception e) {
							System.out.println(e.toString());
						} 
					
					// Entry is of form "arg1 || arg2"
					} else {
						// Splitting on "||" keeps only the first two parts, and anything after a
						// second "||" is ignored.
						String[] args = line.split("\\|\\|");
						String arg1 = args[0].trim();
						String arg2 = args[1].trim();
						
						try {
							// Add the phrases to structures for future reference.
							// Put arg1 in the Trie for reference arg1's.
							if (refRelationArg1Instances.getEntry(arg1) == -1) {
								refRelationArg1Instances.addEntry(arg1, 1);
							}
							
							// Put arg2 in the arg1-specific Trie for its reference arg2s.
							if (!arg1ToArg2RelationInstanceMap.containsKey(arg1)) {
								// There is one arg2 trie per arg1, created on first sight and
								// reused, so repeated arg1 lines collect all their arg2s.
								arg1ToArg2RelationInstanceMap.put(arg1, new Trie(1));
							}
							arg1ToArg2RelationInstanceMap.get(arg1).addEntry(arg2, 1);
						} catch (Exception e) {
							// A failing entry is printed and skipped, and the remaining lines
							// still load.
							System.out.println(e.toString());
						}
					}
				}
			}						
			bdr.close();
		} catch (IOException ioe) {
			System.err.println(ioe.toString());
		}				
	}

	/**
	 * The result is a list, so a phrase or pair found at several positions is added once per
	 * position.
	 */
	public List<String> findMatches(String line) {
		List<String> matches = new ArrayList<String>();
		String[] tokens = line.split(" ");
		
		// Each candidate grows one token at a time and stops once neither trie has it as a prefix.
		// Tokens are joined with single spaces, so file entries match only when they use single
		// spaces.
		for (int startIndex = 0; startIndex < tokens.length; startIndex++) {
			String candidate = tokens[startIndex];
			
			for (int length = 1; length <= tokens.length - startIndex; length++) {
				if (length > 1) {
					candidate = candidate + " " + tokens[startIndex + length - 1];
				}
				Trie.PrefixResult pr = phrases.isPrefixOfAnEntry(candidate);
				Trie.PrefixResult prRelationInstanceArg1 = refRelationArg1Instances.isPrefixOfAnEntry(candidate);
				
				if (pr == Trie.PrefixResult.NOT_A_PREFIX && prRelationInstanceArg1 == Trie.PrefixResult.NOT_A_PREFIX) {
					break;								
				} else {
					if (pr == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
						matches.add(candidate);
					}
					if (prRelationInstanceArg1 == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
						// Consider candidate to be the first argument.
						// See if there exists a matching second argument, either before
						// or after it, with at most 5 tokens between the two arguments.
						Trie arg2Candidates = arg1ToArg2RelationInstanceMap.get(candidate);
						
						// arg2 may start anywhere from token 0 up to 5 tokens past the end of
						// arg1. For example, arg1 at token 2 with length 1 lets arg2 start as late
						// as 8.
						for (int arg2StartIndex = 0; arg2StartIndex < tokens.length && arg2StartIndex <= (startIndex + length + 5); arg2StartIndex++) {
							String arg2Candidate = tokens[arg2StartIndex];
							for (int arg2Length = 1; arg2Length <= (tokens.length - arg2StartIndex); arg2Length++) {
								if (arg2Length > 1) {
									arg2Candidate = arg2Candidate + " " + tokens[arg2StartIndex + arg2Length - 1];
								}
								Trie.PrefixResult pr2 = arg2Candidates.isPrefixOfAnEntry(arg2Candidate); 
								if (pr2 == Trie.PrefixResult.PREFIX_AND_CONTAINED) {
									if (arg2StartIndex < startIndex) {
										int patternStartIndex = arg2StartIndex + arg2Length;
										// This is the gap between the end of arg2 and the start of
										// arg1. For example, arg2 at 0 with length 1 and arg1 at 7
										// give 7 - 1 = 6, which is rejected.
										int potentialPatternLength = startIndex - patternStartIndex;
										if (potentialPatternLength >= 0 && potentialPatternLength <= 5) {
											matches.add(candidate + " || " + arg2Candidate);						
										}
									} else {
										int patternStartIndex = startIndex + length;
										// This is the gap after arg1. For example, arg1 at 2 with
										// length 1 and arg2 at 8 give 8 - 3 = 5, which is kept.
										int potentialPatternLength = arg2StartIndex - patternStartIndex;
										if (potentialPatternLength >= 0 && potentialPatternLength <= 5) {
											matches.add(candidate + " || " + arg2Candidate);
										}
									}
								}
								if (pr2 == Trie.PrefixResult.NOT_A_PREFIX) {
									break;
								}
							}
						}						
					}
				}				
			}
		}
		
		
		return matches;
	}
}
