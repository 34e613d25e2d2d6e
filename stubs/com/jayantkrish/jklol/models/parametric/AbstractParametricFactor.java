// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import com.jayantkrish.jklol.models.VariableNumMap;

public abstract class AbstractParametricFactor implements ParametricFactor {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap vars;

  public AbstractParametricFactor(VariableNumMap vars) { this.vars = vars; }

  public VariableNumMap getVars() { return vars; }

  public String getParameterDescription(SufficientStatistics parameters) { return getParameterDescription(parameters, -1); }
}
