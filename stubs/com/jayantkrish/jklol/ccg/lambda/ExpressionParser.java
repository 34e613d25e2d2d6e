// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;

/**
 * Parses s-expressions: (lambda x y body), (exists x body), (forall x body), (and a b ...),
 * (or a b ...), (f a b ...) and constants; a double-quoted string is one constant.
 */
public class ExpressionParser<T> {
  public static ExpressionParser<Expression> lambdaCalculus() { return new ExpressionParser<Expression>(); }

  @SuppressWarnings("unchecked")
  public T parseSingleExpression(String text) {
    List<String> tokens = tokenize(text);
    int[] pos = {0};
    Expression e = parse(tokens, pos);
    Preconditions.checkArgument(pos[0] == tokens.size(), "Trailing text in expression: %s", text);
    return (T) e;
  }

  public List<T> parse(String text) {
    List<T> expressions = new ArrayList<T>();
    List<String> tokens = tokenize(text);
    int[] pos = {0};
    while (pos[0] < tokens.size()) {
      @SuppressWarnings("unchecked")
      T e = (T) parse(tokens, pos);
      expressions.add(e);
    }
    return expressions;
  }

  private static List<String> tokenize(String text) {
    List<String> tokens = new ArrayList<String>();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '(' || c == ')') {
        tokens.add(String.valueOf(c));
        i++;
      } else if (c == '"') {
        int end = text.indexOf('"', i + 1);
        Preconditions.checkArgument(end > 0, "Unterminated string in: %s", text);
        tokens.add(text.substring(i, end + 1));
        i = end + 1;
      } else {
        int start = i;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '(' && text.charAt(i) != ')') { i++; }
        tokens.add(text.substring(start, i));
      }
    }
    return tokens;
  }

  private static Expression parse(List<String> tokens, int[] pos) {
    Preconditions.checkArgument(pos[0] < tokens.size(), "Unexpected end of expression");
    String token = tokens.get(pos[0]++);
    if (!token.equals("(")) {
      Preconditions.checkArgument(!token.equals(")"), "Unexpected )");
      return new ConstantExpression(token);
    }
    List<Expression> parts = new ArrayList<Expression>();
    while (!tokens.get(pos[0]).equals(")")) {
      parts.add(parse(tokens, pos));
      Preconditions.checkArgument(pos[0] < tokens.size(), "Unbalanced parentheses");
    }
    pos[0]++;
    Preconditions.checkArgument(!parts.isEmpty(), "Empty expression");
    Expression head = parts.get(0);
    String name = head instanceof ConstantExpression ? ((ConstantExpression) head).getName() : "";
    if (name.equals("lambda") || name.equals("exists") || name.equals("forall")) {
      List<ConstantExpression> vars = new ArrayList<ConstantExpression>();
      List<Expression> ranges = new ArrayList<Expression>();
      for (Expression v : parts.subList(1, parts.size() - 1)) {
        // A forall variable may come with the set it ranges over: (x (set a b)).
        boolean ranged = v instanceof ApplicationExpression && ((ApplicationExpression) v).getArguments().size() == 1;
        vars.add((ConstantExpression) (ranged ? ((ApplicationExpression) v).getFunction() : v));
        ranges.add(ranged ? ((ApplicationExpression) v).getArguments().get(0) : null);
      }
      Expression body = parts.get(parts.size() - 1);
      if (name.equals("forall")) { return new ForAllExpression(vars, ranges, body); }
      return name.equals("lambda") ? new LambdaExpression(vars, body) : QuantifierExpression.create(name, vars, body);
    } else if (CommutativeOperator.isOperator(name)) {
      return new CommutativeOperator((ConstantExpression) head, parts.subList(1, parts.size()));
    }
    return new ApplicationExpression(parts);
  }
}
