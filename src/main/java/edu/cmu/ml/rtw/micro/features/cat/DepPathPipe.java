/*
 * Builds dependency-path features for the last token of the belief's first argument. DP_HEAD
 * climbs from that token through its heads until it reaches a noun or verb head or the root.
 * DP_CHILD tokens come from the recursive findNounOrVerbDescendent walk down each index returned
 * by Tree.getDepInds. Head indexes are 1-based with 0 for the root, which is why every lookup
 * subtracts 1.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DepPathPipe extends Pipe {

	static final Logger log = Logger.getLogger(DepPathPipe.class);
	static Set<String> beVerbs = new HashSet<String>(Arrays.asList(
			new String[] {"am", "are", "is", "was", "were", "been", "be"})
			);
	static Set<String> haveVerbs = new HashSet<String>(Arrays.asList(
			new String[] {"has", "had", "have"})
			);

	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		Object src = carrier.getSource();
		Sentence sent = (src instanceof Sentence) ? (Sentence)src : ((Pair<Sentence, Collection<Span>>)src).getLeft();
		Span span = b.getArg(0);

		// Only the span's end token is examined, so in a multi-word argument such as "the gift"
		// the paths start from "gift".
		int i = span.endTokenIndex;
		{	
			// Dependency paths
			int headInd = sent.getHead(i);
			// A token whose head is 0 is the root and gets no DP_HEAD. In the main example, "gift"
			// has head 2 (destroyed, a VBD) with relation OBJ, so the loop never runs and the
			// feature is DP_HEAD=-OBJ->destroyed.
			if (headInd > 0) {
				// TODO: Should this instead be parent relation of the arg?
				String feat = "-" + sent.getDepRel(i) + "->" + sent.getWord(headInd - 1);
				String headPos = sent.getPos(headInd - 1);
				// climb up the heads until a verb or noun is reached
				while (!headPos.startsWith("V") && !headPos.startsWith("N")) {
					int prevHead = headInd;
					headInd = sent.getHead(headInd - 1);
					// Reaching the root stops the climb, so the feature ends at the last non-root
					// head even if that head is neither a noun nor a verb.
					if (headInd <= 0) break;
					feat += "-" + sent.getDepRel(prevHead - 1) + "->" + sent.getWord(headInd - 1);
					headPos = sent.getPos(headInd - 1);
				}
				ts.add("DP_HEAD=" + feat);
			}
			// Tree.getDepInds is given the 1-based position i + 1. A path that finds nothing is
			// not emitted.
			List<Integer> childInds = Tree.getDepInds(i + 1, sent);
			for (Integer childInd : childInds) {
				StringBuilder sb = new StringBuilder();
				findNounOrVerbDescendent(childInd, sent, sb);
				if (sb.length() > 0) {
					ts.add("DP_CHILD=" + sb.toString());
				}
			}
		}


		return carrier;
	}

	/**
	 * Appends "<-deprel-word" steps to path. A noun or verb contributes its lower-cased stem, or
	 * "be" for a listed form of be, and ends the descent. Forms of have are not appended and the
	 * descent continues, as it does after "be". Any other token is appended as it stands only if
	 * it is "not", "n't" or tagged IN, and the descent always continues through it. In the main
	 * example, "from" (IN, NMOD) adds "<-NMOD-from" and then continues to "Bill" (NNP, PMOD),
	 * which adds "<-PMOD-" plus its stem and stops. The be and have lists are matched against the
	 * unlowered word.
	 */
	private static void findNounOrVerbDescendent(int tokInd, Sentence sent, StringBuilder path) {
		List<Integer> childInds = Tree.getDepInds(tokInd, sent);
		String pos = sent.getPos(tokInd - 1);
		String word = sent.getWord(tokInd - 1);
		String deprel = sent.getDepRel(tokInd - 1);
		String stemmed = null;
		if (pos.startsWith("N") || pos.startsWith("V")) {
			stemmed = Stemmer.Stem(word.toLowerCase());  
			if (beVerbs.contains(word)) {
				stemmed = "be";
			}
			if (!haveVerbs.contains(word)) {
				path.append("<-");
				path.append(deprel);
				path.append("-");
				path.append(stemmed);
			}
		}
		if (stemmed == null || stemmed.equals("be") || haveVerbs.contains(word)) {
			if (word.equals("not") || word.equals("n't") || pos.equals("IN")) {
				path.append("<-");
				path.append(deprel);
				path.append("-");
				path.append(word);
			}
			for (Integer childInd : childInds) {
				findNounOrVerbDescendent(childInd, sent, path);    
			}
		}
	}

	/**
	 * Runs the pipe on a hand-built parsed sentence, written as word/POS/head/relation tokens, and
	 * prints the resulting features.
	 */
	public static void main(String[] args) {
		Sentence sent = Sentence.fromString("I/PRP/2/SBJ destroyed/VBD/0/ROOT the/DT/4/NMOD gift/NN/2/OBJ from/IN/4/NMOD Bill/NNP/5/PMOD to/IN/4/NMOD Bob/NNP/7/PMOD which/WDT/11/SBJ barely/RB/11/ADV might/MD/4/NMOD not/RB/11/ADV have/VB/11/VC been/VBN/13/VC given/VBN/14/VC ././2/P");
		Belief b = new Belief("", java.util.Arrays.asList(new Span[] {new Span(2,3,"the gift")}), 1, sent, "");
		Instance inst = new Instance(new TokenSequence(), null, b, sent);
		Pipe p = new DepPathPipe();
		inst = p.pipe(inst);
		System.out.println(((TokenSequence)inst.getData()).toStringShort());
	}

}
