package edu.cmu.ml.rtw.users.nak.extractors.collection;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Maps between string docids and internal, numeric docnos.
 *
 */
public interface DocnoMapping {
  /**
   * Converts a string docid to its numeric docno; getDocid goes in the opposite direction.
   */
  public int getDocno(String docid);
  public String getDocid(int docno);

  public void loadMapping(Path path, FileSystem hdfs) throws IOException;
}
