package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.jayantkrish.jklol.evaluation.Example;

import edu.cmu.ml.rtw.users.jayantk.AssertionSet;
import edu.cmu.ml.rtw.users.jayantk.SentenceSet;

/**
 * Creates an initial mapping between words and
 * lexical categories.
 * 
 */
public interface LexiconInitializer {

  /**
   * Builds the starting lexicon from training examples that pair sentence sets with assertion
   * sets.
   */
  public Lexicon<String> generateLexicalEntries(
      Iterable<Example<SentenceSet, AssertionSet>> examples);
}
