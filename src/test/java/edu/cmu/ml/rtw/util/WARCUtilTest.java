/*
 * Tests WARCUtil reading records one at a time from a WARC stream and returning content only for
 * response records. It also tests WARCUtil turning ClueWeb TREC ids into numbers.
 */
package edu.cmu.ml.rtw.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import edu.cmu.lemurproject.WarcRecord;

public class WARCUtilTest {
    @Test
    public void readsResponseRecordsAndSkipsOthers() throws Exception {
        String page = "HTTP/1.1 200 OK\n\n<html>hi</html>";
        // Each record's Content-Length gives the length of its body. The warcinfo record comes
        // first, and the response record carries the TREC id.
        String warc = "WARC/0.18\nWARC-Type: warcinfo\nContent-Length: 4\n\ninfo\n\n"
                + "WARC/0.18\nWARC-Type: response\nWARC-TREC-ID: clueweb09-en0000-00-00001\n"
                + "Content-Length: " + page.length() + "\n\n" + page + "\n\n";
        WARCUtil u = new WARCUtil();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(warc.getBytes("UTF-8")));
        WarcRecord info = u.getNextWarcRecord(in);
        assertNull(u.getContent(info));
        WarcRecord r = u.getNextWarcRecord(in);
        assertEquals("clueweb09-en0000-00-00001", u.getDocID(r));
        assertEquals(page, u.getContent(r));
        // After the last record, the next read returns null.
        assertNull(u.getNextWarcRecord(in));
    }

    @Test
    public void trecIdsMapToDistinctNumbers() {
        WARCUtil u = new WARCUtil();
        long a = u.warcTRECIDToLong("clueweb09-en0000-00-00001");
        // Worked: ids differing by one in the last field map to numbers one apart. A change to the
        // language, directory or collection prefix gives a different number.
        assertEquals(1L, a - u.warcTRECIDToLong("clueweb09-en0000-00-00000"));
        assertNotEquals(a, u.warcTRECIDToLong("clueweb09-es0000-00-00001"));
        assertNotEquals(a, u.warcTRECIDToLong("clueweb09-en0001-00-00001"));
        assertNotEquals(a, u.warcTRECIDToLong("clueweb12-en0000-00-00001"));
        try {
            u.warcTRECIDToLong("not-an-id");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
