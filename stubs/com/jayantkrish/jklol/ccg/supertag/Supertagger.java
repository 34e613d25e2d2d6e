// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.supertag;

import java.util.List;

/** Assigns candidate categories to the words of a sentence. */
public interface Supertagger {
  /** Keeps, for each word, the categories whose probability is within threshold of the best. */
  SupertaggedSentence multitag(List<WordAndPos> input, double threshold);
}
