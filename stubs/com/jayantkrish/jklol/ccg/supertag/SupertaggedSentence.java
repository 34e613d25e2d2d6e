// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.supertag;

import java.util.List;

import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;

/** A sentence whose words may carry candidate syntactic categories (supertags) with scores. */
public interface SupertaggedSentence {
  List<String> getWords();

  List<String> getPosTags();

  List<WordAndPos> getWordsAndPosTags();

  /** For each word, its candidate categories; an empty list means any category. */
  List<List<HeadedSyntacticCategory>> getSupertags();

  List<List<Double>> getSupertagScores();

  int size();
}
