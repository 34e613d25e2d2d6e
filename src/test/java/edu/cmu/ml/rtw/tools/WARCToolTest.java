/*
 * Writes a two-record WARC file, runs WARCTool's warc2text command on it and checks the text file
 * it writes: one line per response page, holding its TREC id, a tab, then its visible text.
 */
package edu.cmu.ml.rtw.tools;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WARCToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void warc2textWritesOneLinePerPage() throws Exception {
        String page = "HTTP/1.1 200 OK\nContent-Type: text/html\n\n<html><body><p>Pittsburgh is\na city.</p></body></html>";
        // The warcinfo record has no TREC id and yields no line; each Content-Length counts the
        // block after the blank line, and page.length() equals its byte count because the page is
        // ASCII.
        String warc = "WARC/0.18\nWARC-Type: warcinfo\nContent-Length: 4\n\ninfo\n\n"
                + "WARC/0.18\nWARC-Type: response\nWARC-TREC-ID: clueweb09-en0000-00-00007\n"
                + "Content-Length: " + page.length() + "\n\n" + page + "\n\n";
        File in = tmp.newFile("in.warc"), out = new File(tmp.getRoot(), "out.txt");
        Files.write(in.toPath(), warc.getBytes("UTF-8"));
        new WARCTool().run(new String[] {"warc2text", in.getPath(), out.getPath()});
        String[] lines = FileUtility.readFileIntoString(out.getPath()).trim().split("\n");
        assertEquals(1, lines.length);
        // The HTML tags and HTTP headers are gone, and the line break inside the paragraph became
        // a space.
        assertTrue(lines[0], lines[0].matches("clueweb09-en0000-00-00007\tPittsburgh is a city\\.\\s*"));
    }
}
