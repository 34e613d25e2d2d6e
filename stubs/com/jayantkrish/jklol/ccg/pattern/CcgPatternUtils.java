// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.pattern;

import java.util.ArrayList;
import java.util.List;

public class CcgPatternUtils {
  /** One pattern per non-empty line (see CcgPattern). */
  public static List<CcgPattern> parseFrom(String text) {
    List<CcgPattern> patterns = new ArrayList<CcgPattern>();
    for (String line : text.split("\n")) {
      if (line.trim().length() > 0) { patterns.add(new CcgPattern(line.trim())); }
    }
    return patterns;
  }
}
