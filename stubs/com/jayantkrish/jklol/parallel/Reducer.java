// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

/** Folds mapped items of type B into an accumulator of type C. */
public interface Reducer<B, C> {
  C getInitialValue();

  C reduce(B item, C accumulated);

  C combine(C other, C accumulated);
}
