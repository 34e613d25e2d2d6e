/*
 * Computes two reference accuracies for the Source2Target labels without training any model: a
 * rule that predicts Source2Target whenever the target link falls in the source's first section,
 * and a coin flip. Run parses the same feature file format as PrereqClassifier into label and
 * feature-string pairs, oversamples smaller classes with BalanceClasses, and passes the balanced
 * list to both baselines. Each baseline prints its counts and accuracies.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Label;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

public class PrereqClassifierBaselines {
	/**
	 * The two labels the baselines score against; in non-binary mode other labels can appear, and
	 * those count only toward totals.
	 */
	private static String _kSource2TargetLabel = "Source2Target";
	private static String _kNotSource2TargetLabel = "NotSource2Target";	

	public static void Run(Hashtable config) {
		String instancesFile = Defaults.GetValueOrDie(config, "feature_file");
		boolean binaryClassifier = Defaults.GetValueOrDefault((String)config.get("binary_labels"), false);

		ArrayList<Pair<String,String>> ilist = new ArrayList<Pair<String,String>>();	
		ArrayList<String> lines = IoUtil.LoadFile(instancesFile);
		for (String l : lines) {
			String[] fields = l.split("\\s+", -1);
			StringBuffer sb = new StringBuffer();
						
			// Same line format as PrereqClassifier: label in field 0, pair name in fields 1 and 2,
			// features from field 3; the name is dropped here, and only the label and the
			// label-prefixed feature string are kept.
			if (fields[0].equals("DoNotKnow") || fields[0].equals("0"))
				continue;

			if (binaryClassifier) {				
				if(!fields[0].equals(_kSource2TargetLabel)) {
					fields[0] = _kNotSource2TargetLabel;
				}
			}
						
			sb.append(fields[0]);
			for (int i = 3; i < fields.length; i++) {
				sb.append(" " + fields[i]);
			}
			
			ilist.add(new Pair(fields[0], sb.toString().trim()));
		}
		
		//Balance classes
		BalanceClasses(ilist);
		
		// 1. First section baseline
		FirstSectionBaseline(ilist);		
		// 2. Random baseline
		RandomBaseline(ilist);		
	}

	public static void FirstSectionBaseline(ArrayList<Pair<String,String>> ilist) {
		int firstParaTP = 0;
		int firstParaTN = 0;		
		int firstParaPPred = 0;		
		int numInst = 0;
		//Single feature: (TRG_LINK_IN_SRC_SECTION_NUM=1 => Source2Target)
		for(Pair<String,String> p : ilist) {
			String currGoldLab = p.getLeft();
			String instStr = p.getRight();
			numInst++;
			if(instStr.indexOf("TRG_LINK_IN_SRC_SECTION_NUM=1:") != -1) {				
				firstParaPPred++;
				if(currGoldLab.equals(_kSource2TargetLabel)) {
					++firstParaTP;
				}
			}else if(currGoldLab.equals(_kNotSource2TargetLabel)) {
				++firstParaTN;
			}
		}		
		// Precision is true positives over positive predictions, and accuracy is correct
		// predictions over all instances; with no positive predictions the double division 0.0/0
		// prints NaN.
		MessagePrinter.Print("\nFIRST_PARA_LINK_BASELINE: POSITIVE_CORRECT: "+firstParaTP+" POSITIVE_PRED: "+firstParaPPred+" TOTAL: "+numInst+" PRECISION: "+1.0*firstParaTP/firstParaPPred+" ACCURACY: "+1.0*(firstParaTP+firstParaTN)/numInst+"\n");
	}

	/**
	 * Same resampling as the InstanceList version, except that the copies are the same Pair
	 * objects added again rather than clones.
	 */
	private static void BalanceClasses(ArrayList<Pair<String,String>> ilist) {
		//Create a map of label to instance indices
		HashMap<String,TIntArrayList> lab2idx = new HashMap<String, TIntArrayList>();
		for(int ti = 0; ti < ilist.size(); ti++) {			
			String label = ilist.get(ti).getLeft();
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
		Random r = new Random();
		//Resample to balance the labels based on the label with the most instances
		for(String label : lab2idx.keySet()) {
			int currentSample = lab2idx.get(label).size();
			int samplesLeft = maxSize - lab2idx.get(label).size();
			System.out.println("New samples for class: " + label +" "+samplesLeft);
			while(samplesLeft > 0) {
				int nextIdx = lab2idx.get(label).get(r.nextInt(currentSample));
				ilist.add(ilist.get(nextIdx));
				samplesLeft--;
				
			}	
		}
	}

	/**
	 * InstanceList form of the same balancing, which appends clones of randomly drawn members.
	 */
	private static void BalanceClasses(InstanceList ilist) {
		//Create a map of label to instance indices
		HashMap<String,TIntArrayList> lab2idx = new HashMap<String, TIntArrayList>();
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
	
	/**
	 * Runs five epochs of independent coin flips, one per instance, and reports each epoch's
	 * accuracy plus their mean and population standard deviation.
	 */
	private static void RandomBaseline(ArrayList<Pair<String,String>> goldLabels) {
		int numInsts = goldLabels.size();
		int numEpochs = 5;
		// The generator is seeded from the clock, so results differ between runs.
		Random r = new Random(System.currentTimeMillis());
			
		TDoubleArrayList epochPrecisions = new TDoubleArrayList();
		
		for(int epoch = 1; epoch <= numEpochs; epoch++) {
			int randomBlineCorrect = 0;
			for(int ii = 0; ii < goldLabels.size(); ii++) {
				String currGoldLab = goldLabels.get(ii).getLeft();
		
				//Flip coin
				if(r.nextDouble() > 0.5) {
					if(currGoldLab.equals(_kSource2TargetLabel)) {
						randomBlineCorrect++;
					}
				}else {
					if (currGoldLab.equals(_kNotSource2TargetLabel)) {
						randomBlineCorrect++;
					}				
				}
			}
			double prec = 1.0*randomBlineCorrect/numInsts;
			epochPrecisions.add(prec);
		}
		double sum = 0.0;
		for(int ei = 0; ei < epochPrecisions.size(); ei++) {
			MessagePrinter.Print("EPOCH " + (ei+1) +" RANDOM_ACCURACY: "+(epochPrecisions.get(ei)));
			sum += epochPrecisions.get(ei);
		}
		
		double meanPrecision = sum/numEpochs;
		MessagePrinter.Print("\nAVG_RANDOM_ACCURACY: "+meanPrecision+" STD_DEV: "+PrereqClassifier.StdDev(epochPrecisions, meanPrecision, numEpochs));
	}
	
	public static void main(String[] args) {
		Hashtable config = ConfigReader.read_config(args);
		PrereqClassifierBaselines.Run(config);	
	}
}
