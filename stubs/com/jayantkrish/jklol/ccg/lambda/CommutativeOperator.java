// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** "and" or "or" over any number of arguments. */
public class CommutativeOperator extends AbstractExpression {
  private static final long serialVersionUID = 1L;
  private final ConstantExpression operator;
  private final List<Expression> arguments;

  public CommutativeOperator(ConstantExpression operator, List<? extends Expression> arguments) {
    this.operator = operator;
    this.arguments = new ArrayList<Expression>(arguments);
  }

  static boolean isOperator(String name) { return name.equals("and") || name.equals("or"); }


  public String getOperatorName() { return operator.getName(); }

  public List<Expression> getArguments() { return arguments; }

  /** Flattens nested uses of the same operator; existential quantifiers inside "and" move outside it. */
  public Expression simplify() {
    List<Expression> args = new ArrayList<Expression>();
    List<ConstantExpression> lifted = new ArrayList<ConstantExpression>();
    List<Expression> todo = new ArrayList<Expression>();
    for (Expression a : arguments) { todo.add(a.simplify()); }
    while (!todo.isEmpty()) {
      Expression a = todo.remove(0);
      if (a instanceof CommutativeOperator && ((CommutativeOperator) a).getOperatorName().equals(getOperatorName())) {
        todo.addAll(0, ((CommutativeOperator) a).getArguments());
      } else if (getOperatorName().equals("and") && a instanceof QuantifierExpression
          && ((QuantifierExpression) a).getQuantifierName().equals("exists")) {
        lifted.addAll(((QuantifierExpression) a).getLocallyBoundVariables());
        todo.add(0, ((QuantifierExpression) a).getBody());
      } else {
        args.add(a);
      }
    }
    Expression result = args.size() == 1 ? args.get(0) : new CommutativeOperator(operator, args);
    return lifted.isEmpty() ? result : new QuantifierExpression("exists", lifted, result);
  }

  public Set<ConstantExpression> getFreeVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>();
    for (Expression a : arguments) { vars.addAll(a.getFreeVariables()); }
    return vars;
  }

  public Set<ConstantExpression> getBoundVariables() {
    Set<ConstantExpression> vars = new LinkedHashSet<ConstantExpression>();
    for (Expression a : arguments) { vars.addAll(a.getBoundVariables()); }
    return vars;
  }

  public Expression substitute(ConstantExpression variable, Expression replacement) {
    List<Expression> args = new ArrayList<Expression>();
    for (Expression a : arguments) { args.add(a.substitute(variable, replacement)); }
    return new CommutativeOperator(operator, args);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(").append(operator);
    for (Expression a : arguments) { sb.append(" ").append(a); }
    return sb.append(")").toString();
  }
}
