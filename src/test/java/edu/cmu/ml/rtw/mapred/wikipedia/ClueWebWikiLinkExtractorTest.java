package edu.cmu.ml.rtw.mapred.wikipedia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class ClueWebWikiLinkExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String record(String trecId, String html) {
        String body = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n" + html;
        return "WARC/0.18\r\nWARC-Type: response\r\nWARC-Target-URI: http://example.org/" + trecId
                + "\r\nWARC-TREC-ID: " + trecId + "\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body + "\r\n\r\n";
    }

    /** Each Wikipedia link of the WARC pages comes out with the IDs of the pages holding it. */
    @Test
    public void listsPagesPerWikipediaLink() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/a.warc"),
                record("clueweb09-en0000-00-00001", "<html><body><a href=\"http://en.wikipedia.org/wiki/Ohio\">Ohio</a> "
                        + "<a href=\"http://example.org/x\">x</a></body></html>")
                + record("clueweb09-en0000-00-00002", "<html><body>See <a href=\"http://en.wikipedia.org/wiki/Ohio\">it</a>."
                        + " <a href=\"http://en.wikipedia.org/wiki/Iowa\">Iowa</a></body></html>"));
        LocalJob.run(LocalJob.conf(new File(root, "lib"), "jsoup-1.6.0.jar", "hadoop-core.jar", "log4j-1.2.15.jar",
                "htmlparser.jar"),
                new ClueWebWikiLinkExtractor(), root + "/in", root + "/out");
        assertEquals("http://en.wikipedia.org/wiki/Iowa\tclueweb09-en0000-00-00002 \n"
                + "http://en.wikipedia.org/wiki/Ohio\tclueweb09-en0000-00-00001 clueweb09-en0000-00-00002 \n",
                LocalJob.output(new File(root, "out")));
    }
}
