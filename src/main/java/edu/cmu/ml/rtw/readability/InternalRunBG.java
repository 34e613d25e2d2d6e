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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InternalRunBG {

	// constants
	private static String SYSTEM = "CMU";  // short name of your system
	private static int NUM_FOLDS = 10;
	private static int MAX_ITERS = 50;

	// NOTE: Before using this script, you should unzip the downloaded files 
	// in a single directory, e.g., MR_DIR

	// pre-defined MaxEnt Trainer:
	private static MaxEntTrainer meTrainer = new MaxEntL1Trainer(); 

	// Text Readability span rates: 
	private static HashMap<String, List<Double>> scoreMap = new HashMap<String, List<Double>>();

	// reporting
	private static DecimalFormat df = new DecimalFormat("0.000");

	// directories:
	private static String MR_DIR = "/Users/someuser/Desktop/readability/";
	private static String OUT_DIR = MR_DIR + "results/";
	private static String testdoc_dir = MR_DIR + "MR-Phase1-Readability-DryRun-V1.0/data/source/";
	private static String bg_dir = MR_DIR + "background_corpus_to_erudite/";

	// files:
	private static String postpilot_list = MR_DIR + "xv-splits-postpilot.txt";
	private static String postpilot_judgments = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/" + 
			"data/judgments/post-pilot-expert-judgments.txt";
	private static String postpilot_sources = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/" + 
			"data/source";
	private static String training_list = MR_DIR + "xv-splits-official-training.txt";
	private static String training_judgments = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/" + 
			"data/official-train-expert-judgments.tdf";
	private static String training_sources = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/" + 
			"data/source";


	public static void main(String[] args) 
			throws Exception {

		// define inputs:  
		Pipe myPipe = new SerialPipes(new Pipe[] {				
				// process document and create character instance data
				new CharSequenceShaper(),	                
				// tokenize the character sequence
				new CharSequence2TokenSequence(),
				new TokenSequence2FeatureSequence(),  // Convert a TokenSequence into a FeatureSequence. 
				new FeatureSequence2AugmentableFeatureVector(), // Replace the FeatureSequence with an AugmentableFeatureVector.
				// add document-level features:
				new GlobalFeatures(),  
				// turn the target into a label
				new Target2Label(),
				// print the input and target of each instance
				new PrintInputAndTarget()});

		// read human judgments into scoreMap:
		System.err.println("processing in training labels...");  
		// for instances in the post-pilot:
		readScores(scoreMap, postpilot_judgments);
		// for instances in official training data:
		readScores(scoreMap, training_judgments);

		System.err.println("processing training data...");  

		// store test instances here...
		System.err.println("processing test data...");  
		InstanceList testData = readBGInstances(myPipe, bg_dir);

		InstanceList allData = new InstanceList(myPipe);

		blindExperiment("dry-run", allData, testData);

		System.out.println("|train|=" + allData.size() + "\t" + "|test|=" + testData.size());
		System.out.println("|features|=" + allData.getDataAlphabet().size() + "\t" + 
				"|labels|" + allData.getTargetAlphabet().size());

		System.out.println("DONE!");
	}


	/**
	 * train on the given training data
	 * and apply the classifier to the test data.
	 * Write the predictions as XML to OUT_DIR.
	 */
	private static void blindExperiment(String expName, InstanceList trainData, InstanceList testData) 
			throws FileNotFoundException
			{
		// store responsePredictions here...					
		PrintWriter predXML = new PrintWriter(OUT_DIR + expName + "." + SYSTEM + ".xml"); 


		//===== predXML information: =======================================
		writeHeaderXML(predXML, trainData);
		//==================================================================

		// train MaxEnt classifier on all available training data:
		MaxEnt classifier = meTrainer.train(trainData, MAX_ITERS);

		// learned features:
		PrintWriter features = new PrintWriter(OUT_DIR + SYSTEM + ".features.txt"); 
		classifier.printExtremeFeatures(features, trainData.getDataAlphabet().size());
		features.close();

		// report accuracy:
		System.out.println("===== " + expName + " =====");
		System.out.println("ACC\t" + df.format(classifier.getAccuracy(trainData)) + 
				"\t" + df.format(classifier.getAccuracy(testData)));


		// apply MaxEnt classifier to the test data:
		for (Instance instance: testData) {
			Classification c = classifier.classify(instance);							
			Labeling l = c.getLabeling();
			double confidence  = l.getBestValue();
			
			// expected score over all labels:
			double expPred = 0;
			for(int i=0; i<l.getLabelAlphabet().size(); i++){
				expPred += l.getValueAtRank(i) * Double.parseDouble(l.getLabelAtRank(i).toString());
			}

			//======== writePredictionXML: ========
			writePredictionXML(predXML, instance, (int) Math.round(expPred), confidence);

		}

		//===== predXML information: =======================================
		writeFooterXML(predXML);
		//==================================================================
		// close files:
		predXML.close();
			}

	
	/**
	 * Run cross-validation over the given data:
	 * Write predictions to <expName>.predictions.txt and <expName>.<SYSTEM>.xml
	 *
	 */
	private static void xvExperiment(String expName, InstanceList theData) 
			throws FileNotFoundException
			{
		// store responsePredictions here...					
		PrintWriter predAll = new PrintWriter(OUT_DIR + expName + ".predictions.txt"); 
		PrintWriter predXML = new PrintWriter(OUT_DIR + expName + "." + SYSTEM + ".xml"); 


		//===== predXML information: =======================================
		writeHeaderXML(predXML, theData);
		//==================================================================

		// NUM_FOLDS-fold cross-validation:
		InstanceList.CrossValidationIterator iter = 
				theData.crossValidationIterator(NUM_FOLDS, 27);

		int fold = 0;
		double[] trainAccuracy = new double[NUM_FOLDS];
		double[] evalAccuracy = new double[NUM_FOLDS];		

		while (iter.hasNext()) {

			// get the next training+test data partition:
			InstanceList[] data = iter.nextSplit();					

			try {

				// train MaxEnt classifier on TRAIN data:
				MaxEnt classifier = meTrainer.train(data[0], MAX_ITERS);

				// estimate accuracy on TRAIN and DEV data:
				trainAccuracy[fold] = classifier.getAccuracy(data[0]);
				evalAccuracy[fold] = classifier.getAccuracy(data[1]);



				// apply MaxEnt classifier to DEV data:
				for (Instance instance: data[1]) {
					Classification c = classifier.classify(instance);							
					Labeling l = c.getLabeling();
					String bestPred = l.getBestLabel().toString();
					double confidence  = l.getBestValue();

					// mean human score of the document:
					double rawScore = meanScore(scoreMap.get(instance.getName().toString().toLowerCase()));

					double expPred = 0;
					for(int i=0; i<l.getLabelAlphabet().size(); i++){
						expPred += l.getValueAtRank(i) * Double.parseDouble(l.getLabelAtRank(i).toString());
					}

					// predictions for error analysis:
					predAll.println(instance.getName() + "\t" + instance.getTarget() + "\t" + df.format(rawScore) + "\t" +
							bestPred + "\t" + df.format(expPred) + "\t" + (int) Math.round(expPred));
					//======== writePredictionXML: ========
					writePredictionXML(predXML, instance, (int) Math.round(expPred), confidence);
				}


			} catch (Exception e) {e.printStackTrace(); System.exit(1);	}

			fold++;
		}		

		//===== predXML information: =======================================
		writeFooterXML(predXML);
		//==================================================================
		// close files:
		predAll.close();
		predXML.close();

		// report accuracy:
		double trainAcc = 0;
		double evalAcc = 0;
		System.out.println("===== " + expName + " =====");
		System.out.println("iter\ttrain\teval");
		System.out.println("---------------------------------");
		for (int i = 0; i < evalAccuracy.length; i++) {
			System.out.println(i + "\t" + df.format(trainAccuracy[i]) + 
					"\t" + df.format(evalAccuracy[i]));
			trainAcc += trainAccuracy[i];
			evalAcc += evalAccuracy[i];
		}
		System.out.println("---------------------------------");
		System.out.println("ALL\t" + df.format(trainAcc/NUM_FOLDS) + 
				"\t" + df.format(evalAcc/NUM_FOLDS));
			}                 


	/** write predictionXML header **/
	private static void writeHeaderXML(PrintWriter predXML, InstanceList theData){

		Alphabet vocab = theData.getDataAlphabet();		
		predXML.println("<?xml version=\"1.0\"?>\n" +
				"<text_readability  site=\"" + SYSTEM + "\"  classifier_id=\"" + SYSTEM + "\">\n" + 
				"<classifier type=\"MaxEntL1\">");
		predXML.println("\t<feature_list>");	
		for(int i=0; i<vocab.size(); i++){		
			predXML.println("\t\t<feature id=\"" + i + "\" value_type=\"real\">" + 
					"<description>" + escapeXml(vocab.lookupObject(i)) + "</description></feature>");		
		}
		predXML.println("\t</feature_list>\n</classifier>");		
		predXML.println("<predictions>\n\t<document_list>");	
	}

	/** write prediction: e.g.
	 * 	<document id="8_Intermountain_Nav" 
	 * 		predicted_score="8" confidence="0.84">
	 * 		<feature_list>
	 * 			<feature id="0" value="4"/>
	 *  	</feature_list>
	 * 	</document>
	 */
	private static void writePredictionXML(PrintWriter predXML, Instance instance, int prediction, double confidence){

		SparseVector fv = (SparseVector) instance.getData();
		int[] ids = fv.getIndices(); 
		double[] vals = fv.getValues();

		predXML.println("\t\t<document id=\"" + escapeXml(instance.getName()) + "\" predicted_score=\"" + prediction +
				"\" confidence=\"" + df.format(confidence) + "\">\n\t\t\t<feature_list>");

		for(int i=0; i<ids.length; i++){
			predXML.println("\t\t\t\t<feature id=\"" + ids[i] + "\" value=\"" + df.format(vals[i]) + "\"/>");
		}
		predXML.println("\t\t\t</feature_list>\n\t\t</document>");

	}
	/** write predictionXML footer **/
	private static void writeFooterXML(PrintWriter predXML){
		predXML.println("\t</document_list>\n</predictions>\n</text_readability>");
	}

	/** escape text for use in XML attributes and elements **/
	private static String escapeXml(Object value){
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}



	/**return instance list**/
	private static InstanceList readBGInstances(Pipe myPipe, String dirName){

		File dir = new File(dirName);		
		File[] files = dir.listFiles();

		if(files == null){
			System.err.println("'" + dirName + "' does not exist!");
			return null;
		}

		// store instances here...
		InstanceList testData = new InstanceList(myPipe); 

		for (File file : files) {
			if(file.isDirectory()){
				testData.addAll(readBGInstances(myPipe, file.toString()));
			}
			else{

				// read in text data & prepare Instance:
				List<String> pars = new ArrayList<String>();
				try{
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line = null;
					StringBuffer contents = new StringBuffer();
					// clean up the text:
					while ((line = br.readLine()) != null){
						if(!line.matches("^<[\\?\\!\\/]?[A-Za-z][A-Za-z]+.*$")){    // skip lines that start with a markup tag
							contents.append(line.replaceAll("</?P>", "").replaceAll("\\&[a-z]+\\;", "")  + "\n"); 
						}
					}
					for(String string: contents.toString().split("\\n\\n+")){
						pars.add(string);
					}
				}
				catch(Exception e){e.printStackTrace();}


				// store instance with label that is valid for a pipe but never used;
				testData.addThruPipe(new Instance("", "4", file.getName(), pars));
			}
		}
		return testData;
	}



	/**return instance list**/
	private static InstanceList readTestInstances(Pipe myPipe, String dirName){

		File dir = new File(dirName); 		
		String[] files = dir.list();

		if(files == null){
			System.err.println("'" + dirName + "' does not exist!");
			return null;
		}

		// store instances here...
		InstanceList testData = new InstanceList(myPipe); 

		for(int i=0; i<files.length; i++){			

			// read in text data & prepare Instance:
			List<String> pars = MRFileReader.readFile(dirName + files[i]);
			StringBuffer sb = new StringBuffer();
			for(String paragraph: pars){
				sb.append(paragraph + " ");
			}

			// store instance with label that is valid for a pipe but never used;
			testData.addThruPipe(new Instance("", "4", files[i], pars));
		}
		return testData;
	}


	/**return instance list**/
	private static InstanceList readInstances(Pipe myPipe, HashMap<String, List<Double>> scoreMap, 
			String sourceDir, String xvList, String partition){

		// given xvList: partition instances into train/dev/eval splits: 
		ArrayList<String> files = new ArrayList<String>();
		try{
			BufferedReader br = new BufferedReader(new FileReader(new File(xvList)));
			String line = br.readLine();    // skip header line
			while ((line = br.readLine()) != null){
				String[] bits = line.split("\\s+");						
				if(bits.length > 3 && bits[bits.length - 2].equals(partition))
					files.add(bits[0]); 					
			}
		} catch(Exception e){e.printStackTrace();}


		// store training instances here...
		InstanceList trainData = new InstanceList(myPipe); 

		for(String file: files){
			// HashMap<String, List<Double>> scoreMap -> rounded mean
			int score = (int) Math.round(meanScore(scoreMap.get(file.toLowerCase())));

			// read in text data & prepare Instance:
			List<String> pars = MRFileReader.readFile(sourceDir + "/" + file);
			StringBuffer sb = new StringBuffer();
			for(String paragraph: pars){
				sb.append(paragraph + " ");
			}

			// store instance 
			trainData.addThruPipe(new Instance("", score + "", file, pars));
		}
		return trainData;
	}


	/**read scores into scoreMap**/
	private static void readScores(HashMap<String, List<Double>> scoreMap, String fileName){

		// tab-separated: document name in column 1, score in column 4
		File ratesFile = new File(fileName);
		try{
			BufferedReader br = new BufferedReader(new FileReader(ratesFile));
			String line = br.readLine();    // skip header line
			while ((line = br.readLine()) != null){
				String[] bits = line.split("\\t");
				String key = bits[1].toLowerCase();
				if(key.startsWith("\""))
					key = key.substring(1);
				if(key.endsWith("\""))
					key = key.substring(0, key.length() - 1);
				double val = Double.parseDouble(bits[4]);
				if(scoreMap.containsKey(key)){
					List<Double> scores = scoreMap.get(key);
					scores.add(val);
				}
				else{
					ArrayList<Double> scores = new ArrayList<Double>();
					scores.add(val);
					scoreMap.put(key, scores);
				}
			}
			br.close();							
		}catch(Exception e){e.printStackTrace();}		
	}


	/**mean of a list of doubles**/
	public static double meanScore(List<Double> scores){
		double sum = 0;
		for(double x: scores) 
			sum += x;
		return sum/scores.size();		
	}

}
