/*
 * Finds noun-phrase mentions in a dependency-parsed sentence whose relations use lower-case labels
 * such as nn, det, amod, poss, cc and conj. Each token with a noun-phrase POS tag heads a
 * candidate built from its subtree, unless it is a function word, a modifier attached to a noun
 * head, or an abbreviation followed by a period. Each kept candidate is typed, has its rightmost
 * comma and possessive dependents removed and is added as a full mention, then a stripped copy
 * without coordination or punctuation dependents is added when anything was removed.
 */
package edu.cmu.ml.rtw.micro.nps;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.WordUtils;

public class TreeBasedNpFinder implements NpFinder {

	public List<NounPhrase> findNps(Sentence sent) {
		Tree[] subtrees = Tree.loadSubtrees(sent);
		return findNPs(sent, subtrees);
	}
	
	public static List<NounPhrase> findNPs(Sentence sent,Tree[] subtrees) {
		return findNPs(sent, subtrees, false);
	}
	
	public static List<NounPhrase> findNPs(Sentence sent,Tree[] subtrees, boolean includeSubBaseNps) {
		List<NounPhrase> res=new ArrayList<NounPhrase>();
		for (int i = 0; i < sent.size(); i++) {
			// Token i's subtree is at index i + 1, so the array needs sent.size() + 1 entries;
			// null entries are skipped.
			Tree t = subtrees[i + 1];
			// Heads are 1-based with 0 for the root, which gives -1 and bypasses every head-based
			// filter.
			int headInd=sent.getHead(i)-1;
			// Function words are checked as written and with the first letter lowered, so "The" is
			// caught even if only "the" is listed.
			if (t != null && NounPhrase.npPOStags.contains(sent.getPos(i)) && !NounPhrase.functionWords.contains(sent.getWord(i)) && 
					!NounPhrase.functionWords.contains(WordUtils.uncapitalize(sent.getWord(i))) &&
					(includeSubBaseNps || headInd<0 || 
					!(sent.getPos(headInd).startsWith("N") && sent.getDepRel(i).equals("nn"))) &&
					//Hack to remove "DT" mentions of the head #NOMINAL# tokens
					!(sent.getPos(i).equals("DT") && headInd>=0 && sent.getPos(headInd).startsWith("NN") && sent.getDepRel(i).equals("det")) &&
					//Hack to remove "JJ" mentions of the head #NOMINAL# tokens too
					!(sent.getPos(i).startsWith("JJ") && headInd>=0 && sent.getPos(headInd).startsWith("NN") && sent.getDepRel(i).equals("amod")) &&
					//Hack to remove "PRON" mentions when there is a possessive nominal mention ahead
					!(sent.getPos(i).startsWith("PRP") && headInd>=0 && sent.getPos(headInd).startsWith("NN") && sent.getDepRel(i).equals("poss"))) {
				try {
					// A word from either abbreviation set directly followed by "." is not a
					// mention; an exception here is logged and skips only this token.
					if ((ExtractorBase.suffixAbbreviations.contains(sent.getWord(i)) || ExtractorBase.prefixAbbreviations.contains(sent
							.getWord(i)))
							&& i < sent.size() - 1 && sent.getWord(i + 1).equals(".")) continue;
				} catch (Exception e) {
					System.err.println("Error checking prefix and suffix NP... i=" + i + ", sent=\n" + sent);
					e.printStackTrace();
					continue;
				}
				NounPhrase.MentionType m = NounPhrase.MentionType.NOMINAL;
				if (sent.getPos(i).startsWith("NNP")) m = NounPhrase.MentionType.NAME;
				// The pronoun test comes last and overrides, so NNPS gives NAME and WP$ gives
				// PRONOUN.
				if (sent.getPos(i).startsWith("PRP") || sent.getPos(i).startsWith("WP")) m = NounPhrase.MentionType.PRONOUN;
				Tree newT = t.copy();
				int d = -1;
				if ((d = newT.rightMostDepWithPos(",")) > 0) {
					newT.deleteDepAtIndex(d);
				}
				if ((d = newT.rightMostDepWithPos("POS")) > 0) {
					newT.deleteDepAtIndex(d);
				}
				// The full mention keeps a copy, so the stripping below leaves it whole.
				res.add(new NounPhrase(m, newT.copy()));
				// strip coordination and trailing punctuation dependents to get the base NP
				d = (d = newT.rightDepWithDeprelIn(Arrays.asList("cc", "conj"))) > 0 ? d : -1;
				int cnt = 0;
				while (d > 0) {
					cnt++;
					newT.deleteDepAtIndex(d);
					d = ((d = newT.rightDepWithDeprelIn(Arrays.asList("cc", "conj"))) > 0 || (d = newT.rightDepWithPosIn(Arrays.asList(":", ","))) > 0) ? d
							: -1;
				}
				// The base mention is added only when something was stripped, so each candidate
				// yields one or two entries.
				if (cnt > 0) res.add(new NounPhrase(m, newT));
			}
		}
		return res;
	}

	public static void main(String[] args) {
	}
}
