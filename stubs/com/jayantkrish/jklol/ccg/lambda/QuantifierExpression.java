// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A quantifier (such as "exists") binding variables in a body. */
public class QuantifierExpression extends AbstractExpression {
  private static final long serialVersionUID = 1L;
  private final String quantifierName;
  private final List<ConstantExpression> boundVariables;
  private final Expression body;

  public QuantifierExpression(String quantifierName, List<ConstantExpression> boundVariables, Expression body) {
    this.quantifierName = quantifierName;
    this.boundVariables = new ArrayList<ConstantExpression>(boundVariables);
    this.body = body;
  }

  public String getQuantifierName() { return quantifierName; }

  /** The variables this quantifier binds. */
  public List<ConstantExpression> getLocallyBoundVariables() { return boundVariables; }

  public Expression getBody() { return body; }

  public Expression simplify() {
    Expression b = body.simplify();
    List<ConstantExpression> vars = new ArrayList<ConstantExpression>(boundVariables);
    while (b instanceof QuantifierExpression && ((QuantifierExpression) b).getQuantifierName().equals(quantifierName)) {
      vars.addAll(((QuantifierExpression) b).getLocallyBoundVariables());
      b = ((QuantifierExpression) b).getBody();
    }
    return create(quantifierName, vars, b);
  }

  static QuantifierExpression create(String name, List<ConstantExpression> vars, Expression body) {
    return name.equals("forall") ? new ForAllExpression(vars, body) : new QuantifierExpression(name, vars, body);
  }

  public Set<ConstantExpression> getFreeVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>(body.getFreeVariables());
    vars.removeAll(boundVariables);
    return vars;
  }

  public Set<ConstantExpression> getBoundVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>(boundVariables);
    vars.addAll(body.getBoundVariables());
    return vars;
  }

  public Expression substitute(ConstantExpression variable, Expression replacement) {
    return boundVariables.contains(variable) ? this : create(quantifierName, boundVariables, body.substitute(variable, replacement));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(").append(quantifierName);
    for (ConstantExpression a : boundVariables) { sb.append(" ").append(a); }
    return sb.append(" ").append(body).append(")").toString();
  }
}
