// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.io.Serializable;

/** A vector of parameters (or of their gradient) for a parametric family. */
public interface SufficientStatistics extends Serializable {
  void increment(SufficientStatistics other, double multiplier);

  void increment(double amount);

  void multiply(double amount);

  /** Adds Gaussian noise with the given standard deviation to every parameter. */
  void perturb(double stddev);

  SufficientStatistics duplicate();

  ListSufficientStatistics coerceToList();
}
