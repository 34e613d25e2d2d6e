package edu.cmu.ml.rtw.micro.features.rel;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.nary.pipes.RelationInstanceRecognizerPipes;
import edu.cmu.ml.rtw.micro.old.SyntacticExtractorBase;
import edu.cmu.ml.rtw.nlp.wordbag.StopWords;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Adds lexical and syntactic features for a two-argument relation mention.
 *  
 *  "LEX" features contain the NE types of both arguments and the intervening
 *  words with simplified POS tags, optionally extended by a window of one or
 *  two words left of the first and right of the second argument.  If the
 *  second argument of the belief comes first in the sentence, the prefix gets
 *  "_rev".
 *  
 *  "SYN" features contain the NE types of both arguments around the dependency
 *  path between their heads, optionally extended by neighbouring words of each
 *  head.
 *  
 *  maxPathLength and maxLexLength are read from the properties.
 */
public class Mintz2009FeaturesPipe extends Pipe {
	static Logger log = Logger.getLogger(RelationInstanceRecognizerPipes.DepPathPipe.class);
	Set<String> simplePosTags = new HashSet<String>(Arrays.asList("N", "V", "R", "A", "C", "F"));
	Set<String> stopWords = new HashSet<String>(Arrays.asList(StopWords.SHORT));
	Pattern puncPatt = Pattern.compile("^\\p{Punct}+$");

	int maxPathLength = 4;
	int maxLexLength = 6;
	
	public Mintz2009FeaturesPipe(Properties p) {
		maxPathLength = p.getPropertyIntegerValue("maxPathLength");
		maxLexLength = p.getPropertyIntegerValue("maxLexLength");
	}

	/**
	 * Keeps the tag's first letter if it is in simplePosTags, else gives "P": "NNS" gives "N",
	 * "VBD" gives "V", "DT" gives "P". An empty tag throws.
	 */
	private String normalizePOS(String pos) {
		if (this.simplePosTags.contains(pos.substring(0, 1)))    
			return pos.substring(0, 1);
		return "P";
	}
	
	/**
	 * Any word starting with an ASCII capital, including a sentence-initial one, becomes "NNP".
	 * Only window words pass through here, and intervening words keep their text.
	 */
	private String normalizeWord(String word) {
		if (word.matches("^[A-Z].*")) return "NNP";
		return word;
	}
	
	/**
	 * The stop-word lookup is case-sensitive, so a capitalized stop word counts as content. A
	 * token made only of punctuation never does.
	 */
	private boolean isContentWord(String word) {
		return !this.stopWords.contains(word) && !this.puncPatt.matcher(word).matches();
	}
	
	@Override
	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		Belief b = (Belief)carrier.getName();
		Sentence sent = ((Sentence)carrier.getSource());
		Span span1 = b.getArg(0);
		Span span2 = b.getArg(1);
		boolean arg1First = true;
		
		// From here span1 is the argument that starts earlier in the sentence, and arg1First
		// records whether that is the belief's first argument.
		if (span2.startTokenIndex < span1.startTokenIndex) {
			arg1First = false;
			span1 = b.getArg(1);
			span2 = b.getArg(0);
		}

		boolean containsContentWord = false;
		StringBuilder lexFeatBase = new StringBuilder();
		lexFeatBase.append(sent.getNer(span1.head));
		// This covers the tokens strictly between the spans: span1 ending at 3 and span2 starting
		// at 6 give tokens 4 and 5. Adjacent spans give none, so M1_INT_M2 is then skipped.
		for (int i = span1.endTokenIndex + 1; i < span2.startTokenIndex; i++) {
			if (lexFeatBase.length() > 0) lexFeatBase.append("_");
			lexFeatBase.append(sent.getWord(i) + "/" + this.normalizePOS(sent.getPos(i)));
			if (this.isContentWord(sent.getWord(i)))
				containsContentWord = true;
		}
		lexFeatBase.append("_");				
		lexFeatBase.append(sent.getNer(span2.head));
		
		StringBuilder prefix = new StringBuilder();
		prefix.append("LEX");
		if (!arg1First) prefix.append("_rev");
		prefix.append("_");
	
		// LEX features. Include M1_INT_M2 only if the intervening words contain a content word
		// (neither a stop word nor punctuation).  If a window word is a content word, add the
		// window features as well.
		// 
		//		M1_INT_M2
		//		W1_M1_INT_M2
		//		M1_INT_M2_W2
		//		W1_M1_INT_M2_W2
		if (containsContentWord)
			ts.add(prefix + lexFeatBase.toString());
		boolean contentOnLeft = false;
		boolean contentOnRight = false;
		StringBuilder leftContext = new StringBuilder();
		// The left window exists only if span1 does not start the sentence. Its feature is added
		// only when that word is a content word.
		if (span1.startTokenIndex > 0) {
			leftContext.append(this.normalizeWord(sent.getWord(span1.startTokenIndex - 1)));
			leftContext.append("/");
			leftContext.append(this.normalizePOS(sent.getPos(span1.startTokenIndex - 1)));
			leftContext.append("_");
			if (this.isContentWord(sent.getWord(span1.startTokenIndex - 1))) {
				containsContentWord = true;
				contentOnLeft = true;
				ts.add(prefix + leftContext.toString() + lexFeatBase.toString());
			}
		}
		StringBuilder rightContext = new StringBuilder();
		if (span2.endTokenIndex < sent.size() - 1) {
			rightContext.append("_");
			rightContext.append(this.normalizeWord(sent.getWord(span2.endTokenIndex + 1)));	
			rightContext.append("/");
			rightContext.append(this.normalizePOS(sent.getPos(span2.endTokenIndex + 1)));
			if (this.isContentWord(sent.getWord(span2.endTokenIndex + 1))) {
				containsContentWord = true;
				contentOnRight = true;
				ts.add(prefix + lexFeatBase.toString() + rightContext.toString());
			}
		}
		if ((span2.endTokenIndex < sent.size() - 1 || span1.startTokenIndex > 0) &&
			contentOnLeft && contentOnRight)
			ts.add(prefix + leftContext.toString() + lexFeatBase.toString() + rightContext.toString());
			
		// Widen the window to two words on each side and add the features again where the
		// context contains a content word.
		boolean expanded = false;
		// leftContext grows by prepending, giving "W2/P_W1/P_". contentOnLeft keeps its earlier
		// value, so this fires if either left word is a content word.
		if (span1.startTokenIndex > 1) {
			expanded = true;
			leftContext.insert(0, "_");
			leftContext.insert(0, this.normalizePOS(sent.getPos(span1.startTokenIndex - 2)));
			leftContext.insert(0, "/");
			leftContext.insert(0, this.normalizeWord(sent.getWord(span1.startTokenIndex - 2)));			
			if (this.isContentWord(sent.getWord(span1.startTokenIndex - 2))) {
				containsContentWord = true;
				contentOnLeft = true;
			}
			if (contentOnLeft)
				ts.add(prefix + leftContext.toString() + lexFeatBase.toString());			
		}
		// The right window grows by appending and likewise fires if either right word is a content
		// word.
		if (span2.endTokenIndex < sent.size() - 2) {
			expanded = true;
			rightContext.append("_");
			rightContext.append(this.normalizeWord(sent.getWord(span2.endTokenIndex + 2)));	
			rightContext.append("/");
			rightContext.append(this.normalizePOS(sent.getPos(span2.endTokenIndex + 2)));
			if (this.isContentWord(sent.getWord(span2.endTokenIndex + 2))) {
				containsContentWord = true;
				contentOnRight = true;
			}
			if (contentOnRight)
				ts.add(prefix + lexFeatBase.toString() + rightContext.toString());
		}
		// expanded stops this from repeating the one-word combined feature when neither side
		// widened. If only one side widened, the other keeps one word.
		if ((span2.endTokenIndex < sent.size() - 1 || span1.startTokenIndex > 0) &&
			contentOnLeft && contentOnRight && expanded)
			ts.add(prefix + leftContext.toString() + lexFeatBase.toString() + rightContext.toString());
		
		// Syntactic features: the NE types of both arguments around the dependency path
		// between their heads, optionally with neighbouring words of each head.
		//
		//		NER1_PATH_NER2
		//
		boolean longFound = false;
		// The subtree array is offset by one from token indices. The t.index - 1 below maps a node
		// back to its token.
		Tree[] subtrees = Tree.loadSubtrees(sent);
		Tree t1 = subtrees[span1.head + 1];
		Tree t2 = subtrees[span2.head + 1];
		if (t1 != null && t2 != null) {
			ParsePattern p = SyntacticExtractorBase.extractParsePattern(t1, t2, sent, true, false);
			// With no parse pattern, only the LEX features already added remain.
			if (p == null)
				return carrier;
			
			StringBuilder synFeatBase = new StringBuilder();
			synFeatBase.append(sent.getNer(span1.head));
			synFeatBase.append("_");
			synFeatBase.append(p.toPathString());
			synFeatBase.append("_");
			synFeatBase.append(sent.getNer(span2.head));
		
			prefix = new StringBuilder();
			prefix.append("SYN");
			if (!arg1First) prefix.append("_rev");
			prefix.append("_");
			ts.add(prefix + synFeatBase.toString());
		
			List<Integer> blacklist = p.getWordInds();
			// Path tokens and the first argument's tokens form the blacklist for its neighbours.
			for (int i = span1.startTokenIndex; i <= span1.endTokenIndex; i++)
				blacklist.add(i);			
			List<Integer> leftWindowNodes = SyntacticExtractorBase.getNeighbors(t1, blacklist, sent);			
			for (Integer lwn : leftWindowNodes) 
				ts.add(prefix + this.normalizeWord(sent.getWord(lwn)) + 
					   ParsePattern.getConnector(lwn, t1.index - 1, sent) + 
					   synFeatBase.toString());

			blacklist = p.getWordInds();
			for (int i = span2.startTokenIndex; i <= span2.endTokenIndex; i++)
				blacklist.add(i);
			List<Integer> rightWindowNodes = SyntacticExtractorBase.getNeighbors(t2, blacklist, sent);
			for (Integer rwn : rightWindowNodes) 
				ts.add(prefix + synFeatBase.toString() + 
					   ParsePattern.getConnector(t2.index - 1, rwn, sent) + 				
					   this.normalizeWord(sent.getWord(rwn)));
			
			// Each left neighbour is paired with each right neighbour, giving |left| × |right|
			// features.
			for (int i = 0; i < leftWindowNodes.size(); i++) {
				int lwn = leftWindowNodes.get(i);
				for (int j = 0; j < rightWindowNodes.size(); j++) {
					int rwn = rightWindowNodes.get(j);						
					ts.add(prefix + this.normalizeWord(sent.getWord(lwn)) + 
						   ParsePattern.getConnector(lwn, t1.index - 1, sent) + 	
						   synFeatBase.toString() + 
						   ParsePattern.getConnector(t2.index - 1, rwn, sent) + 	
						   this.normalizeWord(sent.getWord(rwn)));
				}
			}
		}
		else
			System.err.println("null subtrees for " + span1 + " or " + span2);
					
		
		return carrier;
	}

}
