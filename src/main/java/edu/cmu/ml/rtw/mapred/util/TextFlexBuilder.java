package edu.cmu.ml.rtw.mapred.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

/* A class which behaves like TextBuilder, but supports larger than DRAM amounts of backing data.  It is less efficient when it fits in DRAM, and much less efficient when it doesn't due to reliance on temporary files. */
public class TextFlexBuilder
{
	final static Logger log = Logger.getLogger(TextFlexBuilder.class);

	// Cutoff (in bytes) at which the backing text will be changed from an in-memory TextBuilder backing to a file on disk
	final static int maxTextLength = 50*1024*1024;

	/**
	 * String appends collect here until they pass this many chars. They are then converted to
	 * UTF-8 and appended as bytes.
	 */
	final static int maxStringBuilderLength = 25*1024*1024;

	// Where to put temporary files
	final String tmpDir;

	//////////////////////////////////////////////////////////////
	// At most one of "dstText" or "tmpFile" will be non-null
	//////////////////////////////////////////////////////////////
	TextBuilder dstText = null;
	StringBuilder sb = null;
	protected File tmpFile = null;
	protected OutputStream out = null; /* All appending is done using this stream */

	protected void openForAppend()
		throws Exception
	{
		// The file is created once and kept. The stream opens in append mode, so reopening after a
		// close continues the same content.
		if (tmpFile==null) tmpFile = File.createTempFile("TextFlexBuilder", null, new File(tmpDir));
		if (out != null) return;
		out = new BufferedOutputStream(new FileOutputStream(tmpFile,true));
	}

	/**
	 * Byte-level operations call this first, so string and byte appends stay in order. sb is
	 * nulled before append, because that path calls flushSB again.
	 */
	protected void flushSB()
	{
		if (sb==null) return;

		String built = sb.toString();
		sb=null;
		Text textBuilt = new Text(built);
		built=null;
		append(textBuilt);
	}

	public TextFlexBuilder(String tmpDir)
	{
		this.tmpDir = tmpDir;
	}

	/* Append the bytes in utf8[start:start+len] to the end of this */
	public void append(byte[] utf8, int start, int length)
	{
		try {
			flushSB();

			if (length>10000000) {
				logJVM("#2 bkdb:tmpFile:"+tmpFile+":length:"+length+":maxTextLength:"+maxTextLength+":dstText:"+dstText);
			}

			if (tmpFile==null) {
				// Moves to disk once the in-memory total would pass maxTextLength. For example, 40
				// MiB held plus 15 MiB incoming gives 55 > 50. Bytes already held are written
				// first, which keeps the order.
				if (dstText!=null && (dstText.getLength() + length) > maxTextLength) {
					// Start file storage now
					log.info("Switching over to disk-backed storage at length " + dstText.getLength() + " with " + length + " incoming...");
					openForAppend();
					Text wholeDstText = dstText.toText();
					dstText = null; // free up dstText's memory immediately

					out.write(wholeDstText.getBytes(), 0, wholeDstText.getLength());					
					log.info("Done switching");
				} else if (dstText==null && length > maxTextLength) {
					// Start file storage now
					log.info("Starting with disk-backed storage due to initial length " + length);
					// A first append that is over the limit goes straight to disk.
					openForAppend();
				}
			}

			if (tmpFile==null) {
				// Append to memory
				if (dstText==null) dstText=new TextBuilder();
				dstText.append(utf8, start, length);
			} else {
				// Append to disk
				openForAppend();
				out.write(utf8, start, length);
			}

		} catch (Exception e) {
			throw new RuntimeException("append(\"<utf8 bytes>\", "+start+", "+length+")", e);
		}
	}

	public void set(byte[] utf8, int start, int length)
	{
		clear();
		append(utf8, start, length);
	}

	public static void logJVM(String prefix)
	{
		System.gc();

		long totalMemory = Runtime.getRuntime().totalMemory() / (1024*1024);
		long usedMemory = totalMemory - ( Runtime.getRuntime().freeMemory() / (1024*1024) );

		log.info(prefix + " (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
	}

	public static void logJVM()
	{
		logJVM("");
	}
	
	/* Append the bytes in text to the end of this */
	public void append(Text text)
	{
		append(text.getBytes(), 0, text.getLength());
	}

	public void set(Text text)
	{
		clear();
		append(text.getBytes(), 0, text.getLength());
	}

	public void append(String str)
	{
		if (sb==null) sb=new StringBuilder();
		sb.append(str);

		if (sb.length() > maxStringBuilderLength) flushSB();
	}

	public void set(String str)
	{
		clear();
		append(str);
	}

	/* Convert the buffer into a Text. */
	public Text toText()
	{
		return toText((Text)null);
	}
	public Text toText(Text prefix)
	{
		try {
			flushSB();

			if (tmpFile==null) {
				// Read all from memory
				if (prefix!=null) {
					if (dstText==null) {
						// With no data, the prefix object itself is returned, not a copy.
						return prefix;
					}
					return dstText.toText(prefix);
				} else {
					if (dstText==null) return new Text();
					return dstText.toText();
				}
			} else {
				// Read back from disk
				log.info("Performing toText from disk...");

				// Close writing from files
				if (out != null) {
					// Closing flushes buffered bytes to the file before it is read.
					out.close();
					out = null;
				}

				log.info("File size is " + getLength());
				logJVM();

				Text text;
				if (prefix==null) text = new Text();
				else text = new Text(prefix);

				int chunkSize = 16*1024*1024;
				byte[] buffer = new byte[chunkSize];
				InputStream in = new FileInputStream(tmpFile);
				// Reads in 16 MiB chunks, but the whole content still ends up in one in-memory
				// Text.
				while (true) {
					int readSize = in.read(buffer);
					if (readSize<0) break; // nothing more to read

					log.info("At " + text.getLength() + " bytes.  Appending " + readSize + " more...");
					logJVM();

					text.append(buffer, 0, readSize);
				}
				in.close();
				log.info("Done reading in from disk");
				return text;
			}
		} catch (Exception e) {
			throw new RuntimeException("toText()", e);
		}
	}

	public Text toText(String prefix)
	{
		return toText(new Text(prefix));
	}

	/* Return the number of bytes accumulated in the buffer */
	public long getLength()
	{
		try {
			flushSB();

			if (tmpFile==null) {
				if (dstText == null) return 0;
				return dstText.getLength();
			}

			// The file length includes buffered writes only after the stream is closed.
			if (out != null) {
				out.close();
				out = null;
			}

			return tmpFile.length();
		} catch (Exception e) {
			throw new RuntimeException("size()", e);
		}
	}

	/* Clear the buffer */
	public void clear()
	{
		try {
			dstText = null;
			sb = null;
			if (out!=null) {
				out.close();
				out = null;
			}
			// After clear, the next append starts in memory again.
			if (tmpFile!=null) {
				tmpFile.delete();
				tmpFile = null;
			}
		} catch (Exception e) {
			throw new RuntimeException("clear()", e);
		}
	}
	
	@Override
	protected void finalize()
		throws Throwable
	{
		clear();
	}
}
