/*
 * Geolocates query keys by handing string matching and scoring to MultiTester, which writes one
 * line per scored candidate location into a file in a working directory. runQueries then reads
 * that file back, adds each candidate's coordinates to its query's geolocation in geoMap, and
 * prints the totals with the inherited output.
 */
package edu.cmu.ml.rtw.latlong;

import edu.cmu.minorthird.text.BasicTextBase;
import edu.cmu.minorthird.text.RegexTokenizer;
import edu.cmu.ml.rtw.latlong.geoNames.MultiTester;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class SGTAdapterLocator extends Locator {
	private static final Logger log = Logger.getLogger(SGTAdapterLocator.class);

	protected File output = new File("semanticGeo-workingDir");

	public SGTAdapterLocator() {
		super();
		if (output.exists()) 
			output.delete();
		output.mkdir();
		if ( System.getProperty("substring","").length()>0 ) {
			System.err.println("% using substring match, not sub-tokensequence match");
			String eachCharIsAToken = "\\s*([a-zA-Z])\\s*";
			base = new BasicTextBase(new RegexTokenizer(eachCharIsAToken));
		}
	}
	
	
	public void runQueries(String queryFile, String locationFile, String modelFile) throws FileNotFoundException {
		File intermediateFile = new File(output,"modelOutput.txt");
		// MultiTester writes through this stream, and each exit path below closes it.
		PrintStream intermediate = new PrintStream(new FileOutputStream(intermediateFile));
		MultiTester t = new MultiTester(locationFile,modelFile,intermediate);

		try {
			loadExtractions(queryFile);
		} catch (RuntimeException e) {
			intermediate.close();
			// A bad query line aborts the whole run; an I/O failure only prints a trace and
			// returns with nothing printed.
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			intermediate.close();
			return;
		} 
		System.err.println("Gathering matching locations from "+modelFile);
		t.testQueries( queryPlaceTrie, base );
		// Closing here flushes what testQueries wrote, so the read below sees every line.
		intermediate.close();
		System.err.println("Aggregating locations...");
		try (LineNumberReader br = new LineNumberReader(new InputStreamReader(new FileInputStream(intermediateFile)))) {
			String line;
			while ((line=br.readLine())!=null) {
				// Columns follow MultiTester's format: 0 key, 1 combined score, 4 lat, 5 lng, 7
				// clean name; the weight is exp of column 1, so a score of -2 gives about 0.135.
				String[] parts = line.split("\t");
				// loadExtractions has normally already registered each key, so this only covers
				// keys not seen there.
				if (!geoMap.containsKey(parts[0])) 
					geoMap.put(parts[0],new BasicGeoLoc(EXPLANATION_SIZE));
				// weight is exp of the combined score
				geoMap.get(parts[0]).add(parts[7], Double.parseDouble(parts[4]), Double.parseDouble(parts[5]), Math.exp(Double.parseDouble(parts[1])));
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		System.err.println("Printing output...");
		this.output();
	}
	
	public static void main(String[] argv) throws IOException {
		SGTAdapterLocator locator = new SGTAdapterLocator();
		if (argv.length!=2) {
			System.err.println("usage: java [-Dsubstring=true] [-Dverbose=N] SGTAdapterLocator <queryFile> <locationFile:modelFile>");
			System.exit(1);
		}
		// The argument must contain a colon, or parts[1] is missing and the call throws.
		String[] parts = argv[1].split(":");
		locator.runQueries(argv[0], parts[0], parts[1]);
	}
}
