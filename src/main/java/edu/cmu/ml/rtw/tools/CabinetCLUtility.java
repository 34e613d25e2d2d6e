/*
 * Opens the cabinet given by the -cp option and runs an interactive prompt over it, reading
 * commands from standard input. main parses the options and passes the path to queryCabinet.
 * queryCabinet loads every key except the alphabet entry into a list, then loops until "quit" or
 * end of input. A search command looks up one key's stored vector of alternating feature index and
 * count entries, ranks it through TFeatures, and prints names from the alphabet list with their
 * counts; a print command prints randomly chosen keys.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CabinetCLUtility {

	/**
	 * Key of the entry that holds the feature alphabet. Feature indices in stored vectors are
	 * positions in this list, so the entry is dropped from the key list that print draws from.
	 */
	private static final String ALPHABET_KEY = "##ALPHABET##";

	private static Option help;

	private static Logger logger = Logger.getLogger(CabinetCLUtility.class);

	private static Option cabPath;

	public static void main(String[] args) {
		Options options = new Options();
		help = new Option("help", false, "print help message");
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to input cabinet");
		cabPath = OptionBuilder.create("cp");
		options.addOption(cabPath);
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
			formatter.printHelp(CabinetCLUtility.class.getName(), options);
			System.exit(0);
		}
		CabinetCLUtility cclu = new CabinetCLUtility();
		try {
			// A missing -cp option passes null here, and queryCabinet then returns without doing
			// anything.
			cclu.queryCabinet(cl.getOptionValue("cp"));
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void queryCabinet(String cabPath) throws IOException {
		Random rand = new Random();
		// Held as a double so the sum with Math.ceil's double result stays in floating point until
		// the modulus.
		double bigPrime = 32416190071L;

		if (cabPath == null) {
			return;
		}
		TCHStoreMap cabinet = new TCHStoreMap();
		cabinet.open(cabPath, true);
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		RTWListValue alphabet = cabinet.get(ALPHABET_KEY);
		List<String> keys = new ArrayList<String>();

		// Copying the keys into a list lets print pick one by integer position.
		for (String np : cabinet.keySet()) {
			keys.add(np);
		}
		keys.remove(ALPHABET_KEY);

		System.out.println("Query Cabinet using following commands:");
		System.out
				.print("To get a feature vector sorted in descending order, enter search \"NOUNPHRASE\" SIZE,");
		System.out
				.println(" Where SIZE is the size of feature vector to be returned. Default value of SIZE is 10");
		System.out
				.print("To get a random list of noun phrases, enter print SIZE,");
		System.out
				.println(" Where SIZE is the number of noun phrases to be returned. Default value of SIZE is 10");
		System.out.println("To quit the prompt, enter quit");

		String line = "";
		while (true) {
			// Reset on every pass so a size given in one command does not carry over to the next.
			int size = 10;
			System.out.print("-> ");
			line = br.readLine();
			// End of input is handled like quit, so the reader and cabinet are still closed.
			if (line == null) {
				line = "quit";
			}
			if (line.length() == 0) {
				continue;
			}
			if (line.equals("quit")) {
				br.close();
				cabinet.close();
				return;
			}

			String command = "";
			// The command word is everything before the first space. A line with no space is only
			// accepted as a bare "print", which keeps the default size of 10.
			int index = line.indexOf(' ');
			if (index == -1) {
				if (line.equals("print")) {
					command = line;
				}
			} else {
				command = line.substring(0, index);
			}

			if (command.equals("search")) {

				String np = null;
				if (line.indexOf('\"') > 0) {
					int j;
					// For `search "new york" 5`, index is 6 and the phrase starts at 8, past the
					// space and the opening quote. j stops at the closing quote at 16, and the
					// size is parsed from 18 onward, giving 5.
					for (j = index + 2; j < line.length() && line.charAt(j) != '\"'; j++)
						;
					np = line.substring(index + 2, j);
					if (j + 2 < line.length()) {
						try {
							size = Integer.parseInt(line.substring(j + 2));
						} catch (NumberFormatException nfe) {
							System.out.println("Invalid size!");
							continue;
						}
					}
				} else {
					System.out.println("Invalid format!");
					System.out.println("Example of correct format: search \"xyz\" 5");
					continue;
				}
				RTWListValue fv = cabinet.get(np);
				if (fv == null) {
					System.out.println("Could not find " + np
							+ " in the cabinet . . .");
					continue;
				}
				// The vector holds two entries per feature, so half its length is the number of
				// features, and size is capped at that.
				if (size > fv.size() / 2) {
					size = fv.size() / 2;
				}
				TFeatures tfeatures = new TFeatures(size);

				// Stepping by two reads each (index, count) pair; the size - 1 bound keeps i + 1
				// in range.
				for (int i = 0; i < fv.size() - 1; i += 2) {
					tfeatures.add(new ICPair(fv.get(i).asInteger(), fv.get(i + 1)
							.asDouble()));
				}
				ICPair[] temp = tfeatures.getSortedTFeatures();

				StringBuilder sb = new StringBuilder();
				// Output is feature name and count pairs separated by single spaces, in the order
				// getSortedTFeatures returns them.
				sb.append(alphabet.get(temp[0].index).toString()).append(" ")
						.append(temp[0].count);
				for (int i = 1; i < temp.length; i++) {
					sb.append(" ").append(alphabet.get(temp[i].index).toString())
							.append(" ").append(temp[i].count);
				}
				System.out.println(sb.toString());
			} else if (command.equals("print")) {
				// Only a space followed by at least one more character counts as a size, so "print
				// " alone keeps 10.
				if (index > 0 && index < line.length() - 1) {
					try {
						size = Integer.parseInt(line.substring(index + 1));
					} catch (NumberFormatException nfe) {
						System.out.println("Invalid size!");
						continue;
					}
				}
				StringBuilder sb = new StringBuilder();
				int rnum = 0;
				// Each pass prints one key. ceil of keys.size() times a value in [0,1) lies in
				// 0..keys.size(), and the modulus by keys.size() brings the sum back into
				// 0..keys.size()-1. The same key may be printed more than once.
				while (size > 0) {
					// random index into the key list, shifted by a large prime
					rnum = (int) ((Math.ceil(keys.size() * rand.nextDouble()) + bigPrime) % keys
							.size());
					System.out.println(keys.get(rnum));
					size--;
				}
			} else {
				System.out.println("Invalid command!");
			}
		}
	}

}
