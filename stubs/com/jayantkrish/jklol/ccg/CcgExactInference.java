// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.training.LogFunction;

/** Exact (chart) inference with a time limit, a chart size limit and a thread count. */
public class CcgExactInference implements CcgInference {
  private final ChartCost searchFilter;
  private final long maxParseTimeMillis;
  private final int maxChartSize;
  private final int numThreads;

  public CcgExactInference(ChartCost searchFilter, long maxParseTimeMillis, int maxChartSize, int numThreads) {
    this.searchFilter = searchFilter;
    this.maxParseTimeMillis = maxParseTimeMillis;
    this.maxChartSize = maxChartSize;
    this.numThreads = numThreads;
  }

  public CcgParse getBestParse(CcgParser parser, SupertaggedSentence sentence, ChartCost chartFilter, LogFunction log) {
    return parser.parse(sentence, SumChartCost.create(searchFilter, chartFilter), log, maxParseTimeMillis, maxChartSize, numThreads);
  }
}
