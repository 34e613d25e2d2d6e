package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.nak.NakJobs;

public class AttachmentExtractorWikiMapRedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** "N0 V N1 P N2" with tags, counted over the dump; "a letter to her friend" has no IN preposition. */
    @Test
    public void countsAttachmentInstancesWithTags() throws Exception {
        String out = NakJobs.runJob(new AttachmentExtractorWikiMapRed(), tmp.getRoot(), NakJobs.pages(tmp.getRoot()));
        assertEquals("Mary\tNNP\tbought\tVBD\tcar\tNN\tfrom\tIN\tdealer\tNN\t1\n"
                + "chef\tNN\tcooked\tVBN\tfish\tNN\tfor\tIN\tguests\tNNS\t1\n"
                + "company\tNN\tmakes\tVBZ\tsteel\tNN\tin\tIN\tPittsburgh\tNNP\t1\n", out);
    }

    /** The pronoun "she" becomes the title, which holds a dollar sign. */
    @Test
    public void titleWithDollarSign() throws Exception {
        java.io.File pages = new java.io.File(tmp.getRoot(), "pages.xml");
        edu.cmu.ml.rtw.mapred.LocalJob.write(pages, "<mediawiki><page><title>Ke$ha</title><revision><text>"
                + "The company makes steel in Pittsburgh . She said she likes it .</text></revision></page></mediawiki>\n");
        assertEquals("company\tNN\tmakes\tVBZ\tsteel\tNN\tin\tIN\tPittsburgh\tNNP\t1\n",
                NakJobs.runJob(new AttachmentExtractorWikiMapRed(), tmp.getRoot(), pages.getPath()));
    }
}
