// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.optimization;

import edu.cmu.lti.algorithm.container.VectorD;
import edu.cmu.lti.algorithm.container.VectorS;

/** A linear model: named parameters and their weights. */
public abstract class AModel {
    public VectorS param_names_ = new VectorS();
    public VectorD param_weights_ = new VectorD();
}
