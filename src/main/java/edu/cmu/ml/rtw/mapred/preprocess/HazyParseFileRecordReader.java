package edu.cmu.ml.rtw.mapred.preprocess;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Old mapred API reader for HazyParseFileInputFormat. It reads a whole file of ten-column token
 * lines, one HazyParseRecord per blank-line-separated block; the key is the block's byte offset.
 */
public class HazyParseFileRecordReader<T> implements RecordReader<LongWritable, WritableHazyParseRecord> {

  private final FSDataInputStream in;
  private final long length;

  public HazyParseFileRecordReader(JobConf conf, InputSplit split) throws IOException {
    Path path = ((FileSplit) split).getPath();
    in = path.getFileSystem(conf).open(path);
    length = split.getLength();
  }

  public boolean next(LongWritable key, WritableHazyParseRecord value) throws IOException {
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

  public LongWritable createKey() {
    return new LongWritable();
  }

  public WritableHazyParseRecord createValue() {
    return new WritableHazyParseRecord();
  }

  public long getPos() throws IOException {
    return in.getPos();
  }

  public float getProgress() throws IOException {
    return length == 0 ? 1.0f : Math.min(1.0f, in.getPos() / (float) length);
  }

  public void close() throws IOException {
    in.close();
  }
}
