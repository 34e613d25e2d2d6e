/*
 * Carries one query: the utterance, its target formula and value, and a URL, as read from input,
 * plus the tokens, POS tags and CCG parse that preprocessing adds. Instances are built either by
 * Gson or by PreprocessQueries.
 */
package edu.cmu.ml.rtw.us.preprocess;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgParse;

public class QueryJson {
  private final String utterance;
  private final String targetFormula;
  private final String targetValue;
  private final String url;

  // Filled in by preprocessing
  private final String[] tokenizedUtterance;
  private final String[] posTags;
  private final CcgParse parse;
  
  public QueryJson(String utterance, String targetFormula, String targetValue, String url,
                   String[] tokenizedUtterance, String[] posTags, CcgParse parse) {
    this.utterance = utterance;
    this.targetFormula = targetFormula;
    this.targetValue = targetValue;
    this.url = url;

    this.tokenizedUtterance = tokenizedUtterance;
    this.posTags = posTags;
    // Tokens and tags must both be null or have equal lengths, with one tag per token.
    Preconditions.checkArgument((tokenizedUtterance == null && posTags == null) || 
                                 tokenizedUtterance.length == posTags.length);
    this.parse = parse;
  }

  public String getUtterance() {
    return utterance;
  }
  
  public String getTargetFormula() {
    return targetFormula;
  }
  
  public String getTargetValue() {
    return targetValue;
  }
  
  public String getUrl() {
    return url;
  }

  public String[] getTokenizedUtterance() {
    return tokenizedUtterance;
  }

  public String[] getPosTags() {
    return posTags;
  }

  public CcgParse getParse() {
    return parse;
  }
  
  @Override
  public String toString() {
    // Only the utterance is printed.
    return utterance;
  }
}
