// Stand-in for edu.cmu.lemurproject.WarcFileInputFormat (no registry serves it): old-API Hadoop
// input format giving each WARC record of a (possibly compressed) file as one value, keyed by
// its number in the file. Files are not split.
package edu.cmu.lemurproject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class WarcFileInputFormat extends FileInputFormat<LongWritable, WritableWarcRecord> {

    protected boolean isSplitable(FileSystem fs, Path file) {
        return false;
    }

    public RecordReader<LongWritable, WritableWarcRecord> getRecordReader(InputSplit split, JobConf job,
            Reporter reporter) throws IOException {
        final Path path = ((FileSplit) split).getPath();
        final long length = ((FileSplit) split).getLength();
        final org.apache.hadoop.fs.FSDataInputStream raw = path.getFileSystem(job).open(path);
        CompressionCodec codec = new CompressionCodecFactory(job).getCodec(path);
        InputStream in = codec == null ? raw : codec.createInputStream(raw);
        final DataInputStream data = new DataInputStream(in);
        return new RecordReader<LongWritable, WritableWarcRecord>() {
            private long count = 0;

            public boolean next(LongWritable key, WritableWarcRecord value) throws IOException {
                WarcRecord r = WarcRecord.readNextWarcRecord(data);
                if (r == null) return false;
                r.setWarcFilePath(path.toString());
                key.set(count++);
                value.setRecord(r);
                return true;
            }

            public LongWritable createKey() {
                return new LongWritable();
            }

            public WritableWarcRecord createValue() {
                return new WritableWarcRecord();
            }

            public long getPos() throws IOException {
                return raw.getPos();
            }

            public void close() throws IOException {
                data.close();
            }

            public float getProgress() throws IOException {
                return length == 0 ? 1f : Math.min(1f, raw.getPos() / (float) length);
            }
        };
    }
}
