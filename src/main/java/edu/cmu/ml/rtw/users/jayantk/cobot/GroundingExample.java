package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.jayantkrish.jklol.evaluation.Example;

/**
 * An input-output pair, consisting of a natural language string (NL)
 * and a corresponding Grounding
 * 
 */
public class GroundingExample extends Example<PosTaggedString, Grounding> {

  /**
   * The input is the tagged sentence and the output is its grounding.
   */
  public GroundingExample(PosTaggedString tokens, Grounding grounding) {
    super(tokens, grounding);
  }
  
}
