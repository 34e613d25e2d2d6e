/*
 * Checks the feature strings that the affix, word-class and word pipes derive from a name. It also
 * checks that the vector pipes WordPipe3 and MetaFeatures3 fill in only features already present
 * in a frozen Mallet alphabet.
 */
package edu.cmu.ml.rtw.morph.features;

import static org.junit.Assert.*;

import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;

import java.util.Arrays;

import org.junit.Test;

public class MorphFeaturesTest {

    @Test
    public void affixesAreShorterThanTheWordAndMarkTheHead() {
        // The features are lowercased two-letter affixes: the first word's are reported as PREFIX
        // and SUFFIX, and the last word's are marked with HEAD_.
        assertEquals(Arrays.asList("PREFIX=bi", "SUFFIX=ig", "HEAD_PREFIX=ca", "HEAD_SUFFIX=at"),
                AffixPipe.features("Big Cat"));
    }

    @Test
    public void shapesKeepCaseDigitsAndWordBreaks() {
        assertEquals(Arrays.asList("WORDSHAPE=aAaaaa0", "SHORT_WORDSHAPE=aAa0", "FULL_WORDSHAPE=aAa0"),
                WordClassPipe.features("iPhone3"));
        assertTrue(WordClassPipe.features("New York-2").contains("FULL_WORDSHAPE=Aa_Aax0"));
        assertEquals(Arrays.asList("WORD=new", "WORD=york", "FIRST_WORD=new", "HEAD_WORD=york"),
                WordPipe.features(" New  York "));
    }

    @Test
    public void closedAlphabetTakesOnlyKnownFeatures() {
        Alphabet a = new Alphabet();
        a.lookupIndex("HEAD_WORD=york");
        a.lookupIndex("CHAR_LENGTH");
        // After stopGrowth, unknown features from the two pipes are not added, so the alphabet
        // still holds exactly 2 entries afterwards.
        a.stopGrowth();
        AugmentableFeatureVector afv = new AugmentableFeatureVector(a);
        new WordPipe3().morphGen(afv, "New York");
        new MetaFeatures3().morphGen(afv, "New York");
        assertEquals(2, a.size());
        assertEquals(1.0, afv.value(a.lookupIndex("HEAD_WORD=york")), 1e-9);
        // "New York" has 8 characters, and the expected value log(9) matches log(length + 1).
        assertEquals(Math.log(9), afv.value(a.lookupIndex("CHAR_LENGTH")), 1e-9);
    }
}
