/*
 * JUnit TestCase holding a ParseTreeToAssertionFunction field; its setUp hook performs no work.
 */
package edu.cmu.ml.rtw.users.jayantk;

import junit.framework.TestCase;

public class ParseTreeToAssertionFactorTest extends TestCase {
  
  private ParseTreeToAssertionFactor.ParseTreeToAssertionFunction function; 
  
  @Override
  public void setUp() {
   
  }
}
