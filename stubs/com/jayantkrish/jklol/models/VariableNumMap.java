// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.util.Assignment;

/** An ordered set of variables, each with a number, a name and a type. */
public class VariableNumMap implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final VariableNumMap EMPTY = new VariableNumMap(new ArrayList<Integer>(),
      new ArrayList<String>(), new ArrayList<Variable>());

  private final SortedMap<Integer, String> names = new TreeMap<Integer, String>();
  private final SortedMap<Integer, Variable> vars = new TreeMap<Integer, Variable>();

  /** The variables list holds Variable instances. */
  public VariableNumMap(List<Integer> varNums, List<String> varNames, List<?> variables) {
    Preconditions.checkArgument(varNums.size() == varNames.size() && varNums.size() == variables.size());
    for (int i = 0; i < varNums.size(); i++) {
      names.put(varNums.get(i), varNames.get(i));
      vars.put(varNums.get(i), (Variable) variables.get(i));
    }
  }

  private VariableNumMap(SortedMap<Integer, String> names, SortedMap<Integer, Variable> vars) {
    this.names.putAll(names);
    this.vars.putAll(vars);
  }

  public static VariableNumMap singleton(int varNum, String name, Variable variable) {
    return new VariableNumMap(Arrays.asList(varNum), Arrays.asList(name), Arrays.asList(variable));
  }

  public static VariableNumMap unionAll(VariableNumMap... maps) { return unionAll(Arrays.asList(maps)); }

  public static VariableNumMap unionAll(Collection<VariableNumMap> maps) {
    VariableNumMap result = new VariableNumMap(new TreeMap<Integer, String>(), new TreeMap<Integer, Variable>());
    for (VariableNumMap map : maps) { result.names.putAll(map.names); result.vars.putAll(map.vars); }
    return result;
  }

  /** Each row of the table holds one value per variable map, in the order of varOrder. */
  public static List<Assignment> outcomeTableToAssignment(Object[][] table, List<VariableNumMap> varOrder) {
    List<Assignment> assignments = new ArrayList<Assignment>();
    for (Object[] row : table) {
      List<Assignment> parts = new ArrayList<Assignment>();
      for (int i = 0; i < varOrder.size(); i++) { parts.add(varOrder.get(i).outcomeArrayToAssignment(row[i])); }
      assignments.add(Assignment.unionAll(parts));
    }
    return assignments;
  }

  public int size() { return vars.size(); }

  public boolean contains(int varNum) { return vars.containsKey(varNum); }

  public List<Integer> getVariableNums() { return new ArrayList<Integer>(vars.keySet()); }

  public int[] getVariableNumsArray() { return Ints.toArray(vars.keySet()); }

  public List<String> getVariableNames() { return new ArrayList<String>(names.values()); }

  public List<Variable> getVariables() { return new ArrayList<Variable>(vars.values()); }

  public List<DiscreteVariable> getDiscreteVariables() {
    List<DiscreteVariable> discrete = new ArrayList<DiscreteVariable>();
    for (Variable v : vars.values()) { if (v instanceof DiscreteVariable) { discrete.add((DiscreteVariable) v); } }
    return discrete;
  }

  /** The number of values of each (discrete) variable. */
  public int[] getVariableSizes() {
    int[] sizes = new int[vars.size()];
    int i = 0;
    for (Variable v : vars.values()) { sizes[i++] = ((DiscreteVariable) v).numValues(); }
    return sizes;
  }

  public int getOnlyVariableNum() { return Iterables.getOnlyElement(vars.keySet()); }

  public Variable getOnlyVariable() { return Iterables.getOnlyElement(vars.values()); }

  public VariableNumMap getVariablesByName(String... varNames) {
    List<String> wanted = Arrays.asList(varNames);
    SortedMap<Integer, String> n = new TreeMap<Integer, String>();
    SortedMap<Integer, Variable> v = new TreeMap<Integer, Variable>();
    for (Map.Entry<Integer, String> e : names.entrySet()) {
      if (wanted.contains(e.getValue())) { n.put(e.getKey(), e.getValue()); v.put(e.getKey(), vars.get(e.getKey())); }
    }
    return new VariableNumMap(n, v);
  }

  public VariableNumMap getFirstVariables(int num) { return intersection(getVariableNums().subList(0, num)); }

  public VariableNumMap intersection(Collection<Integer> varNums) {
    SortedMap<Integer, String> n = new TreeMap<Integer, String>();
    SortedMap<Integer, Variable> v = new TreeMap<Integer, Variable>();
    for (Integer num : vars.keySet()) { if (varNums.contains(num)) { n.put(num, names.get(num)); v.put(num, vars.get(num)); } }
    return new VariableNumMap(n, v);
  }

  public VariableNumMap intersection(int... varNums) { return intersection(Ints.asList(varNums)); }

  public VariableNumMap intersection(VariableNumMap other) { return intersection(other.vars.keySet()); }

  public VariableNumMap removeAll(Collection<Integer> varNums) {
    List<Integer> kept = getVariableNums();
    kept.removeAll(varNums);
    return intersection(kept);
  }

  public VariableNumMap removeAll(VariableNumMap other) { return removeAll(other.vars.keySet()); }

  public VariableNumMap union(VariableNumMap other) { return unionAll(this, other); }

  /** Assigns the given values to the variables, in variable-number order. */
  public Assignment outcomeArrayToAssignment(Object... outcome) {
    Preconditions.checkArgument(outcome.length == vars.size(), "Wrong number of values %s for %s", outcome.length, this);
    return new Assignment(getVariableNums(), Arrays.asList(outcome));
  }


  public boolean isValidAssignment(Assignment assignment) {
    if (!assignment.containsAll(vars.keySet())) { return false; }
    for (Map.Entry<Integer, Variable> e : vars.entrySet()) {
      if (!e.getValue().canTakeValue(assignment.getValue(e.getKey()))) { return false; }
    }
    return true;
  }

  /** The value index of each discrete variable in the assignment. */
  public int[] assignmentToIntArray(Assignment assignment) {
    int[] key = new int[vars.size()];
    int i = 0;
    for (Map.Entry<Integer, Variable> e : vars.entrySet()) {
      key[i++] = ((DiscreteVariable) e.getValue()).getValueIndex(assignment.getValue(e.getKey()));
    }
    return key;
  }

  /** Values of the discrete variables for the given value indexes. */
  public Assignment intArrayToAssignment(int[] key) {
    Object[] values = new Object[key.length];
    int i = 0;
    for (Variable v : vars.values()) { values[i] = ((DiscreteVariable) v).getValue(key[i]); i++; }
    return outcomeArrayToAssignment(values);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VariableNumMap && names.equals(((VariableNumMap) o).names) && vars.equals(((VariableNumMap) o).vars);
  }

  @Override
  public int hashCode() { return names.hashCode(); }

  @Override
  public String toString() { return names.toString(); }

  /** A renumbering of variables; optionally remembers the variables it renumbers (its domain). */
  public static class VariableRelabeling implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Integer, Integer> mapping;
    private final VariableNumMap domain;

    public VariableRelabeling(Map<Integer, Integer> mapping) { this(mapping, null); }

    public VariableRelabeling(Map<Integer, Integer> mapping, VariableNumMap domain) {
      this.mapping = mapping;
      this.domain = domain;
    }

    public VariableNumMap apply(VariableNumMap input) {
      SortedMap<Integer, String> n = new TreeMap<Integer, String>();
      SortedMap<Integer, Variable> v = new TreeMap<Integer, Variable>();
      for (Integer num : input.vars.keySet()) {
        int target = mapping.containsKey(num) ? mapping.get(num) : num;
        n.put(target, input.names.get(num));
        v.put(target, input.vars.get(num));
      }
      return new VariableNumMap(n, v);
    }

    public Map<Integer, Integer> getMapping() { return mapping; }

    public VariableRelabeling inverse() {
      Map<Integer, Integer> inv = new java.util.HashMap<Integer, Integer>();
      for (Map.Entry<Integer, Integer> e : mapping.entrySet()) { inv.put(e.getValue(), e.getKey()); }
      return new VariableRelabeling(inv);
    }

    /** The domain variables that map onto the given (range) variables. */
    public VariableNumMap invert(VariableNumMap rangeVars) {
      VariableNumMap inverted = inverse().apply(rangeVars);
      return domain == null ? inverted : domain.intersection(inverted.getVariableNums());
    }
  }
}
