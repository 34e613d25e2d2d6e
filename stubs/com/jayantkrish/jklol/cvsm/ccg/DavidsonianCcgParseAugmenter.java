// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cvsm.ccg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.base.Joiner;
import com.jayantkrish.jklol.ccg.Combinator;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.CommutativeOperator;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lambda.QuantifierExpression;

/**
 * Gives each terminal a neo-Davidsonian logical form built from its category: for a category with
 * k arguments and predicate p, (lambda $1 ... $k e0 (exists e2 e1 (and (p e0) ($1 e2) (p:1 e0 e2) ...))), each entity
 * named by its head variable.
 * (Stand-in: the library's exact form may differ.)
 */
public class DavidsonianCcgParseAugmenter extends TerminalAugmenter {
  private final String predicateFormat;

  public DavidsonianCcgParseAugmenter(String predicateFormat) { this.predicateFormat = predicateFormat; }

  Expression logicalFormFor(HeadedSyntacticCategory syntax, List<String> words) {
    return logicalFormFromSyntacticCategory(syntax, String.format(predicateFormat, Joiner.on("_").join(words)));
  }

  public static Expression logicalFormFromSyntacticCategory(HeadedSyntacticCategory syntax, String predicate) {
    int numArgs = 0;
    for (HeadedSyntacticCategory c = syntax; !c.isAtomic(); c = c.getReturnType()) { numArgs++; }
    List<ConstantExpression> lambdaArgs = new ArrayList<ConstantExpression>();
    List<ConstantExpression> bound = new ArrayList<ConstantExpression>();
    // Each entity is named by its head variable in the category (e0 the head, e2 the object of
    // ((S{0}\NP{1}){0}/NP{2}){0}), as callers add clauses over "e" + variable number.
    ConstantExpression x = new ConstantExpression("e" + syntax.getHeadVariable());
    List<Expression> clauses = new ArrayList<Expression>();
    clauses.add(new ApplicationExpression(new ConstantExpression(predicate), Arrays.asList(x)));
    HeadedSyntacticCategory c = syntax;
    for (int i = 1; i <= numArgs; i++, c = c.getReturnType()) {
      ConstantExpression f = new ConstantExpression("$" + i);
      ConstantExpression y = new ConstantExpression("e" + c.getArgumentType().getHeadVariable());
      lambdaArgs.add(f);
      bound.add(y);
      clauses.add(new ApplicationExpression(f, Arrays.asList(y)));
      clauses.add(new ApplicationExpression(new ConstantExpression(predicate + ":" + i), Arrays.<Expression>asList(x, y)));
    }
    lambdaArgs.add(x);
    Expression body = clauses.size() == 1 ? clauses.get(0) : new CommutativeOperator(new ConstantExpression("and"), clauses);
    if (!bound.isEmpty()) { body = new QuantifierExpression("exists", bound, body); }
    return new LambdaExpression(lambdaArgs, body);
  }

  /** Application applies the function side to the argument side; other rules keep the left side. */
  public static LambdaExpression logicalFormFromBinaryRule(HeadedSyntacticCategory left, HeadedSyntacticCategory right,
      HeadedSyntacticCategory parent, Combinator.Type type) {
    ConstantExpression l = new ConstantExpression("$L");
    ConstantExpression r = new ConstantExpression("$R");
    Expression body;
    if (type == Combinator.Type.FORWARD_APPLICATION) {
      body = new ApplicationExpression(l, Arrays.asList(r));
    } else if (type == Combinator.Type.BACKWARD_APPLICATION) {
      body = new ApplicationExpression(r, Arrays.asList(l));
    } else {
      body = l;
    }
    return new LambdaExpression(Arrays.asList(l, r), body);
  }

  /** The identity: unary rules keep the logical form. */
  public static LambdaExpression logicalFormFromUnaryRule(HeadedSyntacticCategory input, HeadedSyntacticCategory result) {
    ConstantExpression a = new ConstantExpression("$1");
    return new LambdaExpression(Arrays.asList(a), a);
  }
}
