/*
 * Trains and evaluates a maximum-entropy classifier on labelled pairs read from
 * whitespace-separated feature files, either by cross-validation on one file or by repeated rounds
 * over a fixed train file and test file. Run picks the mode. Each run method parses lines into
 * MALLET instances through the pipe from GetPipe, oversamples each class up to the size of the
 * largest with BalanceClasses, and passes each train and test pair to TrainEvaluateOneSplit. That
 * method trains the model, prints its weights, errors and confusion matrices, and returns train
 * and test accuracy, which the callers average and summarise with StdDev.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.classify.Trial;
import cc.mallet.classify.evaluate.ConfusionMatrix;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;

import edu.cmu.ml.rtw.time.cots.constraint_acq.CollectionUtil;
import edu.cmu.ml.rtw.time.cots.constraint_acq.ObjectDoublePair;
import edu.cmu.ml.rtw.time.infer.classify.SvmLight2FeatureVectorAndLabel;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

public class PrereqClassifier {
	
	/**
	 * Number of cross-validation folds in RunCV and of repeated rounds in RunTrainTestSplit; it is
	 * also the divisor for both means and for StdDev.
	 */
	private static int numFolds = 5;

	public static void Run(Hashtable config) {
		// The mode defaults to CV; a value other than CV or train_test_split matches neither
		// branch, so the method returns without doing anything.
		String mode = Defaults.GetValueOrDefault((String)config.get("mode"), "CV");
		
		if (mode.equals("CV")) {
			RunCV(config);
		}else if(mode.equals("train_test_split")) {
			RunTrainTestSplit(config);
		}
	}

	public static void RunCV(Hashtable config) {
		String instancesFile = Defaults.GetValueOrDie(config, "feature_file");
		boolean binaryClassifier = Defaults.GetValueOrDefault((String)config.get("binary_labels"), false);

		InstanceList ilist = new InstanceList(PrereqClassifier.GetPipe());	
		ArrayList<String> lines = IoUtil.LoadFile(instancesFile);
		for (String l : lines) {
			// Field 0 is the label, fields 1 and 2 name the pair, and fields 3 onward are the
			// features; for example "Source2Target a b f1:1 f2:0.5" becomes data "Source2Target
			// f1:1 f2:0.5", target Source2Target, and name a and b joined by a tab.
			String[] fields = l.split("\\s+", -1);
			StringBuffer sb = new StringBuffer();
						
			// Lines labelled DoNotKnow or 0 are dropped before any instance is built.
			if (fields[0].equals("DoNotKnow") || fields[0].equals("0"))
				continue;

			// In binary mode every label other than Source2Target collapses to NotSource2Target,
			// which leaves two classes.
			if (binaryClassifier) {				
				if(!fields[0].equals("Source2Target")) {
					fields[0] = "NotSource2Target";
				}
			}
						
			sb.append(fields[0]);
			for (int i = 3; i < fields.length; i++) {
				sb.append(" " + fields[i]);
			}
			
			// The data string keeps the label in front of the features, and that string is what
			// the SvmLight2FeatureVectorAndLabel pipe receives; the tab-joined name is what gets
			// printed beside misclassifications.
			ilist.addThruPipe(new Instance(sb.toString().trim(), fields[0], fields[1] + "\t" + fields[2], null));
		}
		
		double gaussianPriorVar = Double.parseDouble(Defaults.GetValueOrDie(config, "gaussian_prior_variance"));
		
		double trainPrecisionSum = 0.0;
		double testPrecisionSum = 0.0;
		double numTrainInstSum = 0.0;
		double numTestInstSum = 0.0;
		TDoubleArrayList trainPrecisions = new TDoubleArrayList();
		TDoubleArrayList testPrecisions = new TDoubleArrayList();
		
		// The fixed seed 27 makes the fold assignment repeat from run to run; each split holds one
		// fold out as test and trains on the rest.
		InstanceList.CrossValidationIterator iter = ilist.crossValidationIterator
			(numFolds, 27);

		while (iter.hasNext()) {
			InstanceList[] split = iter.nextSplit();
			InstanceList trainInsts = split[0];
			InstanceList testInsts = split[1];
			
			//Balance train and test
			BalanceClasses(trainInsts);
			// Balancing happens after splitting, so oversampled copies stay on the same side of
			// the split as the instance they copy; the oversampling itself is unseeded, so
			// accuracies can still vary between runs.
			BalanceClasses(testInsts);
			
			Pair<Double,Double> eval = TrainEvaluateOneSplit(trainInsts, testInsts, gaussianPriorVar);
			trainPrecisionSum += eval.getLeft();
			trainPrecisions.add(eval.getLeft());
			testPrecisionSum += eval.getRight();
			testPrecisions.add(eval.getRight());
			numTrainInstSum += trainInsts.size();
			numTestInstSum += testInsts.size();
		}
		
		// The means divide by numFolds, the number of splits the iterator was asked for.
		double trainPrecisionMean = trainPrecisionSum/numFolds;
		double testPrecisionMean = testPrecisionSum/numFolds;
		
		MessagePrinter.Print("\n\nAVG_TRAIN_ACCURACY: "+trainPrecisionMean+" STD_DEV "+StdDev(trainPrecisions,trainPrecisionMean,numFolds)+" AVG_NUM_INST: "+1.0*numTrainInstSum/numFolds);
		MessagePrinter.Print("AVG_TEST_ACCURACY: "+testPrecisionMean+" STD_DEV "+StdDev(testPrecisions,testPrecisionMean,numFolds)+" AVG_NUM_INST: "+1.0*numTestInstSum/numFolds);
	}

	public static void RunTrainTestSplit(Hashtable config) {
		String trainInstFile = Defaults.GetValueOrDie(config, "train_feature_file");
		String testInstFile = Defaults.GetValueOrDie(config, "test_feature_file");
		boolean binaryClassifier = Defaults.GetValueOrDefault((String)config.get("binary_labels"), false);

		InstanceList trainInstsOrig = new InstanceList(PrereqClassifier.GetPipe());	
		LoadInstances(trainInstFile, binaryClassifier, trainInstsOrig);
		
		// The test list reuses the training pipe, so feature and label indices mean the same thing
		// in both lists; the training file is therefore loaded first.
		InstanceList testInstsOrig = new InstanceList(trainInstsOrig.getPipe());
		LoadInstances(testInstFile, binaryClassifier, testInstsOrig);		
		
		double gaussianPriorVar = Double.parseDouble(Defaults.GetValueOrDie(config, "gaussian_prior_variance"));
		
		double trainPrecisionSum = 0.0;
		double testPrecisionSum = 0.0;
		double numTrainInstSum = 0.0;
		double numTestInstSum = 0.0;
		TDoubleArrayList trainPrecisions = new TDoubleArrayList();
		TDoubleArrayList testPrecisions = new TDoubleArrayList();
		
		// Each round balances its own clones, because BalanceClasses appends to the list it
		// receives and the originals must keep their unbalanced sizes for later rounds; rounds
		// differ only through the random oversampling.
		for(int fi = 0; fi < numFolds; fi++) {
			
			InstanceList trainInsts = (InstanceList)trainInstsOrig.clone();
			InstanceList testInsts = (InstanceList)testInstsOrig.clone();
			
			//Balance train and test
			BalanceClasses(trainInsts);
			BalanceClasses(testInsts);
			
			Pair<Double,Double> eval = TrainEvaluateOneSplit(trainInsts, testInsts, gaussianPriorVar);
			trainPrecisionSum += eval.getLeft();
			trainPrecisions.add(eval.getLeft());
			testPrecisionSum += eval.getRight();
			testPrecisions.add(eval.getRight());
			numTrainInstSum += trainInsts.size();
			numTestInstSum += testInsts.size();				
		}
		double trainPrecisionMean = trainPrecisionSum/numFolds;
		double testPrecisionMean = testPrecisionSum/numFolds;
		
		MessagePrinter.Print("\n\nAVG_TRAIN_ACCURACY: "+trainPrecisionMean+" STD_DEV "+StdDev(trainPrecisions,trainPrecisionMean,numFolds)+" AVG_NUM_INST: "+1.0*numTrainInstSum/numFolds);
		MessagePrinter.Print("AVG_TEST_ACCURACY: "+testPrecisionMean+" STD_DEV "+StdDev(testPrecisions,testPrecisionMean,numFolds)+" AVG_NUM_INST: "+1.0*numTestInstSum/numFolds);
	}
	
	private static void LoadInstances(String fileList, boolean binaryClassifier, InstanceList ilist) {
		// The argument may name several files separated by commas; all of them are appended to the
		// same list, and a count is printed for each file.
		String[] files = fileList.split(",");
		
		for (String file: files) {
			ArrayList<String> lines = IoUtil.LoadFile(file);	
			
			int totalAdded = 0;
			for (String l : lines) {
				String[] fields = l.split("\\s+", -1);
				StringBuffer sb = new StringBuffer();
				
				if (fields[0].equals("DoNotKnow") || fields[0].equals("0"))
					continue;
				
				if (binaryClassifier) {				
					if(!fields[0].equals("Source2Target")) {
						fields[0] = "NotSource2Target";					
					}
				}
				
				sb.append(fields[0]);
				for (int i = 3; i < fields.length; i++) {
					sb.append(" " + fields[i]);
				}
				
				ilist.addThruPipe(new Instance(sb.toString().trim(), fields[0], fields[1] + "\t" + fields[2], null));
				totalAdded++;
			}
			MessagePrinter.Print("NEW "+totalAdded+" INSTANCES ADDED"+"FROM FILE: "+file);
		}		
		
	}

	public static Pair<Double,Double> TrainEvaluateOneSplit(InstanceList trainInsts, InstanceList testInsts, double gaussianPriorVar) {
		// The Gaussian prior variance from the config goes to MaxEntTrainer, and the fitted model
		// scores every later step.
		MaxEntTrainer trainer = new MaxEntTrainer(gaussianPriorVar);
		MaxEnt _me = trainer.train(trainInsts);
		
		PrintParameters(_me);
		
		//Evaluate train
		MessagePrinter.Print("\n>>\n");
		// Training instances are scored too, so training errors are printed alongside test errors;
		// each misclassified instance is shown with its name, features, predicted label and that
		// label's score.
		ArrayList<Classification> trainClassifications = _me.classify(trainInsts);
		for(Classification c: trainClassifications) {
			FeatureVector fv = (FeatureVector)c.getInstance().getData();
			if(!c.bestLabelIsCorrect())
				MessagePrinter.Print("TRAIN_ERROR:\t"+c.getInstance().getName()+"\t"+fv.toString(true)+"\t"+c.getLabelVector().getBestLabel().toString()+"\t"+c.getLabelVector().getBestValue());
		}
		MessagePrinter.Print("\n>>\n");
		//Evaluate test
		ArrayList<Classification> testClassifications = _me.classify(testInsts);
		for(Classification c: testClassifications) {
			FeatureVector fv = (FeatureVector)c.getInstance().getData();
			if(!c.bestLabelIsCorrect())
				MessagePrinter.Print("TEST_ERROR:\t"+c.getInstance().getName()+"\t"+fv.toString(true)+"\t"+c.getLabelVector().getBestLabel().toString()+"\t"+c.getLabelVector().getBestValue());
		}
		
		MessagePrinter.Print("TRAIN_CONFUSION");
		ConfusionMatrix trainCM = new ConfusionMatrix(new Trial(_me, trainInsts));
		System.out.println("\t\t"+trainCM.toString()+"\n\n");

		MessagePrinter.Print("TEST_CONFUSION");
		ConfusionMatrix cm = new ConfusionMatrix(new Trial(_me, testInsts));
		System.out.println("\t\t"+cm.toString());
		
		// getAccuracy gives the fraction of instances whose best label is correct; the returned
		// pair holds train accuracy first and test accuracy second.
		double trainPrecision = _me.getAccuracy(trainInsts);
		double testPrecision = _me.getAccuracy(testInsts);
		
		MessagePrinter.Print("TRAIN_SIZE: "+trainInsts.size()+" TRAIN_ACCURACY: "+trainPrecision+" NUM_INST: "+trainInsts.size());
		MessagePrinter.Print("TEST_SIZE: "+testInsts.size()+" TEST_ACCURACY: "+testPrecision+" NUM_INST: "+testInsts.size());
		
		return new Pair<Double,Double>(trainPrecision,testPrecision);
	}
	
	/**
	 * Population standard deviation: squared deviations from the given mean are summed and divided
	 * by n, not by n-1; for values 0.8 and 0.6 with mean 0.7 and n of 2, the sum 0.02 over 2 is
	 * 0.01, whose root is 0.1.
	 */
	public static double StdDev(TDoubleArrayList l, double mean, int n) {
		double sqSum = 0;
		for(int i = 0; i < l.size(); i++) {
			sqSum += (l.get(i)-mean)*(l.get(i)-mean);
		}
		return Math.sqrt(sqSum/n);
	}
	
	/**
	 * Oversamples every smaller class up to the size of the largest by appending clones of
	 * randomly chosen members, drawn with replacement, so the list grows in place; with 30
	 * Source2Target and 10 NotSource2Target instances, 20 clones from the ten are added, giving 30
	 * each.
	 */
	private static void BalanceClasses(InstanceList ilist) {
		//Create a map of label to instance indices
		HashMap<String,TIntArrayList> lab2idx = new HashMap<String, TIntArrayList>();
		// Indices are collected before any append, so only original instances are ever drawn;
		// every label key holds at least one index, so nextInt always gets a positive bound.
		for(int ti = 0; ti < ilist.size(); ti++) {			
			Instance inst = ilist.get(ti);
			String label = ((Label)inst.getTarget()).toString();
			if(!lab2idx.containsKey(label)) {
				lab2idx.put(label,new TIntArrayList());
			}
			lab2idx.get(label).add(ti);
		}
		int maxSize = -1;
		String maxLabel = "";
		for(String label : lab2idx.keySet()) {
			if(lab2idx.get(label).size() > maxSize) {
				maxSize = lab2idx.get(label).size();
			}
		}
		// The generator is unseeded, so the chosen duplicates change from run to run.
		Random r = new Random();
		//Resample to balance the labels based on the label with the most instances
		for(String label : lab2idx.keySet()) {
			int currentSample = lab2idx.get(label).size();
			int samplesLeft = maxSize - lab2idx.get(label).size();
			System.out.println("New samples for class: " + label +" "+samplesLeft);
			while(samplesLeft > 0) {
				int nextIdx = lab2idx.get(label).get(r.nextInt(currentSample));
				ilist.add((Instance)ilist.get(nextIdx).clone());
				samplesLeft--;
			}	
		}
	}
	
	public static Pipe GetPipe() {
		ArrayList<Pipe> pipeList = new ArrayList<Pipe>();
		pipeList.add(new SvmLight2FeatureVectorAndLabel());
		return new SerialPipes(pipeList);
	}	
	
	public static void PrintParameters(MaxEnt me) {
		// Weights are stored label by label, and each block holds one weight per feature plus one
		// for the default feature, so numFeats is the alphabet size plus one; with 3 features
		// numFeats is 4, and parameter 6 maps to label 1, feature slot 2.
		double[] params = me.getParameters();
		int numLabels = me.getLabelAlphabet().size();
		int numFeats = me.getAlphabet().size()+1;
		TObjectDoubleHashMap lab2weight = new TObjectDoubleHashMap();
		String paramsStr = "";
		for(int pi = 0; pi < params.length; pi++) {
			int li = pi / numFeats;
			int fi = pi - (numFeats * li);
			// The slot equal to getDefaultFeatureIndex is printed as DEFAULT_FEAT in place of a
			// feature name.
			String parameterName = me.getLabelAlphabet().lookupLabel(li)+"\t"+((fi == me.getDefaultFeatureIndex()) ? "DEFAULT_FEAT" : me.getAlphabet().lookupObject(fi));
			lab2weight.put(parameterName, params[pi]);
		}
		// Entries are printed in the order CollectionUtil.ReverseSortMap returns them, one
		// tab-indented label, feature and weight per line.
		ArrayList<ObjectDoublePair> sortedList = CollectionUtil.ReverseSortMap(lab2weight);
		for(ObjectDoublePair odp : sortedList) {
			paramsStr += ("\t"+odp.GetLabel()+"\t"+odp.GetScore()+"\n");
		}
		MessagePrinter.Print("Params: "+paramsStr.trim());
	}
	
	public static void main(String[] args) {
		// Reads the configuration from the command-line arguments and runs the mode it selects.
		Hashtable config = ConfigReader.read_config(args);
		PrereqClassifier.Run(config);	
	}
}
