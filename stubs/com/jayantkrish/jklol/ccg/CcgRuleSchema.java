// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.Objects;

/** The (unheaded) categories of a binary rule application: left + right gives parent. */
public class CcgRuleSchema implements Serializable {
  private static final long serialVersionUID = 1L;
  private final SyntacticCategory left;
  private final SyntacticCategory right;
  private final SyntacticCategory parent;

  public CcgRuleSchema(SyntacticCategory left, SyntacticCategory right, SyntacticCategory parent) {
    this.left = left;
    this.right = right;
    this.parent = parent;
  }

  public SyntacticCategory getLeft() { return left; }

  public SyntacticCategory getRight() { return right; }

  public SyntacticCategory getParent() { return parent; }

  @Override
  public boolean equals(Object o) {
    return o instanceof CcgRuleSchema && left.equals(((CcgRuleSchema) o).left) && right.equals(((CcgRuleSchema) o).right)
        && parent.equals(((CcgRuleSchema) o).parent);
  }

  @Override
  public int hashCode() { return Objects.hash(left, right, parent); }

  @Override
  public String toString() { return left + " " + right + " -> " + parent; }
}
