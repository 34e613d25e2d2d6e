// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedList<T> implements Iterable<T>, Serializable {
  private static final long serialVersionUID = 1L;
  private final List<T> items = new ArrayList<T>();
  private final Map<T, Integer> indexes = new HashMap<T, Integer>();

  public IndexedList() {}

  public IndexedList(Collection<? extends T> items) { addAll(items); }

  public static <T> IndexedList<T> create() { return new IndexedList<T>(); }

  public static <T> IndexedList<T> create(Collection<? extends T> items) { return new IndexedList<T>(items); }

  public int add(T item) {
    Integer i = indexes.get(item);
    if (i == null) { i = items.size(); items.add(item); indexes.put(item, i); }
    return i;
  }

  public void addAll(Collection<? extends T> toAdd) { for (T t : toAdd) { add(t); } }

  public boolean contains(T item) { return indexes.containsKey(item); }

  public T get(int index) { return items.get(index); }

  /** Returns -1 if the item is not in the list. */
  public int getIndex(Object item) { Integer i = indexes.get(item); return i == null ? -1 : i; }

  public List<T> items() { return items; }

  public int size() { return items.size(); }

  public java.util.Iterator<T> iterator() { return items.iterator(); }

  @Override
  public String toString() { return items.toString(); }
}
