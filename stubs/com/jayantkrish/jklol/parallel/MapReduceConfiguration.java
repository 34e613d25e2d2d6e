// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.parallel;

/** The map-reduce executor shared by a program (set from its command-line options). */
public class MapReduceConfiguration {
  private static MapReduceExecutor executor = new LocalMapReduceExecutor(Runtime.getRuntime().availableProcessors(), 20);

  public static MapReduceExecutor getMapReduceExecutor() { return executor; }

  public static void setMapReduceExecutor(MapReduceExecutor newExecutor) { executor = newExecutor; }
}
