/*
 * Holds one parsed record as a list of tokens and reads such records from a byte stream.
 * readNextHazyParseRecord reads lines until a blank line or the end of the stream. It turns each
 * line of ten tab-separated fields into a HazyToken and collects the tokens in a new record.
 * toString renders the tokens as space-separated "token/pos/head/label" items.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazyParseRecord {

  public static final Log LOG = LogFactory
  .getLog(HazyParseRecord.class);
  
  ArrayList<HazyToken> tokens = null;
  
  
  public HazyParseRecord() {
    tokens = new ArrayList<HazyToken>();
  }
  
  /**
   * Copies each token into a new HazyToken so the two lists are independent; a null argument
   * leaves tokens null.
   */
  public HazyParseRecord(HazyParseRecord hpr) {
    if (hpr == null) {
      this.tokens = null;
      return;
    }
    
    tokens = new ArrayList<HazyToken>();
    for (HazyToken ht : hpr.tokens) {
      tokens.add(new HazyToken(ht.getToken(), ht.getPos(), ht.getFileOffset(), ht.getDepHeadIndex(), ht.getDepLabel()));
    }
  }
  
  public ArrayList<HazyToken> getTokens() {
    return tokens;
  }
  
  /**
   * Reads bytes up to '\n' and decodes them as UTF-8, dropping a trailing '\r'. At end of stream
   * it returns a final line with no trailing newline, or null if nothing was read.
   */
  private static String readLineFromInputStream(DataInputStream in)
      throws IOException {
    ByteArrayOutputStream retBytes = new ByteArrayOutputStream();
    boolean keepReading = true;
    try {
      do {
        byte readByte = in.readByte();
  
        if (readByte == '\n') {
          keepReading = false;
        } else {
          retBytes.write(readByte);
        }
      } while (keepReading);
    } catch (EOFException eofEx) {
      if (retBytes.size() == 0) {
        return null;
      }
    }
    String retString = new String(retBytes.toByteArray(), "UTF-8");
    if (retString.endsWith("\r")) {
      retString = retString.substring(0, retString.length() - 1);
    }
    if (retString.length() == 0) {
      return "";
    }
    return retString;
  }
  
  /**
   * Returns null when the stream is null, at end of stream, or when the first line read is blank.
   * Otherwise the record holds the lines before the next blank line or the end of the stream.
   * Lines with the wrong field count are skipped, so a record can hold no tokens.
   */
  private static HazyParseRecord readNextRecord(DataInputStream in) throws IOException {
    
    if (in == null) {
      return null;
    }
    
    HazyParseRecord hpr = null;
    String line = null;
    
    while (((line = readLineFromInputStream(in)) != null)
        && line.length() != 0) {
      
      if (hpr == null) {
        hpr = new HazyParseRecord();
      }
      
      HazyToken ht = parseHazyTokenFromString(line);
      if (ht != null) {
        hpr.tokens.add(ht);
      }
    }
    return hpr;
  }
  
  private static HazyToken parseHazyTokenFromString(String line) {
    
    if (line == null) {
      return null;
    }
    
    // The -1 limit keeps trailing empty fields, so a line ending in tabs still yields all ten
    // fields.
    String[] fields = line.split("\t", -1);
    if (fields.length != 10) {
      LOG.warn("Skipping invalid line:" + line);
      return null;
    }
    
    // Fields 1, 3, 5, 6 and 7 become token, part of speech, file offset, head index and label.
    // Field 6 must be an integer, or parseInt throws NumberFormatException, which propagates to
    // the caller.
    return new HazyToken(fields[1], fields[3], fields[5],
        Integer.parseInt(fields[6]), fields[7]);
  }
  
  public static HazyParseRecord readNextHazyParseRecord(DataInputStream in)
      throws IOException {
  
    HazyParseRecord retRecord = readNextRecord(in);
  
    if (retRecord == null) {
      return null;
    }
  
    return retRecord;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Example: "the/DT" with head 2 and label det, then "dog/NN" with head 0 and label root, give
    // "the/DT/2/det dog/NN/0/root", and trim removes the leading space.
    for (HazyToken ht : tokens) {
      sb.append(" " + ht.getToken() + "/" + ht.getPos() + "/" + ht.getDepHeadIndex() + "/" + ht.getDepLabel());
    }
    return sb.toString().trim();
  }
  
  
}
