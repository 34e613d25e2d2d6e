// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.util.Assignment;

/** Discards everything. */
public class NullLogFunction implements LogFunction {
  public void log(Assignment example, FactorGraph graph) {}

  public void log(long iterationNum, int exampleNum, Assignment example, FactorGraph graph) {}

  public void notifyIterationStart(long iteration) {}

  public void notifyIterationEnd(long iteration) {}

  public void logStatistic(long iteration, String statisticName, Object value) {}

  public void startTimer(String timerName) {}

  public double stopTimer(String timerName) { return 0.0; }

  public void printTimeStatistics() {}
}
