/*
 * Builds an inverted copy of a feature cabinet, in which each feature becomes a key whose vector
 * lists the original keys it occurred with and their counts. invertCabinet loads the old alphabet
 * into a MALLET Alphabet so stored feature indices can be turned back into names, and makes the
 * old keys, minus the alphabet entry, the new alphabet. It then walks the old keys and collects
 * (key position, count) pairs per feature in an in-memory map. writeCacheToCabinet merges that map
 * into the new cabinet; both methods share the two static cabinets, so it only works while
 * invertCabinet has them open.
 */
package edu.cmu.ml.rtw.tools;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.File;
import java.util.ArrayList;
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

public class CabinetInverter {

	private static Option pathToCab;

	private static Option help;

	private static Option pathToInvCab;

	/**
	 * Static so that writeCacheToCabinet can write to the same open cabinets without having them
	 * passed in.
	 */
	private static TCHStoreMap oldFeatureCabinet = new TCHStoreMap();

	private static TCHStoreMap newFeatureCabinet = new TCHStoreMap();

	private static Logger logger = Logger.getLogger(CabinetInverter.class);

	public static void main(String[] args) {
		Options options = new Options();
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to input cabinet to be inverted");
		pathToCab = OptionBuilder.create("pathToCab");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to output cabinet");
		pathToInvCab = OptionBuilder.create("pathToInvCab");

		help = new Option("help", false, "print help message");
		options.addOption(help);
		options.addOption(pathToCab);
		options.addOption(pathToInvCab);
		CommandLineParser parser = new BasicParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException pe) {
			System.out.println(pe.getMessage());
			System.exit(1);
		}

		if (cmd.hasOption("help")) {
			formatter.printHelp(CabinetInverter.class.getName(), options);
			System.exit(0);
		}

		// The batch size of one million sets how many old keys are read between flushes of the
		// in-memory map.
		invertCabinet(cmd.getOptionValue("pathToCab"),cmd
				.getOptionValue("pathToInvCab"),1000000);
	}

	public static void invertCabinet(String oldCabPath,
			String newCabPath,int cacheSize) {
		int linesSoFar = 0;
		// Any existing output is removed first so the new cabinet starts empty and is not merged
		// with an earlier run's entries.
		File fileTemp = new File(newCabPath);
		if (fileTemp.exists()) {

			logger.info(newCabPath + " already exists. Deleting it first");
			fileTemp.delete();
		}
		oldFeatureCabinet.open(oldCabPath, true);
		newFeatureCabinet.open(newCabPath, false);
		oldFeatureCabinet.setCacheSize(0);
		newFeatureCabinet.setCacheSize(0);
		String ALPHABET_KEY="##ALPHABET##";
		Alphabet oldAlphabet = new Alphabet();
		RTWListValue rtwDict = oldFeatureCabinet.get(ALPHABET_KEY);
		// lookupIndex adds each name in list order, so a name's index in oldAlphabet matches its
		// position in the stored alphabet list, which is what the stored vectors refer to.
		for (RTWValue value : rtwDict) {
			oldAlphabet.lookupIndex(value.asString());
		}
		logger.info("Old alphabet size:"+oldAlphabet.size());

		// the old keys become the alphabet of the inverted cabinet
		List<String> listOfOldKeys = new ArrayList<String>(oldFeatureCabinet.keySet());
		RTWListValue newAlphabet=new RTWArrayListValue();
		int i;
		// Removing the alphabet key before numbering keeps list positions and newAlphabet
		// positions aligned; position i is the index written for key i below.
		listOfOldKeys.remove(ALPHABET_KEY);
		for(i=0;i<listOfOldKeys.size();i++){
			newAlphabet.add(new RTWStringValue(listOfOldKeys.get(i)));
		}
		logger.info("New alphabet size:"+newAlphabet.size());
		if (!newFeatureCabinet.containsKey(ALPHABET_KEY)) {
			newFeatureCabinet.put(ALPHABET_KEY, newAlphabet);
		}

		RTWListValue cfeatures;
		Map<String,RTWListValue> cache=new HashMap<String,RTWListValue> ();

		linesSoFar = 0;
		logger.info("Iterating the old cabinet again . . .");
		for (i=0;i<listOfOldKeys.size();i++) {
			String key=listOfOldKeys.get(i);
			RTWListValue fv = oldFeatureCabinet.get(key);
			if (fv==null){
				throw new RuntimeException(key+": feature vector not found in old cabinet");
			}
			// Example: old key "cat" sits at position 3, and its vector has index 7 with count
			// 2.0. oldAlphabet maps 7 to "eats", so (3, 2.0) is appended to the list for "eats".
			for (int j = 0; j < fv.size(); j+=2) {
				String feature= (String) oldAlphabet.lookupObject(fv.get(j).asInteger());
				if(feature==null){
					throw new RuntimeException("feature not found in old alphabet");					
				}
				if (cache.containsKey(feature)) {
					cfeatures = cache.get(feature);
					cfeatures.add(new RTWIntegerValue(i));
					cfeatures.add(fv.get(j+1));

				} else {
					cfeatures = new RTWArrayListValue();
					cfeatures.add(new RTWIntegerValue(i));
					cfeatures.add(fv.get(j+1));
					cache.put(feature, cfeatures);
				}
			}
			linesSoFar ++;
			// cacheSize must be positive because it is used as the modulus. Every cacheSize keys,
			// the map is flushed so memory stays bounded.
			if (linesSoFar % cacheSize == 0) {
				writeCacheToCabinet(cache);
				logger.info(linesSoFar + " lines read from the old cabinet . . .");
			}
		}
		
		// This final flush writes whatever the last, partial batch collected.
		writeCacheToCabinet(cache);
		logger.info(linesSoFar + " lines read in total from the old cabinet . . .");
		logger.info("Finished writing inverted cabinet . . .");
		oldFeatureCabinet.close();
		newFeatureCabinet.close();
	}

	public static void writeCacheToCabinet(Map<String,RTWListValue> cache) {
		Set<String> cacheKeys = cache.keySet();
		for (String ckey : cacheKeys) {
			// A feature already written in an earlier batch gets the new pairs appended to a copy
			// of its stored list, and the combined list replaces the stored value. Pairs therefore
			// stay ordered by key position.
			if (newFeatureCabinet.containsKey(ckey)) {
				RTWListValue nfeatures = newFeatureCabinet.get(ckey);
				RTWListValue nnfeatures = RTWArrayListValue.copy(nfeatures);
				nnfeatures.addAll(cache.get(ckey));
				newFeatureCabinet.put(ckey, nnfeatures);
			} else {
				newFeatureCabinet.put(ckey, cache.get(ckey));
			}
		}
		// Clearing the map lets the next batch start fresh lists, which the merge above then
		// appends.
		cache.clear();
	}
}
