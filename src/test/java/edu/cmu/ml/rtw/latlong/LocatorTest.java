/*
 * Tests the three locator entry points end to end: each test writes a place table to a temporary
 * file, and `run` feeds it to one locator's `main` with a fixed two-line query file, sending
 * `System.out` to a buffer. The tests then split the first printed line on tabs and check columns
 * 0, 4 and 6. `restore` runs after every test: it puts back the console stream and deletes
 * `semanticGeo-workingDir/modelOutput.txt` and then that folder, so each test starts without them.
 */
package edu.cmu.ml.rtw.latlong;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when the test instance is built, before any test swaps the stream, so `restore` can
     * put back the real console even if `run` throws before it resets the stream itself.
     */
    PrintStream stdout = System.out;

    @After
    public void restore() {
        System.setOut(stdout);
        // The file goes first because `File.delete` fails on a directory that still has entries.
        new File(new File("semanticGeo-workingDir"), "modelOutput.txt").delete();
        new File("semanticGeo-workingDir").delete();
    }

    String file(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /** Runs main with the queries "paris" and "nowhere" and returns what it prints. */
    String run(String locator, String places) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // Each query line is a key, a tab and the text to look up; "zzyzx" is meant to match no
        // place row, so the "nowhere" key should not be printed.
        String queries = file("k:city:paris\tParis\nk:city:nowhere\tzzyzx\n");
        if (locator.equals("Locator")) Locator.main(new String[] {queries, places});
        else if (locator.equals("Wikipedia")) WikipediaWeightedLocator.main(new String[] {queries, places});
        else SGTAdapterLocator.main(new String[] {queries, places + ":" + tmp.getRoot()});
        System.setOut(stdout);
        return out.toString("UTF-8");
    }

    @Test
    public void alternateNamesMatchAndBadLinesAreSkipped() throws Exception {
        String out = run("Locator", file("FR\t75001\tParis\t\t48.0\t2.0\nUS\t75460\tHope\tParis Texas\t34.0\t-96.0\nbroken line\n"));
        String[] cols = out.trim().split("\t");
        assertEquals("k:city:paris", cols[0]);
        // The expected 41.0 is the mean of both rows' 48.0 and 34.0, so the Texas row must count
        // through its alternate name "Paris Texas"; the "broken line" row must add nothing,
        // leaving 2 in column 6.
        assertEquals(41.0, Double.parseDouble(cols[4]), 1e-9);
        assertEquals("2", cols[6]);
        assertFalse(out.contains("nowhere"));
    }

    @Test
    public void wikipediaRowsWeighTheMean() throws Exception {
        String out = run("Wikipedia", file("name\tweight\talt\tlat\tlon\nParis\t3\tParis,_France\t48.0\t2.0\n"
                + "Paris\t0\tParis,_Texas\t34.0\t-96.0\nParis\t1\tParis,_Idaho\t44.0\t-111.0\n"));
        // each name with its row's weight, each alternate name ("paris, france") with weight 1;
        // rows of weight 0 are left out
        String[] cols = out.trim().split("\t");
        // Per the comment above: France weighs 3 + 1 = 4 on 48.0, Idaho 1 + 1 = 2 on 44.0, and
        // Texas is left out, so (192 + 88) / 6 ≈ 46.67.
        assertEquals((4 * 48.0 + 2 * 44.0) / 6, Double.parseDouble(cols[4]), 1e-9);
        assertFalse(out.contains("34.0"));
    }

    @Test
    public void modelScoresWeighTheCandidates() throws Exception {
        String out = run("SGT", file("FR\t75001\tParis\t\t48.0\t2.0\nUS\t75460\tParis\t\t34.0\t-96.0\n"));
        String[] cols = out.trim().split("\t");
        assertEquals("k:city:paris", cols[0]);
        assertEquals("2", cols[6]);
    }

    @Test
    public void modelMatchesThePlacesAfterABadLine() throws Exception {
        // The unparsable first row must not stop the model locator from matching the Paris row
        // after it.
        String out = run("SGT", file("broken line\nFR\t75001\tParis\t\t48.0\t2.0\n"));
        assertTrue(out, out.startsWith("k:city:paris\t"));
    }
}
