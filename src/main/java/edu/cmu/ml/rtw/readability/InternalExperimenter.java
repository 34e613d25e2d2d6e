package edu.cmu.ml.rtw.readability;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntL1Trainer;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.FeatureSequence2AugmentableFeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.Target2Label;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Labeling;
import cc.mallet.types.SparseVector;

import edu.cmu.ml.rtw.readability.features.CharSequenceShaper;
import edu.cmu.ml.rtw.readability.features.GlobalFeatures;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Trains and evaluates a MaxEnt classifier on postpilot and training text, using the
 * postpilot and training expert judgments (averaged if more than one) to determine the
 * true labels.  Runs three experiments: cross-validation over postpilot plus training data,
 * a blind test (trained on postpilot plus training data, evaluated on the test split), and
 * cross-validation over training data only.  Each experiment writes to OUT_DIR (1) all
 * predictions, in tabular format, and (2) an xml file of the predictions.  The blind test
 * also writes the extreme features of the trained classifier.  The names are:
 *
 * 	exp-1.predictions.txt		exp-1.CMU.xml
 *
 * 	exp-2.predictions.txt		exp-2.CMU.xml
 *
 * 	exp-3.predictions.txt		exp-3.CMU.xml
 *
 *  CMU.features.txt
 */
public class InternalExperimenter {

	/*
	 * WARNING:  CHANGING THE VALUE OF SYSTEM WILL AFFECT THE OUTPUT FILES.
	 */
	private static String SYSTEM = "CMU";
	private static int NUM_FOLDS = 10;
	private static int MAX_ITERS = 50;
	private static MaxEntTrainer meTrainer = new MaxEntL1Trainer();
	private static HashMap<String, List<Double>> scoreMap = new HashMap<String, List<Double>>();
	private static DecimalFormat df = new DecimalFormat("0.000");

	/*
	 * SET ALL PATHS to the location of your MR DOWNLOAD.
	 */
	private static String MR_DIR = "/Users/researcher/Desktop/readability/";
	private static String OUT_DIR = "/Users/researcher/Desktop/readability/results/";

	/*
	 * Source data files
	 *
	 * 		postpilot_list		List of postpilot files.
	 * 		postpilot_judgments	List of postpilot file judgments.
	 * 		postpilot_sources	Path to folder containing post-pilot source files.
	 *
	 * 		training_list		List of training files.
	 * 		training_judgments	List of training file judgments.
	 * 		training_sources	Path to folder containing training source files.
	 */
	private static String postpilot_list = MR_DIR + "xv-splits-postpilot.txt";
	private static String postpilot_judgments = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/judgments/post-pilot-expert-judgments.txt";
	private static String postpilot_sources = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/source";

	private static String training_list = MR_DIR + "xv-splits-official-training.txt";
	private static String training_judgments = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/official-train-expert-judgments.tdf";
	private static String training_sources = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/source";




	/**
	 * @param args (no args)
	 */
	public static void main(String[] args) throws Exception {

		Pipe myPipe = new SerialPipes( new Pipe[] {
				new CharSequenceShaper(),
				new CharSequence2TokenSequence(),
				new TokenSequence2FeatureSequence(),
				new FeatureSequence2AugmentableFeatureVector(),
				new GlobalFeatures(),
				new Target2Label()});

		System.err.println("reading in training labels...");
		readScores(scoreMap, postpilot_judgments);
		readScores(scoreMap, training_judgments);
		
		System.err.println("processing input...");
		InstanceList postpilotData = readInstances(myPipe, scoreMap, postpilot_sources, postpilot_list, "train");
		InstanceList trainingData = readInstances(myPipe, scoreMap, training_sources, training_list, "train");
		InstanceList testData = readInstances(myPipe, scoreMap, training_sources, training_list, "test");
		InstanceList allData = new InstanceList(myPipe);
		allData.addAll(postpilotData);
		allData.addAll(trainingData);
		xvExperiment("exp-1", allData);
		blindExperiment("exp-2", allData, testData);		
		xvExperiment("exp-3", trainingData);
		
	}

	/**
	 * Trains on the given training data, evaluates on the given test data, writes the
	 * classifier's extreme features, prints accuracies, and writes predictions for the test data.
	 * @param expName	experiment name used for the output files
	 * @param trainData	instances to train on
	 * @param testData	instances to predict
	 */
	private static void blindExperiment(String expName, InstanceList trainData, InstanceList testData) throws FileNotFoundException {
		PrintWriter predAll = new PrintWriter(OUT_DIR + expName + ".predictions.txt");
		PrintWriter predXML = new PrintWriter(OUT_DIR + expName + "." + SYSTEM + ".xml");
		writeHeaderXML(predXML, trainData);
		
		
		// train and eval
		MaxEnt classifier = meTrainer.train(trainData, MAX_ITERS);
		PrintWriter features = new PrintWriter(OUT_DIR + SYSTEM + ".features.txt");
		classifier.printExtremeFeatures(features, trainData.getDataAlphabet().size());
		features.close();
		System.out.println("===== " + expName + " =====");
		System.out.println("ACC"  + "\t" + 
			df.format(classifier.getAccuracy(trainData)) + "\t" + 
			df.format(classifier.getAccuracy(testData)));
		
			for (Instance instance : testData) {
				Classification c = classifier.classify(instance);
				Labeling l = c.getLabeling();
				String bestPred = l.getBestLabel().toString();
				double confidence = l.getBestValue();
				double rawScore = meanScore(scoreMap.get(instance.getName().toString().toLowerCase()));
				// expected label value over the predicted distribution
				double expPred = 0.0;
				for (int i = 0; i < l.getLabelAlphabet().size(); i++) {
					expPred += l.getValueAtRank(i) * Double.parseDouble(l.getLabelAtRank(i).toString());
				}
				predAll.println(instance.getName() + "\t" + instance.getTarget() + "\t" +
						df.format(rawScore) + "\t" +
						bestPred + "\t" +
						df.format(expPred) + "\t" +
						(int) Math.round(expPred));
	            writePredictionXML(predXML, instance, (int) Math.round(expPred), confidence);
			}
			
		writeFooterXML(predXML);
		predAll.close();
		predXML.close();
	}



	/**
	 * Does 10-fold cross validation on the given data, then prints output comparing 
	 * cross validation results, and writes predictions.
	 * @param expName	experiment name used for the output files
	 * @param theData	instances to cross-validate over
	 */
	private static void xvExperiment(String expName, InstanceList theData) throws FileNotFoundException {
		PrintWriter predAll = new PrintWriter(OUT_DIR + expName + ".predictions.txt");
		PrintWriter predXML = new PrintWriter(OUT_DIR + expName + "." + SYSTEM + ".xml");
		writeHeaderXML(predXML, theData);
		
		// Select specific xv scheme
		InstanceList.CrossValidationIterator iter = theData.crossValidationIterator(NUM_FOLDS, 27);
		int fold = 0;
		double[] trainAccuracy = new double[NUM_FOLDS];
		double[] evalAccuracy = new double[NUM_FOLDS];
		while (iter.hasNext()) {
			InstanceList[] data = iter.nextSplit();
			try {
				// train and eval
				MaxEnt classifier = meTrainer.train(data[0], MAX_ITERS);
				trainAccuracy[fold] = classifier.getAccuracy(data[0]);
				evalAccuracy[fold] = classifier.getAccuracy(data[1]);
	
				for (Instance instance : data[1]) {
					Classification c = classifier.classify(instance);
					Labeling l = c.getLabeling();
					String bestPred = l.getBestLabel().toString();
					double confidence = l.getBestValue();
					double rawScore = meanScore(scoreMap.get(instance.getName().toString().toLowerCase()));
					// expected label value over the predicted distribution
					double expPred = 0.0;
					for (int i = 0; i < l.getLabelAlphabet().size(); i++) {
						expPred += l.getValueAtRank(i) * Double.parseDouble(l.getLabelAtRank(i).toString());
					}
					predAll.println(instance.getName() + "\t" + instance.getTarget() + "\t" +
							df.format(rawScore) + "\t" +
							bestPred + "\t" +
							df.format(expPred) + "\t" +
							(int) Math.round(expPred));
		            writePredictionXML(predXML, instance, (int) Math.round(expPred), confidence);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
            fold++;
		}
		writeFooterXML(predXML);
		predAll.close();
		predXML.close();
		
		double trainAcc = 0.0;
		double evalAcc = 0.0;
		System.out.println("===== " + expName + " =====");
		System.out.println("iter"  + "\t" + "train" + "\t" + "eval");
		System.out.println("---------------------------------");
		for (int i = 0; i < evalAccuracy.length; i++) {
			System.out.println(i + "\t" + df.format(trainAccuracy[i]) + "\t" + 
					df.format(evalAccuracy[i]));
			trainAcc += trainAccuracy[i];
			evalAcc += evalAccuracy[i];
		}
		System.out.println("---------------------------------");
			System.out.println("ALL"  + "\t" + 
					df.format(trainAcc / NUM_FOLDS) + "\t" + 
					df.format(evalAcc / NUM_FOLDS));
		
	}
	
    private static void writeHeaderXML(PrintWriter predXML, InstanceList theData) {
    	Alphabet vocab = theData.getDataAlphabet();
        predXML.println("<?xml version=\"1.0\"?>\n<text_readability  site=\"" + SYSTEM + "\"  classifier_id=\"" + SYSTEM + "\">\n<classifier type=\"MaxEntL1\">");
        predXML.println("\t<feature_list>");
	    for (int i = 0; i < vocab.size(); i++)
	    	predXML.println("\t\t<feature id=\"" + i + "\" value_type=\"real\"><description>" + escapeXml(vocab.lookupObject(i)) + "</description></feature>");
        predXML.println("\t</feature_list>\n</classifier>");
        predXML.println("<predictions>\n\t<document_list>");
	}
	private static void writePredictionXML(PrintWriter predXML, Instance instance, int prediction, double confidence) {
        SparseVector fv = (SparseVector)instance.getData();
        int[] ids = fv.getIndices();
        double[] vals = fv.getValues();
        predXML.println("\t\t<document id=\"" + escapeXml(instance.getName()) + "\" predicted_score=\"" + prediction + "\" confidence=\"" + df.format(confidence) + "\">\n\t\t\t<feature_list>");
        for (int i = 0; i < ids.length; i++)
        	predXML.println("\t\t\t\t<feature id=\"" + ids[i] + "\" value=\"" + df.format(vals[i]) + "\"/>");
        predXML.println("\t\t\t</feature_list>\n\t\t</document>");
    }
	private static void writeFooterXML(PrintWriter predXML) {
        predXML.println("\t</document_list>\n</predictions>\n</text_readability>");
	}

	/**
	 * Escapes XML special characters in the string form of the given value.
	 */
	private static String escapeXml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads all file names specified in the specified list and loads them into a list of
	 * instances and labels.  The labels are determined from the given mean expert judgement 
	 * commputed from all the scores per file in the given map.
	 *
	 * @param myPipe		data transformations to use for each instance									
	 * @param scoreMap		hashmap from file names to expert judgements
	 * @param sourceDir		directory containing source text files
	 * @param xvList		path to file containing text file list
	 * @param partition		split to select from the list (e.g. "train" or "test")
	 * @return the instances of the selected files
	 */
	private static InstanceList readInstances(Pipe myPipe, HashMap<String, List<Double>> scoreMap, 
			String sourceDir, String xvList, String partition ) {
		ArrayList<String> files = new ArrayList<String>();

		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(xvList)));
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				String[] bits = line.split("\\s+");
				if (bits.length > 3 &&	bits[bits.length - 2].equals(partition)) {
					files.add(bits[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		InstanceList trainData = new InstanceList(myPipe);
		int score;
		for (String file : files) {
			score = (int) Math.round(meanScore(scoreMap.get(file.toLowerCase())));
			List<String> pars = MRFileReader.readFile(sourceDir + "/"	+ file);
			StringBuffer sb = new StringBuffer();
			for (String paragraph : pars) {
				sb.append(paragraph + " ");
			}
            /*
             * Instance: 
             *    Argument 1 - data
             *    Argument 2 - label
             *    Argument 3 - name
             *
             */
			trainData.addThruPipe(new Instance("", score + "", file, pars));
		}
		return trainData;
	}	
	
	/**
	 * Reads in the expert judgment scores from a tab-separated file.  The first line is
	 * a header and is skipped.  The key is the second column, lowercased and stripped of
	 * surrounding quotes, and the score is the fifth column.  Scores for the same key
	 * are collected into one list.
	 * 
	 * @param scoreMap	The map to load with score info
	 * @param fileName	The judgments file to read
	 */
	private static void readScores(HashMap<String, List<Double>> scoreMap, String fileName) {

		File ratesFile = new File(fileName);

		try {
			BufferedReader br = new BufferedReader(new FileReader(ratesFile));
			String line = br.readLine();
			while ((line = br.readLine()) != null) {
				String[] bits = line.split("\\t");
				String key = bits[1].toLowerCase();
				if (key.startsWith("\"")) key = key.substring(1);
				if (key.endsWith("\"")) key = key.substring(0, key.length() - 1);
				double val = Double.parseDouble(bits[4]);

				if (scoreMap.containsKey(key)) {
					List<Double> scores = scoreMap.get(key);
					scores.add(val);
				} else {
					ArrayList<Double> scores = new ArrayList<Double>();
					scores.add(val);
					scoreMap.put(key, scores);
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a list of doubles and finds its mean
	 */
	public static double meanScore(List<Double> scores) {
		double sum = 0.0;
		for (Double x : scores) {
			sum += x;
		}
		return sum / scores.size();
	}
}
