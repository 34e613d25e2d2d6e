// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.jayantkrish.jklol.models.VariableNumMap;

/** Iterates over every assignment to a set of discrete variables. */
public class AllAssignmentIterator implements Iterator<Assignment> {
  private final VariableNumMap vars;
  private final int[] sizes;
  private int[] next;

  public AllAssignmentIterator(VariableNumMap vars) {
    this.vars = vars;
    this.sizes = vars.getVariableSizes();
    this.next = new int[sizes.length];
    for (int size : sizes) { if (size == 0) { next = null; } }
  }

  public boolean hasNext() { return next != null; }

  public Assignment next() {
    if (next == null) { throw new NoSuchElementException(); }
    Assignment current = vars.intArrayToAssignment(next);
    int i = next.length - 1;
    while (i >= 0 && ++next[i] == sizes[i]) { next[i] = 0; i--; }
    if (i < 0) { next = null; }
    return current;
  }

  public void remove() { throw new UnsupportedOperationException(); }
}
