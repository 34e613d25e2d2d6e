/*
 * Writes to a text file, one per line, every key of the first cabinet that also occurs in the
 * second and third cabinets, skipping keys that contain a decimal digit. main reads the three
 * cabinet paths from -cp1, -cp2 and -cp3 and the output path from -np, then passes them to
 * generateIntersectingSubset. That method iterates the first cabinet's key set, tests membership
 * in the other two, logs progress counts and closes all three cabinets at the end.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CabinetIntersectionFinder {

	private static Option help;

	private static Option cPath1;

	private static Option cPath2;

	private static Option cPath3;

	private static Option npFile;

	private static Logger logger = Logger.getLogger(CabinetIntersectionFinder.class);

	public static void main(String[] args) {
		Options options = new Options();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to first cabinet");
		cPath1 = OptionBuilder.create("cp1");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to second cabinet");
		cPath2 = OptionBuilder.create("cp2");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to third cabinet");
		cPath3 = OptionBuilder.create("cp3");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to text file");
		npFile = OptionBuilder.create("np");

		help = new Option("help", false, "print help message");
		options.addOption(cPath1);
		options.addOption(cPath2);
		options.addOption(cPath3);
		options.addOption(npFile);
		options.addOption(help);

		CommandLine cl = null;
		HelpFormatter formatter = new HelpFormatter();
		CommandLineParser parser = new BasicParser();

		try {
			cl = parser.parse(options, args);
		} catch (ParseException pe) {
			System.out.println(pe.getMessage());
			System.exit(1);
		}

		if (cl.hasOption("help")) {
			formatter.printHelp(CabinetIntersectionFinder.class.getName(), options);
			System.exit(0);
		}

		CabinetIntersectionFinder finder = new CabinetIntersectionFinder();
		finder.generateIntersectingSubset(cl.getOptionValue("cp1"), cl
				.getOptionValue("cp2"), cl.getOptionValue("cp3"), cl
				.getOptionValue("np"));

	}

	public void generateIntersectingSubset(String cp1, String cp2,
			String cp3, String filePath) {

		// Any missing option leaves a null path, and the method then returns without opening a
		// cabinet or creating the file.
		if (cp1 == null || cp2 == null || cp3 == null || filePath == null) {
			return;
		}

		TCHStoreMap cabinet1 = new TCHStoreMap();
		TCHStoreMap cabinet2 = new TCHStoreMap();
		TCHStoreMap cabinet3 = new TCHStoreMap();
		cabinet1.open(cp1, true);
		cabinet2.open(cp2, true);
		cabinet3.open(cp3, true);
		Set<String> keys1 = cabinet1.keySet();
		Set<String> keys2 = cabinet2.keySet();
		Set<String> keys3 = cabinet3.keySet();

		// find() succeeds on a digit anywhere in the key, so "route66" is skipped as well as
		// "2010".
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher;
		int numOfCommonKeys = 0;
		int numOfKeys = 0;
		// N1 and N2 set how often progress is logged: once per million keys written and once per
		// ten million keys read.
		int N1=1000000;
		int N2=10000000;
		BufferedWriter bw = null;

		try {
			bw = new BufferedWriter(new FileWriter(filePath));
			for (String key : keys1) {
				// skip keys containing digits
				matcher = pattern.matcher(key);
				if(matcher.find()){
					continue;
				}
				if (keys2.contains(key) && keys3.contains(key)) {
					bw.write(key);
					bw.write("\n");
					numOfCommonKeys++;
					if(numOfCommonKeys%N1==0){
						logger.info(numOfCommonKeys+" keys written to file");
					}
				}
				// Keys skipped for containing digits never reach this counter, so the "read" total
				// counts only digit-free keys.
				numOfKeys++;
				if(numOfKeys%N2==0){
					logger.info(numOfKeys + " keys read from cabinet "+cp1);
				}
			}
			// Closing here flushes the output before the final totals are logged; the finally
			// block closes again to cover the exception path.
			bw.close();
			logger.info(numOfCommonKeys +" keys written to file");
			logger.info(numOfKeys + " keys read from cabinet "+cp1);

		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}

		// The cabinets are closed after the writer whether or not writing failed, since the
		// IOException is caught above.
		cabinet1.close();
		cabinet2.close();
		cabinet3.close();
	}

}
