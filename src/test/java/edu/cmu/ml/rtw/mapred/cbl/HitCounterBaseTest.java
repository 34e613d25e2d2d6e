package edu.cmu.ml.rtw.mapred.cbl;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HitCounterBaseTest {

    /** A relation's arguments must not overlap in the line: "New York" holds its own "York". */
    @Test
    public void findsRelationsOnlyBetweenSeparateSpans() {
        HitCounterBase hc = new HitCounterBase();
        hc.initializeFromPhraseFile(new BufferedReader(new StringReader("New York || York\nYork City || New York\n")));
        assertEquals(Arrays.asList("New York || York"), hc.findMatches("New York is near York"));
        assertEquals(Collections.emptyList(), hc.findMatches("New York City"));
    }
}
