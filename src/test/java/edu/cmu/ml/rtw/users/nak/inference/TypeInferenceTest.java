package edu.cmu.ml.rtw.users.nak.inference;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.nak.NakTestModels;

public class TypeInferenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The job reads the NYT archives and splits sentences; its property step is not there, so nothing is written. */
    @Test
    public void readsTheCorpusAndWritesNoProperties() throws Exception {
        File base = NakTestModels.nytCorpus(new File(tmp.getRoot(), "nyt"), "The company makes steel in Pittsburgh.");
        assertEquals("", NakTestModels.runJob(new TypeInference(), tmp.getRoot(), base.getPath()));
        assertEquals(true, new File(tmp.getRoot(), "out-TypeInference/_SUCCESS").isFile());
    }
}
