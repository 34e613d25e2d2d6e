// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.io.Serializable;
import java.util.Set;

/** A lambda-calculus expression; toString gives its s-expression form. */
public interface Expression extends Serializable {
  /** Beta-reduces, flattens nested conjunctions and merges nested quantifiers. */
  Expression simplify();

  /** True if both simplify to the same expression up to bound-variable names and argument order of commutative operators. */
  boolean functionallyEquals(Expression other);

  /** The constants that are not bound by a lambda or quantifier. */
  Set<ConstantExpression> getFreeVariables();

  /** The variables bound by lambdas and quantifiers anywhere in the expression. */
  Set<ConstantExpression> getBoundVariables();

  /** Replaces free occurrences of a constant by another constant. */
  Expression renameVariable(ConstantExpression variable, ConstantExpression replacement);

  /** Replaces free occurrences of a constant by an expression. */
  Expression substitute(ConstantExpression variable, Expression replacement);
}
