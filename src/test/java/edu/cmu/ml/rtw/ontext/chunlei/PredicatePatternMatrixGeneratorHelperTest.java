/*
 * Tests PredicatePatternMatrixGeneratorHelper's noun-phrase reading. ReadNPCollapse gives a plural
 * and its singular, or a phrase and a word it contains, the same cluster number. ReadNP turns a
 * missing input file or an unopenable output file into a RuntimeException whose cause is the
 * FileNotFoundException.
 */
package edu.cmu.ml.rtw.ontext.chunlei;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PredicatePatternMatrixGeneratorHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the phrases one per line, runs ReadNPCollapse with the index and morph output files
     * in the temporary folder, and returns the phrase-to-cluster map it fills.
     * TemporaryFolder.newFile fails if np.txt already exists, so this helper may be called only
     * once per test.
     */
    private Map<String, Integer> collapse(String... nps) throws Exception {
        File in = tmp.newFile("np.txt");
        Files.write(in.toPath(), Arrays.asList(nps));
        Map<String, Integer> index = new HashMap<String, Integer>();
        new PredicatePatternMatrixGeneratorHelper().ReadNPCollapse(in.getPath(),
                new File(tmp.getRoot(), "index.txt").getPath(),
                new File(tmp.getRoot(), "morph.txt").getPath(), index, true);
        return index;
    }

    @Test
    public void singularAfterItsPluralJoinsTheOnlyCluster() throws Exception {
        // The singular comes after its plural, yet it still gets the plural's cluster 1 instead of
        // starting a new one.
        Map<String, Integer> index = collapse("cats", "cat");
        assertEquals(Integer.valueOf(1), index.get("cats"));
        assertEquals(Integer.valueOf(1), index.get("cat"));
    }

    @Test
    public void phraseJoinsTheOnlyClusterItMatches() throws Exception {
        // "land of rivers" contains the plural of "river", the only cluster so far, and so joins
        // it.
        Map<String, Integer> index = collapse("river", "land of rivers");
        assertEquals(Integer.valueOf(1), index.get("river"));
        assertEquals(Integer.valueOf(1), index.get("land of rivers"));
    }

    @Test
    public void missingInputFileFailsWithItsCause() throws Exception {
        try {
            // The input file is never created.
            new PredicatePatternMatrixGeneratorHelper().ReadNP(new File(tmp.getRoot(), "none.txt").getPath(),
                    new File(tmp.getRoot(), "index.txt").getPath(), new HashMap<String, Integer>());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }

    @Test
    public void unwritableOutputFileFailsWithItsCause() throws Exception {
        File in = tmp.newFile("np.txt");
        Files.write(in.toPath(), Arrays.asList("cat"));
        try {
            // The directory "none" does not exist, so the index file cannot be opened for writing
            // even though the input reads fine.
            new PredicatePatternMatrixGeneratorHelper().ReadNP(in.getPath(),
                    new File(tmp.getRoot(), "none/index.txt").getPath(), new HashMap<String, Integer>());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }
}
