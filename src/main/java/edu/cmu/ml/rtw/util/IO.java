/*
 * Opens buffered readers and writers over plain files, gzip files and standard input, and writes
 * one feature vector as a tab-separated text line. Every opener turns an IOException into an
 * unchecked RuntimeException after printing the path and stack trace to standard error. Callers
 * need no checked-exception handling, but the thrown exception carries only a short message and
 * not the original cause. Returned streams belong to the caller, who must close them.
 */
package edu.cmu.ml.rtw.util;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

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

public class IO {

	/**
	 * Reads a gzip'ed file
	 */
	public static BufferedReader gzipReader(String fileLocation) {

		BufferedReader br = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(fileLocation);
			br = new BufferedReader(new InputStreamReader(new GZIPInputStream(fis)));

		} catch (IOException ioe) {

			// If the file opened but the gzip header could not be read, the raw stream would
			// otherwise stay open; close failures are swallowed so that the original error is the
			// one reported.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException closeEx) {
					// ignored, the original failure is reported below
				}
			}
			System.err.println("gzipReader(): No file at:\t" + fileLocation);
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException("Read fail.");

		}

		return br;
	}

	/**
	 * Writes a gzip'ed file
	 */
	public static BufferedWriter gzipWriter(String fileLocation) {

		BufferedWriter bw = null;

		try {

			// The caller must close this writer, because closing lets GZIPOutputStream write its
			// trailer; without it the file is an incomplete gzip stream.
			bw = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(fileLocation))));

		} catch (IOException ioe) {

			System.err.println("gzipWriter(): No file at:\t"+fileLocation);
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException("Write fail.");

		}

		return bw;
	}

	/**
	 * Reads a file
	 */
	public static BufferedReader reader(String brLoc) {

		BufferedReader br = null;

		try {

			br = new BufferedReader(new FileReader(brLoc));

		} catch (IOException ioe) {

			System.err.println("reader(): Could not open a reader for\t"+brLoc+"\n");
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException("Read fail.");

		}

		return br;

	}

	/**
	 * Reads from the console
	 */
	public static BufferedReader stdin() {

		// Closing the returned reader also closes System.in.
		return new BufferedReader(new InputStreamReader(System.in));
	}

	/**
	 * Writes to a file
	 */
	public static BufferedWriter writer(String bwLoc) {

		BufferedWriter bw = null;

		try {

			bw = new BufferedWriter(new FileWriter(bwLoc));

		} catch (IOException ioe) {

			System.err.println("writer(): Could not open a writer for\t"+bwLoc+"\n");
			System.err.println(ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException("Write fail.");
		}
		return bw;

	}


	public static void writeAllPairsLine(BufferedWriter bw, Pair<String, FeatureVector> line) {

		writeALlPairsLine(bw, line.getLeft(), line.getRight());

	}


	public static void writeALlPairsLine(BufferedWriter bw, String entity, FeatureVector fv) {

		Alphabet featAlph = fv.getAlphabet();

		try {

			int numLocs = fv.numLocations();
			// An empty vector writes nothing, not even the entity or a newline.
			if(numLocs == 0) { return; }

			// write the entity
			bw.write(entity);

			double[] values = fv.getValues();

			for(int i = 0; i < numLocs; i++) {

				// Location i maps to an alphabet index whose entry must be a String, or the cast
				// throws, and values[i] is read at that same location. For entity "paris" with one
				// feature "lives in _" of value 3.0, the line is "paris\tlives in _ -#- 3.0".
				String context = (String)featAlph.lookupObject(fv.indexAtLocation(i));

				bw.write("\t"+context+" -#- "+values[i]);
			}

			bw.write("\n");

		} catch (IOException ioe) {

			ioe.printStackTrace();
			throw new RuntimeException("All-pairs line write failiure.\n"+ioe.getMessage());

		}

	}

}
