// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.SyntacticCategory;
import com.jayantkrish.jklol.models.DiscreteVariable;

/** Keeps only entries whose span and category agree with a given syntactic tree. */
public class SyntacticChartCost implements ChartCost {
  private static final long serialVersionUID = 1L;
  private final Map<String, Set<SyntacticCategory>> spanCategories;

  private SyntacticChartCost(Map<String, Set<SyntacticCategory>> spanCategories) { this.spanCategories = spanCategories; }

  public static SyntacticChartCost createAgreementCost(CcgSyntaxTree tree) {
    Map<String, Set<SyntacticCategory>> spans = new HashMap<String, Set<SyntacticCategory>>();
    addSpans(tree, spans);
    return new SyntacticChartCost(spans);
  }

  /** Each span gets the categories of its tree nodes (several where unary rules apply). */
  private static void addSpans(CcgSyntaxTree tree, Map<String, Set<SyntacticCategory>> spans) {
    if (tree == null) { return; }
    String key = tree.getSpanStart() + "," + tree.getSpanEnd();
    if (!spans.containsKey(key)) { spans.put(key, new HashSet<SyntacticCategory>()); }
    spans.get(key).add(tree.getRootSyntax());
    addSpans(tree.getLeft(), spans);
    addSpans(tree.getRight(), spans);
  }

  public double apply(ChartEntry entry, int spanStart, int spanEnd, DiscreteVariable syntaxVarType) {
    Set<SyntacticCategory> expected = spanCategories.get(spanStart + "," + spanEnd);
    if (expected == null) { return Double.NEGATIVE_INFINITY; }
    return expected.contains(entry.getHeadedSyntax().getSyntax()) ? 0.0 : Double.NEGATIVE_INFINITY;
  }
}
