/*
 * Holds a file name, its sentences and the coreference links among them, storing the given
 * collections directly.
 */
package edu.cmu.ml.rtw.users.matt.document;

import java.util.Collection;
import java.util.List;

public class Document {
  private final List<Sentence> sentences;
  private final Collection<CorefRelation> coref_relations;
  private final String filename;

  public Document(String filename, List<Sentence> sentences,
                  Collection<CorefRelation> coref_relations) {
    this.filename = filename;
    this.sentences = sentences;
    this.coref_relations = coref_relations;
  }

  public String getFilename() {
    return filename;
  }

  public List<Sentence> getSentences() {
    return sentences;
  }

  public Sentence getSentence(int sentenceNum) {
    return sentences.get(sentenceNum);
  }

  public int numSentences() {
    return sentences.size();
  }

  public Collection<CorefRelation> getCorefRelations() {
    return coref_relations;
  }

  /**
   * Joins each sentence's string form with a space after it, so any non-empty document's text ends
   * in a space and an empty one gives "".
   */
  public String getText() {
    String text = "";
    for (int i = 0; i < sentences.size(); i++) {
      text += sentences.get(i);
      text += " ";
    }
    return text;
  }
}
