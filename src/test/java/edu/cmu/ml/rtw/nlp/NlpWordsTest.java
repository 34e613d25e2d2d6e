/*
 * Checks the Porter stemmer on two words, stopword lookup regardless of case, and the decoding of
 * percent escapes as UTF-8 byte sequences.
 */
package edu.cmu.ml.rtw.nlp;

import static org.junit.Assert.*;

import org.junit.Test;

public class NlpWordsTest {

    @Test
    public void stemsToPorterRoots() {
        assertEquals("run", Stemmer.Stem("running"));
        assertEquals("citi", Stemmer.Stem("cities"));
    }

    @Test
    public void stopwordsIgnoreCase() {
        Stopwords sw = new Stopwords();
        assertTrue(sw.is("The"));
        assertTrue(sw.is("of"));
        assertFalse(sw.is("Pittsburgh"));
    }

    @Test
    public void percentEscapesAreUtf8Bytes() {
        // The two escaped bytes %C3%A9 are decoded together as a single UTF-8 character.
        assertEquals("Café_au_lait", PercentEncoding2UTF8.Convert2UTF("Caf%C3%A9_au_lait"));
        // '+', stray '%' and characters already decoded stay as they are
        assertEquals("a+b 100% ü", PercentEncoding2UTF8.Convert2UTF("a+b 100% %C3%BC"));
        // A '%' that is not followed by two hex digits, whether at the end or before only one
        // digit, is kept as it is.
        assertEquals("50%", PercentEncoding2UTF8.Convert2UTF("50%"));
        assertEquals("%4", PercentEncoding2UTF8.Convert2UTF("%4"));
    }
}
