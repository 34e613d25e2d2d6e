// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.List;

/** A universally quantified expression. */
public class ForAllExpression extends QuantifierExpression {
  private static final long serialVersionUID = 1L;

  public ForAllExpression(List<ConstantExpression> boundVariables, Expression body) { super("forall", boundVariables, body); }

  /**
   * Stand-in: the library expands a universal quantifier over the finite set its variables range
   * over; this grammar gives no such sets, so the expression is returned unchanged.
   */
  public Expression expandQuantifier() { return this; }
}
