// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A function of its argument variables. */
public class LambdaExpression extends AbstractExpression {
  private static final long serialVersionUID = 1L;
  private final List<ConstantExpression> arguments;
  private final Expression body;

  public LambdaExpression(List<ConstantExpression> arguments, Expression body) {
    this.arguments = new ArrayList<ConstantExpression>(arguments);
    this.body = body;
  }

  public List<ConstantExpression> getArguments() { return arguments; }

  public Expression getBody() { return body; }

  public Expression simplify() {
    Expression b = body.simplify();
    if (b instanceof LambdaExpression) {
      List<ConstantExpression> all = new ArrayList<ConstantExpression>(arguments);
      all.addAll(((LambdaExpression) b).getArguments());
      return new LambdaExpression(all, ((LambdaExpression) b).getBody());
    }
    return new LambdaExpression(arguments, b);
  }

  public Set<ConstantExpression> getFreeVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>(body.getFreeVariables());
    vars.removeAll(arguments);
    return vars;
  }

  public Set<ConstantExpression> getBoundVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>(arguments);
    vars.addAll(body.getBoundVariables());
    return vars;
  }

  public Expression substitute(ConstantExpression variable, Expression replacement) {
    return arguments.contains(variable) ? this : new LambdaExpression(arguments, body.substitute(variable, replacement));
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(lambda");
    for (ConstantExpression a : arguments) { sb.append(" ").append(a); }
    return sb.append(" ").append(body).append(")").toString();
  }
}
