// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

/** The type of a random variable: the set of values it can take. */
public interface Variable {
  boolean canTakeValue(Object value);
}
