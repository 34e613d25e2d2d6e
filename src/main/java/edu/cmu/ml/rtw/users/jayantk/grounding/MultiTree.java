/*
 * A tree node holding a value and an ordered list of children, which is copied into an immutable
 * list at construction. A node without children is a leaf. toString prints a leaf as its value and
 * an inner node in prefix form: value "+" with leaf children 1 and 2 prints "(+ 1 2)".
 */
package edu.cmu.ml.rtw.users.jayantk.grounding;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A tree whose nodes each hold a value and any number of children.
 */
public class MultiTree<T> {
  private final T value;
  private final List<MultiTree<T>> children;

  public MultiTree(T value, List<? extends MultiTree<T>> children) {
    this.value = value;
    // The copy means later changes to the caller's list don't reach the tree. ImmutableList.copyOf
    // also rejects null children.
    this.children = ImmutableList.copyOf(children);
  }

  public T getValue() {
    return value;
  }

  public List<MultiTree<T>> getChildren() {
    return children;
  }

  public List<T> getChildValues() {
    List<T> values = Lists.newArrayList();
    for (MultiTree<T> child : children) {
      values.add(child.getValue());
    }
    return values;
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  @Override
  public String toString() {
    if (isLeaf()) {
      // String.valueOf prints "null" for a null value instead of throwing.
      return String.valueOf(value);
    }
    StringBuilder sb = new StringBuilder("(").append(value);
    for (MultiTree<T> child : children) {
      sb.append(" ").append(child);
    }
    return sb.append(")").toString();
  }
}
