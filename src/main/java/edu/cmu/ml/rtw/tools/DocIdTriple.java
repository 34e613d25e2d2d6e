package edu.cmu.ml.rtw.tools;

/**
 * A document id as three numbers, each the 1-based id of one part of the document id string
 * (see UniqueDocIdTriples).  Written as "d1,d2,d3", the form TSTriple reads back.
 */
class DocIdTriple {
	int docId1;
	int docId2;
	int docId3;

	public DocIdTriple(int d1, int d2, int d3) {
		docId1 = d1;
		docId2 = d2;
		docId3 = d3;
	}

	@Override
	public String toString() {
		return docId1 + "," + docId2 + "," + docId3;
	}
}
