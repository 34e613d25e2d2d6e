/*
 * Adds context features around the belief's first argument by delegating to the relation package's
 * addContextFeatsAroundArg. The sentence comes either from a Pair source (sentence plus its NPs)
 * or directly from a Sentence source.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.patternbased.predict.InstanceRecognizer;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collection;

public class ContextFeaturesPipe extends Pipe {

	public ContextFeaturesPipe() {
	}

	public Instance pipe(Instance carrier) {
		Object src = carrier.getSource(); 
		Collection<Span> nps = null; 
		Sentence sent = null; 
		// In the Pair case the NPs come with the source; in the Sentence case they are computed
		// with InstanceRecognizer.getNellNps. Any other source type is rejected.
		if (src instanceof Pair) {
			Pair<Sentence, Collection<Span>> srcPr = ((Pair<Sentence,Collection<Span>>)src);
			nps = srcPr.getRight(); 
			sent = srcPr.getLeft(); 
		} else if (src instanceof Sentence) {
			sent = ((Sentence)carrier.getSource());
			nps = InstanceRecognizer.getNellNps(sent);
		} else {
			throw new RuntimeException("invalid type of source: " + carrier); 
		}
		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		Span targetNp = b.getArg(0); 
		// Passes the tag "1" and the range 0 to sent.size() - 1, so the context is bounded only by
		// the sentence.
		edu.cmu.ml.rtw.micro.features.rel.ContextFeaturesPipe.addContextFeatsAroundArg(sent, targetNp, ts, "1", 0,
				sent.size() - 1);
		return carrier;
	}
}
