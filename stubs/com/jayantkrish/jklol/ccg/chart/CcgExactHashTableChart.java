// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;

/** A chart keeping every entry of each span (up to the total size limit). */
public class CcgExactHashTableChart extends AbstractCcgChart {
  public CcgExactHashTableChart(SupertaggedSentence sentence, int maxChartSize) {
    super(sentence, maxChartSize, Integer.MAX_VALUE);
  }
}
