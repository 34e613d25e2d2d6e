package edu.cmu.ml.rtw.tools;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Project-specific class to extract out top X number 
 * based on frequency.
 */
public class FeatureSelectionByFrequency {

	private static Option oldCab;
	private static Option newCab;
	private static Option numFeatures;
	private static Option sparseNounPhrasesFile;
	private static Option help;
	/**
	 * Holds the feature name list, and is skipped whenever noun-phrase entries are iterated.
	 */
	private static final String ALPHABET_KEY = "##ALPHABET##";

	private static Logger logger = Logger.getLogger(FeatureSelectionByFrequency.class);

	public static void main(String[] args) {
		Options options = new Options();		

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to old cabinet");
		oldCab = OptionBuilder.create("oc");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to new cabinet");
		newCab = OptionBuilder.create("nc");

		OptionBuilder.withArgName("integer");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("number of features to be selected");
		numFeatures = OptionBuilder.create("nf");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to file containing sparse noun phrases");
		sparseNounPhrasesFile = OptionBuilder.create("snpf");

		help = new Option("help", false, "print help message");
		options.addOption(oldCab);
		options.addOption(newCab);
		options.addOption(numFeatures);
		options.addOption(sparseNounPhrasesFile);
		options.addOption(help);
		CommandLineParser parser = new BasicParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cl = null;

		try {
			cl = parser.parse(options, args);
		} catch (ParseException pe) {
			System.out.println(pe.getMessage());
			formatter.printHelp(FeatureSelectionByFrequency.class.getName(), options);
			System.exit(1);
		}

		if (cl.hasOption("help")) {
			formatter.printHelp(FeatureSelectionByFrequency.class.getName(), options);
			System.exit(0);
		}

		// The new cabinet is removed first so it starts empty.
		File fileTemp = new File(cl.getOptionValue("nc"));
		if (fileTemp.exists()) {
			logger.info(cl.getOptionValue("nc") + " already exists. Deleting it first");
			fileTemp.delete();
		}

		Map<Integer, Integer> ti = 
				selectFeatures(Integer.parseInt(cl.getOptionValue("nf")), cl.getOptionValue("oc"));
		generateNewCabinet(ti, cl.getOptionValue("oc"), cl.getOptionValue("nc"), 
				Integer.parseInt(cl.getOptionValue("nf")), cl.getOptionValue("snpf"));
	}


	/**
	 * Generates new cabinet with only selected features.
	 * @param ti Map of indices of top features to new indices
	 * @param oldCabPath Path of old cabinet
	 * @param newCabPath Path of new cabinet
	 * @param nf Total number of features to be selected. This is used for estimating the 
	 * the cut off for dense feature vectors. If number of features (non zero) for a particular noun phrase 
	 * is greater than nf/10000, then the noun phrase is a dense noun phrase and written to the new cabinet
	 * @param outputFilePath File to which the sparse noun phrases are written
	 */
	public static void generateNewCabinet(Map<Integer, Integer> ti, 
			String oldCabPath, String newCabPath, int nf, String outputFilePath) {

		//only one ten-thousandth of the top features will be used to classify which noun phrases goes to cabinet
		//and which to file. This ensures that if number of features selected is very large, a big chunk of
		//the noun phrases are not written to disk
		int cutoffSize = nf/10000;

		TCHStoreMap oldCabinet = new TCHStoreMap();
		TCHStoreMap newCabinet = new TCHStoreMap();
		oldCabinet.open(oldCabPath, true);
		newCabinet.open(newCabPath, false);
		oldCabinet.setCacheSize(0);
		newCabinet.setCacheSize(0);

		Alphabet oldAlphabet = new Alphabet();
		// The Alphabet is rebuilt in list order so old index i maps back to the name at position
		// i.
		RTWListValue rtwDict = oldCabinet.get(ALPHABET_KEY);
		for (RTWValue value : rtwDict)
			oldAlphabet.lookupIndex(value.asString());

		//select all those noun phrases whose features are selected
		Set<String> keys = oldCabinet.keySet();
		int nlines = 0, nnp = 0;
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFilePath))) {
			for (String key : keys) {
				if (key.equals(ALPHABET_KEY))
					continue;
				RTWListValue oldFv = oldCabinet.get(key);
				RTWListValue newFv = new RTWArrayListValue();
				int index;
				// Vectors are flat lists of alternating index and value. Only features in ti are
				// kept, renumbered to their new index.
				for (int i = 0; i < oldFv.size(); i+=2) {
					index = oldFv.get(i).asInteger();
					if (ti.containsKey(index)) {
						newFv.add(new RTWIntegerValue(ti.get(index)));
						newFv.add(oldFv.get(i+1));
					}
				}
				// size counts both elements of each pair, hence cutoffSize*2. With nf 50000 the
				// cutoff is 5, so more than 5 kept features are needed. With nf below 10000 the
				// cutoff is 0, so a single kept feature is enough.
				if (newFv.size() > cutoffSize*2) {
					//only if the feature vector size is greater than cutoffSize,
					//this noun phrase is written to new cabinet
					newCabinet.put(key, newFv);
					nnp++;
				} else {
					//else the noun phrase is written to file
					bw.write(key);
					bw.write("\n");
				}
				nlines++;
				// Progress is logged and the file flushed every 10 million noun phrases.
				if (nlines % 10000000 == 0) {
					logger.info(nlines + " processed so far . . .");
					bw.flush();
				}
			}
			bw.flush();
			bw.close();
			logger.info(nnp + " noun phrases written to new cabinet out of " + nlines 
					+ " noun phrases in the old cabinet");
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
			oldCabinet.close();
			newCabinet.close();
			throw new RuntimeException(ioe);
		}

		//create new alphabet
		List<Map.Entry<Integer,Integer>> listOfFeatures = new ArrayList<Map.Entry<Integer,Integer>>(ti.entrySet());
		Collections.sort(listOfFeatures, new HashMapEntryComparator2());

		// A name's position in newAlphabet becomes its index in the new cabinet, so this list
		// order must match the new indices in ti.
		RTWListValue newAlphabet = new RTWArrayListValue();
		for (Map.Entry<Integer, Integer> entry : listOfFeatures)
			newAlphabet.add(new RTWStringValue((String)oldAlphabet.lookupObject(entry.getKey())));
		newCabinet.put(ALPHABET_KEY, newAlphabet);

		//close
		oldCabinet.close();
		newCabinet.close();
	}

	/**
	 * Extracts out top X features (ordered by frequency. i.e. the features 
	 * present in maximum number of noun phrases) and creates a new mapping 
	 * between the indices of top features
	 * and their indices in new cabinet
	 * @param nf Number of features to be selected
	 * @param cabPath Path to the old cabinet
	 * @return Map of original index to newly assigned index
	 */
	public static Map<Integer, Integer> selectFeatures(int nf, String cabPath) {

		TCHStoreMap cabinet = new TCHStoreMap();
		cabinet.open(cabPath, true);
		Set<String> keys = cabinet.keySet();
		// There is one Feature per alphabet entry, so every index in a vector must be below the
		// alphabet size.
		Feature features[] = new Feature[cabinet.get(ALPHABET_KEY).size()];
		for (int i = 0; i < features.length; i++)
			features[i] = new Feature(i);

		RTWListValue fv;
		for (String key : keys) {
			if (key.equals(ALPHABET_KEY))
				continue;
			fv = cabinet.get(key);
			// A count is the sum of the stored values over all noun phrases.
			for (int i = 0; i < fv.size(); i+=2)
				features[fv.get(i).asInteger()].count += fv.get(i+1).asDouble();
		}
		//sort features by descending count
		Arrays.sort(features);

		Map<Integer, Integer> topIndices = new HashMap<Integer, Integer>();
		int newIndex = 0;
		// The first nf sorted features get new indices 0 to nf-1 in frequency order. Arrays.sort
		// on objects is stable, so ties keep the old index order. If nf exceeds the number of
		// features, all are kept.
		for (int i = 0; i < nf && i < features.length; i++) {
			topIndices.put(features[i].index, newIndex);
			newIndex++;
		}
		cabinet.close();
		logger.info("Top features selected based on frequency . . .");
		return topIndices;
	}
}
