/*
 * Holds one candidate pairing of a word with a relation category and a grounding object, along
 * with three probabilities: one for the word-to-category step, one for the category-to-grounding
 * step and an overall value. The constructor is package-private, so only this package creates
 * instances.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

/**
 * Intermediate result for the computation of a semantic parse.
 */
public class CategoryOutcome {
  protected String word;
  protected RelationType category;
  protected Object grounding;
  protected double wordCategoryProbability;
  protected double categoryGroundingProbability;
  protected double probability;

  CategoryOutcome(String word, RelationType category, Object grounding,
      double wordCategoryProbability, double categoryGroundingProbability, double probability) {
    this.word = word;
    this.category = category;
    this.grounding = grounding;
    this.wordCategoryProbability = wordCategoryProbability;
    this.categoryGroundingProbability = categoryGroundingProbability;
    this.probability = probability;
  }

  @Override
  public String toString() {
    // Calls toString on word, category and grounding, so a null in any of them throws
    // NullPointerException; the six values are joined by "->" in field order.
    return word.toString() + "->" + category.toString() + "->" + grounding.toString() + "->" + String.valueOf(wordCategoryProbability) +
        "->" + String.valueOf(categoryGroundingProbability) + "->" + String.valueOf(probability);
  }
}
