package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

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
 * Collects prepositional phrase attachments whose site is plain from the surface, as training
 * data that needs no labels. For a preposition P followed (within WINDOW words, with no verb in
 * between) by a noun N2:
 * - verb attachment "V P N2 v" when the nearest verb V to the left lies within WINDOW words, is
 *   not a form of "to be", and no noun stands between V and P;
 * - noun attachment "N P N2 n" when no verb lies within WINDOW words to the left and N is the
 *   nearest noun there.
 * Each instance is emitted with count 1.
 */
public class GenerateTrainingData {

	static final int WINDOW = 6;

	MaxentTagger tagger;
	IntWritable one = new IntWritable(1);
	Text instance = new Text();

	public GenerateTrainingData() {
		tagger = new MaxentTagger(SimpeNPChuncks.TAGGER_MODEL);
	}

	public void findUnspervisedPPATrainingData(String text, OutputCollector<Text, IntWritable> output)
			throws IOException {
		for (List<HasWord> sentence : MaxentTagger.tokenizeText(new StringReader(text))) {
			if (sentence.size() > 300) continue;
			List<TaggedWord> tw = tagger.tagSentence(sentence);
			for (int p = 1; p < tw.size(); p++) {
				if (!tw.get(p).tag().equals("IN")) continue;
				int n2 = p + 1;
				while (n2 < tw.size() && n2 - p <= WINDOW && !isNoun(tw.get(n2)) && !isVerb(tw.get(n2)))
					n2++;
				if (n2 >= tw.size() || n2 - p > WINDOW || !isNoun(tw.get(n2))) continue;
				int v = -1, n = -1;
				for (int i = p - 1; i >= 0 && p - i <= WINDOW && v < 0; i--) {
					if (isVerb(tw.get(i))) v = i;
					else if (n < 0 && isNoun(tw.get(i))) n = i;
				}
				String label = null;
				int head = -1;
				if (v >= 0 && n < 0 && !Preposition.istoBeVerb(tw.get(v).word())) {
					label = "v";
					head = v;
				} else if (v < 0 && n >= 0) {
					label = "n";
					head = n;
				}
				if (label == null) continue;
				instance.set(tw.get(head).word() + "\t" + tw.get(p).word() + "\t" + tw.get(n2).word() + "\t" + label);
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
