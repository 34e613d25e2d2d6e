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
 * Trains a readability classifier on the judged documents and writes
 * predictions for a blind test set.
 */
public class FinalPredictor {
  private static String SYSTEM = "CMU";
  private static int NUM_FOLDS = 10;
  private static int MAX_ITERS = 50;
  private static cc.mallet.classify.MaxEntTrainer meTrainer = new MaxEntL1Trainer();
  private static HashMap<String, List<Double>> scoreMap = new HashMap<String, List<Double>>();
  private static DecimalFormat df = new DecimalFormat("0.000");
  
  private static String MR_DIR = "/Users/user/Desktop/readability/";
  private static String OUT_DIR = MR_DIR + "results/";
  private static String testdoc_dir = MR_DIR + "MR-Phase1-Readability-DryRun-V1.0/data/source/";
  private static String postpilot_list = MR_DIR + "xv-splits-postpilot.txt";
  private static String postpilot_judgments = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/judgments/post-pilot-expert-judgments.txt";
  private static String postpilot_sources = MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/source";
  private static String training_list = MR_DIR + "xv-splits-official-training.txt";
  private static String training_judgments = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/official-train-expert-judgments.tdf";
  private static String training_sources = MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/source";

  public static void main(String[] args) throws Exception {
    
    Pipe myPipe = new SerialPipes(new Pipe[] { 
        new CharSequenceShaper(),                       // shape word forms
        new CharSequence2TokenSequence(),               // string to word tokens
        new TokenSequence2FeatureSequence(),            // token string to feature int
        new FeatureSequence2AugmentableFeatureVector(), // feature int to Mallet FeatureVector
        new GlobalFeatures(),                           // various other features
        new Target2Label()                              // String to integer label
    });
    
    // read in human judgments
    System.err.println("processing in training labels...");
    readScores(scoreMap, postpilot_judgments);
    readScores(scoreMap, training_judgments);
    
    // read in data files
    System.err.println("processing training data...");
    InstanceList postpilotData = readInstances(myPipe, scoreMap, postpilot_sources, postpilot_list, "train");
    InstanceList trainingData = readInstances(myPipe, scoreMap, training_sources, training_list, "train");
    
    System.err.println("processing test data...");
    InstanceList testData = readTestInstances(myPipe, testdoc_dir);
    
    InstanceList allData = new InstanceList(myPipe);
    allData.addAll(postpilotData);
    allData.addAll(trainingData);
    
    blindExperiment("dry-run", allData, testData);
    
    System.out.println("|train|=" + allData.size() + "\t|test|=" + testData.size());
    System.out.println("|features|=" + allData.getDataAlphabet().size() + "\t|labels|" + allData.getTargetAlphabet().size());   
    System.out.println("DONE!");
  }
  
  /** 
   *  Train and evaluate using a blind test set for a final model.
   *   
   *  @param expName - the name to use in output files.
   *  @param trainData - complete training data for a final model.
   *  @param testData - the test set, for which labels are blind.
   *  @throws FileNotFoundException when the output directory doesn't exist.
   */
  @SuppressWarnings("unchecked")
  private static void blindExperiment(String expName, InstanceList trainData, InstanceList testData) throws FileNotFoundException {

    // prepare output file
    PrintWriter predXML = new PrintWriter(OUT_DIR + expName + "." + SYSTEM + ".xml");
    writeHeaderXML(predXML, trainData); 

    MaxEnt classifier = meTrainer.train(trainData, MAX_ITERS);
    PrintWriter features = new PrintWriter(OUT_DIR + SYSTEM + ".features.txt");
    classifier.printExtremeFeatures(features, trainData.getDataAlphabet().size());
    features.close();
    
    System.out.println("===== " + expName + " =====");
    System.out.println("ACC\t" + df.format(classifier.getAccuracy(trainData)) + "\t" + df.format(classifier.getAccuracy(testData)));

    for (Instance instance : testData) {
      Classification c = classifier.classify(instance);
      Labeling l = c.getLabeling();
      double confidence = l.getBestValue();
      // expected label value under the predicted distribution
      double expPred = 0;
      for (int i=0; i<l.getLabelAlphabet().size(); i++)
        expPred += l.getValueAtRank(i) * Double.parseDouble(l.getLabelAtRank(i).toString());
      writePredictionXML(predXML, instance, (int)Math.round(expPred), confidence);
    }
    
    writeFooterXML(predXML);
    predXML.close();
  }
  
  /** 
   *  Train and evaluate with x-validation folds.
   *   
   *  @param expName - the name to use in output files.
   *  @throws FileNotFoundException when the output directory doesn't exist.
   */
  @SuppressWarnings("unchecked")
  private static void xvExperiment(String expName, InstanceList theData) throws FileNotFoundException {

    PrintWriter predAll = new PrintWriter(OUT_DIR + expName + ".predictions.txt");
    PrintWriter predXML = new PrintWriter(OUT_DIR + expName + "." + SYSTEM + ".xml");
    writeHeaderXML(predXML, theData); 

    InstanceList.CrossValidationIterator iter = theData.crossValidationIterator(NUM_FOLDS, 27);
    int fold = 0;
    double[] trainAccuracy = new double[NUM_FOLDS];
    double[] evalAccuracy = new double[NUM_FOLDS];
    
    while (iter.hasNext()) {
      InstanceList[] data = iter.nextSplit();
      try {
        MaxEnt classifier = meTrainer.train(data[0], MAX_ITERS);
        trainAccuracy[fold] = classifier.getAccuracy(data[0]);
        evalAccuracy[fold] = classifier.getAccuracy(data[1]);
        
        // print distributions
        for (Instance instance : data[1]) {
          Classification c = classifier.classify(instance);
          Labeling l = c.getLabeling();
          String bestPred = l.getBestLabel().toString();
          double confidence = l.getBestValue();
          double rawScore = meanScore(scoreMap.get(instance.getName().toString().toLowerCase()));
          double expPred = 0;
          for (int i=0; i<l.getLabelAlphabet().size(); i++)
            expPred += l.getValueAtRank(i) * Double.parseDouble(l.getLabelAtRank(i).toString());
          predAll.println(instance.getName() + "\t" + instance.getTarget() + "\t" + df.format(rawScore) + "\t" + bestPred + "\t" + df.format(expPred) + "\t" + (int)Math.round(expPred));
          
          writePredictionXML(predXML, instance, (int)Math.round(expPred), confidence);
        }
      } catch (Exception e) {
        e.printStackTrace();
        System.exit(1);
      }
      fold += 1;
    }
    
    writeFooterXML(predXML);

    predAll.close();
    predXML.close();

    double trainAcc = 0, evalAcc = 0;
    System.out.println("===== " + expName + " =====");
    System.out.println("iter\ttrain\teval");
    System.out.println("---------------------------------");
    for (int i=0; i<evalAccuracy.length; i++) {
      System.out.println(i + "\t" + df.format(trainAccuracy[i]) + "\t" + df.format(evalAccuracy[i]));
      trainAcc += trainAccuracy[i];
      evalAcc += evalAccuracy[i];
    }
    System.out.println("---------------------------------");
    System.out.println("ALL\t" + df.format(trainAcc / NUM_FOLDS) + "\t" + df.format(evalAcc / NUM_FOLDS));
  }
  

  /**
   * Write the header of the XML output file.
   * 
   * @param predXML
   * @param theData
   */
  private static void writeHeaderXML(PrintWriter predXML, InstanceList theData) {
    
    Alphabet vocab = theData.getDataAlphabet();
    predXML.println("<?xml version=\"1.0\"?>\n" +
        "<text_readability  site=\"" + SYSTEM + "\"  classifier_id=\"" + SYSTEM + "\">\n" +
        "<classifier type=\"MaxEntL1\">");
    predXML.println("\t<feature_list>");
    for (int i = 0; i < vocab.size(); i++) {
     predXML.println("\t\t<feature id=\"" + i + "\" value_type=\"real\"><description>" + vocab.lookupObject(i) + "</description></feature>");
    }
    predXML.println("\t</feature_list>\n</classifier>");
    predXML.println("<predictions>\n\t<document_list>");
  }

  /**
   * Write one prediction to the XML output file.
   * 
   * @param predXML
   * @param instance
   * @param prediction
   * @param confidence
   */
  private static void writePredictionXML(PrintWriter predXML, Instance instance, int prediction, double confidence) {
    
    SparseVector fv = (SparseVector)instance.getData();
    int[] ids = fv.getIndices();
    double[] vals = fv.getValues();
    predXML.println("\t\t<document id=\"" + instance.getName() + "\" predicted_score=\"" + prediction + "\" confidence=\"" + df.format(confidence) + "\">\n\t\t\t<feature_list>");
    for (int i = 0; i < ids.length; i++)
      predXML.println("\t\t\t\t<feature id=\"" + ids[i] + "\" value=\"" + df.format(vals[i]) + "\"/>");
    predXML.println("\t\t\t</feature_list>\n\t\t</document>");
  }

  /**
   * Print the footer of the XML output file.
   * 
   * @param predXML
   */
  private static void writeFooterXML(PrintWriter predXML) {
    
    predXML.println("\t</document_list>\n</predictions>\n</text_readability>");
  }

  /**
   * Read all of the files in the test document directory into token
   * sequences.
   *
   * @param myPipe
   * @return test instances, all given the placeholder label 4, or null if the directory does not exist
   */
  private static InstanceList readTestInstances(Pipe myPipe, String dirName) {
    File dir = new File(dirName);
    String[] files = dir.list();

    if (files == null) {
      System.err.println("'" + dirName + "' does not exist!");
      return null;
    }

    InstanceList testData = new InstanceList(myPipe);
    for (int i = 0; i < files.length; i++) {
      List<String> pars = MRFileReader.readFile(dirName + files[i]); 
      StringBuffer sb = new StringBuffer();
      for (String paragraph : pars)
        sb.append(paragraph + " ");
      testData.addThruPipe(new Instance("", "4", files[i], pars));
    }
    
    return testData;
  }

  /**
   * Read the files listed for the given partition in the x-validation list
   * into token sequences.
   *
   * @param myPipe
   * @return instances labeled with their rounded mean judgment
   */
  private static InstanceList readInstances(Pipe myPipe, HashMap<String, List<Double>> scoreMap,
      String sourceDir, String xvList, String partition) {
    
    ArrayList<String> files = new ArrayList<String>();
    
    // grab file names from x-validation list
    try {
      BufferedReader br = new BufferedReader(new FileReader(new File(xvList)));
      String line = br.readLine();
      while ((line = br.readLine()) != null) {
        String[] bits = line.split("\\s+");
        if (bits.length > 3) {
        	if (bits[bits.length - 2].equals(partition))
        	    files.add(bits[0]);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    InstanceList trainData = new InstanceList(myPipe);
    
    // process each input document
    for (String file: files) {
      int score = (int)Math.round(meanScore(scoreMap.get(file.toLowerCase())));

      List<String> pars = MRFileReader.readFile(sourceDir + "/" + file); 
      StringBuffer sb = new StringBuffer();
      for (String paragraph : pars)
        sb.append(paragraph + " ");
      trainData.addThruPipe(new Instance("", score + "", file, pars));
    }
    
    return trainData;
  }
  
  /**
   * Read in human judgments from a tab-separated judgments file.
   * 
   * @param scoreMap
   * @param fileName
   */
  private static void readScores(HashMap<String, List<Double>> scoreMap, String fileName) {
    
    File ratesFile = new File(fileName);
    try {
      
      BufferedReader br = new BufferedReader(new FileReader(ratesFile));
      String line = br.readLine();  // ignore column names
      
      while ((line = br.readLine()) != null) {
        String[] bits = line.split("\\t");
        
        String key = bits[1].toLowerCase();
        if (key.startsWith("\""))
            key = key.substring(1);
        if (key.endsWith("\""))
            key = key.substring(0, key.length() - 1);
        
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
    } catch (Exception e) { e.printStackTrace(); } 
    
  }
  
  /**
   * Compute the average of a list of doubles.<br><br>
   * 
   * @param scores
   * @return the mean of the scores
   */
  public static double meanScore(List<Double> scores) {
    
    double sum = 0.0;
    
    for(Double x : scores)
      sum += x;

    return sum / (double)scores.size();
  }
}
