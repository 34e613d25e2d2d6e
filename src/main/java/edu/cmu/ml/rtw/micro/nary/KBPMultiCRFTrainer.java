/*
 * Trains one linear-chain CRF per relation from a single tab-separated file. The file's third
 * field holds, for each token, colon-joined labels of the form relation__B-tag or relation__I-tag,
 * or O. TrainMultiCRF splits each line into one instance string per relation found in it, keeping
 * only that relation's labels and putting O elsewhere, and collects the tag types seen for each
 * relation. TrainSingleCRF then runs each relation's strings through the vocabulary pipe, trains
 * with a Gaussian prior, scores segmentation on the training data and writes a readable and a
 * serialized model. The shared seeded Random is used by every relation in turn, so shuffles depend
 * on the order relations come out of the map.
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
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class KBPMultiCRFTrainer {
	private static String kTabDelim = "\t";
	private static int kMaxIter = 300;
	private static double kGaussianPriorVar = 10.0;
	/**
	 * The fixed seed makes shuffles repeatable across runs when relations are trained in the same
	 * order.
	 */
	public static Random rand = new Random(27); 
	
	
	/**
	 * Expects args[0] to be the labeled training file and args[1] the model path prefix; with
	 * fewer arguments it throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String args[]) throws FileNotFoundException,
		Exception {
		String trainFile = args[0];
		String modelFileBase = args[1];
		TrainMultiCRF(trainFile, modelFileBase);
	}
	
	
	public static void TrainMultiCRF(String trainFile, String modelFileBase) throws FileNotFoundException, Exception {
		// Read training file and figure out the multiple models to be trained
		ArrayList<String> lines = IoUtil.LoadFile(trainFile);
		HashMap<String, ArrayList<String>> rel2InstanceStrings =
				new HashMap<String, ArrayList<String>>();
		HashMap<String, HashSet<String>> rel2Tags =
				new HashMap<String, HashSet<String>>();
		
		// Each line must have at least three tab fields, since fields[2] is always read; a line
		// whose labels are all O adds nothing to any relation.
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
						// For example "born__B-DATE" gives relName "born" and the BIO-prefixed tag
						// "B-DATE".
						String[] parts = gl.split("__");
						String relName = parts[0];
						String tag = parts[1];
						relationsInLine.add(relName);
						if (!rel2Tags.containsKey(relName)) {
							rel2Tags.put(relName, new HashSet<String>());
						}
						// Drops the two-character B- or I- prefix, so B-DATE and I-DATE both
						// record the tag type DATE, which is later rebuilt into begin and continue
						// labels.
						String t = parts[1].substring(2,parts[1].length());
						if (!rel2Tags.get(relName).contains(t)) {
							System.out.println("REL " + relName + " TAG " + t);
							rel2Tags.get(relName).add(t);
						}
						// If a token carries two labels of the same relation, only the first one
						// is kept.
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
				// Builds one label per token for this relation; token labels
				// "born__B-DATE:died__B-DATE O" yield "born__B-DATE O" for born and "died__B-DATE
				// O" for died.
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
				// The first two fields are copied unchanged, so TrainSingleCRF sees the same
				// layout with the filtered labels in the third field.
				currList.add(fields[0] + "\t" + fields[1] + "\t" + currRelLabs);
			}
		}

		Iterator relIter = rel2InstanceStrings.keySet().iterator();
		while (relIter.hasNext()) {
			String rel = (String) relIter.next();
			// With base "model" and relation "born" this gives "model_born", plus
			// "model_born_pretty" for the readable dump.
			String modelFile = modelFileBase + "_" + rel; 
			System.out.println("\nGoing to train CRF model for " + rel +
					" with " + rel2InstanceStrings.get(rel).size() + 
					" instances and"
					+ " tags " + rel2Tags.get(rel).toString() + "\n");
			TrainSingleCRF(rel, rel2Tags.get(rel), rel2InstanceStrings.get(rel), modelFile);
			System.out.println("\nDone training model for relation " + rel + "\n");
		}
	}

	
	/**
	 * Each instance string must carry its labels in its last tab field; when there are three or
	 * more fields, the second is appended to the sentence after a tab so the pipe can use it.
	 */
	public static void TrainSingleCRF(String relName, HashSet<String> tags, 
			ArrayList<String> strInstances, String modelFile) throws FileNotFoundException,
		Exception {
		Pipe myPipe = KBPPipes.getVocabPipe();
		
		long trainFeatGenTimeStart = 0, trainFeatGenTimeEnd = 0;
		long testFeatGenTimeStart = 0, testFeatGenTimeEnd = 0;
		long trainStartTime = 0, trainEndTime = 0;
		InstanceList trainList = new InstanceList(myPipe);		
		
		try {
			int ct = 0;
			trainFeatGenTimeStart = System.currentTimeMillis();
			for (String str : strInstances) {
				String[] fields = str.split(kTabDelim);
				
				// Sanity checks, must have at least a sentence and a corresponding
				// label line
				assert(fields.length >= 2);
				// With exactly two fields, fields[1] is the label line and only fields[0] forms
				// the sentence.
				String sent = fields[0] + (fields.length > 2? "\t" + fields[1] : "");
				String labelLine = fields[fields.length - 1];
				assert(labelLine != null);
				// A failure partway through is reported below and rethrown, so no model is
				// trained or written.
				trainList.addThruPipe(new Instance(sent, labelLine, "train_inst" + ct, null));
				ct++;
			}
			trainFeatGenTimeEnd = System.currentTimeMillis();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}

		// Draws on the shared generator, so the order also depends on how many shuffles ran for
		// earlier relations.
		trainList.shuffle(rand);
		
		// Create a CRF learner with one fully connected state for each label.
		CRF crf = new CRF(trainList.getPipe(), null);
		// Per MALLET, transitions are added only for label pairs that occur next to each other in
		// trainList.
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
		// With relation born and tags {DATE}, this yields begin tag born__B-DATE and continue tag
		// born__I-DATE, matching the labels TrainMultiCRF writes.
		for (String tag: tags) {
			beginTags[tagNum] = relName + "__" + "B-" + tag;
			continueTags[tagNum] = relName + "__" + "I-" + tag;
			tagNum++;
		}
		
		MultiSegmentationEvaluator eval =
			new MultiSegmentationEvaluator(
					trainList, null, beginTags, continueTags);
		// Scores come from the same instances used for training, so they measure fit rather than
		// held-out accuracy.
		eval.evaluateInstanceList(trainer, trainList, "SUPERVISED TRAIN_FOLD" + " " +
				relName);
		
		SegmentationEvaluator allLabEval =
				new SegmentationEvaluator(trainList, "all_label_eval");
		allLabEval.evaluateInstanceList(trainer, trainList, 
				"SUPERVISED ALL_LABELS TRAIN" + " " + relName);
		
		// Integer division truncates to whole seconds; for example 1999 ms prints 1.
		System.out.println("\n" + relName + " TIMING TRAIN_FEAT_GEN_TIME: " + ((trainFeatGenTimeEnd -
				trainFeatGenTimeStart)/1000) + " (sec)");
	    System.out.println(relName + " TIMING TEST_FEAT_GEN_TIME: " + ((testFeatGenTimeEnd -
	    		testFeatGenTimeStart)/1000) + " (sec)");
		System.out.println(relName +  " TIMING TRAIN_TIME: " + ((trainEndTime - 
				trainStartTime)/1000) + " (sec)" + "\n");

		// Print the CRF model in readable form into a file
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(
				new PrintStream(modelFile + "_pretty")), true);
		crf.print(pw);
		pw.close();
		
		// Write model to a file
		System.out.println("Writing CRF model to file: " + modelFile);
		// Serializes the whole CRF, including its input pipe, so it can be read back with an
		// ObjectInputStream as KBPTemporalTagger.loadCrf does.
		crf.write(new File(modelFile));
		System.out.println("done");
	}
	
	private static HashSet<String> GetRelations(String trainFile) {
		return new HashSet<String>();
	}
}
