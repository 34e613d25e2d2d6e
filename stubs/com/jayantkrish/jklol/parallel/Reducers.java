// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

import java.util.Collection;

import com.google.common.base.Supplier;

public class Reducers {
  /** Collects every item into a collection made by the supplier. */
  public static <B, C extends Collection<B>> Reducer<B, C> getAggregatingReducer(final Supplier<C> supplier) {
    return new Reducer<B, C>() {
      public C getInitialValue() { return supplier.get(); }

      public C reduce(B item, C accumulated) { accumulated.add(item); return accumulated; }

      public C combine(C other, C accumulated) { accumulated.addAll(other); return accumulated; }
    };
  }
}
