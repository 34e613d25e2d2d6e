package edu.cmu.ml.rtw.kb;

import org.w3c.dom.Document;

/** XmlDocumentCacheEntry is used as the value for the cache that is used to hold onto XML
 * documents.  It's simple, takes a parsed document and a timestamp.
 * 
 *
 */
public class XmlDocumentCacheEntry {
    
    /**
     * doc is fixed at construction. timestamp is not final, but this class sets it only in the
     * constructor.
     */
    final Document doc;
    long timestamp;
    
    /** Constructor.
     */
    public XmlDocumentCacheEntry(Document doc, long timestamp) {
        this.doc = doc;
        this.timestamp = timestamp;
    }
    
    /** Get the document
     * @return the document
     */
    public Document getDoc() {
        return doc;
    }
    
    /** Get the timestamp
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }
}
