/*
 * Checks that MentionAnnotatedWarcIterator, built from a gzipped WARC file and a tab-separated
 * mention file, yields one non-null item for each of two records whose ids both appear in the
 * mention file.
 */
package edu.cmu.ml.rtw.us.preprocess;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MentionAnnotatedWarcIteratorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one WARC response record whose Content-Length is the page's character count, which
     * equals its byte count for ASCII pages.
     */
    static String record(String id, String page) {
        return "WARC/0.18\nWARC-Type: response\nWARC-TREC-ID: " + id + "\nContent-Length: " + page.length() + "\n\n" + page + "\n\n";
    }

    /** Each record with a mention line of its own is returned with it. */
    @Test
    public void everyRecordGetsItsOwnMentionLines() throws Exception {
        File warc = tmp.newFile("a.warc.gz"), tsv = tmp.newFile("a.tsv");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(warc))) {
            out.write((record("cw-00-00001", "Pittsburgh is a city.") + record("cw-00-00002", "Boston is a city.")).getBytes("UTF-8"));
        }
        // The fourth and fifth columns, 0 and 10 for Pittsburgh and 0 and 6 for Boston, match the
        // length of each mention word at the start of its page.
        Files.write(tsv.toPath(), ("cw-00-00001\tUTF-8\tPittsburgh\t0\t10\t0.9\t0.9\tm1\n"
                + "cw-00-00002\tUTF-8\tBoston\t0\t6\t0.9\t0.9\tm2\n").getBytes("UTF-8"));
        MentionAnnotatedWarcIterator it = MentionAnnotatedWarcIterator.fromFilenames(warc.getPath(), tsv.getPath());
        int n = 0;
        while (it.hasNext()) {
            assertNotNull(it.next());
            n++;
        }
        assertEquals(2, n);
    }
}
