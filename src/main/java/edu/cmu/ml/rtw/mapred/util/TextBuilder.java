package edu.cmu.ml.rtw.mapred.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

/* A class which has similar performance characteristics to Text, but can append without constructing temporary objects */
public class TextBuilder
{
	final static Logger log = Logger.getLogger(TextBuilder.class);

	/**
	 * Holds references to the appended Text objects, not copies. Changing a Text after
	 * append(Text) changes what toText returns.
	 */
	List<Text> textList = new ArrayList<Text>();
	int textListLength = 0;

	/* Append the bytes in utf8[start:start+len] to the end of this */
	public void append(byte[] utf8, int start, int length)
	{
		try {
			Text t = new Text();
			t.set(utf8, start, length);

			append(t);
		} catch (Exception e) {
			throw new RuntimeException("append(\"<utf8 bytes>\", "+start+", "+length+")", e);
		}
	}

	/* Append the bytes in text to the end of this */
	public void append(Text text)
	{
		try {
			int length = text.getLength();
			// Empty pieces are skipped, so the list holds only non-empty Texts.
			if (length>0) {
				textList.add(text);
				textListLength += length;
			}
		} catch (Exception e) {
			throw new RuntimeException("append(\""+text+"\")", e);
		}
	}

	/* Convert the buffer into a Text. */
	public Text toText()
	{
		return toText((Text)null);
	}
	public Text toText(Text prefix)
	{
		try {
			int totalLength=textListLength;
			if (prefix!=null) totalLength+=prefix.getLength();

			// Sized exactly, so the result has no trailing bytes. For example, a 3-byte prefix
			// plus pieces of 4 and 5 bytes gives 12 bytes.
			byte[] buffer = new byte[totalLength];
			int pos = 0;

			if (prefix!=null) {
				// Only getLength() bytes are valid, because the backing array of a Text can be
				// longer.
				System.arraycopy(prefix.getBytes(), 0, buffer, pos, prefix.getLength());
				pos += prefix.getLength();
			}

			for (int i=0, numTexts=textList.size();i<numTexts;i++) {
				Text t = textList.get(i);

				System.arraycopy(t.getBytes(), 0, buffer, pos, t.getLength());
				pos += t.getLength();
			}

			return new Text(buffer);
		} catch (Exception e) {
			throw new RuntimeException("toText(\""+prefix+"\")", e);
		}
	}

	/* Return the number of bytes accumulated in the buffer */
	public int getLength()
	{
		return textListLength;
	}

	/* Clear the buffer */
	public void clear()
	{
		try {
			textList.clear();
			textListLength = 0;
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
