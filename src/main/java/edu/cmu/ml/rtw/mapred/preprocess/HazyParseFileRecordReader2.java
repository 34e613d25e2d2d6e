package edu.cmu.ml.rtw.mapred.preprocess;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * New mapreduce API reader for HazyParseFileInputFormat2: one HazyParseRecord per
 * blank-line-separated block of a whole file, keyed by the block's byte offset.
 */
public class HazyParseFileRecordReader2 extends RecordReader<LongWritable, WritableHazyParseRecord> {

  private FSDataInputStream in;
  private long length;
  private LongWritable key = new LongWritable();
  private WritableHazyParseRecord value = new WritableHazyParseRecord();

  @Override
  public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
    Path path = ((FileSplit) split).getPath();
    in = path.getFileSystem(context.getConfiguration()).open(path);
    length = split.getLength();
  }

  @Override
  public boolean nextKeyValue() throws IOException {
    key.set(in.getPos());
    HazyParseRecord record = HazyParseRecord.readNextHazyParseRecord(in);
    // A null record before the end of the file means an extra blank line: read on.
    while (record == null && in.getPos() < length) {
      key.set(in.getPos());
      record = HazyParseRecord.readNextHazyParseRecord(in);
    }
    if (record == null) return false;
    value.setRecord(record);
    return true;
  }

  @Override
  public LongWritable getCurrentKey() {
    return key;
  }

  @Override
  public WritableHazyParseRecord getCurrentValue() {
    return value;
  }

  @Override
  public float getProgress() throws IOException {
    return length == 0 ? 1.0f : Math.min(1.0f, in.getPos() / (float) length);
  }

  @Override
  public void close() throws IOException {
    if (in != null) in.close();
  }
}
