/*
 * Runs the dependency extractor on parsed sentences whose tokens are word/tag/head-index/relation.
 * It compares the exact edges found for a listed noun.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Edges where a listed noun is the dependent (3) or the head (1), summed over sentence counts. */
    @Test
    public void extractsEdgesOfListedNouns() throws Exception {
        File dir = tmp.getRoot();
        File nouns = BrainJob.write(dir, "nouns.txt", "dog\n");
        File in = BrainJob.write(dir, "in/s.txt", "the/DT/2/det dog/NN/3/nsubj barked/VBD/0/root\t2\n"
                + "the/DT/2/det dog/NN/3/nsubj barked/VBD/0/root\t1\n");
        File out = new File(dir, "out");
        // Arguments are positional: "NONE", the noun file, the input folder and the output folder.
        String result = BrainJob.run(new DependencyExtractor(), out, "NONE", nouns.getPath(), in.getParent(), out.getPath());
        // The two identical sentences have counts 2 and 1, so each edge sums to 3.
        assertEquals("1\tdog\tNN\tthe\tDT\tdet\t3\n3\tbarked\tVBD\tdog\tNN\tnsubj\t3\n", result);
    }
}
