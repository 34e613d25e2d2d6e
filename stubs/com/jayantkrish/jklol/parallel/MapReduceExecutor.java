// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

import java.util.Collection;
import java.util.List;

import com.google.common.base.Predicate;

public interface MapReduceExecutor {
  <A, B, C> C mapReduce(Collection<? extends A> items, Mapper<A, B> mapper, Reducer<B, C> reducer);

  <A, B> List<B> map(Collection<? extends A> items, Mapper<A, B> mapper);

  <A> List<A> filter(Collection<? extends A> items, Predicate<? super A> predicate);
}
