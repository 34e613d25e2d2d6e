// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A function applied to arguments. */
public class ApplicationExpression extends AbstractExpression {
  private static final long serialVersionUID = 1L;
  private final Expression function;
  private final List<Expression> arguments;

  public ApplicationExpression(Expression function, List<? extends Expression> arguments) {
    this.function = function;
    this.arguments = new ArrayList<Expression>(arguments);
  }

  /** The first subexpression is the function, the rest its arguments. */
  public ApplicationExpression(List<? extends Expression> subexpressions) {
    this(subexpressions.get(0), subexpressions.subList(1, subexpressions.size()));
  }

  public Expression getFunction() { return function; }

  public List<Expression> getArguments() { return arguments; }

  public Expression simplify() {
    Expression f = function.simplify();
    List<Expression> args = new ArrayList<Expression>();
    for (Expression a : arguments) { args.add(a.simplify()); }
    if (f instanceof LambdaExpression) {
      LambdaExpression lambda = (LambdaExpression) f;
      int n = Math.min(args.size(), lambda.getArguments().size());
      Expression body = lambda.getBody();
      for (int i = 0; i < n; i++) { body = body.substitute(lambda.getArguments().get(i), args.get(i)); }
      Expression result = n < lambda.getArguments().size()
          ? new LambdaExpression(lambda.getArguments().subList(n, lambda.getArguments().size()), body) : body;
      if (n < args.size()) { result = new ApplicationExpression(result, args.subList(n, args.size())); }
      return result.simplify();
    }
    if (f instanceof ApplicationExpression) {
      List<Expression> all = new ArrayList<Expression>(((ApplicationExpression) f).getArguments());
      all.addAll(args);
      return new ApplicationExpression(((ApplicationExpression) f).getFunction(), all).simplify();
    }
    if (f instanceof ConstantExpression && CommutativeOperator.isOperator(((ConstantExpression) f).getName())) {
      return new CommutativeOperator((ConstantExpression) f, args).simplify();
    }
    return new ApplicationExpression(f, args);
  }

  public Set<ConstantExpression> getFreeVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>(function.getFreeVariables());
    for (Expression a : arguments) { vars.addAll(a.getFreeVariables()); }
    return vars;
  }

  public Set<ConstantExpression> getBoundVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>(function.getBoundVariables());
    for (Expression a : arguments) { vars.addAll(a.getBoundVariables()); }
    return vars;
  }

  public Expression substitute(ConstantExpression variable, Expression replacement) {
    List<Expression> args = new ArrayList<Expression>();
    for (Expression a : arguments) { args.add(a.substitute(variable, replacement)); }
    return new ApplicationExpression(function.substitute(variable, replacement), args);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(").append(function);
    for (Expression a : arguments) { sb.append(" ").append(a); }
    return sb.append(")").toString();
  }
}
