// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.preprocessing;

import java.io.Serializable;
import java.util.Map;

/** Maps an item to named feature values. */
public interface FeatureGenerator<A, B> extends Serializable {
  Map<B, Double> generateFeatures(A item);
}
