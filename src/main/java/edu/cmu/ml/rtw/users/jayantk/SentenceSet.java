/*
 * Bundles a candidate argument list with its sentences and assertions, each kept as an immutable
 * copy.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Container class for the sentences and assertions for a candidate
 * set of arguments.
 */
public class SentenceSet {
  private final ImmutableList<Sentence> sentences;
  private final List<String> args;
  private final ImmutableList<Assertion> assertions;

  /**
   * Copies every input list, so later changes by the caller don't show through, and null elements
   * are rejected.
   */
  public SentenceSet(List<Sentence> sentences, List<String> args, List<Assertion> assertions) {
    this.sentences = ImmutableList.copyOf(sentences);
    this.args = ImmutableList.copyOf(args);
    this.assertions = ImmutableList.copyOf(assertions);
  }

  public List<String> getArgs() {
    return args;
  }

  public List<Sentence> getSentences() {
    return sentences;
  }

  public List<Assertion> getAssertions() {
    return assertions;
  }

  public String toString() {
    return "[arguments: " + args + " sentences: "+ sentences.toString() + "]";
  }
}
