// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

import java.io.Serializable;

public abstract class Mapper<A, B> implements Serializable {
  private static final long serialVersionUID = 1L;

  public abstract B map(A item);
}
