/*
 * Adds parse-tree neighbor features for the belief's first argument. It loads the sentence's
 * subtrees, collects the argument's neighbors in its head's subtree, and emits a one-step feature
 * per neighbor plus a two-step feature per neighbor of that neighbor. Each feature joins the
 * connector string from ParsePattern.getConnector with the neighbor's word.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.old.SyntacticExtractorBase;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ParseBasedContextFeatsPipe extends Pipe {
	
	static final Logger log = Logger.getLogger(ParseBasedContextFeatsPipe.class); 

	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		// Unlike the other category pipes, this one casts the source directly to a Pair, so a bare
		// Sentence source fails with a ClassCastException.
		Pair<Sentence, Collection<Span>> src = 
			(Pair<Sentence, Collection<Span>>)carrier.getSource();
		Sentence sent = src.getLeft();
		Span span1 = b.getArg(0);

		Tree[] subtrees = Tree.loadSubtrees(sent);
		// subtrees is indexed by 1-based position, hence head + 1. When no subtree exists for the
		// argument's head, a message goes to stderr and the instance is returned without features.
		Tree t1 = subtrees[span1.head + 1];
		if (t1 == null) {
			System.err.println("null subtrees for " + span1); 
			return carrier;
		}
		// The argument's own token indexes, from start to end inclusive, are passed to every
		// getNeighbors call.
		List<Integer> l = new ArrayList<Integer>();
		for(int i = span1.startTokenIndex; i <= span1.endTokenIndex; i++) 
			l.add(i);
		List<Integer> neighbors = SyntacticExtractorBase.getNeighbors(
			t1, l, sent); 
		// one- and two-step neighbor paths in the parse tree
		for(Integer n : neighbors) {
			// t1.index is 1-based while n is 0-based, hence the -1. If the connector for neighbor
			// n is C and its word is "visited", the feature is "NBR:Cvisited".
			String edge = ParsePattern.getConnector(t1.index -1, n, sent) + sent.getWord(n);
			ts.add("NBR:" + edge); 
			List<Integer> nghbrs = SyntacticExtractorBase.getNeighbors(
				subtrees[n + 1], l, sent);
			for (Integer n2 :nghbrs) {
				String edge2 = ParsePattern.getConnector(n, n2, sent) + sent.getWord(n2);
				// A two-step feature appends the second connector and word to the first, so it
				// extends the matching one-step feature.
				ts.add("NBR:" + edge + edge2); 
			}
		}
		return carrier;
	}

}
