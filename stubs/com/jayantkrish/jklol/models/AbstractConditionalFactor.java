// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

/** A factor that is only usable once conditioned on some of its variables. */
public abstract class AbstractConditionalFactor extends AbstractFactor {
  private static final long serialVersionUID = 1L;

  public AbstractConditionalFactor(VariableNumMap vars) { super(vars); }
}
