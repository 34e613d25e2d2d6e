/*
 * Reads three properties: an MI context list file, a hash size and an output path. It resolves
 * relative paths against WSpace.data() and checks that the list exists and the hash size is
 * positive. It then reads the gzipped list line by line through to the end of the file. Any
 * property error logs a message and exits the JVM with status 1.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CollisionsBetweenMIContexts implements TinkerToy {

	String miListFi;
	String output;
	
	long hashBins;
	
	
	
	Logger log = Logger.getLogger(CollisionsBetweenMIContexts.class);
	public CollisionsBetweenMIContexts() {
		log.setLevel(Level.DEBUG);
	}
	
	
	private void parseProperties(TinkerToyServices tts) {
		parseProperties(tts.getProperties());
	}
	/**
	 * An empty property set is thrown on purpose, so it takes the same path as any parsing
	 * failure: log the expected format and exit.
	 */
	private void parseProperties(Properties props) {
		// START LEARNIN' THAT PROPERTIES FILE.
		try {
			
			if (props.isEmpty()) throw new Exception();
			
			miListFi = props.getProperty("miList");
			hashBins = props.getPropertyLongValue("hashBins");
			output = props.getProperty("output");

		} catch (final Exception e) {
			log.fatal("Error in parsing properties.\n\tProperties file should look like this (with values, of course :). Note, do not fill in full path, program will do this properly:\n\n" + 
					"miList =                 \n" +
					"hashBins =               \n" +
					"output =                 \n" +
					"experimentNotes =        \n" +
					"\n\n" + 
					"\t(experiment notes are optional, but helpful)\n" +
					"Terminating IMMEDIATELY.");
			System.exit(1);
		}
		
		
		final StringBuilder err = new StringBuilder();
		
		// miListFi
		miListFi = miListFi.charAt(0) == '/' ? miListFi : WSpace.data() + miListFi;
		if (!WSpace.fileExists(miListFi)) 
			err.append("ERROR: Mutual Information context list per category file does NOT exist:\n" + miListFi + "\n\n");

		// hashBins
		if (hashBins < 1) // must be positive
			err.append("ERROR: Need positive number of dimensions to hash into ("+ hashBins +").\n\n");
		
		output = output.charAt(0) == '/' ? output : WSpace.data() + output;

		
		if (err.length() != 0) {
			log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
			log.fatal(err.toString());
			log.fatal("\n\nTerminating immedately.");
			System.exit(1);
		}		
	}


	
	
	
	public static void main(String[] args) {
		System.out.println("STARTING\n\n");
		TinkerToyServices.runTinkerToy(new CollisionsBetweenMIContexts(), args);
		
	
		System.out.println("\n\nTERMINATING.");
	}

	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		parseProperties(tts);
		
		BufferedReader miBr = IO.gzipReader(miListFi);
		String line;
		// Reads the file to its end; the loop body does nothing with each line.
		while (null != (line = miBr.readLine())) {
			// lines are read but not yet processed
		}
		
	}


	@Override
	public String getName() {
		return "";
	}

}
