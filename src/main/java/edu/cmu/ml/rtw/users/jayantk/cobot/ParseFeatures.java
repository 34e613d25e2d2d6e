package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;

import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

/**
 * The predicates a command's parse uses, with their counts. Two parses with the same predicate
 * counts are equal, which is what the accuracy loss compares.
 */
public class ParseFeatures {
  private final Multiset<Type> predicateCounts;

  public ParseFeatures(Multiset<Type> predicateCounts) {
    this.predicateCounts = ImmutableMultiset.copyOf(predicateCounts);
  }


  @Override
  public int hashCode() {
    return predicateCounts.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ParseFeatures && ((ParseFeatures) other).predicateCounts.equals(predicateCounts);
  }

  @Override
  public String toString() {
    return predicateCounts.toString();
  }
}
