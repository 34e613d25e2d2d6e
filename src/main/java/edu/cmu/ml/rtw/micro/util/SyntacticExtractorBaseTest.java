/*
 * Test fixture that, before each test, loads a phrase list into the NounPhrase trie and then
 * parses each line of a parsed-sentence file into a TokenArrays.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.old.TokenArrays;
import edu.cmu.ml.rtw.micro.old.TokenArraysLoader;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SyntacticExtractorBaseTest {

  /**
   * Raw lines, index-aligned with tas.
   */
  List<String> parsedSentences;
  List<TokenArrays> tas;
  
  @Before
  public void setUp() throws Exception {
    NounPhrase.initializePhraseTrie("data/phrase_list.txt");
    parsedSentences = FileUtility.readFileIntoList("test/java/edu/cmu/ml/rtw/mapred/allpairs/parseBasedExtractionTests.parsed");
    tas = new ArrayList<TokenArrays>();
    for (String s : parsedSentences) {
      // Runs of tabs, newlines and spaces become single spaces before the line is parsed.
      s = s.replaceAll("\\s+", " ");
      tas.add(TokenArraysLoader.getTokenArrays(s));
    }
  }

  @Test
  public void testFindNPs() {

  }
  
  public void testGetNonPathYield() {
    TokenArrays ta = tas.get(1);
    
  }
  public void testGetModifierCombinations() {
    
  }

}
