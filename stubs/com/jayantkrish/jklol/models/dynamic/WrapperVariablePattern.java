// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.models.VariableNumMap;

/** Matches exactly the given variables (by number), once. */
public class WrapperVariablePattern implements VariablePattern {
  private final VariableNumMap variables;

  public WrapperVariablePattern(VariableNumMap variables) { this.variables = variables; }

  public List<VariableMatch> matchVariables(VariableNumMap inputVariables) {
    VariableNumMap matched = inputVariables.intersection(variables);
    if (matched.size() != variables.size()) { return Collections.emptyList(); }
    Map<Integer, Integer> identity = new HashMap<Integer, Integer>();
    for (int num : matched.getVariableNums()) { identity.put(num, num); }
    return Collections.singletonList(new VariableMatch(matched, new VariableNumMap.VariableRelabeling(identity, matched)));
  }

  public VariableNumMap getAllMatchingVariables(VariableNumMap inputVariables) { return inputVariables.intersection(variables); }
}
