package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

/**
 * Iterates over the lines of a gzipped file as MALLET instances: the line is the data, and
 * the instance is named by file and line number (pipes such as CharSequence2NELLFeatureVector
 * rename it).
 */
public class GZippedFileLineIterator implements Iterator<Instance>
{
	protected String fileName;
	protected BufferedReader br;
	protected String nextLine;
	protected int lineNumber = 0;

	public GZippedFileLineIterator(String fileName)
	{
		this.fileName = fileName;
		this.br = IO.gzipReader(fileName);
		advance();
	}

	protected void advance()
	{
		try {
			nextLine = br.readLine();
			if (nextLine == null)
				br.close();
		} catch (IOException e) {
			throw new RuntimeException("Could not read " + fileName, e);
		}
	}

	public boolean hasNext()
	{
		return nextLine != null;
	}

	public Instance next()
	{
		String line = nextLine;
		lineNumber++;
		advance();
		return new Instance(line, null, fileName + ":" + lineNumber, null);
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
