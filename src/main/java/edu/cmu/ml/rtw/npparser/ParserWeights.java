package edu.cmu.ml.rtw.npparser;

import java.util.Map;
import java.util.Set;

/**
 *  This class describes the feature weights needed for parsing.
 *
 */
public abstract class ParserWeights {
  
  /** Returns the unnormalized probability that word should be assigned template. */
  public abstract double getUnnormalizedProbability(String word, LexicalCategory template);
  
  /**
   * Keys use ParseFeature equality, so a category feature and a rule feature never share an entry.
   */
  public abstract Map<ParseFeature, Double> getActiveFeatures(String word, LexicalCategory template);
  
  public abstract Map<ParseFeature, Double> getActiveFeatures(ParseResult parse);
  
  /** Returns the unnormalized probability that rule should be used. */
  public abstract double getUnnormalizedRuleProbability(ProductionRule rule);

  /** Parameter update */
  public abstract void incrementFeatureWeights(Map<ParseFeature, Double> increments, double d);
  
  /** Returns the current weight of ParseFeature */
  public abstract double getFeatureWeight(ParseFeature feature);
  
  public abstract Map<String, Double> wordWeights(LexicalCategory weights);

  /**
   * A rule or word-template pair has to be added here before its weight can be looked up or
   * updated.
   */
  public abstract void addRuleToModel(ProductionRule rule);
  
  public abstract void addFeatureToModel(String word, LexicalCategoryTemplate novelTemplate);
  
  public abstract Set<String> getAllStrings();
  
}
