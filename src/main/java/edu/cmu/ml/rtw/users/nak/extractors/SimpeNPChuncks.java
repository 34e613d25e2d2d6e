package edu.cmu.ml.rtw.users.nak.extractors;

import edu.cmu.ml.rtw.kbp2013.lnmodel.SVOTriple;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Shallow noun-phrase chunking over part-of-speech tags, and subject-verb-object triples read
 * off the chunks by a surface pattern.
 *
 * A noun phrase is a maximal run of noun tags (NN, NNS, NNP, NNPS). A triple is a noun phrase, a
 * verb group right after it (verbs, modals, adverbs and particles, then at most one preposition
 * or "to"), and the noun phrase that follows it, possibly after a determiner, possessive pronoun,
 * number or adjectives.
 */
public class SimpeNPChuncks {

	public static final String TAGGER_MODEL = "edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger";

	MaxentTagger tagger;

	public List<NounPhrase> locateNounPhrasePosition(WordSequence ws) {
		List<NounPhrase> nps = new ArrayList<NounPhrase>();
		int i = 0;
		while (i < ws.size()) {
			if (!isNoun(ws.getTag(i))) {
				i++;
				continue;
			}
			int start = i;
			StringBuilder sb = new StringBuilder(ws.getWord(i++));
			while (i < ws.size() && isNoun(ws.getTag(i)))
				sb.append(' ').append(ws.getWord(i++));
			nps.add(new NounPhrase(start, i - 1, sb.toString()));
		}
		return nps;
	}

	/** Each triple as {subject, verb group, object}, in sentence order. */
	public List<String[]> findSVOs(WordSequence ws) {
		List<String[]> result = new ArrayList<String[]>();
		List<NounPhrase> nps = locateNounPhrasePosition(ws);
		for (int n = 0; n + 1 < nps.size(); n++) {
			int i = nps.get(n).endInWordSequence() + 1;
			StringBuilder verb = new StringBuilder();
			boolean hasVerb = false;
			while (i < ws.size() && (ws.getTag(i).startsWith("VB") || ws.getTag(i).equals("MD")
					|| ws.getTag(i).startsWith("RB") || ws.getTag(i).equals("RP"))) {
				hasVerb |= ws.getTag(i).startsWith("VB");
				verb.append(verb.length() == 0 ? "" : " ").append(ws.getWord(i++));
			}
			if (!hasVerb) continue;
			if (i < ws.size() && (ws.getTag(i).equals("IN") || ws.getTag(i).equals("TO")))
				verb.append(' ').append(ws.getWord(i++));
			while (i < ws.size() && (ws.getTag(i).equals("DT") || ws.getTag(i).equals("PRP$")
					|| ws.getTag(i).equals("CD") || ws.getTag(i).startsWith("JJ")))
				i++;
			if (nps.get(n + 1).startInWordSequence() == i)
				result.add(new String[] { nps.get(n).toString(), verb.toString(), nps.get(n + 1).toString() });
		}
		return result;
	}

	/** Tags text (the tagger is loaded on first use) and returns the triples of every sentence. */
	public List<SVOTriple> findSVOTriplesFromDocSurfacePatterns(String text) {
		if (tagger == null) tagger = new MaxentTagger(TAGGER_MODEL);
		List<SVOTriple> triples = new ArrayList<SVOTriple>();
		for (List<HasWord> sentence : MaxentTagger.tokenizeText(new StringReader(text))) {
			WordSequence ws = toWordSequence(tagger.tagSentence(sentence));
			for (String[] svo : findSVOs(ws))
				triples.add(new SVOTriple(svo[0], svo[1], svo[2], ws.toString()));
		}
		return triples;
	}

	public static WordSequence toWordSequence(List<TaggedWord> tagged) {
		WordSequence ws = new WordSequence();
		for (TaggedWord tw : tagged) {
			ws.appendWord(tw.word());
			ws.appendTag(tw.tag());
		}
		return ws;
	}

	static boolean isNoun(String tag) {
		return tag.startsWith("NN");
	}
}
