package edu.cmu.ml.rtw.util;

import java.io.DataInputStream;
import java.io.IOException;

import edu.cmu.lemurproject.WarcRecord;
import edu.cmu.lemurproject.WritableWarcRecord;

/**
 * Reads the parts of web-crawl WARC records (ClueWeb) that the jobs use.
 */
public class WARCUtil {

    /** The next record of the stream, or null at its end. */
    public WarcRecord getNextWarcRecord(DataInputStream in) throws IOException {
        return WarcRecord.readNextWarcRecord(in);
    }

    /**
     * The web reply (HTTP header and page) of a response record as UTF-8 text; null for other
     * record types or an empty record.
     */
    public String getContent(WarcRecord r) {
        if (r == null || !"response".equals(r.getHeaderRecordType())) return null;
        byte[] content = r.getContent();
        if (content == null || content.length == 0) return null;
        return r.getContentUTF8();
    }

    public String getContent(WritableWarcRecord r) {
        return getContent(r.getRecord());
    }

    /** The record's TREC id (WARC-TREC-ID), e.g. "clueweb09-en0000-00-00000"; null if none. */
    public String getDocID(WarcRecord r) {
        return r.getHeaderMetadataItem("WARC-TREC-ID");
    }

    public String getDocID(WritableWarcRecord r) {
        return getDocID(r.getRecord());
    }

    public String getWARCTrecID(WritableWarcRecord r) {
        return getDocID(r.getRecord());
    }

    /** The URL the record was fetched from (WARC-Target-URI); null if none. */
    public String getDocURL(WritableWarcRecord r) {
        return r.getRecord().getHeaderMetadataItem("WARC-Target-URI");
    }

    /**
     * A TREC id "clueweb<yy>-<dir>-<file>-<doc>" (dir like "en0000" or "0000tw", file two digits,
     * doc five) as one number, so that different ids give different numbers.
     */
    public long warcTRECIDToLong(String trecID) {
        String[] parts = trecID.trim().split("-");
        if (parts.length != 4 || !parts[0].startsWith("clueweb"))
            throw new IllegalArgumentException("Not a TREC id: " + trecID);
        long year = Long.parseLong(parts[0].substring("clueweb".length()));
        long letters = 0, digits = 0;
        int numLetters = 0;
        for (char c : parts[1].toLowerCase().toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                letters = letters * 27 + (c - 'a' + 1);
                numLetters++;
            } else if (c >= '0' && c <= '9') {
                digits = digits * 10 + (c - '0');
            } else {
                throw new IllegalArgumentException("Not a TREC id: " + trecID);
            }
        }
        long file = Long.parseLong(parts[2]), doc = Long.parseLong(parts[3]);
        if (year > 99 || numLetters > 3 || digits > 9999 || file > 99 || doc > 99999)
            throw new IllegalArgumentException("Not a TREC id: " + trecID);
        return (((year * 19683 + letters) * 10000 + digits) * 100 + file) * 100000 + doc;
    }
}
