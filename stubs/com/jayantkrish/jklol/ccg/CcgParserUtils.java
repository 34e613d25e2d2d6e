// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.util.ArrayList;
import java.util.List;

import com.jayantkrish.jklol.ccg.chart.CcgChart;
import com.jayantkrish.jklol.models.DiscreteVariable;

public class CcgParserUtils {
  /**
   * The examples whose every word has some lexicon entry in the parser. (Stand-in: the library
   * checks that the parser can reproduce each example's tree.)
   */
  public static <T extends CcgExample> List<T> filterExampleCollection(CcgParser parser, List<T> examples) {
    List<T> kept = new ArrayList<T>();
    for (T example : examples) {
      boolean covered = true;
      for (String word : example.getSentence().getWords()) {
        covered &= !parser.getLexicon().getLexiconEntries(java.util.Arrays.asList(word)).isEmpty();
      }
      if (covered) { kept.add(example); }
    }
    return kept;
  }

  /** Prints which spans of the expected tree have no chart entries. */
  public static void analyzeParseFailure(CcgSyntaxTree tree, CcgChart chart, DiscreteVariable syntaxVarType,
      String message, int depth) {
    if (tree == null) { return; }
    if (chart.getNumChartEntriesForSpan(tree.getSpanStart(), tree.getSpanEnd()) == 0) {
      System.out.println(message + ": no entries for span " + tree.getSpanStart() + "-" + tree.getSpanEnd() + " "
          + tree.getRootSyntax() + " (depth " + depth + ")");
    }
    analyzeParseFailure(tree.getLeft(), chart, syntaxVarType, message, depth + 1);
    analyzeParseFailure(tree.getRight(), chart, syntaxVarType, message, depth + 1);
  }
}
