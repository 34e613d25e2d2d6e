// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lambda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** A constant or variable name. */
public class ConstantExpression extends AbstractExpression {
  private static final long serialVersionUID = 1L;
  private static final AtomicLong NEXT_ID = new AtomicLong();
  private final String name;

  public ConstantExpression(String name) { this.name = name; }

  /** Variables with names not used elsewhere. */
  public static List<ConstantExpression> generateUniqueVariables(int num) {
    List<ConstantExpression> vars = new ArrayList<ConstantExpression>();
    for (int i = 0; i < num; i++) { vars.add(new ConstantExpression("var" + NEXT_ID.incrementAndGet())); }
    return vars;
  }

  public String getName() { return name; }

  public Expression simplify() { return this; }

  public Set<ConstantExpression> getFreeVariables() { return Collections.singleton(this); }

  public Set<ConstantExpression> getBoundVariables() { return Collections.emptySet(); }

  public Expression substitute(ConstantExpression variable, Expression replacement) {
    return variable.getName().equals(name) ? replacement : this;
  }

  @Override
  public String toString() { return name; }
}
