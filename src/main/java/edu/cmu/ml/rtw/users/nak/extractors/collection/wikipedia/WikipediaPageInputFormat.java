package edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia;

import edu.cmu.ml.rtw.users.nak.extractors.collection.IndexableFileInputFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads a Wikipedia XML dump as one record per "<page>...</page>" element, keyed by the byte
 * offset of the element in the file. A split holds the pages that start inside it; the last one
 * may run past the split's end.
 */
public class WikipediaPageInputFormat extends IndexableFileInputFormat<LongWritable, WikipediaPage> {

	static final byte[] START = "<page>".getBytes();
	static final byte[] END = "</page>".getBytes();

	@Override
	public RecordReader<LongWritable, WikipediaPage> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		return new PageReader((FileSplit) split, job);
	}

	static class PageReader implements RecordReader<LongWritable, WikipediaPage> {
		final long start, end;
		long pos;
		final FSDataInputStream in;

		PageReader(FileSplit split, JobConf job) throws IOException {
			Path file = split.getPath();
			FileSystem fs = file.getFileSystem(job);
			in = fs.open(file);
			start = split.getStart();
			end = start + split.getLength();
			in.seek(start);
			pos = start;
		}

		public boolean next(LongWritable key, WikipediaPage value) throws IOException {
			if (pos >= end || !readUntil(START, null, true)) return false;
			long pageStart = pos - START.length;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(START);
			if (!readUntil(END, buf, false)) return false;
			key.set(pageStart);
			value.readPage(new String(buf.toByteArray(), "UTF-8"));
			return true;
		}

		/** Reads up to and including match, copying into buf if given; false at end of input. */
		boolean readUntil(byte[] match, ByteArrayOutputStream buf, boolean withinSplit) throws IOException {
			int i = 0;
			while (true) {
				int b = in.read();
				if (b == -1) return false;
				pos++;
				if (buf != null) buf.write(b);
				if (b == match[i]) {
					if (++i == match.length) return true;
				} else {
					i = b == match[0] ? 1 : 0;
					if (withinSplit && i == 0 && pos >= end) return false;
				}
			}
		}

		public LongWritable createKey() {
			return new LongWritable();
		}

		public WikipediaPage createValue() {
			return new WikipediaPage();
		}

		public long getPos() {
			return pos;
		}

		public void close() throws IOException {
			in.close();
		}

		public float getProgress() {
			return end == start ? 1f : Math.min(1f, (pos - start) / (float) (end - start));
		}
	}
}
