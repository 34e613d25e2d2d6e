package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.users.nak.extractors.SimpeNPChuncks;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;

/**
 * Finds prepositional phrase attachment instances "N0 V N1 P N2" in text: a verb V with a noun N1
 * right before the preposition P, the noun N2 after P, and the subject noun N0 before V. Each
 * instance is emitted with count 1.
 */
public class AttachmentExtractor {

	MaxentTagger tagger;
	IntWritable one = new IntWritable(1);
	Text instance = new Text();

	public AttachmentExtractor() {
		tagger = new MaxentTagger(SimpeNPChuncks.TAGGER_MODEL);
	}

	/**
	 * Words stand alone, without noun-phrase grouping: each slot holds the single word nearest
	 * to the preposition or verb. With withPOS every word is followed by its tag; with
	 * withSentence the tokens of the sentence follow the instance. Sentences over 300 tokens are
	 * skipped.
	 */
	public void findPPAsNoGroups(String text, OutputCollector<Text, IntWritable> output, boolean withSentence,
			boolean withPOS) throws IOException {
		for (List<HasWord> sentence : MaxentTagger.tokenizeText(new StringReader(text))) {
			if (sentence.size() > 300) continue;
			List<TaggedWord> tw = tagger.tagSentence(sentence);
			for (int p = 2; p < tw.size(); p++) {
				if (!tw.get(p).tag().equals("IN") || !isNoun(tw.get(p - 1))) continue;
				int n1 = p - 1, v = n1 - 1;
				while (v >= 0 && !isVerb(tw.get(v)) && !tw.get(v).tag().equals("IN"))
					v--;
				if (v < 0 || !isVerb(tw.get(v))) continue;
				int n0 = v - 1;
				while (n0 >= 0 && !isNoun(tw.get(n0)) && !isVerb(tw.get(n0)))
					n0--;
				int n2 = p + 1;
				while (n2 < tw.size() && !isNoun(tw.get(n2)) && !isVerb(tw.get(n2)) && !tw.get(n2).tag().equals("IN"))
					n2++;
				if (n0 < 0 || !isNoun(tw.get(n0)) || n2 >= tw.size() || !isNoun(tw.get(n2))) continue;
				StringBuilder sb = new StringBuilder();
				for (int i : new int[] { n0, v, n1, p, n2 }) {
					sb.append(sb.length() == 0 ? "" : "\t").append(tw.get(i).word());
					if (withPOS) sb.append('\t').append(tw.get(i).tag());
				}
				if (withSentence) {
					sb.append('\t');
					for (TaggedWord w : tw)
						sb.append(w.word()).append(' ');
				}
				instance.set(sb.toString().trim());
				output.collect(instance, one);
			}
		}
	}

	static boolean isNoun(TaggedWord w) {
		return w.tag().startsWith("NN");
	}

	static boolean isVerb(TaggedWord w) {
		return w.tag().startsWith("VB");
	}
}
