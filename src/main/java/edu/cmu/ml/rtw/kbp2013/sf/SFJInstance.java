/*
 * Builds a labelled token window around one ARG1, optionally with several ARG2 spans and their
 * relations. The short constructor labels tokens ARG1, B (before ARG1, if useBA is set) or A; the
 * long one also marks each ARG2 span with a RELATION label, optionally split into begin, inside
 * and end forms. A static map shared by every instance can intern feature names passed to
 * setFeatureValue. getMRString joins its list fields with " ## ", the separator SFDistSupQuery
 * reads.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import cc.mallet.types.Alphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;

import java.util.Collections;
import java.util.List;

/**
 * Represents an instance, or contextual text around a particular ARG1 and set
 * of (ARG2, RELATION) pairs.
 */
public class SFJInstance {
  public String queryID;
  public String docID;
  public String arg1;
  public List<String> relations;
  public List<String> arg2s;
  public TokenSequence instance;
  public LabelSequence labels;
  public Document document;
  public Integer sentenceIndex;
  public Sentence tokens;
  public Integer startIndex;
  public Integer endIndex;
  public Integer arg1Index;
  public Integer arg1Len;
  public int[] arg2Indexes;
  public int[] arg2Lens;
  public final static String ARG1 = "ARG1";

  // An optional map for interning feature strings, so that
  // identical features are shared across instances.
  public static IndexedList<String> featureDedupMap = IndexedList.create();

  /**
   * Configures the "featureDedupMap" for this class. The map is
   * enabled when "enabled" is true and disabled otherwise.
   */
  public static void enableFeatureDedupMap(boolean enabled) {
    if (enabled) {
      featureDedupMap = IndexedList.create();
    } else {
      featureDedupMap = null;
    }
  }

  /**
   * Creates a SlotFilling instance.
   */
  public SFJInstance(String queryID, String docID, String arg1, 
      Document document, int sentenceIndex, Sentence tokens, int startIndex, 
      int arg1Index, int arg1Len, int endIndex, Alphabet labelAlphabet, 
      boolean useBA) {
    this.queryID = queryID;
    this.docID = docID;
    this.arg1 = arg1;
    this.relations = null;
    this.arg2s = null;
    this.instance = new TokenSequence();
    this.labels = new LabelSequence(labelAlphabet);
    this.document = document;
    this.sentenceIndex = sentenceIndex;
    this.tokens = tokens;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.arg1Index = arg1Index;
    this.arg1Len = arg1Len;
    this.arg2Indexes = null;
    this.arg2Lens = null;

    // endIndex is exclusive here. The flag flips at the first ARG1 token, so with useBA only
    // tokens left of ARG1 get B: startIndex 0, endIndex 6, arg1Index 2, arg1Len 2 gives B B ARG1
    // ARG1 A A.
    boolean beforeArg1 = true;
    for (int i = startIndex; i < endIndex && i < tokens.size(); i++) {
      String word = tokens.getWord(i);
      Token token = new Token(word);
      instance.add(token);

      // Set label.
      if ((i >= arg1Index) && (i < arg1Index + arg1Len)) {
        beforeArg1 = false;
        labels.add(SFJInstance.ARG1);
      } else if (useBA && beforeArg1) {
        labels.add("B");
      } else {
        labels.add("A");
      }
    }
  }

  public SFJInstance(String queryID, String docID, String arg1, List<String> relations, List<String> arg2s,
      Document document, int sentenceIndex, Sentence tokens, int startIndex,
      int arg1Index, int arg1Len, int[] arg2Indexes, int[] arg2Lens, int endIndex, 
      Alphabet labelAlphabet, boolean useBA, boolean useRelationBIE) {
    this.queryID = queryID;
    this.docID = docID;
    this.arg1 = arg1;
    this.relations = relations;
    this.arg2s = arg2s;
    this.instance = new TokenSequence();
    this.labels = new LabelSequence(labelAlphabet);
    this.document = document;
    this.sentenceIndex = sentenceIndex;
    this.tokens = tokens;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.arg1Index = arg1Index;
    this.arg1Len = arg1Len;
    this.arg2Indexes = arg2Indexes;
    this.arg2Lens = arg2Lens;

    Preconditions.checkArgument(relations.size() == arg2s.size());
    Preconditions.checkArgument(relations.size() == arg2Indexes.length);
    Preconditions.checkArgument(relations.size() == arg2Lens.length);
    // Unlike the short constructor, endIndex here is inclusive, since the loop below runs through
    // i == endIndex.
    Preconditions.checkArgument(endIndex < tokens.size());
    Preconditions.checkArgument(startIndex < tokens.size());
    
    // Create the token string that gets fed into the CRF.
    for (int i = startIndex; i <= endIndex; i++) {
      String word = tokens.getWord(i);
      Token token = new Token(word);
      instance.add(token);
    }
    
    // Create the label sequence for the instance.
    List<String> labelStrings = Lists.newArrayList(
        Collections.nCopies(instance.size(), (String) null));

    // Label the arg1 span.
    int arg1StartIndex = arg1Index - startIndex;
    // Bounds are window-relative, so every span must lie inside startIndex..endIndex or
    // labelStrings.set throws IndexOutOfBoundsException; with ARG1 inside, the three loops replace
    // every null placeholder.
    int arg1EndIndex = arg1Index + arg1Len - startIndex;
    for (int i = 0; i < arg1StartIndex; i++) {
      if (useBA) {
        labelStrings.set(i, "B");
      } else {
        labelStrings.set(i, "A");
      }
    }
    for (int i = arg1StartIndex; i < arg1EndIndex; i++) {
      labelStrings.set(i, ARG1);
    }
    for (int i = arg1EndIndex; i < labelStrings.size(); i++) {
      labelStrings.set(i, "A");
    }

    // Label the relation value spans.
    for (int i = 0; i < relations.size(); i++) {
      // Relation spans overwrite the A, B and ARG1 labels, and a later relation overwrites an
      // earlier overlapping one. With useRelationBIE, arg2Index 5, length 3 and startIndex 2 label
      // slots 3 to 5 BRELATION=r, IRELATION=r, ERELATION=r; a one-token span gets only the B form,
      // as the start test comes first.
      int arg2StartIndex = arg2Indexes[i] - startIndex;
      int arg2EndIndex = arg2Indexes[i] + arg2Lens[i] - startIndex;
      String relation = relations.get(i);
      for (int j = arg2StartIndex; j < arg2EndIndex; j++) {
        if (useRelationBIE) {
          if (j == arg2StartIndex) {
            labelStrings.set(j, "BRELATION=" + relation);
          } else if (j == arg2EndIndex - 1) {
            labelStrings.set(j, "ERELATION=" + relation);
          } else {
            labelStrings.set(j, "IRELATION=" + relation);
          }
        } else {
          labelStrings.set(j, "RELATION=" + relation);
        }
      }
    }

    // Add the labels to the instance.
    synchronized(labelAlphabet) {
      // Holding the alphabet's lock keeps these additions from interleaving with other threads
      // that lock the same label alphabet.
      for (int i = 0; i < labelStrings.size(); i++) {
        labels.add(labelStrings.get(i));
      }
    }
  }

  public String getText() {
    String text = null;
    for (Token token : instance) {
      if (text == null) {
        text = token.getText();
      } else {
        text += " " + token.getText();
      }
    }
    return text;
  }

  public String getSentenceText() {
    return tokens.toShortString();
  }
  
  /**
   * tokenIndex counts from the window start, not the sentence. With interning on, the name is run
   * through the shared map under its lock and the String it returns is stored on the token.
   */
  public void setFeatureValue(int tokenIndex, String featureName, double featureValue) {
    String internedFeature;
    if (featureDedupMap != null) {
      synchronized (featureDedupMap) {
        int featureIndex = featureDedupMap.add(featureName);
        internedFeature = featureDedupMap.get(featureIndex);
      }
    } else {
      internedFeature = featureName;
    }
    
    instance.get(tokenIndex).setFeatureValue(internedFeature, featureValue);
  }

  /**
   * If caching of deduped features is enabled on this class,
   * this clears the feature map. This should only be called
   * if all instances using caching are no longer in use.
   */
  public static void clearFeatureDeduplicationMap() {
    if (featureDedupMap != null) {
      featureDedupMap = IndexedList.create();
    }
  }

  /**
   * Window tokens and labels stay; getSentenceText and getMRString would then throw a
   * NullPointerException.
   */
  public void discardContent() {
    document = null;
    tokens = null;
  }

  /**
   * Prints the instance in a machine readable format.
   */
  public String getMRString() {
    // A relation or ARG2 list that is null or holds any null element prints as the single word
    // null.
    return queryID + "\t" + docID + "\t" + sentenceIndex + "\t" + arg1 
        + "\t" + (relations != null && !containsNull(relations) ? Joiner.on(" ## ").join(relations) : "null") 
        + "\t" + (arg2s != null && !containsNull(arg2s) ? Joiner.on(" ## ").join(arg2s) : "null")
        + "\t" + getSentenceText();
  }
  
  private boolean containsNull(List<String> l) {
    for (String s : l) {
      if (s == null) {
        return true;
      }
    }
    return false;
  }
}
