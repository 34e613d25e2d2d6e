package edu.cmu.ml.rtw.tools;

/**
 * A table cell position: document, table id and column id.  Written as "d1,d2,d3:tid:cid",
 * the form TSTriple reads back.
 */
class Triple {
	DocIdTriple docIdTriple;
	int tid;
	int cid;

	public Triple(DocIdTriple didTriple, int tid, int cid) {
		this.docIdTriple = didTriple;
		this.tid = tid;
		this.cid = cid;
	}

	@Override
	public String toString() {
		return docIdTriple + ":" + tid + ":" + cid;
	}
}
