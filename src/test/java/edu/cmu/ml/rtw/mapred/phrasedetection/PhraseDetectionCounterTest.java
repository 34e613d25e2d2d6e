package edu.cmu.ml.rtw.mapred.phrasedetection;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class PhraseDetectionCounterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A capitalized phrase joined by "of" is counted; one seen only once is dropped. */
    @Test
    public void keepsPhrasesSeenMoreThanOnce() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/s.txt"), "The/DT Bank/NNP of/IN America/NNP opened/VBD ./.\n"
                + "She/PRP works/VBZ at/IN Bank/NNP of/IN America/NNP today/NN ./.\n"
                + "The/DT University/NNP of/IN Texas/NNP won/VBD ./.\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new PhraseDetectionCounter(), root + "/in", root + "/out");
        assertEquals("Bank of America\t2\n", LocalJob.output(new File(root, "out")));
    }

    /** A leading space or two spaces in a row make an empty token, which ends a phrase. */
    @Test
    public void skipsEmptyTokens() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/s.txt"), " Bank/NNP of/IN America/NNP opened/VBD  Bank/NNP of/IN America/NNP ./.\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new PhraseDetectionCounter(), root + "/in", root + "/out");
        assertEquals("Bank of America\t2\n", LocalJob.output(new File(root, "out")));
    }
}
