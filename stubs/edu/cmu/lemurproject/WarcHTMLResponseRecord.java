// Stand-in for edu.cmu.lemurproject.WarcHTMLResponseRecord (no registry serves it): a view of a
// "response" WarcRecord giving its target TREC id and URI.
package edu.cmu.lemurproject;

public class WarcHTMLResponseRecord {
    private final WarcRecord record;

    public WarcHTMLResponseRecord(WarcRecord record) {
        this.record = record;
    }

    public WarcRecord getRawRecord() {
        return record;
    }

    public String getTargetTrecID() {
        return record.getHeaderMetadataItem("WARC-TREC-ID");
    }

    public String getTargetURI() {
        return record.getHeaderMetadataItem("WARC-Target-URI");
    }
}
