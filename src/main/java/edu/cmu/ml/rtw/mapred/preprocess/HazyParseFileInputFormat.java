/*
 * Old-API input format that keeps each file whole and hands it to a HazyParseFileRecordReader, so
 * one reader sees every record of a file in order.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class HazyParseFileInputFormat extends FileInputFormat<LongWritable, WritableHazyParseRecord> {

  /**
   * Refusing splits keeps a split boundary from falling inside a record.
   */
  @Override
  protected boolean isSplitable(FileSystem fs, Path filename) {
      return false;
  }
  
  public RecordReader getRecordReader(
      InputSplit split, JobConf conf, Reporter reporter) throws IOException {
    return new HazyParseFileRecordReader<HazyParseRecord>(conf, split);
  }
}
