/*
 * Builds the shared OpenEval test KB and runs PredicateFilesGenerator on it, expecting one file
 * per category listing that category's instances.
 */
package edu.cmu.ml.rtw.ontext.chunlei;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.openeval.OpenEvalTTTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PredicateFilesGeneratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheInstancesOfEachCategory() throws Exception {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        OpenEvalTTTest.buildKb(kb);
        // Closed so the generator can open the KB file itself.
        KbManipulation.closeDBs();
        String dir = tmp.newFolder("fd").getPath() + "/";
        PredicateFilesGenerator.main(new String[] {"-fd", dir, "-kb", kb});
        // Comparing TreeSets ignores line order and duplicates. The sport instances (hockey,
        // tennis) must not appear in city.txt.
        assertEquals(new TreeSet<String>(Arrays.asList("concept:city:paris", "concept:city:pittsburgh")),
                new TreeSet<String>(Files.readAllLines(new File(dir, "city.txt").toPath())));
    }
}
