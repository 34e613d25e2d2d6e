// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.util.List;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;

/** Creates factors over the variables of an instantiated dynamic factor graph. */
public interface PlateFactor {
  List<Factor> instantiateFactors(VariableNumMap variables);

  Factor getFactor();
}
