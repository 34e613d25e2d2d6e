// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.util.ArrayList;
import java.util.List;

/** Splits lexicon and rule lines: comma-separated, double quotes group text, ~" is a literal quote. */
class CsvParser {
  static List<String> split(String line) {
    List<String> fields = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '~' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
        sb.append('"');
        i++;
      } else if (c == '"') {
        quoted = !quoted;
      } else if (c == ',' && !quoted) {
        fields.add(sb.toString());
        sb.setLength(0);
      } else {
        sb.append(c);
      }
    }
    fields.add(sb.toString());
    return fields;
  }
}
