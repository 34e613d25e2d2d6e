/*
 * Holds text tokens and their part-of-speech tags as two immutable parallel lists of equal length,
 * and finds the token positions whose tag starts with a given prefix.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * {@code PosTaggedString} is a string of text tokens, together with
 * a part-of-speech tag for each token.
 */
public class PosTaggedString {

  private final ImmutableList<String> tokens;
  private final ImmutableList<String> posTags;
  
  // Prefix of part-of-speech tags denoting nouns.
  public static final String NOUN_PREFIX = "nn";
  
  public PosTaggedString(List<String> tokens, List<String> posTags) {
    // Lengths must match so each tag index lines up with its token; Guava's copyOf also rejects
    // null elements.
    Preconditions.checkArgument(tokens.size() == posTags.size());

    this.tokens = ImmutableList.copyOf(tokens);
    this.posTags = ImmutableList.copyOf(posTags);
  }

  public ImmutableList<String> getTokens() {
    return tokens;
  }

  public ImmutableList<String> getPosTags() {
    return posTags;
  }
  
  /**
   * The case-sensitive prefix test turns tags dt, nn, nns with prefix nn into [1, 2]; an empty
   * prefix matches every index.
   */
  public List<Integer> getIndexesWithPos(String posPrefix) {
    List<Integer> indexes = Lists.newArrayList();
    for (int i = 0; i < tokens.size(); i++) {
      if (posTags.get(i).startsWith(posPrefix)) {
        indexes.add(i);
      }
    }
    return indexes;
  }

  @Override
  public String toString() {
    return tokens.toString();
  }
}
