/*
 * Runs HasPropertyExtractor as a local Hadoop job over a generated NYT-style month archive and
 * compares its whole output text.
 */
package edu.cmu.ml.rtw.users.nak.extractors;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.nak.NakJobs;

public class HasPropertyExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** NYT month archives under base/year/: a property per document, keyed by the document's guid. */
    @Test
    public void listsThePropertiesOfEachNytDocument() throws Exception {
        File base = NakJobs.nytCorpus(new File(tmp.getRoot(), "nyt"), "The company makes steel in Pittsburgh.",
                "Mary bought a car from the dealer. Mary bought a car.");
        String out = NakJobs.runJob(new HasPropertyExtractor(), tmp.getRoot(), base.getPath());
        String archive = "file:" + new File(base, "1987/01.tgz").getPath();
        // Each line is subject|verb|object, the archive path joined to the document's guid, and a
        // count. Mary's sentence appears twice in document 101, yet it yields one line with count
        // 1.
        assertEquals("company|makes|steel\t" + archive + ":100\t1\nmary|bought|car\t" + archive + ":101\t1\n", out);
    }
}
