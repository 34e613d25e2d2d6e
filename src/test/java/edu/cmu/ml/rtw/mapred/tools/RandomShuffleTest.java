package edu.cmu.ml.rtw.mapred.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class RandomShuffleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The lines come out as they went in, only in another order. */
    @Test
    public void writesEachLineUnchanged() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/l.txt"), "a b\nc\td\ne\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new RandomShuffle(), root + "/in", root + "/out", "1", "1000000", "no");
        String[] lines = LocalJob.output(new File(root, "out")).split("\n", -1);
        Arrays.sort(lines);
        assertEquals("[, a b, c\td, e]", Arrays.toString(lines));
    }
}
