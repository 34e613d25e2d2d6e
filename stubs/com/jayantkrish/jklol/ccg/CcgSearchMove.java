// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

/** A value of the parser's combinator variable: a binary combinator, optionally followed by unary rules. */
public class CcgSearchMove implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Combinator binaryCombinator;
  private final long binaryCombinatorKeyNum;

  public CcgSearchMove(Combinator binaryCombinator, long binaryCombinatorKeyNum) {
    this.binaryCombinator = binaryCombinator;
    this.binaryCombinatorKeyNum = binaryCombinatorKeyNum;
  }

  public Combinator getBinaryCombinator() { return binaryCombinator; }

  /** The key number of this move's entry in the binary rule distribution. */
  public long getBinaryCombinatorKeyNum() { return binaryCombinatorKeyNum; }
}
