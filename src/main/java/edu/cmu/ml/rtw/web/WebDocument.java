package edu.cmu.ml.rtw.web;

/**
 * A fetched web page: its URL and the cache file holding its parsed text
 * (see {@link WebUtility#cacheParsedTextFromURL}).
 */
public class WebDocument {
  protected String url;
  protected String filename;

  public WebDocument(String url, String filename) {
    this.url = url;
    this.filename = filename;
  }

  public String getUrl() {
    return url;
  }

  public String getFilename() {
    return filename;
  }
}
