package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.nak.NakJobs;

public class WikipediaAttributeJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Only attachments plain from the surface: "president of company" (no verb before) and "born in Ulm", "sleeps on mat". */
    @Test
    public void trainingDataHoldsOnlyUnambiguousAttachments() throws Exception {
        String out = NakJobs.runJob(new GeneratePPATrainingDataWikiMapRed(), tmp.getRoot(), NakJobs.pages(tmp.getRoot()));
        assertEquals("born\tin\tUlm\tv\t1\npresident\tof\tcompany\tn\t1\nsleeps\ton\tmat\tv\t1\n", out);
    }

    /** Subjects of verbs from the dependency parse; "He" of John Smith's page is not replaced at a sentence start. */
    @Test
    public void nounAttributesComeFromTheParse() throws Exception {
        String out = NakJobs.runJob(new NounAttributesWikiMapRed(), tmp.getRoot(), NakJobs.pages(tmp.getRoot()));
        assertTrue(out, out.contains("chef\tcooked\tnsubj\t1\n"));
        assertTrue(out, out.contains("president\tresigned\tnsubj\t1\n"));
        assertTrue(out, out.contains("cat\tsleeps\tnsubj\t1\n"));
    }

    /** One line per page: its title and the CoreNLP XML of its text. */
    @Test
    public void pagesAreParsedToXml() throws Exception {
        String out = NakJobs.runJob(new WikipediaCoreNLPParseMapRed(), tmp.getRoot(), NakJobs.pages(tmp.getRoot()));
        String[] lines = out.split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("John Smith\t<?xml"));
        assertTrue(lines[0].contains("<word>chef</word>"));
        assertTrue(lines[1].startsWith("Mary\t"));
        assertTrue(lines[1].contains("<parse>"));
    }

    @Test
    public void headTrainingDataSumsLowercasedKeys() throws Exception {
        java.io.File in = new java.io.File(tmp.getRoot(), "in/part-00000");
        edu.cmu.ml.rtw.mapred.LocalJob.write(in, "Born\tin\tUlm\tv\t2\nborn\tin\tulm\tv\t3\nbad\tline\n");
        assertEquals("born\tin\tulm\tv\t5\n", NakJobs.runJob(new GeneratePPAHeadTrainingDataMapRed(), tmp.getRoot(), in.getParent()));
    }

    @Test
    public void headWordAttributesSumCountsOfWordAndMiddleFields() throws Exception {
        java.io.File in = new java.io.File(tmp.getRoot(), "in/part-00000");
        edu.cmu.ml.rtw.mapred.LocalJob.write(in, "Chef\tcooked\tnsubj\t2\nchef\tcooked\tnsubj\t1\nx\tshort\tnsubj\t4\n");
        assertEquals("chef\tcooked\tnsubj\t3\n", NakJobs.runJob(new NounAttributesHeadWordMapRed(), tmp.getRoot(), in.getParent()));
    }
}
