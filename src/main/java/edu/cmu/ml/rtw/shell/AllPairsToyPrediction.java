/*
 * Scores test instances with one saved classifier per category and writes one tab-separated
 * prediction file per category. main shows the order the calls need. readProperties sets the paths
 * and categories, and openCabinet opens the feature store and loads the alphabet from it.
 * loadClassifiers then reads each category's .model file, and getTestInstances turns each
 * category's test-file lines into feature vectors looked up in the cabinet. allPairsToyPredict
 * runs predict for every category on a fixed thread pool, and all worker threads share the
 * alphabet, cabinet and classifier map.
 */
package edu.cmu.ml.rtw.shell;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;

import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.shell.classify.ShellClassifier;
import edu.cmu.ml.rtw.shell.classify.ShellLogReg;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class AllPairsToyPrediction {

	/**
	 * Stays null until loadClassifiers runs; the null check there keeps it from loading twice.
	 */
	private Map<RTWValue,ShellClassifier> classifiers = null;
	private String modelFilesPath;
	/**
	 * Stays null when the categories property is "null"; loadClassifiers then fills it from the
	 * model directory.
	 */
	protected Set<RTWValue> setOfCategoriesToTrainFor;
	private static Logger logger = Logger.getLogger(AllPairsToyPrediction.class);
	private String testFilesPath;
	private String resultFilesPath;
	private String cabinetPath;
	private int numThreads;
	/**
	 * positives, negatives and alwaysNegatives hold, per category, the instances from the three
	 * sections of that category's test file.
	 */
	private Map<RTWValue,List<Instance>> positives = null; 
	private Map<RTWValue,List<Instance>> negatives = null;
	private Map<RTWValue,List<Instance>> alwaysNegatives = null;
	/**
	 * Maps an instance key to a flat list of index/value pairs followed by a normalizing sum. The
	 * same store keeps the feature alphabet under ALPHABET_KEY.
	 */
	private StoreMap<String,RTWListValue> shellFeatureCabinet = new TCHStoreMap();
	protected Alphabet alphabet = null;
	protected Properties properties;
	private static final String ALPHABET_KEY = "##ALPHABET##";

	public static void main(String[] args) {
		AllPairsToyPrediction aptp = new AllPairsToyPrediction();

		aptp.readProperties();
		aptp.openCabinet();
		aptp.loadClassifiers();
		aptp.getTestInstances();
		aptp.allPairsToyPredict();
		aptp.closeCabinet();
	}

	public void openCabinet() {
		shellFeatureCabinet.open(cabinetPath, true);
		initAlphabet();
	}

	public void closeCabinet() {
		shellFeatureCabinet.close();
	}

	/**
	 * Returns early once loaded, so both openCabinet and loadClassifiers can call it, but the
	 * cabinet must already be open. Strings enter the alphabet in stored order, so a feature's
	 * index is its position in the stored list.
	 */
	protected void initAlphabet() {
		if (alphabet != null)
			return;
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
		logger.info("Loading alphabet... (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		alphabet = new Alphabet();
		RTWListValue rtwDict = shellFeatureCabinet.get(ALPHABET_KEY);
		for (RTWValue str : rtwDict)
			alphabet.lookupIndex(str.toString());
		totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		usedMemory = totalMemory- Runtime.getRuntime().freeMemory()/1048576;
		logger.info("Alphabet size:" + alphabet.size());
		logger.info("Done loading alphabet (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
	}

	public void allPairsToyPredict() {

		// numThreads comes from readProperties and defaults to 1.
		ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
		for (RTWValue category : setOfCategoriesToTrainFor)
			threadPool.execute(new PredictRunnable(category));
		// shutdown stops new submissions while queued tasks still run; this method returns without
		// waiting for them.
		threadPool.shutdown();
	}

	class PredictRunnable implements Runnable {

		RTWValue predicate;

		public PredictRunnable(RTWValue predicate) {
			this.predicate = predicate;
		}

		@Override
		public void run() {
			predict(predicate);
		}
	}

	public void predict(RTWValue predicate) {
		// A category whose model file was missing has no map entry, so it gets no result file.
		if (classifiers.get(predicate) == null) {
			logger.warn("No classifier loaded for " + predicate + ", skipping predictions");
			return;
		}
		// The path is resultFilesPath joined directly to the category name, so the property must
		// end with a separator. An IOException prints its message and abandons only this category.
		try (BufferedWriter bw = new BufferedWriter (new FileWriter(resultFilesPath + predicate.asString() + ".txt"))) {

			// positive examples
			List<Instance> positiveInstances = positives.get(predicate);
			writePredictions(bw,positiveInstances,"",predicate);

			// negative examples
			List<Instance> negativeInstances = negatives.get(predicate);
			writePredictions(bw,negativeInstances,"not ",predicate);

			// always negative examples
			negativeInstances = alwaysNegatives.get(predicate);
			writePredictions(bw,negativeInstances,"not ",predicate);
			bw.close();
			logger.info("Predictions written to file for category: " + predicate.asString());
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		}
	}

	/**
	 * Writes one line per instance: the instance name (the raw test-file line), a tab, the label,
	 * a tab and the probability. For example, negatives of city give a line like "key\tnot
	 * city\t0.12".
	 */
	public  void writePredictions(BufferedWriter bw, List<Instance> instances, String forNegative, RTWValue predicate) throws IOException {
		String predicateName;
		predicateName = forNegative + predicate.asString();
		for (Instance instance: instances) {
			bw.write((String) instance.getName());
			bw.write("\t");
			bw.write(predicateName);
			bw.write("\t");
			double probability = classifiers.get(predicate).classify(instance);
			bw.write(Double.toString(probability));
			bw.write("\n");
		}
	}

	/**
	 * Needs the category set, so it must run after loadClassifiers when the property was "null".
	 * It also replaces any earlier lists.
	 */
	public void getTestInstances() {
		positives = new HashMap<RTWValue,List<Instance>>();
		negatives = new HashMap<RTWValue,List<Instance>>();
		alwaysNegatives = new HashMap<RTWValue,List<Instance>>();

		for (RTWValue category : setOfCategoriesToTrainFor) {
			positives.put(category, new ArrayList<Instance>());
			negatives.put(category, new ArrayList<Instance>());
			alwaysNegatives.put(category, new ArrayList<Instance>());	
			readTestFile(category);
		}

		logger.info("Test instances loaded for each category . . .");
	}

	/**
	 * The first line is skipped. Lines up to ##NEGATIVE## become positives with label 1.0, lines
	 * up to ##GOLDNEGATIVE## become negatives with label 0.0, and the rest become alwaysNegatives.
	 * Lines with no cabinet entry are dropped. A missing or unreadable file becomes a
	 * RuntimeException naming the category.
	 */
	public void readTestFile(RTWValue predicate){
		FeatureVector fv;
		Instance posInstance;
		Instance negInstance;
		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(testFilesPath + predicate.asString() + ".txt"));

			line = br.readLine();
			while((line = br.readLine()) != null && ! line.equals("##NEGATIVE##")) {
				fv = makeShellVector(line);
				if (fv == null) continue;
				posInstance = new Instance(fv, 1.0, line, null);
				positives.get(predicate).add(posInstance);
			}
			while((line = br.readLine()) != null && ! line.equals("##GOLDNEGATIVE##")) {
				fv = makeShellVector(line);
				if (fv == null) continue;
				negInstance = new Instance(fv, 0.0, line, null);
				negatives.get(predicate).add(negInstance);
			}
			while((line = br.readLine()) != null) {
				fv = makeShellVector(line);
				if (fv == null) continue;
				negInstance = new Instance(fv, 0.0, line, null);
				alwaysNegatives.get(predicate).add(negInstance);
			}
			br.close();
		} catch (IOException ioe) {
			throw new RuntimeException("readTestFile(\"" + predicate + "\")", ioe);
		}
	}

	/**
	 * Reads the key's list as index/value pairs and divides each value by the last element. For
	 * example, [3, 2.0, 7, 6.0, 8.0] gives length 4, indices [3, 7] and values [0.25, 0.75].
	 * Indices must rise strictly, or it throws. It returns null for an unknown key, and any other
	 * exception is rethrown with the key in the message.
	 */
	public FeatureVector makeShellVector(String cabinetInst) {
		try {
			RTWListValue features = shellFeatureCabinet.get(cabinetInst);
			if (features == null) return null;
			double sum = features.get(features.size() - 1).asDouble();
			int length = features.size()-1;
			int indices [] = new int[length/2];
			double values[] = new double [length/2];
			int k = 0;
			int previousIndex = -1;
			for (int cabIdx=0; cabIdx<length; cabIdx+=2) {
				indices[k] = features.get(cabIdx).asInteger();
				values[k] =  features.get(cabIdx+1).asDouble()/sum;
				if (!(indices[k] > previousIndex))
					throw new RuntimeException("Vector not sorted ("+indices[k]+" <= "+previousIndex+" at "+k+"): " + features);
				previousIndex = indices[k];
				k++;
			}
			return new FeatureVector(alphabet,indices,values);
		} catch (Exception e) {
			throw new RuntimeException("makeShellVector(\""+cabinetInst+"\")", e); 		
		}
	}

	/**
	 * categories is a comma-separated list of names, each wrapped as an RTWStringValue.
	 */
	public void readProperties() {
		properties = Properties.loadFromClassName(AllPairsToyPrediction.class.getName());	
		numThreads = properties.getPropertyIntegerValue("numThreads", 1);
		modelFilesPath = properties.getProperty("modelFilesPath");
		testFilesPath = properties.getProperty("testFilesPath");
		resultFilesPath = properties.getProperty("resultFilesPath");
		cabinetPath = properties.getProperty("cabinetPath");
		String setOfCategories = properties.getProperty("categories");
		// The literal string "null" leaves the category set unset until loadClassifiers.
		if (setOfCategories.equals("null")) 
			setOfCategoriesToTrainFor = null;
		else {
			String[] categories = setOfCategories.split(",");
			setOfCategoriesToTrainFor = new HashSet<RTWValue>(); 
			for (String category : categories)
				setOfCategoriesToTrainFor.add(new RTWStringValue(category));
		}
	}

	/**
	 * Runs only once. A category with no .model file is skipped with a warning, so it has no entry
	 * in classifiers. With no categories given, they are all those with a .model file.
	 */
	public void loadClassifiers() {
		if (classifiers != null) return;
		initAlphabet();
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
		logger.info("Loading trained models from " + modelFilesPath+"..." + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		classifiers = new HashMap<RTWValue,ShellClassifier>();
		// A file named x.model makes x a category.
		if (setOfCategoriesToTrainFor == null) {
			setOfCategoriesToTrainFor = new HashSet<RTWValue>();
			for (String name : new File(modelFilesPath).list())
				if (name.endsWith(".model"))
					setOfCategoriesToTrainFor.add(new RTWStringValue(name.substring(0, name.length() - ".model".length())));
		}
		for (RTWValue category : setOfCategoriesToTrainFor) {
			// Unlike the test and result paths, this path adds "/" between the directory and the
			// file name.
			File modelFile = new File(modelFilesPath + "/" + category.asString() + ".model");
			if (! modelFile.isFile()) { 
				logger.warn("No trained model for " + category + ".  Was expecting " + modelFile);
				continue;
			}
			logger.debug("Reading model for " + category + " from " + modelFile);
			ShellClassifier classifier = makeClassifier();
			classifier.readModelFromFile(modelFile);
			classifiers.put(category,classifier);
			// The classifier is compacted after it is stored; the map holds the same object.
			classifier.compact();
		}
		totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		usedMemory = totalMemory- Runtime.getRuntime().freeMemory()/1048576;		
		logger.info("Done loading models (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
	}

	/**
	 * Default classifier, a ShellLogReg with L2 weight 0.05; subclasses can override it.
	 */
	protected ShellClassifier makeClassifier() {
		ShellLogReg lr = new ShellLogReg(alphabet, false);
		lr.setL2wt(0.05);
		return lr;
	}

	/**
	 * Always returns null here.
	 */
	protected String getName() {
		return null;
	}

}
