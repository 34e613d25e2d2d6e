/*
 * Scans tab-separated files of tagged sentences for ones that open with a query phrase as a whole
 * proper-noun phrase and also mention another query. main loads the queries, strips the word/tag
 * tokens in each line's first field down to bare words and, for each query that opens the
 * sentence, parses the tokens and asks getBaseNp for the phrase around the token after the query's
 * words. Matching sentences go to standard output and progress goes to standard error.
 */
package edu.cmu.ml.rtw.users.jayantk.grounding.data;

import com.google.common.collect.Sets;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Prints parsed sentences which begin with one query as a base NP and
 * also contain another query.
 *
 */
public class DependencyParseGrep {

	/**
	 * POS tags a word may carry and still belong to the noun phrase; any other tag ends the
	 * expansion on that side.
	 */
	private static final List<String> baseNPPosTags = Arrays.asList("JJ", "VBN", "VBG", "POS", "NN", "NNS", "NNP", "NNPS", "CD","-");

	private final Set<String> queries;
	
	public DependencyParseGrep(Collection<String> queries) {
		this.queries = Sets.newHashSet(queries);
	}
	
	/**
	 * Gets the base NP around the head word at index headIdx, or null if
	 * the head word is not a proper noun.
	 * 
	 * @param dps
	 * @param headIdx
	 * @return String base np
	 */
	private static String getBaseNp(DependencyParse[] dps, int headIdx) {
		
		// The phrase is built as the left run, then the head word, then the right run, joined by
		// spaces; the final trim drops the last trailing space.
		StringBuffer op = new StringBuffer();
		
		DependencyParse headDp = dps[headIdx];
		int argumentStart = -1;
		int argumentEnd = -1;
		if (headIdx != -1) {
			String headPos = headDp.getPOS();
			if (!headPos.startsWith("NNP")) {
				return null;
			}

			// expand to the left
			int startIdx = -1;
			int endIdx = -1;
			// Walks left from the head until the first tag not in the list. For "red/JJ Paris/NNP
			// Hotel/NNP ran/VBD" with head 1, the left run is "red", the right run is "Hotel", and
			// the result is "red Paris Hotel".
			for (int dpi = headIdx - 1; dpi >= 0; dpi--) {
				DependencyParse dp = dps[dpi];
				if (baseNPPosTags.contains(dp.getPOS())) {
					if (endIdx == -1) {
						endIdx = dpi;
					}
					startIdx = dpi;
				} else {
					break;
				}
			}
			argumentStart = (startIdx!=-1) ? startIdx : headIdx;
			// If no word matched, startIdx stays -1 and the loop is skipped.
			for (int dpi = startIdx; dpi >= 0 && dpi <= endIdx && dpi < dps.length; dpi++) {
				op.append(dps[dpi].getWord() + " ");
			}
			
			// head word
			op.append(dps[headIdx].getWord() + " ");
			
			// expand to the right
			startIdx = -1;
			endIdx = -1;
			for (int dpi = headIdx + 1; dpi < dps.length; dpi++) {
				DependencyParse dp = dps[dpi];
				if (baseNPPosTags.contains(dp.getPOS())) {
					if (startIdx == -1) {
						startIdx = dpi;
					}
					endIdx = dpi;
				} else {
					break;
				}
			}
			argumentEnd = (endIdx!=-1) ? endIdx : headIdx;
			for (int dpi = startIdx; dpi >= 0 && dpi <= endIdx && dpi < dps.length; dpi++) {
				op.append(dps[dpi].getWord() + " ");
			}
		}
		return op.toString().trim();
	}
	
	public static void main(String[] args) throws Exception {
		OptionParser parser = new OptionParser();
	    OptionSpec<String> queriesFilename = parser.accepts("queries").withRequiredArg().ofType(String.class).required();
		OptionSet options = parser.parse(args);
		
		List<String> inputQueries = IoUtil.LoadFile(options.valueOf(queriesFilename));

		List<String> inputFilenames = (List<String>) options.nonOptionArguments();
		for (String parseFilename : inputFilenames) {
			System.err.println("Processing: " + parseFilename);
			for (String line : IoUtil.LoadFile(parseFilename)) {
				String[] parts = line.split("\t");
				// Lines without exactly two tab-separated fields are skipped.
				if (parts.length != 2) {
					continue;
				}
				// Removes each "/" and the characters after it up to a space or slash, so "red/JJ"
				// becomes "red".
				String replaced = parts[0].replaceAll("/[^/ ]*", "");
				DependencyParse[] parseParts = null;
				
				for (String query : inputQueries) {
				    if (replaced.startsWith(query)) {
				    	// The parse is built only once per line, on the first query that matches,
				    	// and is reused for later queries.
				    	if (parseParts == null) {
				    		parseParts = DependencyParse.getIndexSortedListOfNodes(DependencyParseConceptFilter.parseLine(parts[0], "\\s+", "/"));
				    	}
				    	// check if the base np is what we want
				    	int numWords = query.split(" ").length;
				    	// The head index is the query's word count, which is the token just after
				    	// the query's words.
				    	String baseNp = getBaseNp(parseParts, numWords);
				    	if (baseNp != null && baseNp.equals(query)) {
				    		for (String otherQuery : inputQueries) {
				    			if (otherQuery == query) continue;
				    			if (replaced.contains(otherQuery)) {
				    				// The sentence is printed once for each other query it
				    				// contains, so it may appear several times.
				    				System.out.println(replaced);
				    			}
				    		}
				    	}
				    }
				}
			}
		}
	}
}
