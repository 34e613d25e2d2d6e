/*
 * MALLET pipe that turns an instance's data into a CharSequence. A File is opened as gzip through
 * IO.gzipReader, a Reader is wrapped in a BufferedReader if needed, and a CharSequence is left
 * unchanged. For File and Reader input only the first line is read, so each instance carries a
 * single line. Any other data type, and any IOException, becomes an IllegalArgumentException. The
 * encoding field is used only by Java serialization.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;

/**
 * This pipe converts gzip files to a character sequence
 * 
 *   input: files with gzipped-files as input
 *   
 */
public class GZippedInput2CharSequence extends Pipe implements Serializable {
	String encoding = null;

	private static final long serialVersionUID = 2L;
	private static final int CURRENT_SERIAL_VERSION = 0;

	/**
	 * Pipe from Object to CharSequence
	 * @param carrier
	 *            data processed during pipeline transfer
	 * @return the given Instance
	 */
	@Override
	public Instance pipe(Instance carrier)
	{
		try {
			if (carrier.getData() instanceof File) {
				carrier.setData(pipe((File)carrier.getData()));
			} else if (carrier.getData() instanceof Reader) {
				Reader reader = (Reader)carrier.getData();
				carrier.setData(pipe(reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader)));
			} else if (carrier.getData() instanceof CharSequence) {
				// already a CharSequence, left unchanged
			} else {
				throw new IllegalArgumentException("Does not handle class "+carrier.getData().getClass());
			}
			return carrier;
			} catch (IOException e) {
				// Wrapped because pipe(Instance) cannot declare checked exceptions, so I/O
				// failures leave as unchecked exceptions.
				throw new IllegalArgumentException("IOException "+e);
			}
	}



	public CharSequence pipe (File file) throws FileNotFoundException, IOException {
	  	BufferedReader br = IO.gzipReader(file.getAbsolutePath());
	    CharSequence cs = pipe(br);
	    br.close();
	    return cs;      
	  }

	public String pipe (BufferedReader br) throws IOException {
	    // readLine returns null for an empty stream, so an empty gzip file gives the instance null
	    // data.
	    return br.readLine();
	}
	
	public CharSequence pipe (CharSequence cs) {
	    return (cs);
	}

	
	private void writeObject (ObjectOutputStream out) throws IOException
	{
		// A version int is written first; readObject reads it and discards its value.
		out.writeInt(CURRENT_SERIAL_VERSION);
		if (encoding == null) {
			// A null encoding is stored as the string "null", and readObject turns that string
			// back into null.
			out.writeObject("null");
		} else {
			out.writeObject(encoding);
		}
	}

	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.readInt ();
		encoding = (String) in.readObject();
		if (encoding.equals("null"))
			encoding = null;
	}

}
