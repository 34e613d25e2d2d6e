// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.io.Serializable;

/** A family of models indexed by parameters. */
public interface ParametricFamily<T> extends Serializable {
  SufficientStatistics getNewSufficientStatistics();

  T getModelFromParameters(SufficientStatistics parameters);

  String getParameterDescription(SufficientStatistics parameters);

  String getParameterDescription(SufficientStatistics parameters, int numFeatures);
}
