/*
 * Reads gzipped tar archives of New York Times corpus XML documents as Hadoop map input, one whole
 * archive per map task. Each record is one archive entry whose document has a body: the key is the
 * document's GUID and the value its body text. The reader walks the archive twice, once at
 * construction to count entries for progress and once through next to produce records.
 */
package edu.cmu.ml.rtw.users.nak.extractors;

import com.nytlabs.corpus.NYTCorpusDocument;
import com.nytlabs.corpus.NYTCorpusDocumentParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TaskAttemptContext;

public class NYTDocInputFormat extends FileInputFormat<LongWritable, Text> {
    
    
    protected boolean isSplitable(FileSystem fs, Path filename) {
        // ensure input file is not split
        return false;
    }
    
    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf conf, Reporter reporter) throws IOException {
	return new NYTRecordReader(conf, (FileSplit)split);
    }
    
    public static class NYTRecordReader implements
    RecordReader<LongWritable, Text> {
	private Text currentValue;
	private Path mFilePath = null;
	private long totalNumBytesRead = 0;
	private TarArchiveInputStream input;
	private NYTCorpusDocumentParser parser = new NYTCorpusDocumentParser();
	/**
	 * count is the number of documents returned so far and total the number of file entries;
	 * getProgress divides them.
	 */
	private int count;
	private int total;
	
	public NYTRecordReader(Configuration conf,
			       InputSplit split) throws IOException {
	    FileSystem fs = FileSystem.get(conf);
	    this.mFilePath = ((FileSplit)split).getPath();
	    this.input =new TarArchiveInputStream(
		new GZIPInputStream(new BufferedInputStream(
				fs.open(mFilePath))));
	    
	    // count the file entries for progress reporting, then reopen the archive
	    TarArchiveEntry entry = null;
	    while((entry=input.getNextTarEntry()) != null){
		// Directories are left out of total, as next skips them; documents without a body are
		// counted here but never in count, so progress can end below 1.
		this.total = entry.isDirectory() ? this.total : this.total+1;
	    }
	    System.out.println("Total: " + total);
	    this.input.close();
	    // The first pass consumed the stream, so a fresh one is opened for next to read.
	    this.input =  new TarArchiveInputStream(new GZIPInputStream(fs.open(mFilePath)));
	}
	
        public void initialize(InputSplit is, TaskAttemptContext tac) throws IOException, InterruptedException {
            
        }
	
	@Override
	    public float getProgress() throws IOException {
	    
	    // For an archive holding no files total is 0 and this returns NaN.
	    return (float)count / (float) total;
	}
	@Override
	    public void close() throws IOException {
	    input.close();
	}
	@Override
	    public LongWritable createKey() {
	    return new LongWritable();
	}
	@Override
	    public Text createValue() {
	    return new Text();
	}
	@Override
	    public long getPos() throws IOException {
	    return totalNumBytesRead;
	}
	
	@Override
	    public boolean next(LongWritable arg0, Text arg1) throws IOException {
	    currentValue = null;
	    TarArchiveEntry entry = null;
	    while((entry=input.getNextTarEntry()) != null){
		if(entry.isDirectory()){
		    continue;
		}
		// The entry is buffered whole, with its size cast to int; read may return fewer bytes than
		// asked, hence the loop, and an early end leaves the rest of the buffer as zeros.
		final byte[] b = new byte[(int)entry.getSize()];
		int offset = 0;
		while (offset < b.length) {
		    int n = input.read(b, offset, b.length - offset);
		    if (n < 0) break;
		    offset += n;
		}
		// new String(b) decodes with the platform default charset.
		NYTCorpusDocument doc = parser.parseNYTCorpusDocumentString(new String(b));
		// A document without a body is skipped and the loop moves on to the next entry.
		if (doc.getBody() == null) continue;
		long did = doc.getGuid();
		this.count++;
		currentValue = new Text(doc.getBody());
		arg1.set(doc.getBody());
		arg0.set(did);
		break;
	    }
	    
	    return (currentValue != null);
	}
	
    }
}
