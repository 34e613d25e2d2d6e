// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

/** A predicate and the index of the word it comes from. */
public class IndexedPredicate implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String head;
  private final int headIndex;

  public IndexedPredicate(String head, int headIndex) {
    this.head = head;
    this.headIndex = headIndex;
  }

  public String getHead() { return head; }

  public int getHeadIndex() { return headIndex; }

  @Override
  public boolean equals(Object o) {
    return o instanceof IndexedPredicate && head.equals(((IndexedPredicate) o).head) && headIndex == ((IndexedPredicate) o).headIndex;
  }

  @Override
  public int hashCode() { return head.hashCode() * 31 + headIndex; }

  @Override
  public String toString() { return head + ":" + headIndex; }
}
