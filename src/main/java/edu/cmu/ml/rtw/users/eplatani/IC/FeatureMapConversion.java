/*
 * Converts a feature store into sparse feature vectors. In that store, one reserved key lists the
 * feature names and each other key, a noun phrase, holds alternating feature index and value
 * entries. readProperties must run first, because both conversions read the paths and host it
 * sets. main runs the parallel conversion into a MySQL-backed feature map; the other conversion
 * writes sum-normalized vectors to a serialized output file.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.platanios.learn.data.FeatureMapMySQL;
import org.platanios.learn.math.matrix.SparseVector;
import org.platanios.learn.math.matrix.Vectors;

public class FeatureMapConversion {
	private static final Logger logger = Logger.getLogger(FeatureMapConversion.class);

	/**
	 * Reserved key holding the feature-name list; both conversions skip it when walking the noun
	 * phrases.
	 */
	private static final String ALPHABET_KEY = "##ALPHABET##";

	protected Properties properties;
	protected String pathToFeaturesCabinet;
	protected String pathToOutputFile;
	protected String databaseHost;
	protected StoreMap<String, RTWListValue> featuresCabinet = new TCHStoreMap();
	protected List<String> featuresNames;
	protected int numberOfFeatures;
	
	private void readProperties() {
    	properties = Properties.loadFromClassName(FeatureMapConversion.class.getName());
    	pathToFeaturesCabinet = properties.getProperty("pathToFeaturesCabinet");
    	pathToOutputFile = properties.getProperty("pathToOutputFile");
    	databaseHost = properties.getProperty("databaseHost");
	}
	
	/**
	 * Output layout: the int 1, then the key count excluding the reserved key, then each noun
	 * phrase's string followed by its vector. Any exception deletes the partly written file.
	 */
	private void convert() {
		featuresCabinet.open(pathToFeaturesCabinet, true);
		featuresNames = new ArrayList<String>();
    	RTWListValue featuresDictionary =  featuresCabinet.get(ALPHABET_KEY);
    	for (RTWValue str : featuresDictionary) featuresNames.add(str.toString());
    	numberOfFeatures = featuresNames.size();
    	try {
    		File outputFile = new File(pathToOutputFile);
            if (!outputFile.exists()) outputFile.createNewFile();
    		int numberOfKeysProcessed = 0;
    		int totalNumberOfKeys = featuresCabinet.keySet().size() - 1;
			try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(outputFile))) {
    		objectOutputStream.writeInt(1);
    		objectOutputStream.writeInt(totalNumberOfKeys);
			for (String nounPhrase : featuresCabinet.keySet()) {
				if (nounPhrase.equals(ALPHABET_KEY)) continue;
				objectOutputStream.writeObject(nounPhrase);
				RTWListValue features = featuresCabinet.get(nounPhrase);
				// Stopping at size - 1 keeps cabinetIndex + 1 in range; e.g. size 5 reads pairs at
				// 0 and 2 and ignores the last entry. The TreeMap keeps indices sorted, and a
				// repeated index keeps its last value.
				int length = features.size() - 1;
				Map<Integer,Double> featuresMap = new TreeMap<Integer,Double>();
				for (int cabinetIndex = 0; cabinetIndex < length; cabinetIndex += 2)
					featuresMap.put(features.get(cabinetIndex).asInteger(), features.get(cabinetIndex + 1).asDouble());
				double sum = featuresMap.values().stream().mapToDouble(new ToDoubleFunction<Double>() {
					public double applyAsDouble(Double x) { return x; }
				}).sum();
				// Each vector is divided by the sum of its values, e.g. values 2 and 6 become 0.25
				// and 0.75.
				objectOutputStream.writeObject(Vectors.sparse(numberOfFeatures, featuresMap).divInPlace(sum));
				numberOfKeysProcessed++;
				if (numberOfKeysProcessed % 100000 == 0) 
					logger.info("Number of keys processed: " + numberOfKeysProcessed + " / " + totalNumberOfKeys);
			}
			}
		} catch (Exception e) {
			logger.error("Something went wrong while converting the feature map!", e);
			new File(pathToOutputFile).delete();
		}
	}

	/**
	 * Keys are processed in parallel; the reserved key and phrases longer than 100 characters are
	 * skipped. Vectors are stored unnormalized, and a failed insert is printed and still counted
	 * toward progress.
	 */
	private void convert(FeatureMapMySQL<SparseVector> featureMap) {
		featuresCabinet.open(pathToFeaturesCabinet, true);
    	RTWListValue featuresDictionary =  featuresCabinet.get(ALPHABET_KEY);
    	featuresNames = new ArrayList<String>();
    	featuresNames.addAll(featuresDictionary.stream().map(Object::toString).collect(Collectors.toList()));
    	numberOfFeatures = featuresNames.size();
    	try {
    		// An atomic counter lets parallel workers count progress without losing increments;
    		// the total it is compared against includes the skipped keys.
    		AtomicInteger[] numberOfKeysProcessed = {new AtomicInteger(0)};
    		int totalNumberOfKeys = featuresCabinet.keySet().size();
    		featuresCabinet.keySet().parallelStream().forEach(nounPhrase -> {
    			if (!nounPhrase.equals(ALPHABET_KEY) && nounPhrase.length() <= 100) {
    				RTWListValue features = featuresCabinet.get(nounPhrase);
					int length = features.size() - 1;
					Map<Integer,Double> featuresMap = new TreeMap<Integer,Double>();
					for (int cabinetIndex = 0; cabinetIndex < length; cabinetIndex += 2)
						featuresMap.put(features.get(cabinetIndex).asInteger(), features.get(cabinetIndex + 1).asDouble());
					SparseVector featuresVector = new SparseVector(numberOfFeatures, featuresMap);
					try {
						featureMap.addFeatureMappings(nounPhrase, featuresVector, 1);
					} catch (Exception e1) { e1.printStackTrace(); }
					int numberOfKeys = numberOfKeysProcessed[0].incrementAndGet();
					if (numberOfKeys % 1000 == 0) logger.info("Number of keys processed: " + numberOfKeys + " / " + totalNumberOfKeys);
    			}
    		});
		} catch (Exception e) {
			logger.error("Something went wrong while converting the feature map!", e);
		}
	}

	public static void main(String[] args) {
		FeatureMapConversion featureMapConversion = new FeatureMapConversion();
		// Must come before the map is built, which needs the databaseHost this sets.
		featureMapConversion.readProperties();
		FeatureMapMySQL<SparseVector> featureMap = new FeatureMapMySQL<SparseVector>(3, featureMapConversion.databaseHost, "root", null, "learn", "features");
		featureMapConversion.convert(featureMap);
	}
}
