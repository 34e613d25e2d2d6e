// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

import java.util.HashMap;
import java.util.Map;

import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.util.Assignment;

/** Prints statistics every logInterval iterations to standard out, and keeps named timers. */
public class DefaultLogFunction implements LogFunction {
  private final int logInterval;
  private final boolean showExamples;
  private final Map<String, Long> started = new HashMap<String, Long>();
  private final Map<String, Long> totals = new HashMap<String, Long>();

  public DefaultLogFunction() { this(1, false); }

  public DefaultLogFunction(int logInterval, boolean showExamples) {
    this.logInterval = Math.max(1, logInterval);
    this.showExamples = showExamples;
  }

  protected void print(String message) { System.out.println(message); }

  public void log(Assignment example, FactorGraph graph) { if (showExamples) { print(example.toString()); } }

  public void log(long iterationNum, int exampleNum, Assignment example, FactorGraph graph) {
    if (showExamples && iterationNum % logInterval == 0) { print(iterationNum + "." + exampleNum + ": " + example); }
  }

  public void notifyIterationStart(long iteration) {}

  public void notifyIterationEnd(long iteration) {}

  public void logStatistic(long iteration, String statisticName, Object value) {
    if (iteration % logInterval == 0) { print(iteration + ": " + statisticName + "=" + value); }
  }

  public synchronized void startTimer(String timerName) { started.put(timerName, System.nanoTime()); }

  public synchronized double stopTimer(String timerName) {
    Long start = started.remove(timerName);
    long elapsed = start == null ? 0 : System.nanoTime() - start;
    Long total = totals.get(timerName);
    totals.put(timerName, (total == null ? 0 : total) + elapsed);
    return elapsed / 1e9;
  }

  public synchronized void printTimeStatistics() {
    for (Map.Entry<String, Long> e : totals.entrySet()) { print(e.getKey() + ": " + (e.getValue() / 1e9) + " s"); }
  }
}
