package edu.cmu.ml.rtw.users.nak.extractors.collection;

import org.apache.hadoop.io.Writable;

/**
 * Representation of collections whose documents are indexed by DocumentForwardIndex classes. This
 * provides just the core information that is required for indexing.
 *
 */
public abstract class Indexable implements Writable {
  /**
   * The key and text used for indexing; the display methods below fall back to these.
   */
  public abstract String getDocid();
  public abstract String getContent();
  
  /**
   * Returns the text content that should be displayed to a user when describing this document.
   * This defaults to the indexed content.
   */
  public String getDisplayContent() { return getContent(); }
  /**
   * Returns a MIME type describing the content sent by getDisplayContent. This defaults to
   * "text/plain", but should be overriden by subclasses that override getDisplayContent.
   */
  public String getDisplayContentType() { return "text/plain"; }
}
