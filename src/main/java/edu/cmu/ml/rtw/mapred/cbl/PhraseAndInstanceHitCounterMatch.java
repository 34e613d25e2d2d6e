/*
 * Immutable record of one match in a text: its start and end index, the matched text, which of six
 * match kinds it is, and whether a noun comes before or after it. Every field is final and set
 * only by the constructor, and toString leaves out the two noun flags.
 */
package edu.cmu.ml.rtw.mapred.cbl;

public class PhraseAndInstanceHitCounterMatch {
  
  public enum MatchType {
    CATEGORY_PREFIX_PATTERN,
    CATEGORY_SUFFIX_PATTERN,
    CATEGORY_INSTANCE,
    RELATION_ARG1,
    RELATION_ARG2,
    RELATION_PATTERN}

  final int startIndex;
  final int endIndex;
  final String text;
  final MatchType matchType;
  final boolean nounBefore;
  final boolean nounAfter;

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  public String getText() {
    return text;
  }

  public MatchType getMatchType() {
    return matchType;
  }

  @Override
  public String toString() {
    return String.format("start: %d\tend: %d\ttext: %s\ttype: %s",
        startIndex, endIndex, text, matchType);
  }
  
  public PhraseAndInstanceHitCounterMatch(int startIndex, int endIndex, String text, MatchType matchType, 
      boolean nounBefore, boolean nounAfter) {
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.text = text;
    this.matchType = matchType;
    this.nounBefore = nounBefore;
    this.nounAfter = nounAfter;
  }

  public boolean hasNounBefore() {
    return nounBefore;
  }

  public boolean hasNounAfter() {
    return nounAfter;
  }
}
