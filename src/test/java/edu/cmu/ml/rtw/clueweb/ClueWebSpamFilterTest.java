/*
 * Writes a gzipped WARC chunk holding a warcinfo record and two responses, plus a gzipped list of
 * scores. It splits the scores per directory with SpamScoreSplitter and then runs
 * ClueWebSpamFilter, reading back the kept chunk and the listed spam URLs. The static helpers
 * response, gzip and gunzip are also imported by ClueWebNLPPipelineTest.
 */
package edu.cmu.ml.rtw.clueweb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pages scored 70 or less as spam (scores split per directory by SpamScoreSplitter) are dropped from the WARC chunk, and their URLs listed. */
public class ClueWebSpamFilterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Content-Length uses page.length() in characters, which matches the bytes written only for
     * ASCII pages. For example, "HTTP/1.1 200 OK\n\n<p>Pittsburgh</p>" gives 17 + 17 = 34.
     */
    static String response(String id, String uri, String html) {
        String page = "HTTP/1.1 200 OK\n\n" + html;
        return "WARC/0.18\nWARC-Type: response\nWARC-TREC-ID: " + id + "\nWARC-Target-URI: " + uri
                + "\nContent-Length: " + page.length() + "\n\n" + page + "\n\n";
    }

    static void gzip(File f, String text) throws Exception {
        // Creates missing parent directories, such as en0000 under the chunk root, before writing.
        f.getParentFile().mkdirs();
        OutputStream out = new GZIPOutputStream(new FileOutputStream(f));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String gunzip(File f) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // decompressed text. An empty file gives "".
        Scanner s = new Scanner(new GZIPInputStream(new FileInputStream(f)), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Test
    public void spamPagesAreFilteredOut() throws Exception {
        File cw = tmp.newFolder("ClueWeb09"), scores = tmp.newFolder("scores"), out = new File(tmp.getRoot(), "out");
        gzip(new File(cw, "en0000/00.warc.gz"),
                "WARC/0.18\nWARC-Type: warcinfo\nContent-Length: 4\n\ninfo\n\n"
                + response("clueweb09-en0000-00-00001", "http://good.example/", "<p>Pittsburgh</p>")
                + response("clueweb09-en0000-00-00002", "http://spam.example/", "<p>cheap pills</p>"));
        File all = new File(tmp.getRoot(), "scores.gz");
        // Scores 85 and 12 belong to the two pages of en0000. The line scored 40 is for en0001, a
        // directory with no chunk here.
        gzip(all, "85 clueweb09-en0000-00-00001\n12 clueweb09-en0000-00-00002\n40 clueweb09-en0001-00-00001\n");
        SpamScoreSplitter.main(new String[] {all.getPath(), scores.getPath()});

        ClueWebSpamFilter.main(new String[] {cw.getPath(), scores.getPath(), out.getPath(), "2"});

        String kept = gunzip(new File(out, "en0000/00.warc.gz"));
        // The warcinfo record has no score and is kept alongside the page scored 85.
        assertTrue(kept.contains("warcinfo"));
        assertTrue(kept.contains("clueweb09-en0000-00-00001"));
        assertFalse(kept.contains("clueweb09-en0000-00-00002"));
        // The spam list holds the URL of the dropped page, one per line.
        assertEquals("http://spam.example/\n", gunzip(new File(out, "en0000.spam-urls.gz")));
    }
}
