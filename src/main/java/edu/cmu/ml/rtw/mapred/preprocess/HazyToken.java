/*
 * Read-only value holding one token's text, part-of-speech tag, file offset string, dependency
 * head index and dependency label, as filled from one input line by HazyParseRecord.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

public class HazyToken {

  private String token;
  private String pos;
  private int depHeadIndex;
  private String depLabel;
  private String fileOffset;
  
  /**
   * Token, pos and offset are all strings, so swapping them still compiles, and callers must keep
   * this argument order.
   */
  public HazyToken(String t, String p, String offset, int headIdx, String depLabel) {
    this.token = t;
    this.pos = p;
    this.fileOffset = offset;
    this.depHeadIndex = headIdx;
    this.depLabel = depLabel;
  }
  
  public String getToken() {
    return token;
  }

  public String getPos() {
    return pos;
  }
  
  public int getDepHeadIndex() {
    return depHeadIndex;
  }
  
  public String getDepLabel() {
    return depLabel;
  }
  
  public String getFileOffset() {
    return fileOffset;
  }
}
