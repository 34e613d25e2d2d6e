// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicVariableSet;
import com.jayantkrish.jklol.models.dynamic.PlateFactor;
import com.jayantkrish.jklol.models.dynamic.ReplicatedFactor;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.models.dynamic.WrapperVariablePattern;

/** Collects variables, plates and (parametric or constant) factors into a ParametricFactorGraph. */
public class ParametricFactorGraphBuilder {
  private VariableNumMap variables = VariableNumMap.EMPTY;
  private final Map<String, DynamicVariableSet> plates = new LinkedHashMap<String, DynamicVariableSet>();
  private final List<PlateFactor> constantFactors = new ArrayList<PlateFactor>();
  private final List<String> factorNames = new ArrayList<String>();
  private final List<ParametricFactor> factors = new ArrayList<ParametricFactor>();
  private final List<VariablePattern> patterns = new ArrayList<VariablePattern>();
  private int nextVarNum = 0;

  public void addVariable(String name, Variable variable) {
    variables = variables.union(VariableNumMap.singleton(nextVarNum++, name, variable));
  }

  /**
   * In this stub, maxReplications is ignored and the plate is stored with no replication limit,
   * unlike jklol, where the plate is added to the DynamicVariableSet together with its maximum
   * number of replications.
   */
  public void addPlate(String plateName, VariableNumMap plateVariables, int maxReplications) {
    plates.put(plateName, new DynamicVariableSet(plateVariables, new LinkedHashMap<String, DynamicVariableSet>()));
  }

  public void addConstantFactor(String name, Factor factor) {
    constantFactors.add(new ReplicatedFactor(factor, new WrapperVariablePattern(factor.getVars())));
  }

  public void addConstantFactor(String name, PlateFactor factor) { constantFactors.add(factor); }

  public void addFactor(String name, ParametricFactor factor, VariablePattern pattern) {
    factorNames.add(name);
    factors.add(factor);
    patterns.add(pattern);
  }

  public void addUnreplicatedFactor(String name, ParametricFactor factor) {
    addFactor(name, factor, new WrapperVariablePattern(factor.getVars()));
  }

  public VariableNumMap getVariables() { return variables; }

  public ParametricFactorGraph build() {
    return new ParametricFactorGraph(new DynamicVariableSet(variables, plates), constantFactors, factors, patterns,
        factorNames);
  }

  @Override
  public String toString() { return variables + " " + Arrays.asList(factorNames); }
}
