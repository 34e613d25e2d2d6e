// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.io.Serializable;

/** A variable whose values are any instances of a class. */
public class ObjectVariable implements Variable, Serializable {
  private static final long serialVersionUID = 1L;
  private final Class<?> type;

  public ObjectVariable(Class<?> type) { this.type = type; }

  public boolean canTakeValue(Object value) { return type.isInstance(value); }

  @Override
  public String toString() { return "ObjectVariable(" + type.getSimpleName() + ")"; }
}
