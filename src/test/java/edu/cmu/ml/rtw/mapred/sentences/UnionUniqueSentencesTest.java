package edu.cmu.ml.rtw.mapred.sentences;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class UnionUniqueSentencesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two sentence sets merge: counts of a sentence in both add up, its doc IDs are joined. */
    @Test
    public void sumsCountsOfSentencesInSeveralInputs() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "a/s.txt"), "The/DT dog/NN barks/VBZ ./.\t2 d1 d2 \nA/DT cat/NN sleeps/VBZ ./.\t1\n");
        LocalJob.write(new File(root, "b/s.txt"), "The/DT dog/NN barks/VBZ ./.\t3 d4\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new UnionUniqueSentences(), root + "/a," + root + "/b",
                root + "/out");
        String out = LocalJob.output(new File(root, "out"));
        assertEquals("A/DT cat/NN sleeps/VBZ ./.\t1\n", out.substring(0, out.indexOf('\n') + 1));
        String dog = out.substring(out.indexOf('\n') + 1);
        // The two inputs may reach the reducer in either order.
        assertEquals(true, dog.equals("The/DT dog/NN barks/VBZ ./.\t5 d1 d2 d4\n")
                || dog.equals("The/DT dog/NN barks/VBZ ./.\t5 d4 d1 d2 \n"));
    }

    /** ID lists that end without a space are joined with one, so no two IDs fuse. */
    @Test
    public void separatesTheIDListsOfSeveralInputs() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "a/s.txt"), "A/DT cat/NN sleeps/VBZ ./.\t1 d1\n");
        LocalJob.write(new File(root, "b/s.txt"), "A/DT cat/NN sleeps/VBZ ./.\t1 d2\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new UnionUniqueSentences(), root + "/a," + root + "/b",
                root + "/out");
        String out = LocalJob.output(new File(root, "out"));
        assertEquals(true, out.equals("A/DT cat/NN sleeps/VBZ ./.\t2 d1 d2\n") || out.equals("A/DT cat/NN sleeps/VBZ ./.\t2 d2 d1\n"));
    }
}
