/*
 * Builds a labelled token window from one sentence: each constructor copies the text of tokens
 * from startIndex up to endIndex (exclusive, and never past the sentence end) into a MALLET
 * TokenSequence and adds one label per token. Span indexes are absolute positions in the sentence
 * token list. getText renders the window, getSentenceText the whole sentence and getMRString a
 * tab-separated record; discardContent drops document, sentences and tokens, after which
 * getSentenceText and getMRString would throw a NullPointerException.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import cc.mallet.types.Alphabet;
import cc.mallet.types.LabelSequence;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import java.util.List;

/**
 * Represents an instance, or a sentence + ARG1 + relation + ARG2.
 */
public class SFInstance {
  public String queryID;
  public String docID;
  public String arg1;
  public String relation;
  public String arg2;
  public TokenSequence instance;
  public LabelSequence labels;
  public Annotation document;
  public List<CoreMap> sentences;
  public Integer sentenceIndex;
  public List<CoreLabel> tokens;
  public Integer startIndex;
  public Integer arg1Index;
  public Integer arg1Len;
  public Integer arg2Index;
  public Integer arg2Len;

  /**
   * Creates a SlotFilling instance.
   */
  public SFInstance(String queryID, String docID, String arg1, Annotation document, List<CoreMap> sentences,
      int sentenceIndex, List<CoreLabel> tokens, int startIndex, int arg1Index, int arg1Len, int endIndex,
      Alphabet labelAlphabet) {
    this.queryID = queryID;
    this.docID = docID;
    this.arg1 = arg1;
    // relation, arg2, arg2Index and arg2Len stay null, so every token outside the ARG1 span is
    // labelled O.
    this.relation = null;
    this.arg2 = null;
    this.instance = new TokenSequence();
    this.labels = new LabelSequence(labelAlphabet);
    this.document = document;
    this.sentences = sentences;
    this.sentenceIndex = sentenceIndex;
    this.tokens = tokens;
    this.startIndex = startIndex;
    this.arg1Index = arg1Index;
    this.arg1Len = arg1Len;
    this.arg2Index = null;
    this.arg2Len = null;

    // i is an absolute sentence position, so it is compared with arg1Index directly: startIndex 4,
    // arg1Index 5, arg1Len 2 labels the window O, ARG1, ARG1, O and so on.
    for (int i = startIndex; i < endIndex && i < tokens.size(); i++) {
      String word = tokens.get(i).get(CoreAnnotations.TextAnnotation.class);
      Token token = new Token(word);
      instance.add(token);

      // Set label.
      if ((i >= arg1Index) && (i < arg1Index + arg1Len)) {
        labels.add("ARG1");
      } else {
        labels.add("O");
      }
    }
  }

  public SFInstance(String queryID, String docID, String arg1, String relation, String arg2,
      Annotation document, List<CoreMap> sentences, int sentenceIndex, List<CoreLabel> tokens, int startIndex,
      int arg1Index, int arg1Len, int arg2Index, int arg2Len, int endIndex, Alphabet labelAlphabet) {
    this.queryID = queryID;
    this.docID = docID;
    this.arg1 = arg1;
    this.relation = relation;
    this.arg2 = arg2;
    this.instance = new TokenSequence();
    this.labels = new LabelSequence(labelAlphabet);
    this.document = document;
    this.sentences = sentences;
    this.sentenceIndex = sentenceIndex;
    this.tokens = tokens;
    this.startIndex = startIndex;
    this.arg1Index = arg1Index;
    this.arg1Len = arg1Len;
    this.arg2Index = arg2Index;
    this.arg2Len = arg2Len;

    for (int i = startIndex; i < endIndex && i < tokens.size(); i++) {
      String word = tokens.get(i).get(CoreAnnotations.TextAnnotation.class);
      Token token = new Token(word);
      instance.add(token);

      // Set label.
      if ((i >= arg1Index) && (i < arg1Index + arg1Len)) {
        labels.add("ARG1");
      } else if ((i >= arg2Index) && (i < arg2Index + arg2Len)) {
        labels.add("RELATION=" + relation);
      } else {
        labels.add("O");
      }
    }
  }

  /**
   * Returns null, not an empty string, when the window holds no tokens.
   */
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
    String text = null;
    // Walks the whole sentence token list, not only the window.
    for (int i = 0; i < tokens.size(); i++) {
      String word = tokens.get(i).get(CoreAnnotations.TextAnnotation.class);
      if (text == null) {
        text = word;
      } else {
        text += " " + word;
      }
    }
    return text;
  }

  public void discardContent() {
    document = null;
    sentences = null;
    tokens = null;
  }

  /**
   * Prints the instance in a machine readable format.
   */
  public String getMRString() {
    // Fields are query, document, sentence index, ARG1, relation, ARG2 and sentence text; a null
    // relation or ARG2 prints as null.
    return queryID + "\t" + docID + "\t" + sentenceIndex + "\t" + arg1 + "\t" + relation + "\t" + arg2 + "\t" +
        getSentenceText();
  }
}
