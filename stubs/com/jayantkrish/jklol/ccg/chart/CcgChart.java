// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.util.List;

import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;

/** Chart entries (with probabilities) for each span of a sentence. */
public interface CcgChart {
  List<String> getWords();

  List<String> getPosTags();

  /** The number of words. */
  int size();

  void addChartEntryForSpan(ChartEntry entry, double probability, int spanStart, int spanEnd, DiscreteVariable syntaxVarType);

  void doneAddingChartEntriesForSpan(int spanStart, int spanEnd);

  int getNumChartEntriesForSpan(int spanStart, int spanEnd);

  /** The entries of the span, best first once the span is done. */
  List<ChartEntry> getChartEntriesForSpan(int spanStart, int spanEnd);

  DiscreteFactor getSyntaxDistribution();

  void setSyntaxDistribution(DiscreteFactor syntaxDistribution);

  /** Entries get their weight multiplied by exp(filter cost); a null filter keeps all. */
  void setEntryFilter(ChartCost filter);

  void setFinishedParsing(boolean finished);

  boolean isFinishedParsing();

  CcgParse decodeBestParse(CcgParser parser);

  CcgParse decodeBestParseForSubspan(int spanStart, int spanEnd, CcgParser parser);

  List<CcgParse> decodeBestParsesForSpan(int spanStart, int spanEnd, int numParses, CcgParser parser);

  List<CcgParse> decodeBestParsesForSubspan(int spanStart, int spanEnd, int numParses, CcgParser parser);
}
