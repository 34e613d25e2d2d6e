// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.tensor;

import java.io.Serializable;

public interface TensorFactory extends Serializable {
  TensorBuilder getBuilder(int[] dimensionNumbers, int[] dimensionSizes);
}
