package edu.cmu.ml.rtw.users.nak.extractors;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.TaggedWord;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Finds the properties stated in one tagged sentence: the subject-verb-object triples of
 * SimpeNPChuncks, each written "subject|verb|object" in lowercase.
 */
public class PropertyChunker {

	static SimpeNPChuncks chunker = new SimpeNPChuncks();

	public static Collection<String> findPropeties(List<TaggedWord> sentence) {
		return properties(SimpeNPChuncks.toWordSequence(sentence));
	}

	/** The same for tokens tagged by a CoreNLP pipeline. */
	public static HashSet<String> findPropetiesOpenNLP(List<CoreLabel> tokens) {
		WordSequence ws = new WordSequence();
		for (CoreLabel token : tokens) {
			ws.appendWord(token.word());
			ws.appendTag(token.tag());
		}
		return properties(ws);
	}

	static HashSet<String> properties(WordSequence ws) {
		HashSet<String> found = new HashSet<String>();
		for (String[] svo : chunker.findSVOs(ws))
			found.add((svo[0] + "|" + svo[1] + "|" + svo[2]).toLowerCase());
		return found;
	}
}
