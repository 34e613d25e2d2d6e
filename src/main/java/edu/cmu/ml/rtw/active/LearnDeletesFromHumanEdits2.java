/*
 * Reads two tab-separated human-feedback exports and keeps their category-membership rows, turning
 * each into a MALLET instance labelled with its edit action. Both sets go through one pipe, so
 * they share a feature and label alphabet. Each set's ITER feature is then rescaled on its own
 * range. A naive Bayes model trained on the first set scores every row of the second, writing the
 * "-" probability, a 1/0 deleted flag and the name per row, and printing accuracy, precision,
 * recall and F1 for "-".
 */
package edu.cmu.ml.rtw.active;

import au.com.bytecode.opencsv.CSVReader;

import cc.mallet.classify.Classification;
import cc.mallet.classify.Classifier;
import cc.mallet.classify.NaiveBayesTrainer;
import cc.mallet.pipe.FeatureSequence2AugmentableFeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.Target2Label;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;
import cc.mallet.types.Labeling;
import cc.mallet.types.TokenSequence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Trains a classifier on human edits of one iteration and scores the edits of another,
 * predicting which promoted category instances get deleted.
 */

public class LearnDeletesFromHumanEdits2 {

	private static DecimalFormat df = new DecimalFormat("0.0000");
	private static int xvFolds=10;

	/**
	 * The iteration numbers go into both input paths and the output file name, so changing them
	 * selects other exports and a different result file.
	 */
	public static int trainIter = 120;
	public static int  testIter =  130;
	public static String trainFile = "/Users/researcher/Desktop/nell-updates/kbrun_aaai10_08m."+trainIter+".SSFeedback.csv";
	public static String testFile  = "/Users/researcher/Desktop/nell-updates/kbrun_aaai10_08m."+testIter+".SSFeedback.csv";

	public static String OUTDIR = "/Users/researcher/Desktop/nell-updates/";
	
	/**
	 * @param args
	 * @throws FileNotFoundException 
	 */
	public static void main(String[] args) throws FileNotFoundException {

		// NELLFeatures must follow the conversion to an augmentable vector, since it adds named
		// features to it, and Target2Label turns the action string into a label. The token
		// sequence is empty, so every feature comes from NELLFeatures reading the row map passed
		// as the instance source.
		Pipe myPipe = new SerialPipes(new Pipe[] {
				new TokenSequence2FeatureSequence(),
				new FeatureSequence2AugmentableFeatureVector(),
				new NELLFeatures(),
				new Target2Label(), });
		
		ArrayList<HashMap<String, String>> trainPreSet = readHumanEditTSV(trainFile);
		ArrayList<HashMap<String, String>> testPreSet = readHumanEditTSV(testFile);
		
		InstanceList trainData = new InstanceList(myPipe);
		for (HashMap<String, String> map : trainPreSet) 
			trainData.addThruPipe(new Instance(new TokenSequence(), 
					map.get("target"), 
					map.get("name"), 
					map));
		// Rescaling runs only after every row is piped, because it needs the whole set's minimum
		// and maximum. The test set is scaled against its own range, not the training one.
		normalizeIters(trainData);
		
		InstanceList testData = new InstanceList(myPipe);
		for (HashMap<String, String> map : testPreSet) 
			testData.addThruPipe(new Instance(new TokenSequence(), 
					map.get("target"), 
					map.get("name"), 
					map));
		normalizeIters(testData);
				
		System.out.println("|FEATURES|=" + trainData.getDataAlphabet().size());
		System.out.println("|LABELS|=" + trainData.getTargetAlphabet().size());
		System.out.println("|TRAINSET|=" + trainData.size());
		System.out.println("|TEST-SET|=" + testData.size());
		
		NaiveBayesTrainer trainer = new NaiveBayesTrainer();
		
		// our test set
		PrintWriter results = new PrintWriter(OUTDIR + trainIter + "-" + testIter + "." + trainer.getClass().getSimpleName() + ".txt");
		Classifier classifier = trainer.train(trainData);
		for (Instance instance : testData) {
			String name = (String) instance.getName();
			Classification c = classifier.classify(instance);
			Labeling l = c.getLabeling();
			// The gold flag is 1 when the human deleted the instance ("-") and 0 for any other
			// kept action.
			String realLabel = (instance.getTarget().toString().equals("-")) ? "1" : "0";
			// Takes the score of the "-" label from the labeling, whatever the number of labels.
			Label del = l.getLabelAlphabet().lookupLabel("-", false);
			// If "-" never became a label, every row is scored 0.
			double conf = (del == null) ? 0 : l.value(del);
			results.println(df.format(conf) + "\t" + realLabel + "\t# " + name);
		}
		results.close();
		System.out.println(    " acc:\t" + df.format(classifier.getAccuracy(testData)));
		System.out.println(    " prec:\t" + df.format(classifier.getPrecision(testData, "-")));
		System.out.println(" recall:\t" + df.format(classifier.getRecall(testData, "-")));
		System.out.println(     " F1:\t" + df.format(classifier.getF1(testData, "-")));

	}
	
	/**
	 * Simple TSV parser for Labeled Data from Human Edits
	 * @param tsvFile
	 * @return
	 */
	private static ArrayList<HashMap<String, String>> readHumanEditTSV(String tsvFile){
		// Each returned map holds every column by header name, plus "target" (the action) and
		// "name" (the entity followed by its category in parentheses).
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(new File(tsvFile)),'\t');
			HashMap<String, Integer> colMap = new HashMap<String, Integer>();
			// The first row is the header and columns are looked up by name, so their order is
			// free. A missing Relation, Action, Entity, Value or Source column makes the lookup
			// fail.
			String[] cols = reader.readNext();
			for (int i = 0; i < cols.length; i++) 
				colMap.put(cols[i], i);
			
			String[] nextLine;
			boolean rie = false;
			String lastPred = "";
			
			while ((nextLine = reader.readNext()) != null) {
				if (!nextLine[colMap.get("Relation")].equals("generalizations")) 
					continue;
				String action = nextLine[colMap.get("Action")];
				// A blank or whitespace-only action counts as OK.
				if (action.matches("\\s*")) 
					action="OK";
				String name = nextLine[colMap.get("Entity")];
				String cat =  nextLine[colMap.get("Value")];
				String src =  nextLine[colMap.get("Source")];
				
				// Once an RIE row sets the flag, later rows are dropped until a row's category
				// differs from the previous generalizations row's. The check also runs on the RIE
				// row itself.
				if (action.equals("RIE")) 
					rie = true;
				if (rie && !lastPred.equals(cat)) 
					rie = false;
				// Rows that are dropped: those marked x or RIE, those inside an RIE run, those in
				// the slot categories, and those whose Source contains NELLDefinition or equals
				// HConsole.
				if (!action.equals("x") && !action.equals("RIE") && !rie &&
					!cat.equals("slot") && !cat.equals("theoSlotSlot") &&
					!src.matches(".*NELLDefinition.*") && !src.matches("HConsole")
					) { 
										
					HashMap<String, String> inst = new HashMap<String, String>();
					inst.put("target",action); 
					inst.put("name",name+" ("+cat+")");
					for (String string : colMap.keySet()) 
						inst.put(string, nextLine[colMap.get(string)]);
					
					ret.add(inst);
					
					// Any action other than OK or "-" is still kept, becomes a label of its own,
					// and is reported on stderr.
					if (action.equals("OK") || action.equals("-")) {}
					else System.err.println("### ["+action+"] ###");
		
				}
				lastPred=cat;
			}
		} catch (Exception e) { throw new RuntimeException(e); }
		finally { if (reader != null) try { reader.close(); } catch (Exception e) { e.printStackTrace(); } }
		
		// Any exception while reading is rethrown, so a missing file or column stops the run.
		return ret;
	}
	/**
	 * Rescales ITER in place so the set's smallest iteration maps to 0 and its largest to 100. For
	 * example, with a range of 100 to 130, a row from iteration 115 becomes
	 * (115-100)/(130-100)*100 = 50. A second pass is needed because min and max are only known
	 * once every instance has been seen.
	 */
	private static void normalizeIters(InstanceList theData) {
		double min = Double.MAX_VALUE; 
		double max = Double.MIN_VALUE; 
		int idx = theData.getDataAlphabet().lookupIndex("ITER");
		for (Instance instance : theData)  {
			FeatureVector fv = (FeatureVector) instance.getData();
			double value = fv.value(idx);
			if (value < min) min = value;
			if (value > max) max = value;
		}
		for (Instance instance : theData)  {
			FeatureVector fv = (FeatureVector) instance.getData();
			double value = fv.value(idx);
			value = (value - min) / (max - min)*100;
			fv.setValue(idx, value);
		}

	}
}
