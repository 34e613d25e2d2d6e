/*
 * Runs five-fold cross-validation of per-relation CRF taggers, using the same per-relation label
 * splitting as the single-file trainer. main reads a configuration, and LoadKBPData turns the
 * labeled file into per-relation instance strings and tag sets. TrainMultiCRFCrossValidation gets
 * a pipe chosen by pipe_type for each relation, converts that relation's strings with
 * Parse2Instances and splits them into folds. TrainSingleCRF trains each fold and scores it on
 * both its training part and its held-out part; it receives no model file, so nothing is written
 * to disk. The static seeded Random is shared across relations and folds, so its shuffles depend
 * on their order.
 */
package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.fst.CRF;
import cc.mallet.fst.CRFTrainerByLabelLikelihood;
import cc.mallet.fst.MultiSegmentationEvaluator;
import cc.mallet.fst.SegmentationEvaluator;
import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.micro.nary.pipes.KBPPipes;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

public class KBPMultiCRFTrainerCrossVal {
	private static String kTabDelim = "\t";
	private static int kMaxIter = 300;
	private static double kGaussianPriorVar = 10.0;
	private static int kNumFolds = 5;
	public static Random rand = new Random(27); 
	
	/**
	 * The arguments go to ConfigReader; labeled_data_file must be present, and pipe_type and
	 * use_micro_feats are read later through GetValueOrDie.
	 */
	public static void main(String args[]) throws FileNotFoundException,
		Exception {
		Hashtable config = ConfigReader.read_config(args);
		String trainFile = Defaults.GetValueOrDie(config, "labeled_data_file");
		if (args.length > 1) {
			String modelFileBase = args[1];
		}
		TrainMultiCRFCrossValidation(config, trainFile);
	}
	
	
	/**
	 * expId is added to every evaluation label so each fold's scores can be told apart; a null
	 * testList skips held-out scoring and a null modelFile skips model output.
	 */
	public static void TrainSingleCRF(String expId, String relName, HashSet<String> tags, 
			InstanceList trainList, InstanceList testList, String modelFile)
			throws FileNotFoundException,
		Exception {
		long trainStartTime = 0, trainEndTime = 0;
		
		
		// The caller has already shuffled each fold's training split; this draws on the shared
		// generator again.
		trainList.shuffle(rand);
		
		// Create a CRF learner with one fully connected state for each label.
		CRF crf = new CRF(trainList.getPipe(), null);
		// Per MALLET, transitions are added only for label pairs that occur next to each other in
		// this fold's training data.
		crf.addStatesForLabelsConnectedAsIn(trainList);
		crf.addStartState();
		CRFTrainerByLabelLikelihood trainer =
				new CRFTrainerByLabelLikelihood(crf);
		trainer.setGaussianPriorVariance(kGaussianPriorVar);
		trainStartTime = System.currentTimeMillis();
		trainer.train(trainList, kMaxIter);
		trainEndTime = System.currentTimeMillis();
		
		// Create the beginTags and continueTags lists that are needed
		// by the MultiSegment Evaluator
		String[] beginTags = new String[tags.size()];
		String[] continueTags = new String[tags.size()];
		
		int tagNum = 0;
		// Tag types are rebuilt with the B- and I- prefixes that LoadKBPData stripped, e.g. emp
		// with {ORG} gives emp__B-ORG and emp__I-ORG.
		for (String tag: tags) {
			beginTags[tagNum] = relName + "__" + "B-" + tag;
			continueTags[tagNum] = relName + "__" + "I-" + tag;
			tagNum++;
		}
		
		MultiSegmentationEvaluator eval =
			new MultiSegmentationEvaluator(
					trainList, null, beginTags, continueTags);
		eval.evaluateInstanceList(trainer, trainList, "SUPERVISED TRAIN_FOLD" +
				" " + relName + " " + expId);
		
		// The evaluator built from trainList is reused on testList, so held-out scores use the
		// same begin and continue tags.
		if (testList != null) {
			eval.evaluateInstanceList(trainer, testList, "SUPERVISED EVAL_FOLD"
					+ " " + relName + " " + expId);
		}

		SegmentationEvaluator allLabEval =
				new SegmentationEvaluator(trainList, "all_label_eval");
		allLabEval.evaluateInstanceList(trainer, trainList, 
				"SUPERVISED ALL_LABELS TRAIN" + " " + relName + " " + expId);
		
		if (testList != null) {
			SegmentationEvaluator testAllLabEval =
					new SegmentationEvaluator(testList, "all_label_eval");
			testAllLabEval.evaluateInstanceList(trainer, testList, 
					"SUPERVISED ALL_LABELS EVAL" + " " + relName + " " + expId);
		}
		
		// The cross-validation loop always passes null here, so models are written only when
		// another caller passes a path.
		if (modelFile != null) {
			// Print the CRF model in readable form into a file
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(
					new PrintStream(modelFile + "_pretty")), true);
			crf.print(pw);
			pw.close();
		
			// Write model to a file
			System.out.println("Writing CRF model to file: " + modelFile);
			crf.write(new File(modelFile));
			System.out.println("done");
		} else {
			System.out.println("No model information written as no file " +
					"specified!");
		}
		
		// Integer division truncates to whole seconds.
		System.out.println(relName +  " TIMING TRAIN_TIME: " + ((trainEndTime -
    			trainStartTime)/1000) + " (sec)" + "\n");
	}
	
	private static void TrainMultiCRFCrossValidation(Hashtable config, String
			trainFile) throws FileNotFoundException,
		Exception {
		
		Pair kbpData = LoadKBPData(trainFile);
		HashMap<String, ArrayList<String>> rel2InstanceStrings =
				(HashMap<String, ArrayList<String>>) kbpData.getLeft();
		HashMap<String, HashSet<String>> rel2Tags =
				(HashMap<String, HashSet<String>> ) kbpData.getRight();
		
		// Both keys are required, and a missing key makes GetValueOrDie fail before any relation
		// is trained.
		String pipeType = Defaults.GetValueOrDie(config, "pipe_type");
		boolean useMicroFeats =
				Boolean.parseBoolean(Defaults.GetValueOrDie(config,
				"use_micro_feats"));
		
		Iterator relIter = rel2InstanceStrings.keySet().iterator();
		while (relIter.hasNext()) {
			String relName = (String) relIter.next();
			System.out.println("\nGoing to run 5-fold CV " + relName +
					" with " + rel2InstanceStrings.get(relName).size() + 
					" instances and"
					+ " tags " + rel2Tags.get(relName).toString() + "\n");
		
			// The pipe factory is called once per relation, inside the loop; an unknown pipe_type
			// stops the run at the first relation.
			Pipe p = null;
			if (pipeType.equals("no_list")) {
				System.out.println("Using NoListsPipe ...");
				p = KBPPipes.NoListsPipe();
			} else if (pipeType.equals("full")) {
				p = KBPPipes.getVocabPipe();
			} else if (pipeType.equals("full_isi")) {
				p = KBPPipes.getVocabISIPipe();
			} else {
				throw new IllegalArgumentException("Unknown pipe_type: " + pipeType);
			}
			
			InstanceList ilist = Parse2Instances(p, useMicroFeats, rel2InstanceStrings.get(relName));
		
			// The folds use their own seed of 27, separate from rand; each split holds four folds
			// for training and one held out, e.g. about 80 and 20 of 100 instances.
			InstanceList.CrossValidationIterator iter = ilist.crossValidationIterator(kNumFolds, 27);
			 int foldNum = 0;
			 while (iter.hasNext()) {
			     foldNum++;
			     InstanceList[] split = iter.nextSplit();
			     // This split is shuffled here and again inside TrainSingleCRF.
			     split[0].shuffle(rand);
			     TrainSingleCRF("FOLD_" + foldNum, relName, rel2Tags.get(relName), 
			     				split[0], split[1], null);
			 }
			 
			System.out.println("\nDone training model for relation " + relName + "\n");
		}
	}
	
	// Returns two maps
	// 1. Map of relation names to the instance strings for this relation tagger
	// 2. Map of relation names to a list of all possible tags
	private static Pair LoadKBPData(String kbpDataFile) {
		// Parses the same way as TrainMultiCRF; for example, token labels "O emp__B-ORG
		// emp__I-ORG" yield one emp instance string and the tag set {ORG}; each line needs at
		// least three tab fields.
		HashMap<String, ArrayList<String>> rel2InstanceStrings =
				new HashMap<String, ArrayList<String>>();
		HashMap<String, HashSet<String>> rel2Tags =
				new HashMap<String, HashSet<String>>();
		
		ArrayList<String> lines = IoUtil.LoadFile(kbpDataFile);
		for (String l: lines) {
			String[] fields = l.split(kTabDelim);
			// Collect the relations in this sentence - useful because we need to collect labels for a given entity
			// that is part of several relations.
			HashSet relationsInLine = new HashSet<String>();
			// Hold the position to label map for all possible relations
			ArrayList<HashMap> position2Labs = new ArrayList<HashMap>();
			
			// The first time through we learn the set of relations and the 
			// scheme
			String[] goldLabs = fields[2].split("\\s+");
			for (int li = 0; li < goldLabs.length; li++) {
				position2Labs.add(new HashMap());
				String[] labs = goldLabs[li].split(":");
				for (String gl: labs) {
					if (!gl.equals("O")) {
						String[] parts = gl.split("__");
						String relName = parts[0];
						String tag = parts[1];
						relationsInLine.add(relName);
						if (!rel2Tags.containsKey(relName)) {
							rel2Tags.put(relName, new HashSet<String>());
						}
						// Removes the B- or I- prefix so only the tag type is recorded.
						String t = parts[1].substring(2,parts[1].length());
						if (!rel2Tags.get(relName).contains(t)) {
							System.out.println("REL " + relName + " TAG " + t);
							rel2Tags.get(relName).add(t);
						}
						// Only the first label per relation on a given token is kept.
						if (!position2Labs.get(li).containsKey(parts[0])) {
							position2Labs.get(li).put(parts[0], parts[1]);
						}
					}
				}
			}
			Iterator relIter = relationsInLine.iterator();
			while (relIter.hasNext()) {
				String rel = (String) relIter.next();
				if (!rel2InstanceStrings.containsKey(rel)) {
					rel2InstanceStrings.put(rel, new ArrayList<String>());
				}
				ArrayList<String> currList = rel2InstanceStrings.get(rel);
				String currRelLabs = "";
				// Emits exactly one label per token, with O wherever this relation has no label.
				for (int i = 0; i < position2Labs.size(); i++) {
					if (currRelLabs.length() > 0) {
						currRelLabs = currRelLabs + " ";
					}
					if (position2Labs.get(i).containsKey(rel)) {
						currRelLabs = currRelLabs + rel + "__" + position2Labs.get(i).get(rel);
					}  else {
						currRelLabs = currRelLabs + "O";
					}
				}
				currList.add(fields[0] + "\t" + fields[1] + "\t" + currRelLabs);
			}
		}
		
		return new Pair<HashMap, HashMap>(rel2InstanceStrings, rel2Tags);
	}
	
	// Parses the strings into instances that can be fed to the CRF training/testing
	private static InstanceList Parse2Instances(Pipe pipe,
			boolean useMicroFeats,
			ArrayList<String> strInstances) {
		
		// Instances are named train_inst plus a counter, even those that later fall into a
		// held-out fold.
		InstanceList ilist = new InstanceList(pipe);		
		int ct = 0;
		for (String str : strInstances) {
			String[] fields = str.split(kTabDelim);
			
			// Sanity checks, must have at least a sentence and a corresponding
			// label line
			assert(fields.length >= 2);
			// When use_micro_feats is false, the second field is dropped even if present; when it
			// is true, that field is appended after a tab only if the string has three or more
			// fields.
			String sent = fields[0] + (useMicroFeats && fields.length > 2? "\t" + fields[1] :
				"");
			// The last field is the label line whether the string has two fields or three.
			String labelLine = fields[fields.length - 1];
			assert(labelLine != null);
			ilist.addThruPipe(new Instance(sent, labelLine, "train_inst" + ct,
				null));
			ct++;
		}
		return ilist;
	}
	
	private static HashSet<String> GetRelations(String trainFile) {
		return new HashSet<String>();
	}
}
