// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.jayantkrish.jklol.util.IndexedList;

/** A variable with a finite, ordered list of values. */
public class DiscreteVariable implements Variable, Serializable {
  private static final long serialVersionUID = 1L;
  private final String name;
  private final IndexedList<Object> values;

  public DiscreteVariable(String name, Collection<?> values) {
    this.name = name;
    this.values = IndexedList.create(values);
  }

  public static DiscreteVariable sequence(String name, int size) {
    List<Integer> values = new ArrayList<Integer>();
    for (int i = 0; i < size; i++) { values.add(i); }
    return new DiscreteVariable(name, values);
  }

  public String getName() { return name; }

  public boolean canTakeValue(Object value) { return values.contains(value); }

  public int numValues() { return values.size(); }

  public Object getValue(int index) { return values.get(index); }

  public int getValueIndex(Object value) {
    int index = values.getIndex(value);
    if (index < 0) { throw new IllegalArgumentException("Invalid value for " + name + ": " + value); }
    return index;
  }

  public List<Object> getValues() { return values.items(); }

  public <T> List<T> getValuesWithCast(Class<T> clazz) {
    List<T> cast = new ArrayList<T>();
    for (Object value : values.items()) { cast.add(clazz.cast(value)); }
    return cast;
  }

  @Override
  public String toString() { return name + values; }
}
