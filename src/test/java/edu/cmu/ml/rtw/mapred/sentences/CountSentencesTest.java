package edu.cmu.ml.rtw.mapred.sentences;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class CountSentencesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** For each count below the threshold, the number of sentences seen with that count. */
    @Test
    public void countsSentencesPerCount() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/s.txt"), "A/DT cat/NN ./.\t3\nA/DT dog/NN ./.\t3\nThe/DT end/NN ./.\t5\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new CountSentences(), root + "/in", root + "/out");
        assertEquals("3\t2\n5\t1\n", LocalJob.output(new File(root, "out")));
    }
}
