// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;

/** A chart keeping the beamSize best entries of each span. */
public class CcgBeamSearchChart extends AbstractCcgChart {
  public CcgBeamSearchChart(SupertaggedSentence sentence, int maxChartSize, int beamSize) {
    super(sentence, maxChartSize, beamSize);
  }
}
