/*
 * Unit tests for ComputeScores.tfidfWeight and getNextField, driving the parser through one line
 * with repeated, empty and mixed separators. Its bars separator is ' || ' with spaces, unlike the
 * '||' in ComputeScores.
 */
package edu.cmu.ml.rtw.mapred.coem;

import java.nio.charset.CharacterCodingException;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.io.Text;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ComputeScoresTest {
  
  static byte[] hashSepBytes = null;
  static byte[] barsSepBytes = null;
  static byte[] tabSepBytes = null;
  
  static char[] hashSep = new String(" -#- ").toCharArray();
  static char[] barsSep = new String(" || ").toCharArray();
  static char[] tabSep = new String("\t").toCharArray();
  static char[] atSep = new String("@@").toCharArray();
  
  static {
    try {
      hashSepBytes = Text.encode(" -#- ").array();
      barsSepBytes = Text.encode(" || ").array();
      tabSepBytes = Text.encode("\t").array();
    } catch (CharacterCodingException e) {
      throw new RuntimeException(e);
    }
  }

  @Before
  public void setUp() throws Exception {
  }

  @Test
  public void testTfidfWeight() {
    // log(1 + 0 + 1) times log(76585 / 81) is about 0.693 * 6.852; the double is compared exactly,
    // so rewriting the formula can break the test even when it is mathematically equal.
    double res = ComputeScores.tfidfWeight(0.0, 1, 76585, 81);
    Assert.assertTrue(res == 4.749241638208109);
  }
  
  @Test
  public void testGetNextField() {
    Text val = new Text("NP\t\t1 || pred1 -#- 1 || pred2 -#- 2 || pred3 -#- 3\tcont1 -#- 1\tcont2 -#- 2");
    MutableInt pos = new MutableInt(0);
    
    String s1 = ComputeScores.getNextField(val, tabSep, pos, val.getLength());
    Assert.assertEquals("NP", s1);
    s1 = ComputeScores.getNextField(val, tabSep, pos, val.getLength());
    // Two tabs in a row give an empty field between them.
    Assert.assertEquals("", s1);
    s1 = ComputeScores.getNextField(val, barsSep, pos, val.getLength());
    Assert.assertEquals("1", s1);
    
    s1 = ComputeScores.getNextField(val, hashSep, pos, val.getLength());
    Assert.assertEquals("pred1", s1);
    s1 = ComputeScores.getNextField(val, barsSep, pos, val.getLength());
    Assert.assertEquals("1", s1);
    
    int i = pos.intValue();
    // With a tab separator the field runs over ' || ' and ' -#- ' and stops only at the tab.
    s1 = ComputeScores.getNextField(val, tabSep, pos, val.getLength());
    Assert.assertEquals("pred2 -#- 2 || pred3 -#- 3", s1);
    // With the bars separator the read stops at the next tab before any ' || ' appears.
    s1 = ComputeScores.getNextField(val, barsSep, pos, val.getLength());
    Assert.assertEquals("cont1 -#- 1", s1);
    
    pos.setValue(i);
    // A null separator reads to the end, tabs included; the next call finds pos at max and returns
    // null.
    s1 = ComputeScores.getNextField(val, null, pos, val.getLength());
    Assert.assertEquals("pred2 -#- 2 || pred3 -#- 3\tcont1 -#- 1\tcont2 -#- 2", s1);
    s1 = ComputeScores.getNextField(val, null, pos, val.getLength());
    Assert.assertEquals(null, s1);
    
    // Starting on the last byte returns just that character.
    pos.setValue(val.getLength() - 1);
    s1 = ComputeScores.getNextField(val, tabSep, pos, val.getLength());
    Assert.assertEquals("2", s1);
    
    pos.setValue(0);
    s1 = ComputeScores.getNextField(val, tabSep, pos, val.getLength());
    Assert.assertEquals("NP", s1);
    // Reading from just after the first tab keeps the second tab as the first character of the
    // result.
    s1 = ComputeScores.getNextField(val, null, pos, val.getLength());
    Assert.assertEquals("\t1 || pred1 -#- 1 || pred2 -#- 2 || pred3 -#- 3\tcont1 -#- 1\tcont2 -#- 2", s1);
    
    pos.setValue(0);
    val = new Text("@@1 || pred1 -#- 1 ||");
    Assert.assertTrue(val.charAt(0) == 64);
    Assert.assertTrue(val.charAt(1) == 64);
    // The '@@' at the start yields an empty field and moves pos past both characters.
    s1 = ComputeScores.getNextField(val, atSep, pos, val.getLength());
    s1 = ComputeScores.getNextField(val, null, pos, val.getLength());
    Assert.assertEquals("1 || pred1 -#- 1 ||", s1);
  }
}
