/*
 * Indexes the SVO triple resource files with SVOTripleIndexer, runs SVOIndexLookup on a file of
 * noun-phrase pairs, and checks the matches it prints. System.out is swapped for a buffer during
 * the lookup and restored in a finally block, so a failing lookup does not leave later output
 * going into the buffer.
 */
package edu.cmu.ml.rtw.time.ngram;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVOIndexLookupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexedTriplesAreFoundByTheirNounPhrases() throws Exception {
        String idx = new File(tmp.getRoot(), "idx").getPath();
        // The input folder is the one holding the resource svo_1.txt, and "svo_.*\\.txt" selects
        // the files inside it.
        String in = new File(getClass().getResource("svo/svo_1.txt").getPath()).getParent();
        SVOTripleIndexer.main(new String[] { idx, in, "svo_.*\\.txt" });

        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            SVOIndexLookup.main(new String[] { idx, getClass().getResource("pairs.tsv").getPath(), "false" });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // POS tags are stripped at indexing; the verb and score come back for the np1/np2 pair
        assertTrue(out, out.contains("MATCH_1\tbarack obama\tjohn mccain\tdefeated\t3.5"));
        assertTrue(out, out.contains("MATCH_1\tbeckham\tgalaxy\tjoined\t1.5"));
        assertFalse(out, out.contains("MATCH_2"));
    }
}
