// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.io.Serializable;

import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;

/**
 * An entry of a chart: a category over a span, its head assignments and filled dependencies
 * (encoded as longs by CcgParser), and for nonterminals the spans of its children.
 */
public class ChartEntry implements Serializable {
  private static final long serialVersionUID = 1L;
  private final HeadedSyntacticCategory syntax;
  private final CcgCategory lexiconEntry;
  private final long[] assignments;
  private final long[] dependencies;
  private final int leftSpanStart;
  private final int leftSpanEnd;
  private final int rightSpanStart;
  private final int rightSpanEnd;

  public ChartEntry(HeadedSyntacticCategory syntax, CcgCategory lexiconEntry, long[] assignments, long[] dependencies,
      int leftSpanStart, int leftSpanEnd, int rightSpanStart, int rightSpanEnd) {
    this.syntax = syntax;
    this.lexiconEntry = lexiconEntry;
    this.assignments = assignments;
    this.dependencies = dependencies;
    this.leftSpanStart = leftSpanStart;
    this.leftSpanEnd = leftSpanEnd;
    this.rightSpanStart = rightSpanStart;
    this.rightSpanEnd = rightSpanEnd;
  }

  public HeadedSyntacticCategory getHeadedSyntax() { return syntax; }

  /** The lexicon category of a terminal entry, or null. */
  public CcgCategory getLexiconEntry() { return lexiconEntry; }

  public boolean isTerminal() { return lexiconEntry != null; }

  public long[] getAssignments() { return assignments; }

  public long[] getDependencies() { return dependencies; }

  public int getLeftSpanStart() { return leftSpanStart; }

  public int getLeftSpanEnd() { return leftSpanEnd; }

  public int getRightSpanStart() { return rightSpanStart; }

  public int getRightSpanEnd() { return rightSpanEnd; }
}
