// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.inference;

import com.jayantkrish.jklol.models.FactorGraph;

/** Computes (max-)marginals of a factor graph. */
public interface MarginalCalculator {
  MarginalSet computeMarginals(FactorGraph factorGraph);

  MaxMarginalSet computeMaxMarginals(FactorGraph factorGraph);

  /** Thrown when every assignment of a factor graph has probability zero. */
  public static class ZeroProbabilityError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ZeroProbabilityError() { super("All assignments have zero probability"); }
  }
}
