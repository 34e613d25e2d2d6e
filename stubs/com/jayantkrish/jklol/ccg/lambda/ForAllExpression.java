// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A universally quantified expression. A bound variable may range over a finite set, written
 * {@code (forall (x (set a b)) body)}; such a quantifier expands to the conjunction of the body
 * with each member substituted for the variable.
 */
public class ForAllExpression extends QuantifierExpression {
  private static final long serialVersionUID = 1L;
  // Parallel to the bound variables: the set expression each ranges over, or null.
  private final List<Expression> ranges;

  public ForAllExpression(List<ConstantExpression> boundVariables, Expression body) {
    this(boundVariables, new ArrayList<Expression>(Collections.<Expression>nCopies(boundVariables.size(), null)), body);
  }

  public ForAllExpression(List<ConstantExpression> boundVariables, List<Expression> ranges, Expression body) {
    super("forall", boundVariables, body);
    this.ranges = new ArrayList<Expression>(ranges);
  }

  /**
   * Replaces the first variable that ranges over a set by the conjunction of the body instantiated
   * with each member of the set, and so on for the other such variables. Variables without a set
   * stay universally quantified.
   */
  public Expression expandQuantifier() {
    List<ConstantExpression> vars = getLocallyBoundVariables();
    for (int i = 0; i < vars.size(); i++) {
      Expression range = ranges.get(i);
      if (range instanceof ApplicationExpression && ((ApplicationExpression) range).getFunction().toString().equals("set")) {
        List<ConstantExpression> otherVars = new ArrayList<ConstantExpression>(vars);
        List<Expression> otherRanges = new ArrayList<Expression>(ranges);
        otherVars.remove(i);
        otherRanges.remove(i);
        List<Expression> conjuncts = new ArrayList<Expression>();
        for (Expression member : ((ApplicationExpression) range).getArguments()) {
          Expression instance = getBody().substitute(vars.get(i), member);
          conjuncts.add(otherVars.isEmpty() ? instance : new ForAllExpression(otherVars, otherRanges, instance).expandQuantifier());
        }
        return new CommutativeOperator(new ConstantExpression("and"), conjuncts);
      }
    }
    return this;
  }

  @Override
  public Expression simplify() {
    return new ForAllExpression(getLocallyBoundVariables(), ranges, getBody().simplify());
  }

  @Override
  public Expression substitute(ConstantExpression variable, Expression replacement) {
    if (getLocallyBoundVariables().contains(variable)) {
      return this;
    }
    List<Expression> newRanges = new ArrayList<Expression>();
    for (Expression range : ranges) {
      newRanges.add(range == null ? null : range.substitute(variable, replacement));
    }
    return new ForAllExpression(getLocallyBoundVariables(), newRanges, getBody().substitute(variable, replacement));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(forall");
    for (int i = 0; i < ranges.size(); i++) {
      ConstantExpression var = getLocallyBoundVariables().get(i);
      sb.append(" ").append(ranges.get(i) == null ? var.toString() : new ApplicationExpression(Arrays.asList(var, ranges.get(i))).toString());
    }
    return sb.append(" ").append(getBody()).append(")").toString();
  }
}
