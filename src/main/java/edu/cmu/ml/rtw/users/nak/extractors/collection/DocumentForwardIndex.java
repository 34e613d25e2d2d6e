package edu.cmu.ml.rtw.users.nak.extractors.collection;

import java.io.IOException;

/**
 * Represents a connection to a document collection that's indexed by internal, numeric docnos.
 *
 */
public interface DocumentForwardIndex<T extends Indexable> {
  public int getDocno(String docid);
  public String getDocid(int docno);
  /**
   * Documents can be fetched by numeric docno or by string docid.
   */
  public T getDocument(int docno);
  public T getDocument(String docid);
  
  /**
   * Bounds of the docno range that this index covers.
   */
  public int getFirstDocno();
  public int getLastDocno();

  public void loadIndex(String path, String indexPath) throws IOException;

  public String getCollectionPath();
}
