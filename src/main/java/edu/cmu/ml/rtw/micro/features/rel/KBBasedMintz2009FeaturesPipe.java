/*
 * Builds lexical and dependency-path features for a two-argument belief, with each argument
 * replaced by a coarse entity type (PER, ORG, LOC, MISC or O) from a knowledge-base lexicon. The
 * spans are put in sentence order, and a _rev prefix marks beliefs whose second argument comes
 * first. Lexical features join the words between the arguments with one or two words of outer
 * context. Syntactic features use the parse path between the argument heads, extended by
 * neighbouring nodes. The method returns early, keeping the lexical features, when a head subtree
 * or the path is missing.
 */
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
import edu.cmu.ml.rtw.micro.util.TrieTypedLexicon;
import edu.cmu.ml.rtw.nlp.wordbag.StopWords;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Adds lexical and syntactic features for the two arguments of a relation instance,
 * using entity types looked up in a knowledge-base lexicon.
 */
public class KBBasedMintz2009FeaturesPipe extends Pipe {
  static Logger log = Logger.getLogger(RelationInstanceRecognizerPipes.DepPathPipe.class);
  /**
   * First letters of POS tags that normalizePOS keeps; any other first letter becomes P.
   */
  Set<String> simplePosTags = new HashSet<String>(Arrays.asList(new String[] { "N", "V", "R", "A",
      "C", "F"}));
  Set<String> stopWords = new HashSet<String>(Arrays.asList(StopWords.SHORT));
  Pattern puncPatt = Pattern.compile("^\\p{Punct}+$");
  /**
   * Defaults that the constructor overwrites from properties.
   */
  int maxPathLength = 4;
  int maxLexLength = 6;
  TrieTypedLexicon kb;
  
  public KBBasedMintz2009FeaturesPipe(Properties p, TrieTypedLexicon kb) {
    this.kb = kb;
    maxPathLength = p.getPropertyIntegerValue("maxPathLength");
    maxLexLength = p.getPropertyIntegerValue("maxLexLength");
  }
  
  private String normalizePOS(String pos) {
    // Keeps only the tag's first letter when it is a kept class: NNS gives N and VBD gives V,
    // while DT or IN gives P.
    if (simplePosTags.contains(pos.substring(0, 1)))
      return pos.substring(0, 1);
    else
      return "P";
  }
  
  private String normalizeWord(String word) {
    // Every word starting with a capital letter is collapsed to NNP, so all capitalized words
    // share one context value.
    if (word.matches("^[A-Z].*")) 
      return "NNP";
    return word;
  }
  
  private boolean isContentWord(String word) {
    // Stop words and all-punctuation tokens do not count as content.
    if (stopWords.contains(word) || puncPatt.matcher(word).matches()) {
      return false;
    }
    return true;

  }
  
  private String getType(String np) {
    Set<String> types = kb.get(np);
    
    // No types gives O; otherwise person beats organization, which beats location, so an entry
    // typed both person and location yields PER.
    if(types == null || types.size() == 0)
      return "O";
    
    if(types.contains("person"))
      return "PER";
    else if(types.contains("organization"))
      return "ORG";
    else if(types.contains("location"))
      return "LOC";
    else
      return "MISC";
  }

  @Override
  public Instance pipe(Instance carrier) {
    
    TokenSequence ts = (TokenSequence)carrier.getData();
    Belief b = (Belief)carrier.getName();
    Sentence sent = (Sentence)carrier.getSource();

    Span span1 = b.getArg(0);
    Span span2 = b.getArg(1);
    
    // Types are looked up before the swap below, so type1 and type2 stay tied to belief arguments
    // 0 and 1 rather than to sentence order.
    String type1 = getType(span1.getText());
    String type2 = getType(span2.getText());

    boolean arg1First = true;
    
    if (span2.startTokenIndex < span1.startTokenIndex) {
      arg1First = false;
      Span tmp = span1;
      span1 = b.getArg(1);
      span2 = tmp;
    }
    
    boolean containsContentWord = false;
    
    // Intermediate tokens
    StringBuilder lexFeatBase = new StringBuilder();
    lexFeatBase.append(type1);
    // Each token strictly between the spans is added as word/coarse POS; adjacent spans leave just
    // type1_type2.
    for (int i = span1.endTokenIndex + 1; i < span2.startTokenIndex; i++) {
      if (lexFeatBase.length() > 0) {
        lexFeatBase.append("_");
      }
      lexFeatBase.append(sent.getWord(i) + "/" + normalizePOS(sent.getPos(i)));
      if (isContentWord(sent.getWord(i))) {
        containsContentWord = true;
      }
    }
    lexFeatBase.append("_");
    lexFeatBase.append(type2);
    
    StringBuilder prefix = new StringBuilder();
    prefix.append("LEX");
    if (!arg1First)
      prefix.append("_rev");
    prefix.append("_");
    
    // The bare middle feature is only emitted when at least one middle word is a content word.
    if (containsContentWord) {
      ts.add(prefix + lexFeatBase.toString());
    }
    
    // Core plus left context
    boolean contentOnLeft = false;
    StringBuilder leftContext = new StringBuilder();
    // The context string is built even when no feature is emitted, because the combined and
    // two-word features below reuse it.
    if (span1.startTokenIndex > 0) {
      leftContext.append("_");
      leftContext.append(normalizeWord(sent.getWord(span1.startTokenIndex - 1)));
      leftContext.append("/");
      leftContext.append(normalizePOS(sent.getPos(span1.startTokenIndex - 1)));
      if (isContentWord(sent.getWord(span1.startTokenIndex - 1))) {
        containsContentWord = true;
        contentOnLeft = true;
        ts.add(prefix.toString() + leftContext+ lexFeatBase);
      }
    }
    
    // Core plus right context
    boolean contentOnRight = false;
    StringBuilder rightContext = new StringBuilder();
    if (span2.endTokenIndex < sent.size() - 1) {
      rightContext.append("_");
      rightContext.append(normalizeWord(sent.getWord(span2.endTokenIndex + 1)));
      rightContext.append("/");
      rightContext.append(normalizePOS(sent.getPos(span2.endTokenIndex + 1)));
      if (isContentWord(sent.getWord(span2.endTokenIndex + 1))) {
        containsContentWord = true;
        contentOnRight = true;
        ts.add(prefix.toString() + lexFeatBase + rightContext);
      }
    }

    // All three 
    if ((span2.endTokenIndex < sent.size() - 1 || span1.startTokenIndex > 0) && contentOnLeft 
        && contentOnRight) {
      ts.add(prefix.toString() + leftContext + lexFeatBase + rightContext);
    }
    
    boolean expanded = false;

    // Adds the word two positions before the first span ahead of the one-word context. Because
    // contentOnLeft keeps its earlier value, the feature is emitted when either left word is
    // content.
    if (span1.startTokenIndex > 1) {
      expanded = true;
      leftContext.insert(0, "_");
      leftContext.insert(0, normalizePOS(sent.getPos(span1.startTokenIndex - 2)));
      leftContext.insert(0, "/");
      leftContext.insert(0, normalizeWord(sent.getWord(span1.startTokenIndex - 2)));
      if (isContentWord(sent.getWord(span1.startTokenIndex - 2))) {
        containsContentWord = true;
        contentOnLeft = true;
      }
      if (contentOnLeft) {
        ts.add(prefix.toString() + leftContext+ lexFeatBase);
      }
    }
    
    // Adds the second word after the second span the same way; this test also guarantees the first
    // right word existed.
    if (span2.endTokenIndex < sent.size() - 2) {
      expanded = true;
      rightContext.append("_");
      rightContext.append(normalizeWord(sent.getWord(span2.endTokenIndex + 2)));
      rightContext.append("/");
      rightContext.append(normalizePOS(sent.getPos(span2.endTokenIndex + 2)));
      if (isContentWord(sent.getWord(span2.endTokenIndex + 2))) {
        containsContentWord = true;
        contentOnRight = true;
      }
      if (contentOnRight) {
        ts.add(prefix.toString() + lexFeatBase + rightContext);
      }
    }
    
    // The widened three-part feature needs a widening on some side and content words on both
    // sides.
    if ((span2.endTokenIndex < sent.size() - 1 || span1.startTokenIndex > 0) && contentOnLeft 
        && contentOnRight && expanded) {
      ts.add(prefix.toString() + leftContext + lexFeatBase + rightContext);
    }
    
    boolean longFound = false;

    // Subtree slots are offset by one from token positions, matching t1.index - 1, which is used
    // as a word index below.
    Tree[] subtrees = Tree.loadSubtrees(sent);
    Tree t1 = subtrees[span1.head + 1];
    Tree t2 = subtrees[span2.head + 1];
    if (t1 == null || t2 == null) {
      System.err.println("null subtrees for " + span1 + " or " + span2);
      return carrier;
    }
    // Without a parse pattern between the heads, no syntactic features are added.
    ParsePattern p = SyntacticExtractorBase.extractParsePattern(t1, t2, sent, true, false);
    if (p == null)
      return carrier;
    
    StringBuilder synFeatBase = new StringBuilder();
    synFeatBase.append(type1);
    synFeatBase.append("_");
    synFeatBase.append(p.toPathString());
    synFeatBase.append("_");
    synFeatBase.append(type2);

    prefix = new StringBuilder();
    prefix.append("SYN");
    if (!arg1First)
      prefix.append("_rev");
    prefix.append("_");

    // The core feature is type1_path_type2 under SYN or SYN_rev, and it is always added once a
    // pattern exists.
    ts.add(prefix + synFeatBase.toString());

    // Core plus left context
    List<Integer> leftWindowNodes = null;
      // Each node returned for the first head becomes a left extension, joined to the core by the
      // connector from that word to the head.
      leftWindowNodes = SyntacticExtractorBase.getNeighbors(t1, p.getWordInds(), sent);
      for (Integer lwn : leftWindowNodes) {
        
        ts.add(prefix + normalizeWord(sent.getWord(lwn)) + ParsePattern.getConnector(lwn, t1.index - 1, sent) +
            synFeatBase);
      }
    
    // Core plus right context
    List<Integer> rightWindowNodes = null;
      // Right extensions mirror the left ones, with the connector running from the second head to
      // the neighbour.
      rightWindowNodes = SyntacticExtractorBase.getNeighbors(t2, p.getWordInds(), sent);
      for (Integer rwn : rightWindowNodes) {
        ts.add(prefix.toString() + synFeatBase + ParsePattern.getConnector(t2.index - 1, rwn, sent) +
            normalizeWord(sent.getWord(rwn)));
      }

    // All three
      for (int i = 0; i < leftWindowNodes.size(); i++) {
        // Each left and right neighbour pair yields one combined feature, so 2 left and 3 right
        // neighbours add 6 tokens.
        int lwn = leftWindowNodes.get(i);
        
        for (int j = 0; j < rightWindowNodes.size(); j++) {
          int rwn = rightWindowNodes.get(j);
          ts.add(prefix + normalizeWord(sent.getWord(lwn)) + ParsePattern.getConnector(lwn, t1.index - 1, sent) +
              synFeatBase + ParsePattern.getConnector(t2.index - 1, rwn, sent) +
              normalizeWord(sent.getWord(rwn)));
        }
      }

    return carrier;
  }
  
}
