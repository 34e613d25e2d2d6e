/*
 * Noun phrase holder ordered ascending by its nnz count.
 */
package edu.cmu.ml.rtw.tools;

class SparseNounPhrase implements Comparable<SparseNounPhrase> {
	private String np;
	private int nnz;
	
	@Override
	public int compareTo(SparseNounPhrase snp) {
		return nnz - snp.nnz;
	}

	public String getNp() {
		return np;
	}

	public void setNp(String np) {
		this.np = np;
	}

	
}
