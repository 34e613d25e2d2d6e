/*
 * Copies a cabinet into a new one, rewriting every feature vector other than the alphabet entry
 * into a normalized form. main reads the input path from -c and the output path from -nc, deletes
 * any existing output file and calls normalizeCabinet. normalizeCabinet copies the alphabet entry
 * unchanged and passes each remaining key's vector through normalizeFeatureVector. Each vector
 * holds alternating index and count entries; the result holds the same pairs sorted by
 * IndexCountPair's ordering, with the sum of all counts appended as a final element.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class CabinetNormalizer {

	private static Option pathToCab;

	private static Option help;

	private static Option pathToNCab;

	private static Logger logger = Logger.getLogger(CabinetNormalizer.class);

	/*
	 * path to input cabinet, path to output cabinet
	 */
	@SuppressWarnings("static-access")
	public static void main(String[] args) {

		Options options = new Options();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to input cabinet to be normalized");
		pathToCab = OptionBuilder.create("c");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to output cabinet");
		pathToNCab = OptionBuilder.create("nc");

		help = new Option("help", false, "print help message");
		options.addOption(help);
		options.addOption(pathToCab);
		options.addOption(pathToNCab);
		CommandLineParser parser = new BasicParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cl = null;
		try {
			cl = parser.parse(options, args);
		} catch (ParseException pe) {
			System.out.println(pe.getMessage());
			System.exit(1);
		}

		if (cl.hasOption("help")) {
			formatter.printHelp(CabinetNormalizer.class.getName(), options);
			System.exit(0);
		}
		// Deleting the output beforehand means it holds only this run's entries.
		File fileTemp = new File(cl.getOptionValue("nc"));

		if (fileTemp.exists()) {
			logger.info(cl.getOptionValue("nc")
					+ " already exists. Deleting it first");
			fileTemp.delete();
		}
		CabinetNormalizer normalizer = new CabinetNormalizer();
		normalizer.normalizeCabinet(cl.getOptionValue("c"), cl
				.getOptionValue("nc"));
	}

	public void normalizeCabinet(String cp, String ncp) {
		String ALPHABET_KEY = "##ALPHABET##";
		TCHStoreMap cabinet = new TCHStoreMap();
		TCHStoreMap ncabinet = new TCHStoreMap();
		cabinet.open(cp, true);
		ncabinet.open(ncp, false);
		cabinet.setCacheSize(0);
		ncabinet.setCacheSize(0);

		// A cabinet without the alphabet entry is rejected before any vector is written.
		if (cabinet.containsKey(ALPHABET_KEY)) {
			ncabinet.put(ALPHABET_KEY, cabinet.get(ALPHABET_KEY));
			logger.info("Alphabet written to new cabinet . . .");
		} else {
			throw new RuntimeException("ALPHABET_KEY not found in input cabinet");
		}
		Set<String> temp = cabinet.keySet();
		long lines = 0;
		for (String np : temp) {
			// The alphabet entry was already copied above, so it is skipped here, and lines counts
			// only rewritten vectors.
			if (np.equals(ALPHABET_KEY)) {
				continue;
			}
			ncabinet.put(np, normalizeFeatureVector(cabinet.get(np)));
			lines++;
			// Progress is logged every million keys, and the final total is logged after the loop.
			if (lines % 1000000 == 0) {
				logger.info(lines + " noun phrases processed . . .");
			}
		}
		logger.info(lines + " noun phrases processed . . .");
		cabinet.close();
		ncabinet.close();
	}

	/*
	 * sorts the index/count pairs and appends the sum of all counts
	 */
	public RTWListValue normalizeFeatureVector(RTWListValue fv) {
		double sum = 0;
		List<IndexCountPair> tempfv = new ArrayList<IndexCountPair>();
		// Each step reads one pair, so the input is expected to hold an even number of entries.
		for (int i = 0; i < fv.size(); i+=2) {
			tempfv.add(new IndexCountPair(fv.get(i).asInteger(), fv.get(i + 1)
					.asDouble()));
			sum += fv.get(i + 1).asDouble();
		}
		Collections.sort(tempfv);
		RTWListValue nfv = new RTWArrayListValue();
		for (IndexCountPair icp : tempfv) {
			nfv.add(new RTWIntegerValue(icp.index));
			nfv.add(new RTWDoubleValue(icp.count));
		}
		// Example: [4, 1.0, 2, 3.0] gives its two pairs in sorted order followed by 4.0. The
		// output has 2n + 1 entries, and readers must treat the last one as the total.
		nfv.add(new RTWDoubleValue(sum));
		return nfv;
	}
}
