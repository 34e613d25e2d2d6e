/*
 * Writes type files into a fixed folder and a counted triple file, runs the slot filler's main,
 * and compares the set of lines it writes. The folder is registered with FixedPaths so the After
 * method cleans it up.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.users.matt.FixedPaths;

public class SVOSlotFillerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the fixed folders made during a test. cleanUp after each test removes what this
     * instance recorded.
     */
    private final FixedPaths paths = new FixedPaths();

    @After
    public void cleanUp() {
        paths.cleanUp();
    }

    /** The typed noun phrase's types (its own and the hierarchy's) fill its slot, written to the file named. */
    @Test
    public void writesTypedTriplesToTheFileNamed() throws Exception {
        // the type files NounPhraseAnnotations reads from its fixed folder
        String types = "/home/user/evidence/data/nelltypes/";
        // Skips the test instead of writing into a type folder that already exists on the machine.
        assumeFalse(new File(types).exists());
        paths.dir(types);
        LocalJob.write(new File(types + "nell-type-hierachy.csv"), "city\tlocation everything\n");
        // Pittsburgh has the types city and person. Only city and its parent location appear in
        // the expected output. The bob line has no typed noun phrase and yields nothing.
        LocalJob.write(new File(types + "clueweb-type-annotated-nps.csv"), "pittsburgh\tcity 0.9\tperson 0.2\n");
        LocalJob.write(new File(tmp.getRoot(), "svo/part-00000"), "pittsburgh\thas\tbridges\t3\nbob\tate\tpizza\t2\n");
        File out = new File(tmp.getRoot(), "stats.tsv");
        // Arguments are the input folder, a regular expression for the part-file names, and the
        // output file.
        SVOSlotFiller.main(new String[] {tmp.getRoot() + "/svo", "part-.*", out.getPath()});
        assertEquals(new HashSet<String>(Arrays.asList("type-city\thas\tbridges\t3", "type-location\thas\tbridges\t3")),
                     new HashSet<String>(Files.readAllLines(out.toPath())));
    }
}
