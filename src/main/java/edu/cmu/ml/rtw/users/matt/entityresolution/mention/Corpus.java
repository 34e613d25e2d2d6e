package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.util.Collection;

/**
 * Represents a corpus of documents
 */
public class Corpus {

	/** The collection of documents in the corpus */
	private final Collection<MentionSet> documents;
	
	/** The number of mentions in all the documents */
	private final int mentionCount;

	/**
	 * The collection is kept, not copied. The mention count is computed once here, so later
	 * changes to documents are not reflected in it.
	 */
	public Corpus(Collection<MentionSet> documents) {
		this.documents = documents;
		int tmpCount = 0;
		for (MentionSet doc : documents)
			tmpCount += doc.getMentions().size();
		mentionCount = tmpCount;
	}

	/**
	 * @return The collection of documents in the corpus
	 */
	public Collection<MentionSet> getDocuments() {
		return documents;
	}

	/**
	 * @return The number of mentions in all the documents
	 */
	public int getMentionCount() {
		return mentionCount;
	}
}
