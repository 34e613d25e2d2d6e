package edu.cmu.ml.rtw.users.matt.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static, thread-safe logging to standard out and, once setLogFile is called, to that file too.
 * Named timers add up the time between startTimer and stopTimer calls; each thread keeps its own
 * start times, so workers can time the same name at once.
 */
public class Logger {
  private static PrintWriter writer;
  private static final Map<String, Long> totals = new TreeMap<String, Long>();
  private static final ThreadLocal<Map<String, Long>> starts = new ThreadLocal<Map<String, Long>>() {
    @Override
    protected Map<String, Long> initialValue() {
      return new HashMap<String, Long>();
    }
  };

  public static synchronized void log(Object message) {
    System.out.println(message);
    if (writer != null) {
      writer.println(message);
      writer.flush();
    }
  }

  /**
   * Creates the file's directory if needed.  A file that can't be opened is reported and
   * logging goes on to standard out only.
   */
  public static synchronized void setLogFile(String filename) {
    if (writer != null) writer.close();
    writer = null;
    File file = new File(filename);
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    try {
      writer = new PrintWriter(new FileWriter(file));
    } catch (IOException e) {
      System.out.println("Could not open log file " + filename + ": " + e);
    }
  }

  public static void startTimer(String name) {
    starts.get().put(name, System.currentTimeMillis());
  }

  /**
   * Adds the time since this thread's startTimer(name); without one, does nothing.
   */
  public static void stopTimer(String name) {
    Long start = starts.get().remove(name);
    if (start == null) return;
    long elapsed = System.currentTimeMillis() - start;
    synchronized (totals) {
      Long total = totals.get(name);
      totals.put(name, (total == null ? 0 : total) + elapsed);
    }
  }

  public static void logTimer(String name) {
    long total;
    synchronized (totals) {
      Long t = totals.get(name);
      total = (t == null) ? 0 : t;
    }
    log("Timer " + name + ": " + (total / 1000.0) + " seconds");
  }

  public static void logAllTimers() {
    Map<String, Long> copy;
    synchronized (totals) {
      copy = new TreeMap<String, Long>(totals);
    }
    for (String name : copy.keySet()) {
      logTimer(name);
    }
  }
}
