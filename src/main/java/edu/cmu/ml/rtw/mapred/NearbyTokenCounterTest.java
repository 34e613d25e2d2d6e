/*
 * Checks that NearbyTokenCounter, loaded with a vocabulary of "a" and "g" and the single phrase "b
 * c d", reports (phrase, vocabulary word) pairs for vocabulary words around that phrase in "a b c
 * d e f g", and leaves out "f", which is not in the vocabulary.
 */
package edu.cmu.ml.rtw.mapred;

import edu.cmu.ml.rtw.mapred.util.NearbyTokenCounter;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class NearbyTokenCounterTest {
    @Test
    public void testCountNearbyWords() {
        String testSentence = "a b c d e f g";

        String phrases = "b c d\n";
        StringReader sr = new StringReader(phrases);
        BufferedReader phrasesBdr = new BufferedReader(sr);

        String vocab = "a\ng\n";
        StringReader vocabSr = new StringReader(vocab);
        BufferedReader vocabBdr = new BufferedReader(vocabSr);

        NearbyTokenCounter ntc = new NearbyTokenCounter();
        // Both inputs are newline-separated lists; the vocabulary reader is the first argument and
        // the phrases reader the second.
        ntc.initialize(vocabBdr, phrasesBdr);

        List<Pair<String, String>> matches = ntc.countNearbyWords(testSentence);
        for (Pair<String, String> match : matches) {
            System.out.println(match);
        }

        if (!matches.contains(Pair.create("b c d", "a")))
            Assert.fail("failed to match 'b c d', 'a'");
        if (!matches.contains(Pair.create("b c d", "g")))
            Assert.fail("failed to match 'b c d', 'g'");
        if (matches.contains(Pair.create("b c d", "f")))
            Assert.fail("should not have matches 'b c d', 'f' because 'f was not in the vocabulary");
    }
}
