// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

/** Fixed variables plus plates: templates of variables replicated once per plate value. */
public class DynamicVariableSet implements Serializable {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap fixedVariables;
  private final Map<String, DynamicVariableSet> plates;

  public DynamicVariableSet(VariableNumMap fixedVariables, Map<String, DynamicVariableSet> plates) {
    this.fixedVariables = fixedVariables;
    this.plates = new LinkedHashMap<String, DynamicVariableSet>(plates);
  }

  public VariableNumMap getFixedVariables() { return fixedVariables; }

  public DynamicVariableSet getPlate(String name) { return plates.get(name); }

  /**
   * Instantiates the plates for the given assignment: replica i of plate p gets the names
   * "p/i/name" and fresh variable numbers. Returns the variables and the flattened assignment.
   */
  public Object[] instantiate(DynamicAssignment assignment, String prefix, int[] nextVarNum) {
    List<Integer> nums = new ArrayList<Integer>();
    List<String> names = new ArrayList<String>();
    List<Variable> vars = new ArrayList<Variable>();
    List<Integer> valueNums = new ArrayList<Integer>();
    List<Object> values = new ArrayList<Object>();
    List<Integer> fixedNums = fixedVariables.getVariableNums();
    for (int i = 0; i < fixedNums.size(); i++) {
      int num = prefix.length() == 0 ? fixedNums.get(i) : nextVarNum[0]++;
      nums.add(num);
      names.add(prefix + fixedVariables.getVariableNames().get(i));
      vars.add(fixedVariables.getVariables().get(i));
      if (assignment.getFixedAssignment().contains(fixedNums.get(i))) {
        valueNums.add(num);
        values.add(assignment.getFixedAssignment().getValue(fixedNums.get(i)));
      }
    }
    VariableNumMap all = new VariableNumMap(nums, names, vars);
    Assignment allValues = new Assignment(valueNums, values);
    for (Map.Entry<String, DynamicVariableSet> plate : plates.entrySet()) {
      List<DynamicAssignment> replicas = assignment.getPlateValue(plate.getKey());
      for (int i = 0; i < replicas.size(); i++) {
        Object[] sub = plate.getValue().instantiate(replicas.get(i), prefix + plate.getKey() + "/" + i + "/", nextVarNum);
        all = all.union((VariableNumMap) sub[0]);
        allValues = allValues.union((Assignment) sub[1]);
      }
    }
    return new Object[] {all, allValues};
  }

  @Override
  public String toString() { return fixedVariables + " plates " + Arrays.asList(plates.keySet()); }
}
