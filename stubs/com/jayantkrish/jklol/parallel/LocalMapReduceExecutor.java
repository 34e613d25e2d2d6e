// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.google.common.base.Predicate;

/** Runs map tasks in a local thread pool, in batches, and reduces the results in order. */
public class LocalMapReduceExecutor implements MapReduceExecutor {
  private final int numThreads;
  private final int batchesPerThread;

  public LocalMapReduceExecutor(int numThreads, int batchesPerThread) {
    this.numThreads = Math.max(1, numThreads);
    this.batchesPerThread = Math.max(1, batchesPerThread);
  }

  public <A, B> List<B> map(Collection<? extends A> items, Mapper<A, B> mapper) {
    List<A> list = new ArrayList<A>(items);
    int numBatches = Math.min(list.size(), numThreads * batchesPerThread);
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    try {
      List<Future<List<B>>> futures = new ArrayList<Future<List<B>>>();
      for (int b = 0; b < numBatches; b++) {
        int start = (int) ((long) list.size() * b / numBatches);
        int end = (int) ((long) list.size() * (b + 1) / numBatches);
        futures.add(executor.submit(new MapBatch<A, List<B>>(list.subList(start, end), mapper, true)));
      }
      List<B> results = new ArrayList<B>();
      for (Future<List<B>> f : futures) { results.addAll(f.get()); }
      return results;
    } catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
    } finally {
      executor.shutdown();
    }
  }

  public <A, B, C> C mapReduce(Collection<? extends A> items, Mapper<A, B> mapper, Reducer<B, C> reducer) {
    C accumulated = reducer.getInitialValue();
    for (B b : map(items, mapper)) { accumulated = reducer.reduce(b, accumulated); }
    return accumulated;
  }

  public <A> List<A> filter(Collection<? extends A> items, final Predicate<? super A> predicate) {
    List<Boolean> keep = map(items, new Mapper<A, Boolean>() {
      private static final long serialVersionUID = 1L;

      public Boolean map(A item) { return predicate.apply(item); }
    });
    List<A> kept = new ArrayList<A>();
    int i = 0;
    for (A item : items) { if (keep.get(i++)) { kept.add(item); } }
    return kept;
  }

  /** Maps one item (or a list of items) in a worker thread. */
  @SuppressWarnings("unchecked")
  public static class MapBatch<A, B> implements Callable<B> {
    private final Object items;
    private final Mapper<A, ?> mapper;
    private final boolean isList;

    public MapBatch(A item, Mapper<A, B> mapper) { this(item, mapper, false); }

    private MapBatch(Object items, Mapper<A, ?> mapper, boolean isList) {
      this.items = items;
      this.mapper = mapper;
      this.isList = isList;
    }

    public B call() {
      if (!isList) { return (B) mapper.map((A) items); }
      List<Object> results = new ArrayList<Object>();
      for (A item : (List<A>) items) { results.add(mapper.map(item)); }
      return (B) results;
    }
  }
}
