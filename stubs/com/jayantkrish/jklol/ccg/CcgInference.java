// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.training.LogFunction;

/** Finds the best parse of a sentence. */
public interface CcgInference {
  CcgParse getBestParse(CcgParser parser, SupertaggedSentence sentence, ChartCost chartFilter, LogFunction log);
}
