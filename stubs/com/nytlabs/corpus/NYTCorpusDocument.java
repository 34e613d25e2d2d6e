// Stand-in for com.nytlabs.corpus.NYTCorpusDocument (NYT Annotated Corpus tools; no registry
// serves them): the fields of one NITF document that the project reads.
package com.nytlabs.corpus;

public class NYTCorpusDocument {
    private long guid;
    private String body;

    public long getGuid() {
        return guid;
    }

    public void setGuid(long guid) {
        this.guid = guid;
    }

    /** The full-text paragraphs, one per line; null if the document has none. */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
