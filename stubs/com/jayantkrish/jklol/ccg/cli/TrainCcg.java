// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.cli;

import java.util.HashMap;
import java.util.Map;

import com.jayantkrish.jklol.util.IoUtils;

public class TrainCcg {
  /** Reads lines "ccgbankCategory headedCategory" (whitespace-separated) into a map. */
  public static Map<String, String> readSyntaxMap(String filename) {
    Map<String, String> map = new HashMap<String, String>();
    for (String line : IoUtils.readLines(filename)) {
      String[] parts = line.trim().split("\\s+");
      if (parts.length >= 2) { map.put(parts[0], parts[1]); }
    }
    return map;
  }
}
