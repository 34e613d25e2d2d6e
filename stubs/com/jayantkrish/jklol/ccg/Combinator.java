// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

/** How two adjacent categories combine: the rule type, the binary rule (if any) and the dependencies it adds. */
public class Combinator implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Type { FORWARD_APPLICATION, BACKWARD_APPLICATION, FORWARD_COMPOSITION, BACKWARD_COMPOSITION, OTHER }

  private final Type type;
  private final CcgBinaryRule binaryRule;
  private final String[] subjects;

  public Combinator(Type type, CcgBinaryRule binaryRule, String[] subjects) {
    this.type = type;
    this.binaryRule = binaryRule;
    this.subjects = subjects;
  }

  public Type getType() { return type; }

  /** The rule from the rules file this combinator applies, or null for a generic combinator. */
  public CcgBinaryRule getBinaryRule() { return binaryRule; }

  public String[] getSubjects() { return subjects; }

  @Override
  public String toString() { return type + (binaryRule == null ? "" : " " + binaryRule); }
}
