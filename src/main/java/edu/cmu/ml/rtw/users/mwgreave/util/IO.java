/*
 * Static helpers open buffered readers and writers on plain or gzip files and write feature
 * vectors as all-pairs lines. gzipReader, gzipWriter and reader print the failure to standard
 * error and throw a RuntimeException with a short message. writeAllPairsLine unpacks a Pair and
 * hands its parts to writeALlPairsLine. That method names each stored feature by looking its index
 * up in the vector's own alphabet.
 */
package edu.cmu.ml.rtw.users.mwgreave.util;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reading / writing / printing.
 */
public class IO {
	
	public static BufferedReader gzipReader(String fileLocation)
	{
		BufferedReader br = null;
		
		try
		{
			// Chain order is file bytes, gzip decompression, decoding with the platform default
			// charset, then line buffering.
			br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(fileLocation))));
			return br;
		}
		catch(IOException ioe)
		{
			System.err.println("gzipReader(): No file at:\t" + fileLocation);
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			// The caught IOException is only printed; callers get an unchecked exception whose
			// message omits the path.
			throw new RuntimeException("Read fail.");			
		}		
	}
	
	public static BufferedWriter gzipWriter(String fileLocation)
	{
		BufferedWriter bw = null;
		
		try
		{
			// GZIPOutputStream writes its trailer only when finished, so callers must close the
			// returned writer or the file ends incomplete.
			bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fileLocation))));
			return bw;
		}
		catch(IOException ioe)
		{
			System.err.println("gzipWriter(): No file at:\t" + fileLocation);
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException("Write fail.");
			
			
		}		
	}
	
	public static BufferedReader reader(String brLoc)
	{
		BufferedReader br = null;
		
		try
		{
			// FileReader decodes with the platform default charset, unlike a reader given an
			// explicit encoding.
			br = new BufferedReader(new FileReader(brLoc));
		}
		catch(IOException ioe)
		{
			System.err.println("reader(): Could not open a reader for\t" + brLoc + "\n");
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException("Read fail."); 			
		}
		
		return br;		
	}
	
	public static BufferedReader stdin()
	{
		// Closing the returned reader also closes System.in for the rest of the process.
		return new BufferedReader(new InputStreamReader(System.in));
	}
	
	public static BufferedWriter writer(String bwLoc)
	{
		BufferedWriter bw = null;
		
		try
		{
			bw = new BufferedWriter(new FileWriter(bwLoc));
		}
		catch(IOException ioe)
		{
			System.err.println("writer(): Could not open a writer for\t" + bwLoc + "\n");
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			new RuntimeException("Write fail.");			
		}
		
		return bw;
	}
	
	/**
	 * All-pairs line writing input:
	 * <P>
	 * Entity(left) is printed first, followed by features,
	 * which are separated from the entity and other features by \t.
	 * <P>
	 * Feature contexts and respective coefficients are separated by -#-
	 * 
	 * @param bw
	 * @param line
	 */
	public static void writeAllPairsLine(BufferedWriter bw, Pair<String, FeatureVector> line)
	{			
		writeALlPairsLine(bw, line.getLeft(), line.getRight());
	}

	public static void writeALlPairsLine(BufferedWriter bw, String entity, FeatureVector fv)
	{	
		Alphabet featAlph = fv.getAlphabet();
		
		try
		{
			int numLocs = fv.numLocations();

			// A vector with no stored entries writes nothing, not even the entity, so that entity
			// is absent from the output.
			if(numLocs == 0)
				return ;

			bw.write(entity);			

			double[] values = fv.getValues();
			for(int i = 0; i < numLocs; i++)
			{
				// Every alphabet entry must be a String, or the cast throws ClassCastException.
				String context = (String) featAlph.lookupObject(fv.indexAtLocation(i));
				// values[i] lines up with location i. For example, entity x with feature a at 2.0
				// and b at 0.5 gives the line x, tab, "a -#- 2.0", tab, "b -#- 0.5".
				bw.write("\t" + context + " -#- " + values[i]);	
			}		
			// Ends each record with one newline; the writer is not flushed here, so output may
			// stay buffered until the caller flushes or closes it.
			bw.write("\n");
		}	
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			throw new RuntimeException("All-pairs line write failiure.\n" + ioe.getMessage());
		}
		
	}
}
