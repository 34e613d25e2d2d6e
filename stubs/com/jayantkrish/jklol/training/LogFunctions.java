// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.training;

/** The log function shared by a program (a DefaultLogFunction unless one is set). */
public class LogFunctions {
  private static LogFunction logFunction = new DefaultLogFunction();

  public static LogFunction getLogFunction() { return logFunction; }

}
