/*
 * Scores a multi-label classifier against a gold labeling. The constructors build a map from each
 * entity string to its set of correct labels, which is passed in, read from the knowledge base, or
 * read from one file per label in a directory. They also create one Evaluation for each index of
 * the label Alphabet. Callers then pass each entity's predicted labels to
 * updateClassificationPerformance, which adds TP, FP, FN and TN counts to the per-label
 * evaluations and to the pooled micro evaluation. The micro and macro accessors turn those counts
 * into precision, recall, F1 and accuracy, Summary packages them for printing, and static helpers
 * load or save a labeling as a gzipped tab file or a serialized multimap.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Serializable, so a configured evaluator, its gold mapping and its running counts can be written
 * out together. Summary and Evaluation are inner, non-static classes, so each instance is
 * serialized along with its enclosing Evaluator.
 */
public class Evaluator implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Enabling log level DEBUG prints an individual summary for each instance (could be a lot of output)*/
	private Logger log;

	/**
	 * Gold labeling: maps an entity string to every correct label. For relations the key is the
	 * two literals joined with " || ". An entity absent from it has no correct labels, so every
	 * label it receives counts as FP.
	 */
	public Multimap<String, String> ent2CorLbls;
	/**
	 * Counts the entity-label pairs loaded per label, seeded with zero for every alphabet entry.
	 * Only the KB and directory loaders fill it, so the constructor taking a ready multimap leaves
	 * it null unless it is copied from another evaluator.
	 */
	public Map<String,Integer> lbls2NumEntsBelong;
	
	public int numLabels;
	/**
	 * Label universe used to derive true negatives: any label here that is neither correct nor
	 * predicted for an entity counts as TN.
	 */
	public Set<String> allLabels;
	/**
	 * Maps each label to the index of its Evaluation in labelEvaluations. The KB and directory
	 * constructors stop its growth, so looking up an unknown label doesn't add an entry.
	 */
	public Alphabet lblAlphabet;
	
	/**
	 * Pools counts across all labels and entities, so micro scores weight every single label
	 * decision equally.
	 */
	public Evaluation microEvaluation;
	public Evaluation[] labelEvaluations;
	
	/**
	 * Snapshot of the four scores under a name. It holds no reference to the counts, so later
	 * updates don't change it.
	 */
	public class Summary implements Serializable {
		
		private static final long serialVersionUID = 1L;
		public String name;
		public double precision;
		public double recall;
		public double f1;
		public double accuracy;
		
		/**
		 * Reads the same TP, FP, FN, TN slot order as Evaluation. The values are computed
		 * directly, so a zero denominator yields NaN here instead of the 0 that Evaluation's score
		 * methods return.
		 */
		public Summary(int[] confusionMatrix, String name) {
			double tp = confusionMatrix[0];
			double fp = confusionMatrix[1];
			double fn = confusionMatrix[2];
			double tn = confusionMatrix[3];
			this.name = name;
			precision = tp / (tp + fp);
			recall = tp / (tp + fn);
			f1 = (2.0 * (precision * recall)) / (precision + recall);
			accuracy = (tp + tn) / (tp + fp + fn + tn);
		}
		public Summary(double precision, double recall, double f1, double accuracy, String name) {
			this.precision = precision;
			this.recall = recall;
			this.f1 = f1;
			this.accuracy = accuracy;
			this.name = name;
		}
		public String toString() {
			return new StringBuilder()
					.append("\n\t").append(name).append("\n")
					.append("Precision:  ").append(precision).append("\n")
					.append("Recall:     ").append(recall).append("\n")
					.append("F1 Score:   ").append(f1).append("\n")
					.append("Accuracy:   ").append(accuracy).append("\n").toString();
		}
	}
	
	/**
	 * Class contains utilities to compute precision, recall, f1 and accuracy
	 *
	 */
	public class Evaluation implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Slots are fixed: 0 = TP, 1 = FP, 2 = FN, 3 = TN. Every increment method and score method
		 * indexes the array this way.
		 */
		public int[] confusionMatrix;
		public String label;
		
		public Evaluation() {
			this("");
		}
		public Evaluation(String label) {
			this(label, new int[4]);
		}
		/**
		 * Keeps the given array itself, so counts added through this Evaluation also appear in the
		 * caller's array.
		 */
		public Evaluation(String label, int[] confusionMatrix) {
			this.confusionMatrix = confusionMatrix;
			this.label = label;
		}
		/** TP */
		public void incrementTP()         
		{ incrementTP(1); }
		public void incrementTP(int num)  
		{ confusionMatrix[0] += num; }
		/**FP */
		public void incrementFP()         
		{ incrementFP(1); }
		public void incrementFP(int num)  
		{ confusionMatrix[1] += num; }
		/**FN */
		public void incrementFN()         
		{ incrementFN(1); }
		public void incrementFN(int num)  
		{ confusionMatrix[2] += num; }
		/** TN */
		public void incrementTN()         
		{ incrementTN(1); }
		public void incrementTN(int num)  
		{ confusionMatrix[3] += num; }
		
		/**
		 * Prec: tp/(tp+fp)
		 * @return precision
		 */
		public double precision() {
			// Example: TP 3 and FP 1 give 0.75. A label never predicted gives 0/0, which is NaN,
			// and is reported as 0 so that macro averages stay finite.
			double precision = ((double) confusionMatrix[0]) / (confusionMatrix[0] + confusionMatrix[1]);
			return (Double.isNaN(precision)) ?  0d : precision;
		}
		/**
		 * Recall: tp/(tp+fn)
		 * @return recall
		 */
		public double recall() {
			// Example: TP 3 and FN 3 give 0.5. A label with no gold entities gives 0/0 and is
			// reported as 0.
			double recall = ((double) confusionMatrix[0]) / (confusionMatrix[0] + confusionMatrix[2]);
			return (Double.isNaN(recall)) ?  0d : recall;
		}
		/**
		 * harmonic mean of precision and recall
		 * @return the F1 value
		 */
		public double f1() {
			double precision = precision();
			double recall = recall();
			// With precision 0.75 and recall 0.5 this is 2 * 0.375 / 1.25 = 0.6. When both are 0
			// the result is 0/0, which is mapped to 0.
			double f1 = 2.0 * (precision*recall) / (precision+recall);
			return (Double.isNaN(f1)) ?  0d : f1;
		}
		/**
		 * Accuracy: (tp+tn) / (tp+fp+fn+tn)
		 * @return accuracy
		 */
		public double accuracy() {
			double tp = confusionMatrix[0];
			double tn = confusionMatrix[3];
			double sum = tp + confusionMatrix[1] + confusionMatrix[2] + tn;
			// Example: TP 3, FP 1, FN 3 and TN 93 give 96/100 = 0.96. An empty matrix gives NaN,
			// which is reported as 0.
			double accuracy = (tp+tn) / sum;
			return (Double.isNaN(accuracy)) ?  0d : accuracy;
		}
		/**
		 * Goes through the guarded score methods, so unlike Summary's matrix constructor it never
		 * yields NaN.
		 */
		public Summary summarize() {
			return new Summary(precision(), recall(), f1(), accuracy(), label);
		}
		public String toString() {
			return new StringBuilder()
					.append("\n").append(label).append("\n")
					.append("\tTP: ").append(confusionMatrix[0]).append("\t\tFP: ").append(confusionMatrix[1]).append("\n")
					.append("\tFN: ").append(confusionMatrix[2]).append("\t\tTN: ").append(confusionMatrix[3]).toString();
		}
	}
	
	/**
	 * Setting the level changes the logger shared by this class name, which every Evaluator built
	 * by a logger-less constructor uses. INFO turns off the per-entity debug output.
	 */
	public Evaluator(Alphabet labelAlphabet, Multimap<String, String> entity2correctLabels) {
		this(labelAlphabet, entity2correctLabels, Logger.getLogger(Evaluator.class));
		log.setLevel(Level.INFO);
	}
	/**
	 * Instantiate an evaluator.  This mode allows the caller to set the
	 * correct labeling (mapping from fn:entity to correct label set).  This:
	 * (1) is the preferred mode of initialization as it makes it easy to observe the
	 * correct mapping properly set and (2) saves memory/allocations because the
	 * multimap passed in is what's used internally and is *not* copied.  (Likewise the
	 * labelAlphabet is used and not copied).
	 * 
	 * @param labelAlphabet mapping from label string to integer index
	 * @param entity2correctLabels mapping from fn:entity to set of true relations
	 */
	public Evaluator(Alphabet labelAlphabet, Multimap<String, String> entity2correctLabels, Logger logger) {
		log = logger;
		lblAlphabet = labelAlphabet;
		numLabels = lblAlphabet.size();
		this.ent2CorLbls = entity2correctLabels;
		microEvaluation = new Evaluation("micro");
		labelEvaluations = new Evaluation[numLabels];
		allLabels = new HashSet<String>();
		// Alphabet entries are used unchanged as labels here. Each Evaluation is placed at its
		// label's own index so that scoring finds it.
		for (Iterator<?> lblIter = lblAlphabet.iterator(); lblIter.hasNext();) {
			String label = (String) lblIter.next();
			allLabels.add(label);
			labelEvaluations[lblAlphabet.lookupIndex(label)] = new Evaluation(label);
		}
	}
	
	/**
	 * Builds the gold mapping from the knowledge base and sets the shared class logger to INFO, as
	 * the multimap constructor does.
	 */
	public Evaluator(Alphabet labelAlphabet, TheoKB kb, boolean isCategory) {
		this(labelAlphabet, kb, isCategory, Logger.getLogger(Evaluator.class));
		log.setLevel(Level.INFO);
	}
	public Evaluator(Alphabet labelAlphabet, TheoKB kb, boolean isCategory, Logger logger) {
		log = logger;
		// Kept sorted, unlike the HashSet used by the multimap constructor.
		allLabels = new TreeSet<String>();
		lblAlphabet = labelAlphabet;
		numLabels = lblAlphabet.size();
		microEvaluation = new Evaluation("micro");
		labelEvaluations = new Evaluation[numLabels];
		for (Iterator<?> lblItr = lblAlphabet.iterator(); lblItr.hasNext();) {
			String l = (String) lblItr.next();
			// Strips everything through the first colon, so "concept:city" becomes "city". A label
			// without a colon has indexOf -1 and is kept whole.
			String lParse = l.substring(l.indexOf(":")+1);
			allLabels.add(lParse);
			// Looks up the stripped name without adding it and stores the Evaluation at that
			// index.
			int lblIdx = lblAlphabet.lookupIndex(lParse, false);
			labelEvaluations[lblIdx] = new Evaluation(lParse);
		}
		// Growth stops before the gold mapping is loaded, so lookups during loading and scoring
		// can't enlarge the alphabet past numLabels or the evaluation array.
		lblAlphabet.stopGrowth();
		initalizeEntityLabelMapping(kb, isCategory);
	}

	/**
	 * Each positive KB example yields one (literal, positive label) pair per literal and positive
	 * label. The label's count rises by one for each pair.
	 */
	private void initalizeEntityLabelMapping(TheoKB kb, boolean isCategory) {

		this.ent2CorLbls = HashMultimap.create();
		this.lbls2NumEntsBelong = new HashMap<String, Integer>();
		// Every alphabet entry starts at zero so the increments below can unbox a previous count.
		for (Iterator<?> lblItr  = lblAlphabet.iterator(); lblItr.hasNext(); ) {
			String lbl = (String) lblItr.next();
			lbls2NumEntsBelong.put(lbl, 0);
		}

		String name = (isCategory) ? "category" : "relation";
		log.info("\tMaking the correct " + name +" mapping (fn:entity -> " + name + ")...");
		
		if (isCategory)  {
			Set<RTWValue> allRTWLabels = new HashSet<RTWValue>(allLabels.size());
			for (String l : allLabels) {
				allRTWLabels.add(KbManipulation.gpe(l));
			}
			// Queries all labels at once, after converting each label string to a KB value with
			// KbManipulation.gpe.
			Iterator<CategoryTrainingExample> itr = KbUtility.getCategoryTrainingDataIterator(allRTWLabels, true, null);
			while(itr.hasNext()) {
				CategoryTrainingExample   instance = itr.next();
				Collection<RTWValue> posCats = instance.getPositiveCategories();
				Set<String> literals = instance.getLiterals();
				for (String literal : literals) {
					for (RTWValue positive : posCats) {
						ent2CorLbls.put(literal, positive.asString());
						lbls2NumEntsBelong.put(positive.asString(), lbls2NumEntsBelong.get(positive.asString())+1);
					}
				}
			}
		}
		else {
			Set<RTWValue> allRTWLabels = new HashSet<RTWValue>(allLabels.size());
			for (String l : allLabels) {
				allRTWLabels.add(KbManipulation.gpe(l));
			}
			Iterator<RelationTrainingExample> itr = KbUtility.getRelationTrainingDataIterator(allRTWLabels, true, null);
			while(itr.hasNext()) {
				RelationTrainingExample   instance = itr.next();
				Collection<RTWValue> posRels = instance.getPositiveRelations();
				List<Pair<String,String>> literals = instance.getLiterals();
				for (Pair<String,String> literalPair : literals) {
					// Relation entities are keyed as "a || b" from the pair's left and right
					// literals. Callers must build keys the same way when scoring, or no labels
					// will be found as correct.
					String literal = literalPair.getLeft() + " || " + literalPair.getRight();
					for (RTWValue positive : posRels) {
						ent2CorLbls.put(literal, positive.asString());
						lbls2NumEntsBelong.put(positive.asString(), lbls2NumEntsBelong.get(positive.asString())+1);
					}
				}
			}
		}
		log.info("\t    ...done making the correct " + name + " mapping.");
	}
	
	/**
	 * Instantiate an evaluator.  This mode allows the caller to set a directory
	 * which lists all the correct label info broken into files named by different
	 * labels within the alphabet.
	 * 
	 * @param labelAlphabet mapping from label string to integer index
	 * @param correctLabelDir path to directory which gives labels broken into per-label files
	 */
	public Evaluator(Alphabet labelAlphabet, String correctLabelDir, Map<String, Set<String>> allAncestors) {
		// Unlike the other convenience constructors, this one sets the shared class logger to
		// DEBUG. That makes the directory loader and every scoring call log per-entity detail.
		this(labelAlphabet, correctLabelDir, allAncestors, Logger.getLogger(Evaluator.class));
		log.setLevel(Level.DEBUG);
	}
	
	/**
	 * Parses labels exactly as the KB constructor does, then loads the gold mapping from files.
	 * I/O and format failures are logged as fatal and rethrown unchecked, so the constructor
	 * either finishes with a full mapping or fails.
	 */
	public Evaluator(Alphabet labelAlphabet, String correctLabelDir, Map<String, Set<String>> allAncestors, Logger logger) {
		log = logger;
		allLabels = new TreeSet<String>();
		lblAlphabet = labelAlphabet;
		numLabels = lblAlphabet.size();
		microEvaluation = new Evaluation("micro");
		labelEvaluations = new Evaluation[numLabels];
		for (Iterator<?> lblItr = lblAlphabet.iterator(); lblItr.hasNext();) {
			String l = (String) lblItr.next();
			String lParse = l.substring(l.indexOf(":")+1);
			allLabels.add(lParse);
			int lblIdx = lblAlphabet.lookupIndex(lParse, false);
			labelEvaluations[lblIdx] = new Evaluation(lParse);
		}
		lblAlphabet.stopGrowth();
		try {
			initalizeEntityLabelMapping(correctLabelDir, allAncestors);
		} catch (IOException ioe) {
			String err = new StringBuilder("[IOException encountered in initalizeEntityLabelMapping]\n")
			.append(ioe.getLocalizedMessage()).toString();
			log.fatal(err);
			throw new RuntimeException(err);
		} catch (IllegalArgumentException iae) {
			String err = new StringBuilder("[IllegalArgumentException encountered in initalizeEntityLabelMapping]\n")
			.append(iae.getLocalizedMessage()).toString();
			log.fatal(err);
			throw new RuntimeException(err);			
		}
	}
	
	/**
	 * Expects a directory holding only regular files. Each file is named by an alphabet label and
	 * lists one entity per line. Each entity also receives every ancestor label that allAncestors
	 * gives for its file's label.
	 */
	public void initalizeEntityLabelMapping(String corLblDir, Map<String, Set<String>> allAncestors) throws IOException, IllegalArgumentException {

		List<File> labelFiles = new ArrayList<File>();
		this.ent2CorLbls = HashMultimap.create();
		this.lbls2NumEntsBelong = new HashMap<String, Integer>();
		for (Iterator<?> lblItr  = lblAlphabet.iterator(); lblItr.hasNext(); ) {
			String lbl = (String) lblItr.next();
			lbls2NumEntsBelong.put(lbl, 0);
		}

		File  dir = new File(corLblDir);
		if (dir.exists()) {
			File[] lblList = dir.listFiles();
			// File.listFiles returns null when the path is not a directory or can't be read. That
			// case and an empty directory are both rejected.
			if (lblList == null || lblList.length == 0) {
				throw new IllegalArgumentException("No files in label directory:\n\t" + corLblDir);
			}
			for (int i = 0; i < lblList.length; i++) {
				String label = lblList[i].getName();
				labelFiles.add(lblList[i]);
				
				// A file whose name isn't an alphabet label is dropped from the reading list but
				// still appears in the debug listing below. Any subdirectory aborts the whole
				// load.
				if (lblList[i].isFile()) {
					/*** discard the label file if the label is not in the alphabet **/
					if (!lblAlphabet.contains(label)) {
						log.info("Label file not in alphabet:\t" + label);
						labelFiles.remove(lblList[i]);
					}	
				} else { 
					throw new IllegalArgumentException("Non-file found in label directory; violates format:\n\t" + corLblDir);
				}
			}
			if (log.isEnabledFor(Priority.DEBUG)) {
				for (File l : lblList) {
					log.debug(l.getName());
				}
			}
		} else {
			throw new IOException("Correct label directory does not exist:\n\t" + corLblDir);
		}

		int totalNumRead = 0;
		for (File labelFi : labelFiles) {
			int numRead = 0;
			String label = labelFi.getName();
			// A label in WSpace.notUsingLabels has its own file skipped, though it can still be
			// added as an ancestor of another label.
			if (WSpace.notUsingLabels.contains(label)) {
				log.info("skipping:\t" + label);
				continue;
			}
			BufferedReader br = IO.reader(labelFi.getCanonicalPath());
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are trimmed and blank ones skipped, so numRead counts only non-blank
				// lines. The multimap keeps one copy of a repeated entity-label pair, while the
				// count rises for each line.
				String entity = line.trim();
				if (entity.equals("")) continue;
				numRead++;
				ent2CorLbls.put(entity, label);
				lbls2NumEntsBelong.put(label, lbls2NumEntsBelong.get(label)+1);
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("\tentity = " + entity + "\t has label = " + label);
				}
				// Example: if allAncestors maps city to {location}, an entity in the city file
				// gets both city and location, and both counts rise by one.
				if (allAncestors.get(label) != null) {
					for (String ancestLabel : allAncestors.get(label)) {
						ent2CorLbls.put(entity, ancestLabel);
						lbls2NumEntsBelong.put(ancestLabel, lbls2NumEntsBelong.get(ancestLabel)+1);
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("\t\tand also label = " + ancestLabel + " by ancestrey");
						}
					}
				}
			}
			totalNumRead += numRead;
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("");
			}
			if (log.isEnabledFor(Level.INFO)) {
				log.info(new StringBuilder("label: ").append(label).append("\tadded ").append(WSpace.pnum(numRead))
					.append(" entities; check file length for correctness.").toString());
				log.info(new StringBuilder("Note: size of entity --> correct labeling mapping is:  ")
						.append(WSpace.pnum(ent2CorLbls.size())).toString());
			}
		}
		if (log.isEnabledFor(Priority.INFO)) {
			log.info(new StringBuilder().append("Added ").append(WSpace.pnum(totalNumRead))
				.append(" entites to fn:entity --> set(correct labels)").toString());
		}
	}
	
	/**
	 * Logs the gold mapping at INFO, sorted by entity string, one entity per line.
	 */
	public void logCorrectLabelMapping() {
		List<String> sortedEnts = new ArrayList<String>(ent2CorLbls.keySet());
		Collections.sort(sortedEnts);
		for (String entity : sortedEnts) {
			log.info(new StringBuilder().append(entity).append(" --> ").append(ent2CorLbls.get(entity)).toString());
		}
	}
	
	/**
	 * Shares rather than copies rootEval's gold multimap, alphabet and count map, but starts with
	 * fresh zero counts. Several evaluators can therefore score separately against one labeling.
	 * allLabels is rebuilt from the raw alphabet entries.
	 */
	public Evaluator(Evaluator rootEval) {
		this(rootEval.lblAlphabet, rootEval.ent2CorLbls);
		this.lbls2NumEntsBelong = rootEval.lbls2NumEntsBelong;
		
	}
	
	/**
	 * Returns the live multimap view for a known entity and a new empty set otherwise.
	 */
	public Collection<String> correctLabels(String entity) {
		return (ent2CorLbls.containsKey(entity))? ent2CorLbls.get(entity) : (new HashSet<String>());
	}
	
	/**
	 * Gives everything in allLabels minus the correct labels, which is all labels for an unknown
	 * entity.
	 */
	public Collection<String> incorrectLabels(String entity) {
		Collection<String> incorrectLabels = new HashSet<String>(allLabels);
		incorrectLabels.removeAll(correctLabels(entity));
		return incorrectLabels;
	}
	
	/**
	 * Reads lbls2NumEntsBelong, so a label absent from it reports 0.
	 */
	public int numInstancesOfLabel(int labelIndex) {
		return numInstancesOfLabel((String) lblAlphabet.lookupObject(labelIndex));
	}
	public int numInstancesOfLabel(String label) {
		return (lbls2NumEntsBelong.containsKey(label)) ? lbls2NumEntsBelong.get(label) : 0;
	}

	/**
	 * reset microEvaluation and labelEvaluations.
	 */
	public void resetClassificationPerformance() {
		// Replaces each Evaluation with a new one for the same label. Evaluation objects fetched
		// earlier keep their old counts and stop receiving updates.
		microEvaluation = new Evaluation("micro");
		for (int li = 0; li < labelEvaluations.length; li++) {
			labelEvaluations[li] = new Evaluation(labelEvaluations[li].label);
		}
	}
	
	/**
	 * Locks on this evaluator so concurrent callers don't lose increments to the shared count
	 * arrays. Every caller on several threads must use this method rather than the unsynchronized
	 * one.
	 */
	public synchronized void sync_updateClassificationPerformance(String entity, Collection<? extends Pair<String, Double>> labelsAndPosteriors) {
		updateClassificationPerformance(entity, labelsAndPosteriors);
	}
	
	/**
	 * Reads only the label of each pair: the posterior doesn't affect the counts, and every label
	 * present counts as a positive prediction. Example with allLabels {a,b,c,d}, correct {a,b} and
	 * predictions {a,c}: a is TP, c is FP, b is FN and d is TN. Each goes to its label's
	 * Evaluation and once to the micro totals.
	 */
	public void updateClassificationPerformance(String entity, Collection<? extends Pair<String, Double>> labelsAndPosteriors) {
		assert(entity != null);
		assert(labelsAndPosteriors != null);

		int numTP = 0, numFP = 0, numFN = 0, numTN = 0;
		// Starts as all labels and loses each predicted one, leaving the labels the classifier
		// rejected by omission.
		Set<String> classifierNegLabeling = new HashSet<String>(allLabels);
		Set<String> classifierPosLabeling = new HashSet<String>();
		HashSet<String> correctLabels = new HashSet<String>(correctLabels(entity));
		HashSet<String> incorrectLabels = new HashSet<String>(incorrectLabels(entity));

		List<String> truePositiveLabels = new ArrayList<String>();
		List<String> falsePositiveLabels = new ArrayList<String>();
		List<String> falseNegativeLabels = new ArrayList<String>();

		// A label that appears twice in the collection is counted twice.
		for (Pair<String, Double> labelPost : labelsAndPosteriors) {
			String label = labelPost.getLeft();
			classifierPosLabeling.add(label);
			classifierNegLabeling.remove(label);
			int lblIdx = lblAlphabet.lookupIndex(label);
			// A predicted label outside the alphabet stops scoring with an unchecked exception. By
			// then the earlier pairs of this call have already been added to their label
			// Evaluations, but not yet to the micro totals.
			if (lblIdx < 0) {
				String error = new StringBuilder("ERROR label: ").append(label).append(" is not in label alphabet").toString();
				log.fatal(error);
				throw new RuntimeException(error);
			}
			Evaluation lblEval = labelEvaluations[lblIdx];
			if (correctLabels.contains(label)) {
				lblEval.incrementTP();
				numTP++;
				truePositiveLabels.add(label);
			} else {
				lblEval.incrementFP();
				numFP++;
				falsePositiveLabels.add(label);
			}
		}

		for (String corLabel : correctLabels) {
			// A correct label whose lookup fails has its stack trace printed and is skipped, so
			// the remaining correct labels are still scored.
			try {
			Evaluation lblEval = labelEvaluations[lblAlphabet.lookupIndex(corLabel)];
			if (classifierNegLabeling.contains(corLabel)) {
				lblEval.incrementFN();
				falseNegativeLabels.add(corLabel);
				numFN++;
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only a label the classifier left out that is also not correct becomes TN. An incorrect
		// label it did predict was already counted as FP.
		for (String incorLabel : incorrectLabels) {
			Evaluation lblEval = labelEvaluations[lblAlphabet.lookupIndex(incorLabel)];
			if (classifierNegLabeling.contains(incorLabel)) {
				lblEval.incrementTN();
				numTN++;
			}
		}
		// Micro totals are added last, from this call's tallies.
		microEvaluation.incrementTP(numTP);
		microEvaluation.incrementFP(numFP);
		microEvaluation.incrementFN(numFN);
		microEvaluation.incrementTN(numTN);

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("updated classification for  entity:  " + entity + 
					"\n\tnumber of correct labels:  " + correctLabels.size() + "\tnumber of incorrect labels:  " + incorrectLabels.size()
			);
		}
		// Per-entity detail is logged only when the classifier predicted at least one label.
		if (log.isEnabledFor(Level.DEBUG) && (truePositiveLabels.size() > 0 || falsePositiveLabels.size() > 0)) {
			StringBuilder sb = new StringBuilder("Performance on: " + entity + "\n");
			for (String tpLabel : truePositiveLabels) {
				sb.append("\t" + tpLabel + " (TP)\n");
			}
			for (String fpLabel : falsePositiveLabels) {
				sb.append("\t" + fpLabel + " (FP)\n");
			}
			for (String fnLabel : falseNegativeLabels) {
				sb.append("\t" + fnLabel + " (FN)\n");
			}
			sb.append("\t  ...and classified " + numTN + " corectly as true negatives (TN)");
			log.debug(sb.toString());
		}
	}

	public Evaluation microEvaluation() {
		return this.microEvaluation;
	}
	public Summary microAveraged() {
		return this.microEvaluation.summarize();
	}
	public double microPrecision() {
		return this.microEvaluation.precision();
	}
	public double microRecall() {
		return this.microEvaluation.recall();
	}
	public double microF1() {
		return this.microEvaluation.f1();
	}
	public double microAccuracy() {
		return this.microEvaluation.accuracy();
	}
	public Summary macroAveraged() {
		return new Summary(macroPrecision(), macroRecall(), macroF1(), macroAccuracy(), "macroAveraged");
	}
	/**
	 * Takes an unweighted mean over all numLabels evaluations, including labels never seen or
	 * predicted, which contribute 0. Example: two labels with precision 1.0 and 0 give 0.5
	 * whatever their counts.
	 */
	public double macroPrecision() {
		double mPrecision = 0;
		for (int li = 0; li < numLabels; li++) {
			mPrecision += labelEvaluations[li].precision();
		}
		mPrecision /= numLabels;
		return mPrecision;
	}
	public double macroRecall() {
		double mRecall = 0;
		for (int li = 0; li < numLabels; li++) {
			mRecall += labelEvaluations[li].recall();
		}
		mRecall /= numLabels;
		return mRecall;
	}
	public double macroF1() {
		double mF1 = 0;
		for (int li = 0; li < numLabels; li++) {
			mF1 += labelEvaluations[li].f1();
		}
		mF1 /= numLabels;
		return mF1;
	}
	public double macroAccuracy() {
		double mAccuarcy = 0;
		for (int li = 0; li < numLabels; li++) {
			mAccuarcy += labelEvaluations[li].accuracy();
		}
		mAccuarcy /= numLabels;
		return mAccuarcy;
	}
	/**
	 * Arrays are indexed by alphabet index, matching labelEvaluations.
	 */
	public double[] labelPrecisions() {
		double[] precisions = new double[numLabels];
		for (int li = 0; li < numLabels; li++) {
			precisions[li] = labelEvaluations[li].precision();
		}
		return precisions;
	}
	public double[] labelRecalls() {
		double[] recalls = new double[numLabels];
		for (int li = 0; li < numLabels; li++) {
			recalls[li] = labelEvaluations[li].recall();
		}
		return recalls;
	}
	public double[] labelF1s() {
		double[] f1s = new double[numLabels];
		for (int li = 0; li < numLabels; li++) {
			f1s[li] = labelEvaluations[li].f1();
		}
		return f1s;
	}
	public double[] labelAccuracies() {
		double[] accuracies = new double[numLabels];
		for (int li = 0; li < numLabels; li++) {
			accuracies[li] = labelEvaluations[li].accuracy();
		}
		return accuracies;
	}
	/**
	 * Returns the live array, whose contents keep changing with further updates.
	 */
	public Evaluation[] getEvaluations() {
		return labelEvaluations;
	}
	/**
	 * Returns null when the lookup gives a negative index.
	 */
	public Evaluation getEvaluation(String label) {
		int lblIdx = lblAlphabet.lookupIndex(label);
		return (lblIdx > -1) ? labelEvaluations[lblIdx] : null;
	}
	public Summary getLabelPerformance(String label) {
		int lblIdx = lblAlphabet.lookupIndex(label);
		return (lblIdx > -1) ? labelEvaluations[lblIdx].summarize() : null;
	}

	/**
	 * Processes set of correct labels per each noun-phrase
	 * @param np_labelingFi -- a fully-qualified path to a gzipped, tab-separated np labeling file
	 * @return  Multimap<String, String> the entity2CorrectLabeling
	 */
	public static Multimap<String, String> correctLabeingFromNPLabelingFi(String np_labelingFi) {
		Multimap<String, String> entity2CorrectLabeling = HashMultimap.create();
		try {
			BufferedReader br = IO.gzipReader(np_labelingFi);
			String line;
			while ((line = br.readLine()) != null) {
				// Each line is a noun phrase followed by its labels, tab-separated. For example,
				// np, x and y separated by tabs adds np -> x and np -> y. A line holding only the
				// noun phrase adds nothing, and a repeated label for the same phrase is stored
				// once.
				String[] bits = line.trim().split("\\t");
				String np = bits[0];
				for (int bi = 1; bi < bits.length; bi++) {
					entity2CorrectLabeling.put(np, bits[bi]);
				}
			}
			br.close();
		} catch (IOException e) {
			// Read errors are reported and rethrown unchecked, so callers get either the whole
			// mapping or an exception.
			System.err.println("FATAL: Error reading from file:  " + np_labelingFi);
			throw new RuntimeException(e);
		}
		return entity2CorrectLabeling;
	}


	/**
	 * Reads back an object written by serializeCorrectLabeling. Only the cast to Multimap is
	 * checked, so wrong key or value types would surface later, at use.
	 */
	@SuppressWarnings("unchecked")
	public static Multimap<String, String> deserializeCorrectLabeling(String location) throws IOException, ClassNotFoundException {
		Multimap<String, String> entity2CorrectLabeling = null;

		//Deserialize from file to object
		FileInputStream fileIn  = new FileInputStream(location);
		ObjectInputStream in = new ObjectInputStream(fileIn);

		entity2CorrectLabeling = (Multimap<String, String>) in.readObject();
		
		in.close();
		fileIn.close();

		return entity2CorrectLabeling; 

	}

	/**
	 * Writes the multimap with Java serialization, so the Multimap implementation passed in must
	 * be Serializable, as Guava's HashMultimap is.
	 */
	public static void serializeCorrectLabeling(Multimap<String, String> entity2correctLabeling, String location) throws IOException {
		//Serialize to file
		FileOutputStream fileOut = new FileOutputStream(location);
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(entity2correctLabeling);
		out.close();
		fileOut.close();
	}
}
