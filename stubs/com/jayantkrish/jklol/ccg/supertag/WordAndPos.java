// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.supertag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;

/** A word and its part-of-speech tag. */
public class WordAndPos implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String word;
  private final String pos;

  public WordAndPos(String word, String pos) {
    this.word = word;
    this.pos = pos;
  }

  public static List<WordAndPos> createExample(List<String> words, List<String> posTags) {
    Preconditions.checkArgument(words.size() == posTags.size(), "Words and POS tags differ in length");
    List<WordAndPos> example = new ArrayList<WordAndPos>();
    for (int i = 0; i < words.size(); i++) { example.add(new WordAndPos(words.get(i), posTags.get(i))); }
    return example;
  }

  public String getWord() { return word; }

  public String getPos() { return pos; }

  @Override
  public boolean equals(Object o) { return o instanceof WordAndPos && word.equals(((WordAndPos) o).word) && pos.equals(((WordAndPos) o).pos); }

  @Override
  public int hashCode() { return word.hashCode() * 31 + pos.hashCode(); }

  @Override
  public String toString() { return word + "/" + pos; }
}
