// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.util.Arrays;

/** A discrete variable whose values are false and true. */
public class BooleanVariable extends DiscreteVariable {
  private static final long serialVersionUID = 1L;

  public BooleanVariable() { super("boolean", Arrays.asList(false, true)); }
}
