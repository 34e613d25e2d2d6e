// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import com.google.common.collect.Iterables;
import com.jayantkrish.jklol.models.VariableNumMap;

/** Values for a set of variables, keyed by variable number. */
public class Assignment implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final Assignment EMPTY = new Assignment(new TreeMap<Integer, Object>());

  private final SortedMap<Integer, Object> values;

  public Assignment(List<Integer> varNums, List<?> values) {
    this.values = new TreeMap<Integer, Object>();
    for (int i = 0; i < varNums.size(); i++) { this.values.put(varNums.get(i), values.get(i)); }
  }

  private Assignment(SortedMap<Integer, Object> values) { this.values = values; }

  public static Assignment unionAll(Assignment... assignments) {
    SortedMap<Integer, Object> all = new TreeMap<Integer, Object>();
    for (Assignment a : assignments) { all.putAll(a.values); }
    return new Assignment(all);
  }

  public static Assignment unionAll(Collection<Assignment> assignments) {
    return unionAll(assignments.toArray(new Assignment[0]));
  }

  public int size() { return values.size(); }

  public boolean contains(int varNum) { return values.containsKey(varNum); }

  public boolean containsAll(Collection<Integer> varNums) { return values.keySet().containsAll(varNums); }

  public List<Integer> getVariableNums() { return new ArrayList<Integer>(values.keySet()); }

  public int[] getVariableNumsArray() {
    int[] nums = new int[values.size()];
    Iterator<Integer> iter = values.keySet().iterator();
    for (int i = 0; i < nums.length; i++) { nums[i] = iter.next(); }
    return nums;
  }

  public List<Object> getValues() { return new ArrayList<Object>(values.values()); }

  @SuppressWarnings("unchecked")
  public <T> T getValue(int varNum) { return (T) values.get(varNum); }

  @SuppressWarnings("unchecked")
  public <T> T getOnlyValue() { return (T) Iterables.getOnlyElement(values.values()); }

  public Assignment intersection(Collection<Integer> varNums) {
    SortedMap<Integer, Object> kept = new TreeMap<Integer, Object>();
    for (Map.Entry<Integer, Object> e : values.entrySet()) { if (varNums.contains(e.getKey())) { kept.put(e.getKey(), e.getValue()); } }
    return new Assignment(kept);
  }

  public Assignment intersection(VariableNumMap vars) { return intersection(vars.getVariableNums()); }

  public Assignment removeAll(Collection<Integer> varNums) {
    SortedMap<Integer, Object> kept = new TreeMap<Integer, Object>(values);
    kept.keySet().removeAll(varNums);
    return new Assignment(kept);
  }

  public Assignment union(Assignment other) { return unionAll(this, other); }

  @Override
  public boolean equals(Object o) { return o instanceof Assignment && values.equals(((Assignment) o).values); }

  @Override
  public int hashCode() { return values.hashCode(); }

  @Override
  public String toString() { return values.toString(); }
}
