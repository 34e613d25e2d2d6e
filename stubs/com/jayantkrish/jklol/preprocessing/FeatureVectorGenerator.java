// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.preprocessing;

import java.io.Serializable;

import com.google.common.base.Function;
import com.jayantkrish.jklol.tensor.Tensor;

/** Maps an item to a feature vector (a one-dimensional tensor). */
public interface FeatureVectorGenerator<T> extends Function<T, Tensor>, Serializable {
  int getNumberOfFeatures();
}
