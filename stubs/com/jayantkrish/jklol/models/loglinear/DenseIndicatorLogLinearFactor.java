// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.loglinear;

import com.jayantkrish.jklol.models.VariableNumMap;

/** One indicator feature (and parameter) per assignment of the variables. */
public class DenseIndicatorLogLinearFactor extends IndicatorLogLinearFactor {
  private static final long serialVersionUID = 1L;

  public DenseIndicatorLogLinearFactor(VariableNumMap vars, boolean allowZeroProbabilities) { super(vars, null); }
}
