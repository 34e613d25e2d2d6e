// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.data;

import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.util.IoUtils;

/** A format with one object per (non-blank) line. */
public abstract class LineDataFormat<T> implements DataFormat<T> {
  public List<T> parseFromFile(String filename) {
    List<T> items = new ArrayList<T>();
    for (String line : IoUtils.readLines(filename)) {
      if (line.trim().length() > 0) { items.add(parseFrom(line)); }
    }
    return items;
  }
}
