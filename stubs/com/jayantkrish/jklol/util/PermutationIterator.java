// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates over all permutations of 0..n-1 in lexicographic order. */
public class PermutationIterator implements Iterator<int[]> {
  private int[] next;

  public PermutationIterator(int n) {
    next = new int[n];
    for (int i = 0; i < n; i++) { next[i] = i; }
  }

  public boolean hasNext() { return next != null; }

  public int[] next() {
    if (next == null) { throw new NoSuchElementException(); }
    int[] current = next.clone();
    int i = next.length - 2;
    while (i >= 0 && next[i] >= next[i + 1]) { i--; }
    if (i < 0) {
      next = null;
    } else {
      int j = next.length - 1;
      while (next[j] <= next[i]) { j--; }
      swap(i, j);
      for (int a = i + 1, b = next.length - 1; a < b; a++, b--) { swap(a, b); }
    }
    return current;
  }

  private void swap(int a, int b) { int t = next[a]; next[a] = next[b]; next[b] = t; }

  public void remove() { throw new UnsupportedOperationException(); }
}
