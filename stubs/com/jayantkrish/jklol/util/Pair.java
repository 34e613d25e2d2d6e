// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {
  private static final long serialVersionUID = 1L;
  private final A left;
  private final B right;

  public Pair(A left, B right) { this.left = left; this.right = right; }

  public static <A, B> Pair<A, B> of(A left, B right) { return new Pair<A, B>(left, right); }

  public A getLeft() { return left; }

  public B getRight() { return right; }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
  }

  @Override
  public int hashCode() { return Objects.hash(left, right); }

  @Override
  public String toString() { return "(" + left + ", " + right + ")"; }
}
