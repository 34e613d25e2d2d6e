// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.util.Assignment;

/** Receives progress reports and timings from training and parsing. */
public interface LogFunction {
  void log(Assignment example, FactorGraph graph);

  void log(long iterationNum, int exampleNum, Assignment example, FactorGraph graph);

  void notifyIterationStart(long iteration);

  void notifyIterationEnd(long iteration);

  void logStatistic(long iteration, String statisticName, Object value);

  void startTimer(String timerName);

  double stopTimer(String timerName);

  void printTimeStatistics();
}
