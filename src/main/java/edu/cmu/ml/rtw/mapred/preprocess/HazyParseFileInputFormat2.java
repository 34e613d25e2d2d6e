/*
 * New-API counterpart of HazyParseFileInputFormat: it never splits a file and gives each file to a
 * fresh HazyParseFileRecordReader2, so the mapper in HazyDataReformatter sees a file's records in
 * order.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class HazyParseFileInputFormat2 extends FileInputFormat<LongWritable, WritableHazyParseRecord> {

  protected boolean isSplitable(FileSystem fs, Path filename) {
      return false;
  }

  /**
   * The new-API FileInputFormat consults this JobContext overload, and the FileSystem overload
   * above gives the same answer.
   */
  @Override
  protected boolean isSplitable(JobContext context, Path filename) {
      return false;
  }
  
  public RecordReader<LongWritable, WritableHazyParseRecord> createRecordReader(
      InputSplit split, TaskAttemptContext context) throws IOException {
    return new HazyParseFileRecordReader2();
  }
}
