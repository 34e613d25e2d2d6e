// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;

/** Copies a template factor onto every match of a variable pattern. */
public class ReplicatedFactor implements PlateFactor {
  private final Factor factor;
  private final VariablePattern pattern;

  public ReplicatedFactor(Factor factor, VariablePattern pattern) {
    this.factor = factor;
    this.pattern = pattern;
  }

  public List<Factor> instantiateFactors(VariableNumMap variables) {
    List<Factor> factors = new ArrayList<Factor>();
    for (VariablePattern.VariableMatch match : pattern.matchVariables(variables)) {
      factors.add(factor.relabelVariables(match.getMappingToTemplate().inverse()));
    }
    return factors;
  }

  public Factor getFactor() { return factor; }

}
