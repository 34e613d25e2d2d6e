// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.supertag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;

public class ListSupertaggedSentence implements SupertaggedSentence, Serializable {
  private static final long serialVersionUID = 1L;
  private final List<WordAndPos> words;
  private final List<List<HeadedSyntacticCategory>> supertags;
  private final List<List<Double>> scores;

  public ListSupertaggedSentence(List<WordAndPos> words, List<List<HeadedSyntacticCategory>> supertags,
      List<List<Double>> scores) {
    this.words = new ArrayList<WordAndPos>(words);
    this.supertags = supertags;
    this.scores = scores;
  }

  /** A sentence with no supertags (every category allowed for every word). */
  public static ListSupertaggedSentence createWithUnobservedSupertags(List<String> words, List<String> posTags) {
    List<WordAndPos> wordsAndPos = WordAndPos.createExample(words, posTags);
    List<List<HeadedSyntacticCategory>> tags = new ArrayList<List<HeadedSyntacticCategory>>();
    List<List<Double>> scores = new ArrayList<List<Double>>();
    for (int i = 0; i < words.size(); i++) {
      tags.add(Collections.<HeadedSyntacticCategory>emptyList());
      scores.add(Collections.<Double>emptyList());
    }
    return new ListSupertaggedSentence(wordsAndPos, tags, scores);
  }

  public List<String> getWords() {
    List<String> w = new ArrayList<String>();
    for (WordAndPos wp : words) { w.add(wp.getWord()); }
    return w;
  }

  public List<String> getPosTags() {
    List<String> p = new ArrayList<String>();
    for (WordAndPos wp : words) { p.add(wp.getPos()); }
    return p;
  }

  public List<WordAndPos> getWordsAndPosTags() { return words; }

  public List<List<HeadedSyntacticCategory>> getSupertags() { return supertags; }

  public List<List<Double>> getSupertagScores() { return scores; }

  public int size() { return words.size(); }

  @Override
  public String toString() { return words + " " + supertags; }
}
