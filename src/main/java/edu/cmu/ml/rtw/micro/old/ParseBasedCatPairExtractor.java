package edu.cmu.ml.rtw.micro.old;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.nps.TreeBasedNpFinder;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ParseBasedCatPairExtractor {
	static List<String> patternEndPointtags = Arrays.asList("NN", "NNS", "NNP", "NNPS", "IN", "JJ", "JJR", "JJS", "PRP", "PRP$");
	static Logger log = Logger.getLogger(ParseBasedCatPairExtractor.class);
	
	/**
	 * Returns an empty set for web-spam sentences; otherwise every NP appears in at least one
	 * pair.
	 */
	public static Set<Pair<NounPhrase,ParsePattern>> extractPairs(Sentence sent) {

		Set<Pair<NounPhrase,ParsePattern>> pairs = new HashSet<Pair<NounPhrase,ParsePattern>>();

		// Check for blatantly bad sentences that indicate web spam
		if(SyntacticExtractorBase.looksLikeWebSpam(sent)) {
			return pairs;
		}

		// subtrees is indexed by token position, and slot 0 holds the whole parse.
		Tree[] subtrees = new Tree[sent.size()];
		Tree parseTree = new Tree(0, sent, subtrees);
		subtrees[0] = parseTree;

		// Extract nps
		List<NounPhrase> nps = TreeBasedNpFinder.findNPs(sent, subtrees, true);

		for(NounPhrase np : nps) {
			int numPattsExtracted = 0;
			// Extract patterns from this NP to every word in the sentence (or at least every word that's an endpoint POS tag)
			for(int n = 1; n < sent.size() - 1; n++) {
				if(!patternEndPointtags.contains(sent.getPos(n))) {
					continue;
				}
				// Endpoints inside the NP's own span, bounds inclusive, are skipped.
				if(n < np.subtree.beginInd || n > np.subtree.endInd) {
					ParsePattern patt = SyntacticExtractorBase.extractParsePattern(np.subtree, subtrees[n], sent, false, true);
					if(patt != null) {
						Pair<NounPhrase,ParsePattern> pair = Pair.create(np, patt);
						log.debug("Extracted pair: " + pair);
						pairs.add(pair);
						numPattsExtracted++;
					}
				}
			}
			// Include the NP alone when no pattern was extracted for it
			if(numPattsExtracted == 0) {
				pairs.add(Pair.create(np, (ParsePattern)null));
			}
		}
		
		return pairs;
	}
	
}
