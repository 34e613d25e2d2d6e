package edu.cmu.ml.rtw.web;

import ie.moguntia.threads.ControllableThread;
import ie.moguntia.threads.MessageReceiver;
import ie.moguntia.threads.Queue;
import ie.moguntia.threads.ThreadController;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Fetches and caches the pages of a queue of URLs with up to maxThreads threads; each page
 * cached becomes a {@link WebDocument} of {@link #getDocuments}.
 */
public class DocumentFetcher implements MessageReceiver {
  private static Logger log = Logger.getLogger(DocumentFetcher.class);
  protected List<WebDocument> documents = new Vector<WebDocument>();
  protected volatile boolean finishedAll = false;

  public DocumentFetcher(Queue q, int maxThreads) throws InstantiationException, IllegalAccessException {
    new ThreadController(FetcherThread.class, maxThreads, 1, q, 0, this);
  }

  /** Worker: caches the text of each URL it pops and sends the document to its fetcher. */
  public static class FetcherThread extends ControllableThread {
    public void process(Object o) {
      String url = (String) o;
      String filename = WebUtility.cacheParsedTextFromURL(url);
      // URLs too long to cache give no document
      if (filename != null)
        mr.receiveMessage(new WebDocument(url, filename), id);
    }
  }

  public void receiveMessage(Object o, int threadId) {
    documents.add((WebDocument) o);
  }

  public void finished(int threadId) {
    log.trace("DocumentFetcher thread " + threadId + " finished");
  }

  public void finishedAll() {
    finishedAll = true;
  }

  public boolean getFinishedAll() {
    return finishedAll;
  }

  public List<WebDocument> getDocuments() {
    return documents;
  }
}
