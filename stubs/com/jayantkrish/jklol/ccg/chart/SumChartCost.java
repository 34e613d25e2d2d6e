// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jayantkrish.jklol.models.DiscreteVariable;

/** The sum of several costs; null costs are skipped. */
public class SumChartCost implements ChartCost {
  private static final long serialVersionUID = 1L;
  private final List<ChartCost> costs;

  public SumChartCost(List<ChartCost> costs) {
    this.costs = new ArrayList<ChartCost>();
    for (ChartCost c : costs) { if (c != null) { this.costs.add(c); } }
  }

  public static SumChartCost create(ChartCost... costs) { return new SumChartCost(Arrays.asList(costs)); }

  public double apply(ChartEntry entry, int spanStart, int spanEnd, DiscreteVariable syntaxVarType) {
    double sum = 0.0;
    for (ChartCost c : costs) { sum += c.apply(entry, spanStart, spanEnd, syntaxVarType); }
    return sum;
  }
}
