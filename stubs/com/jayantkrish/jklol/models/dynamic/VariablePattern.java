// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.util.List;

import com.jayantkrish.jklol.models.VariableNumMap;

/** Finds groups of variables in a variable set that correspond to a set of template variables. */
public interface VariablePattern {
  List<VariableMatch> matchVariables(VariableNumMap inputVariables);

  VariableNumMap getAllMatchingVariables(VariableNumMap inputVariables);

  /** One group of matched variables and its correspondence with the template variables. */
  public static class VariableMatch {
    private final VariableNumMap matchedVariables;
    private final VariableNumMap.VariableRelabeling mappingToTemplate;

    public VariableMatch(VariableNumMap matchedVariables, VariableNumMap.VariableRelabeling mappingToTemplate) {
      this.matchedVariables = matchedVariables;
      this.mappingToTemplate = mappingToTemplate;
    }

    public VariableNumMap getMatchedVariables() { return matchedVariables; }

    public VariableNumMap.VariableRelabeling getMappingToTemplate() { return mappingToTemplate; }
  }
}
