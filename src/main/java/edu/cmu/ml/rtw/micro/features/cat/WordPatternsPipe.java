/*
 * Adds surface features for a belief's first argument: KB labels from the predicate, the phrase,
 * each word, the joined POS tags, first and last words, and a collapsed character-shape pattern.
 * Word-valued features are skipped when Config.noWordFeats() is set, but the POS and shape
 * features are always added.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.util.Pair;

import java.io.Serializable;
import java.util.Collection;

public class WordPatternsPipe extends Pipe implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public Instance pipe(Instance carrier) {
		Object src = carrier.getSource();
		Sentence sent = null;
		if(src instanceof Pair) {
			@SuppressWarnings("unchecked")
			Pair<Sentence, Collection<Span>> srcPr = (Pair<Sentence, Collection<Span>>)src;
			sent = srcPr.getLeft();
		}
		else if(src instanceof Sentence) {
			sent = (Sentence)carrier.getSource();
		}
		else
			throw new RuntimeException("invalid type of source: " + carrier);

		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		String pred = b.getPredicate();

		// The predicate is a comma-separated label list; an empty predicate or one ending in NONE
		// adds no KB features.
		if(Config.useKBFeats() && !pred.equals("") && !pred.endsWith("NONE")) {
			String[] labels = pred.split(",");
			for(String l : labels)
				ts.add("KB=" + l);
		}

		Span s = b.getArg(0);
		String nounPhrase = s.getText().replace(' ', '_');
		if(!Config.noWordFeats())
			ts.add("NP=" + nounPhrase);

		StringBuilder sb = new StringBuilder();
		for(int i = s.startTokenIndex; i <= s.endTokenIndex; i++) {
			if(!Config.noWordFeats())
				ts.add("W=" + sent.getWord(i));
			if(sb.length() > 0)
				sb.append("_");
			sb.append(sent.getPos(i));
		}
		ts.add("POS=" + sb.toString());

		// FIRST and LAST are only added for spans of two or more tokens, since a single word would
		// repeat W.
		if(s.endTokenIndex - s.startTokenIndex > 0) {
			if(!Config.noWordFeats())
				ts.add("FIRST=" + sent.getWord(s.startTokenIndex));
			if(!Config.noWordFeats())
				ts.add("LAST=" + sent.getWord(s.endTokenIndex));
		}

		// Each character is mapped to a class (A upper, a lower, 0 digit, x other, underscore
		// kept) and runs are then collapsed, so McDonald's_2 becomes AaAaxa_0.
		nounPhrase = nounPhrase.replaceAll("[A-Z]", "A");
		nounPhrase = nounPhrase.replaceAll("[a-z]", "a");
		nounPhrase = nounPhrase.replaceAll("[0-9]", "0");
		nounPhrase = nounPhrase.replaceAll("[^A-Za-z0-9_]", "x");
		nounPhrase = nounPhrase.replaceAll("A+", "A");
		nounPhrase = nounPhrase.replaceAll("a+", "a");
		nounPhrase = nounPhrase.replaceAll("0+", "0");
		nounPhrase = nounPhrase.replaceAll("x+", "x");
		ts.add("WP_SHORT=" + nounPhrase);

		return carrier;
	}

}
