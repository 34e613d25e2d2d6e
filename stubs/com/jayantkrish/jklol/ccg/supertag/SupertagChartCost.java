// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.supertag;

import java.util.List;

import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.models.DiscreteVariable;

/** Allows only the supertagged categories (up to variable numbering) as the lexicon categories of single words (log-space cost). */
public class SupertagChartCost implements ChartCost {
  private static final long serialVersionUID = 1L;
  private final List<List<HeadedSyntacticCategory>> supertags;

  public SupertagChartCost(List<List<HeadedSyntacticCategory>> supertags) { this.supertags = supertags; }

  public double apply(ChartEntry entry, int spanStart, int spanEnd, DiscreteVariable syntaxVarType) {
    if (spanStart != spanEnd || !entry.isTerminal() || spanStart >= supertags.size() || supertags.get(spanStart).isEmpty()) {
      return 0.0;
    }
    HeadedSyntacticCategory category = entry.getLexiconEntry().getSyntax();
    for (HeadedSyntacticCategory supertag : supertags.get(spanStart)) {
      if (supertag.getCanonicalForm().equals(category.getCanonicalForm())) { return 0.0; }
    }
    return Double.NEGATIVE_INFINITY;
  }
}
