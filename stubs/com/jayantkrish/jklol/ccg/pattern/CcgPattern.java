// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.pattern;

import java.util.Collections;
import java.util.List;

import com.jayantkrish.jklol.ccg.CcgParse;

/**
 * A pattern over CCG parses. Stand-in: the pattern text is kept but the pattern language is not
 * implemented, so match returns the parse itself.
 */
public class CcgPattern {
  private final String text;

  public CcgPattern(String text) { this.text = text; }

  public String getText() { return text; }

  public List<CcgParse> match(CcgParse parse) { return Collections.singletonList(parse); }

  @Override
  public String toString() { return text; }
}
