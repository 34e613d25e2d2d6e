// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.util.Random;

public class Pseudorandom {
  private static final Random RANDOM = new Random();

  public static Random get() { return RANDOM; }
}
