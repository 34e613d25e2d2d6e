package edu.cmu.ml.rtw.readability;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntL1Trainer;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.FeatureSequence2AugmentableFeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.PrintInputAndTarget;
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
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Just showing how simple it is to run a baseline/start building your own models
 */
public class SimpleClassifier {

	private static int NUM_FOLDS = 10;
	private static int MAX_ITERS = 50;
	private static DecimalFormat df = new DecimalFormat("0.000");

	// update this to point to the right root directory
	private static String MR_DIR = "/Users/researcher/Desktop/readability/";
	private static String OUT_DIR1 = "/Users/researcher/Desktop/readability/case3/";
	private static String OUT_DIR2 = "/Users/researcher/Desktop/readability/caseX/";
	
	private static String postpilot_list = MR_DIR + "xv-splits-postpilot.txt";
	private static String postpilot_judgments = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/judgments/post-pilot-expert-judgments.txt";
	private static String postpilot_sources = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/source";

	private static String training_list = MR_DIR + "xv-splits-official-training.txt";
	private static String training_judgments = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/official-train-expert-judgments.tdf";
	private static String training_sources = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/source";
	
	/**
	 * Trains a MaxEnt (multinomial logistic regression) classifier using Mallet
	 * Get an XV score for it, then test it on held-out
	 */
	public static void main(String []args) throws Exception {
		
		// use (possibly concatenated) preprocessor.
		Pipe myPipe = new SerialPipes(new Pipe[] {
				new CharSequenceShaper(),
				new CharSequence2TokenSequence(),
				new TokenSequence2FeatureSequence(),
				new FeatureSequence2AugmentableFeatureVector(),
				new GlobalFeatures(),
				new Target2Label(),
				new PrintInputAndTarget()
		});
		
		// read in judgments
		System.err.println("Reading in training labels...");
		HashMap<String,List<Double>> scoreMap = new HashMap<String,List<Double>>();
		readScores(scoreMap, postpilot_judgments);
		readScores(scoreMap, training_judgments);
		
		// read in train/test data
		System.err.println("Processing input...");
		readInstances(myPipe, scoreMap, postpilot_sources, postpilot_list, "train");
		InstanceList trainingData = readInstances(myPipe, scoreMap, training_sources, training_list, "train");
		InstanceList testData = readInstances(myPipe, scoreMap, training_sources, training_list, "test");
		InstanceList allData = new InstanceList(myPipe);
		
		// combine all (till you need to run train/test)
		allData.addAll(trainingData);
		
		// build model on all data
		MaxEntTrainer meTrainer = new MaxEntL1Trainer();
		MaxEnt classifier = meTrainer.train(allData, MAX_ITERS);

		// get extreme features
		PrintWriter features = new PrintWriter(OUT_DIR2+ "/features.txt");
		classifier.printExtremeFeatures(features, allData.getDataAlphabet().size());
		features.close();
		
		// prepare output XML for this partition
		PrintWriter predXML1 = new PrintWriter(OUT_DIR1+ "/predictions-cmu.xml");
		PrintWriter predXML2 = new PrintWriter(OUT_DIR2+ "/predictions-cmu.xml");
		predXML1.println("<?xml version=\"1.0\"?>\n<text_readability  site=\"CMU\"  classifier_id=\"CMU\">\n<classifier type=\"MaxEntL1\">");
		predXML2.println("<?xml version=\"1.0\"?>\n<text_readability  site=\"CMU\"  classifier_id=\"CMU\">\n<classifier type=\"MaxEntL1\">");
		predXML1.println("\t<feature_list>");
		predXML2.println("\t<feature_list>");
		Alphabet vocab = allData.getDataAlphabet();
		for(int i = 0; i < vocab.size(); i++) {
			predXML1.println("\t\t<feature id=\""+i+"\" value_type=\"real\"><description>" 
					+vocab.lookupObject(i)+"</description></feature>");
			predXML2.println("\t\t<feature id=\""+i+"\" value_type=\"real\"><description>" 
					+vocab.lookupObject(i)+"</description></feature>");
		}
		predXML1.println("\t</feature_list>\n</classifier>");
		predXML2.println("\t</feature_list>\n</classifier>");

		PrintWriter predBest = new PrintWriter(OUT_DIR2 + "/predictions-best.txt");
		PrintWriter predExp = new PrintWriter(OUT_DIR2 + "/predictions-exp.txt");
		PrintWriter predAll = new PrintWriter(OUT_DIR2 + "/predictions-all.txt");

		for(Instance instance : testData) {
			Classification c = classifier.classify(instance);
			Labeling l = c.getLabeling();
			String bestPred = l.getBestLabel().toString();
            double expPred = 0.0;
			double conf = l.getBestValue();
			double rawScore = meanScore(scoreMap.get(instance.getName().toString().toLowerCase()));
			for(int i = 0; i < l.getLabelAlphabet().size(); i++) {
				expPred += l.getValueAtRank(i)*Double.parseDouble(l.getLabelAtRank(i).toString());
			}
			predAll.println(instance.getName() + "\t" + instance.getTarget()
					+ "\t" + df.format(rawScore) + "\t" 
					+ bestPred + "\t" + df.format(expPred) + "\t" + (int)Math.round(expPred));
			predBest.println(instance.getName() + "\t" + bestPred);
			predExp.println(instance.getName() + "\t" + expPred);
			
			SparseVector fv = (SparseVector)instance.getData();
			int[] ids = fv.getIndices();
			double[] vals = fv.getValues(); 
			predXML2.println("\t\t<document id=\"" + instance.getName() + "\" predicted_score=\"" + bestPred
					+ "\" confidence=\"" + df.format(conf) + "\">\n\t\t\t<feature_list>");
			for(int i = 0; i < ids.length; i++) {
				predXML2.println("\t\t\t\t<feature id=\"" + ids[i] + "\" value=\"" + df.format(vals[i]) + "\"/>");
			}
			predXML2.println("\t\t\t</feature_list>\n\t\t</document>");
			
		}
		predBest.close();
		predExp.close();
		predAll.close();

		predBest = new PrintWriter(OUT_DIR1 + "/predictions-best.txt");
		predExp = new PrintWriter(OUT_DIR1 + "/predictions-exp.txt");
		predAll = new PrintWriter(OUT_DIR1 + "/predictions-all.txt");
		predXML1.println("<predictions>\n\t<document_list>");

		
		
		// run cross-validation
		InstanceList.CrossValidationIterator iter = allData.crossValidationIterator(NUM_FOLDS, 27);

		int fold = 0;
		double[] trainAccuracy = new double[NUM_FOLDS];
		double[] evalAccuracy = new double[NUM_FOLDS];
		
		while (iter.hasNext()) {
			InstanceList[] data = iter.nextSplit();
			try {
				// for XV: split train into x-train and x-test as well
				System.out.println("FOLD " + fold + " train=" + data[0].size() + " / test=" + data[1].size());
				MaxEnt myClassifier = meTrainer.train(data[0], MAX_ITERS);
				trainAccuracy[fold] = myClassifier.getAccuracy(data[0]);
				evalAccuracy[fold] = myClassifier.getAccuracy(data[1]);
				System.out.println("FOLD " + fold + ":\t" + df.format(trainAccuracy[fold]) + "\t" + df.format(evalAccuracy[fold]));
			    
			
				for(Instance instance : data[1]) {
					Classification c = myClassifier.classify(instance);
					Labeling l = c.getLabeling();
					String bestPred = l.getBestLabel().toString();
                                            double expPred = 0.0;
					double conf = l.getBestValue();
					double rawScore = meanScore(scoreMap.get(instance.getName().toString().toLowerCase()));
					for(int i = 0; i < l.getLabelAlphabet().size(); i++) {
						expPred += l.getValueAtRank(i)*Double.parseDouble(l.getLabelAtRank(i).toString());
					}
					predAll.println(instance.getName() + "\t" + instance.getTarget()
							+ "\t" + df.format(rawScore) + "\t" 
							+ bestPred + "\t" + df.format(expPred) + "\t" + (int)Math.round(expPred));
					predBest.println(instance.getName() + "\t" + bestPred);
					predExp.println(instance.getName() + "\t" + expPred);

					SparseVector fv = (SparseVector)instance.getData();
					int[] ids = fv.getIndices();
					double[] vals = fv.getValues(); 
					predXML1.println("\t\t<document id=\"" + instance.getName() + "\" predicted_score=\"" + bestPred
							+ "\" confidence=\"" + df.format(conf) + "\">\n\t\t\t<feature_list>");
					for(int i = 0; i < ids.length; i++) {
						predXML1.println("\t\t\t\t<feature id=\"" + ids[i] + "\" value=\"" + df.format(vals[i]) + "\"/>");
					}
					predXML1.println("\t\t\t</feature_list>\n\t\t</document>");
				}				
			
			} catch(Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			fold++;
		}

		predXML1.println("\t</document_list>\n</predictions>\n</text_readability>");
		predXML2.println("\t</document_list>\n</predictions>\n</text_readability>");

		predBest.close();
		predExp.close();
		predAll.close();
		predXML1.close();
		predXML2.close();
		
		// report cross-validaton performance
		double trainAcc = 0;
		double evalAcc = 0;
		System.out.println("iter\ttrain\teval");
		System.out.println("---------------------------------");
		for(int i = 0; i < evalAccuracy.length; i++) {
			System.out.println(i + "\t" + df.format(trainAccuracy[i]) + "\t" + df.format(evalAccuracy[i]));
			trainAcc += trainAccuracy[i];
			evalAcc += evalAccuracy[i];	
		}
		System.out.println("---------------------------------");
		System.out.println("ALL\t" + df.format(trainAcc/NUM_FOLDS) + "\t" + df.format(evalAcc/NUM_FOLDS));
		System.out.println("\nHELD-OUT ACCURACY ("+testData.size() + "):\t" + df.format(classifier.getAccuracy(testData)));
		System.out.println("\nINSTANCES:\t" + allData.size());
		System.out.println("FEATS\t" + allData.getDataAlphabet().size());
	}

	private static InstanceList readInstances(Pipe myPipe, HashMap<String, List<Double>> scoreMap, 
			String sourceDir, String xvList, String partition) {
		// read in XV partitions
		ArrayList<String> files = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(	xvList)));
			String line = br.readLine();
			while((line=br.readLine())!=null) {
				String[] bits = line.split("\\s+");
				if(bits.length > 3 && bits[bits.length-2].equals(partition))
					files.add(bits[0]);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
					
		InstanceList trainData = new InstanceList(myPipe);
		for(String file : files) {
			int score = (int)Math.round(meanScore(scoreMap.get(file.toLowerCase())));
			List<String> pars = MRFileReader.readFile(sourceDir + "/" + file);
			StringBuffer sb = new StringBuffer();
			for(String paragraph : pars){
				sb.append(paragraph + " ");
			}
			trainData.addThruPipe(new Instance("", score + "", file, pars));
		}
		return trainData;
	}
	
	private static void readScores(HashMap<String, List<Double>> scoreMap, 
			String fileName) {
		File ratesFile = new File(fileName);
		try {
			BufferedReader br = new BufferedReader(new FileReader(ratesFile));
			String line = br.readLine();
			while((line=br.readLine()) != null) {
			    String[] bits = line.split("\\t");
				String key = bits[1].toLowerCase();
				if(key.startsWith("\"")) {
					key = key.substring(1);
				}
				if(key.endsWith("\"")) {
					key = key.substring(0,key.length()-1);
				}
				double val = Double.parseDouble(bits[4]);
				if(scoreMap.containsKey(key)) {
					List<Double> scores = scoreMap.get(key);
					scores.add(val);
				}
				else {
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
	
	public static double meanScore(List<Double> scores) {
		double sum = 0;
		for(Double x : scores) {
			sum += x; 
		}
		return sum/scores.size();
	}

}
