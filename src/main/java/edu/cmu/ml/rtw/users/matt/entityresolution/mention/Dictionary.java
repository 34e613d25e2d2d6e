package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-way map between strings and int indices.  Indices begin at 1, so 0 never names a string;
 * getNextIndex() is the index the next new string will get.  Shared by worker threads.
 */
public class Dictionary {
  private final Map<String, Integer> indices = new HashMap<String, Integer>();
  private final List<String> strings = new ArrayList<String>();

  public Dictionary() {
    strings.add(null);
  }

  /**
   * The index of the string, adding it if it is not there yet.
   */
  public synchronized int getIndex(String string) {
    Integer index = indices.get(string);
    if (index == null) {
      index = strings.size();
      indices.put(string, index);
      strings.add(string);
    }
    return index;
  }

  /**
   * The string at this index, or null if no string has it.
   */
  public synchronized String getString(int index) {
    if (index < 0 || index >= strings.size()) return null;
    return strings.get(index);
  }

  public synchronized int getNextIndex() {
    return strings.size();
  }
}
