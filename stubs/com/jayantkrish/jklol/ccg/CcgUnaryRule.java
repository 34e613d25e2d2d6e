// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

import com.jayantkrish.jklol.ccg.lambda.Expression;

/** A unary rule rewriting an input category to a result category, with a logical form. */
public class CcgUnaryRule implements Serializable {
  private static final long serialVersionUID = 1L;
  private final HeadedSyntacticCategory input;
  private final HeadedSyntacticCategory result;
  private final Expression logicalForm;

  public CcgUnaryRule(HeadedSyntacticCategory input, HeadedSyntacticCategory result, Expression logicalForm) {
    this.input = input;
    this.result = result;
    this.logicalForm = logicalForm;
  }

  public HeadedSyntacticCategory getInputSyntacticCategory() { return input; }

  public HeadedSyntacticCategory getResultSyntacticCategory() { return result; }

  public Expression getLogicalForm() { return logicalForm; }

  @Override
  public boolean equals(Object o) { return o instanceof CcgUnaryRule && toString().equals(o.toString()); }

  @Override
  public int hashCode() { return toString().hashCode(); }

  @Override
  public String toString() { return input + " " + result + "," + logicalForm; }
}
