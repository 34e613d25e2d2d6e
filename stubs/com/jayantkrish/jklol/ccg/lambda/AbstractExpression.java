// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared parts of expressions. */
public abstract class AbstractExpression implements Expression {
  private static final long serialVersionUID = 1L;

  public Expression renameVariable(ConstantExpression variable, ConstantExpression replacement) {
    return substitute(variable, replacement);
  }

  public boolean functionallyEquals(Expression other) {
    return canonical(simplify(), new HashMap<String, String>()).equals(canonical(other.simplify(), new HashMap<String, String>()));
  }

  /** A string form with bound variables numbered in order of binding and commutative arguments sorted. */
  static String canonical(Expression e, Map<String, String> names) {
    if (e instanceof ConstantExpression) {
      String n = ((ConstantExpression) e).getName();
      return names.containsKey(n) ? names.get(n) : n;
    } else if (e instanceof LambdaExpression || e instanceof QuantifierExpression) {
      List<ConstantExpression> vars = e instanceof LambdaExpression ? ((LambdaExpression) e).getArguments()
          : ((QuantifierExpression) e).getLocallyBoundVariables();
      Expression body = e instanceof LambdaExpression ? ((LambdaExpression) e).getBody() : ((QuantifierExpression) e).getBody();
      Map<String, String> inner = new HashMap<String, String>(names);
      StringBuilder sb = new StringBuilder("(" + (e instanceof LambdaExpression ? "lambda" : ((QuantifierExpression) e).getQuantifierName()));
      for (ConstantExpression v : vars) {
        String fresh = "$" + (inner.size() + names.size());
        inner.put(v.getName(), fresh);
        sb.append(" ").append(fresh);
      }
      return sb.append(" ").append(canonical(body, inner)).append(")").toString();
    } else if (e instanceof CommutativeOperator) {
      List<String> args = new ArrayList<String>();
      for (Expression a : ((CommutativeOperator) e).getArguments()) { args.add(canonical(a, names)); }
      Collections.sort(args);
      return "(" + ((CommutativeOperator) e).getOperatorName() + " " + String.join(" ", args) + ")";
    } else {
      ApplicationExpression app = (ApplicationExpression) e;
      StringBuilder sb = new StringBuilder("(" + canonical(app.getFunction(), names));
      for (Expression a : app.getArguments()) { sb.append(" ").append(canonical(a, names)); }
      return sb.append(")").toString();
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof Expression && o.getClass() == getClass() && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }
}
