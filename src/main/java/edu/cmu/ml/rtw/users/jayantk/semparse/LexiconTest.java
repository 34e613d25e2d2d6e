/*
 * Checks that Lexicon.fromFile reads tab-separated lines of word, category and logical form into
 * one category per word: an atomic type for a plain category and a directed function type for a
 * slashed one.
 */
package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Set;

import junit.framework.TestCase;

public class LexiconTest extends TestCase {
  /**
   * The backslash is doubled only for Java escaping, so the second line's category reads N\N/N.
   */
  String[] lines = {
      "city\tN\tcity 0 0",
      "in\tN\\N/N\tin 0 0 1",
  };
  
  public void testFromFile() {
    Lexicon<String> lexicon = Lexicon.fromFile(Arrays.asList(lines));
    assertEquals(2, lexicon.getLexicalCategories().size());

    Set<Lexicon.LexicalCategory> cityCats = lexicon.getCategories(Arrays.asList("city"));
    assertEquals(1, cityCats.size());
    Lexicon.LexicalCategory cat = Iterables.getOnlyElement(cityCats);
    assertEquals("N", cat.getType().getName());
    assertTrue(cat.getType() instanceof AtomicType);

    Set<Lexicon.LexicalCategory> inCats = lexicon.getCategories(Arrays.asList("in"));
    assertEquals(1, inCats.size()); 
    cat = Iterables.getOnlyElement(inCats);
    // The test expects the outermost slash of N\N/N to be the forward one, taking N from the
    // right.
    DirectedFunctionType syntax = ((DirectedFunctionType) cat.getType());
    assertEquals("N", syntax.getArgumentType().getName());
    assertEquals(DirectedFunctionType.RIGHT, syntax.getArgumentDirection());
  }
}
