// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import com.google.common.base.Function;

/** A reversible function. */
public abstract class Converter<A, B> implements Function<A, B> {
  public abstract B apply(A item);

  public abstract A invert(B item);
}
