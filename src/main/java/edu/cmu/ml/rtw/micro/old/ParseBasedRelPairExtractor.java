/*
 * Turns one parsed sentence into co-occurrence records for pairs of noun phrases. It builds a
 * parse tree, finds the noun phrases in it, and looks at each pair of phrases that do not overlap.
 * For each such pair it records a key made of the two texts in alphabetical order, the syntactic
 * pattern linking them when SyntacticExtractorBase finds one, and the key paired with that
 * pattern; the set drops repeats within the sentence.
 */
package edu.cmu.ml.rtw.micro.old;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.nps.TreeBasedNpFinder;
import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParseBasedRelPairExtractor {

	public static Set<Pair<String, String>> extractPairs(Sentence sent) throws IOException {
		Set<Pair<String, String>> pairs = new HashSet<Pair<String, String>>();
		
		// Check for blatantly bad sentences that indicate web spam
		if(SyntacticExtractorBase.looksLikeWebSpam(sent)) {
			// Sentences that look like spam yield an empty set.
			return pairs;
		}

		// The array is sized by sentence length and passed to the Tree constructor, and index 0
		// holds the root.
		Tree[] subtrees = new Tree[sent.size()];
		Tree parseTree = new Tree(0, sent, subtrees);
		subtrees[0] = parseTree;
		
		List<NounPhrase> nps = TreeBasedNpFinder.findNPs(sent, subtrees);
		// Iterate over every pair of NPs
		for(int i=0; i<nps.size(); i++) {
			NounPhrase n1 = nps.get(i);
			for(int j=i+1; j<nps.size(); j++) {
				NounPhrase n2 = nps.get(j);
				
				// Order the two phrases by their position in the sentence
				Tree firstNp = n1.subtree;
				Tree secondNp = n2.subtree;
				if(n1.subtree.beginInd > n2.subtree.beginInd) {
					firstNp = n2.subtree;
					secondNp = n1.subtree;
				}
				// Skips phrases that overlap or nest, for example spans 2..4 and 3..5.
				if(secondNp.beginInd <= firstNp.endInd) {
					continue;
				}
				String npStr;
				// Alphabetical order makes the key independent of word order: cat appearing before
				// apple still gives apple || cat.
				if(secondNp.content.compareTo(firstNp.content) < 0) {
					npStr = secondNp.content + " || " + firstNp.content;
				} else {
					npStr = firstNp.content + " || " + secondNp.content;
				}
				pairs.add(Pair.create(npStr, "#CNT#"));
				ParsePattern patt = SyntacticExtractorBase.extractParsePattern(firstNp, secondNp, sent, true);
				if(patt != null) {
					String contStr;
					if(secondNp.content.compareTo(firstNp.content) >= 0) {
						contStr = patt.toString();
					} else {
						// Swap the argument labels to match the NP order in npStr
						contStr = patt.toString();
						// Every arg2 first becomes arg1, then the first arg1 becomes arg2, so arg1
						// X arg2 turns into arg2 X arg1.
						contStr = contStr.replace("arg2", "arg1");
						contStr = contStr.replaceFirst("arg1", "arg2");
					}
					pairs.add(Pair.create(contStr, "#CNT#"));
					pairs.add(Pair.create(npStr, contStr));
				}
			}
		}

		return pairs;
	}
	
}
