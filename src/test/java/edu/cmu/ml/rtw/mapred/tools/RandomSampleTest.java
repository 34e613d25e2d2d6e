package edu.cmu.ml.rtw.mapred.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class RandomSampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A threshold of 1 keeps every line and 0 keeps none. */
    @Test
    public void keepsLinesBelowTheThreshold() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/l.txt"), "a\nb\nc\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new RandomSample(), root + "/in", root + "/all", "1");
        assertEquals(3, LocalJob.output(new File(root, "all")).split("\n").length);
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new RandomSample(), root + "/in", root + "/none", "0");
        assertEquals("", LocalJob.output(new File(root, "none")));
    }
}
