// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

/** The application of a unary rule. */
public class UnaryCombinator implements Serializable {
  private static final long serialVersionUID = 1L;
  private final CcgUnaryRule unaryRule;

  public UnaryCombinator(CcgUnaryRule unaryRule) { this.unaryRule = unaryRule; }

  public CcgUnaryRule getUnaryRule() { return unaryRule; }

  @Override
  public String toString() { return String.valueOf(unaryRule); }
}
