package edu.cmu.ml.rtw.npparser;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Parses a mention into scored parse results.
 *
 */
public interface MentionParser {
  /**
   * @param sentence an unparsed natural language input
   * @return parse results and their scores
   */
  public abstract Map<ParseResult, Double> parse(String sentence);
  
  
  /** Given lexical categories, return the most likely noun phrases with their scores. */
  public abstract SortedMap<String, Double> mostLikelyNps(List<LexicalCategory> categories, int maxSize);
  
  /**
   * @param sentence an unparsed natural language input 
   * @return at most numBest parses of sentence
   */
  public List<ParseResult> bestParses(String sentence, int numBest);
  /** Returns the current weights of the parser. */
  public ParserWeights getFeatureWeights();
  /** Updates the feature weight map */
  public void incrementFeatureWeights(Map<ParseFeature, Double> features, double direction);
  /** Set parser weights */
  public void setFeatureWeights(ParserWeights weights);
  /** Initializes lexicon from the coreference data. */
  public void initializeLexicon(CorefConfigurationData corefData, ParserWeights weights);
  /** Refines lexicon. */
  public void refineLexicon(CorefConfigurationData corefData, double invSoftIntersect, double invSoftSubsumes);
}
