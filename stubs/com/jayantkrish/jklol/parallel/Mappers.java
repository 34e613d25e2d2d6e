// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

import com.google.common.base.Function;

public class Mappers {
  public static <A, B> Mapper<A, B> fromFunction(final Function<A, B> function) {
    return new Mapper<A, B>() {
      private static final long serialVersionUID = 1L;

      public B map(A item) { return function.apply(item); }
    };
  }
}
