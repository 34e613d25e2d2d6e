/*
 * Builds a gzipped WARC file holding a warcinfo record and two HTML responses. Both ClueWeb jobs
 * run on it with the same noun list.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two ClueWeb jobs read WARC records and count listed nouns seen twice in a document. */
public class ClueWebDocNPJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the HTML in an HTTP header and a WARC response header. Content-Length is the page's
     * character count, which equals its byte count here because the text is ASCII.
     */
    static String response(String id, String html) {
        String page = "HTTP/1.1 200 OK\nContent-Type: text/html\n\n" + html;
        return "WARC/0.18\nWARC-Type: response\nWARC-TREC-ID: " + id + "\nWARC-Target-URI: http://a.example/"
                + "\nContent-Length: " + page.length() + "\n\n" + page + "\n\n";
    }

    /**
     * Returns the folder, not the file, because the jobs take it as input_pattern.
     */
    File input() throws Exception {
        File f = new File(tmp.getRoot(), "cw/00.warc.gz");
        f.getParentFile().mkdirs();
        OutputStream out = new GZIPOutputStream(new FileOutputStream(f));
        out.write(("WARC/0.18\nWARC-Type: warcinfo\nContent-Length: 4\n\ninfo\n\n"
                + response("clueweb09-en0000-00-00001", "<html><body><p>The dog saw a Dog .</p><p>The cat ran .</p></body></html>")
                + response("clueweb09-en0000-00-00002", "<html><body><p>A cat and a cat .</p></body></html>"))
                .getBytes("UTF-8"));
        out.close();
        return f.getParentFile();
    }

    @Test
    public void countsListedNounsPerDocument() throws Exception {
        File dir = tmp.getRoot(), nouns = BrainJob.write(dir, "nouns.txt", "dog\ncat\n"), out = new File(dir, "out");
        String result = BrainJob.run(new ClueWebDocNPCooccurrenceMR(), out, "noun_file=" + nouns.getPath(),
                "ignore_case=true", "retain_pos=false", "input_pattern=" + input(), "output_path=" + out.getPath());
        // Document 1 has dog twice (dog and Dog, with ignore_case) but cat once, so only dog is
        // listed. Document 2 has cat twice.
        assertEquals("clueweb09-en0000-00-00001\tdog\t2\nclueweb09-en0000-00-00002\tcat\t2\n", result);
    }

    @Test
    public void extractsPatternsAroundRepeatedNouns() throws Exception {
        File dir = tmp.getRoot(), nouns = BrainJob.write(dir, "nouns.txt", "dog\ncat\n"), out = new File(dir, "out");
        String result = BrainJob.run(new ClueWebDocNPContextPatternExtractorMR(), out, "noun_file=" + nouns.getPath(),
                "ignore_case=true", "retain_pos=false", "input_pattern=" + input(), "output_path=" + out.getPath());
        // Lines are left context, noun, right context and count. Each occurrence of dog in
        // document 1 yields one line.
        assertTrue(result, result.contains("The\tdog\tsaw a\t1\n"));
        assertTrue(result, result.contains("saw a\tdog\t.\t1\n"));
        // The second cat of document 2 has an empty right-context field.
        assertTrue(result, result.contains("A cat and a\tcat\t\t1\n"));
        // Cat appears once in document 1, so its sentence gives no pattern.
        assertFalse(result, result.contains("ran"));
    }
}
