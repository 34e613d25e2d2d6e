// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.data;

import java.util.List;

/** Parses objects from their text form. */
public interface DataFormat<T> {
  T parseFrom(String item);

  List<T> parseFromFile(String filename);
}
