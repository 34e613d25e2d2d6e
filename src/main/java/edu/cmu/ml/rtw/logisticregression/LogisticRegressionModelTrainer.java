package edu.cmu.ml.rtw.logisticregression;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.proto.NPContextPB;
import edu.cmu.ml.rtw.util.files.BufferedFileReader;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import riso.LBFGS;

/**
 * Trains category classifers, with prior
 * knowledge in the form of seeds and 
 * mutual exclusion constraints.
 */
public class LogisticRegressionModelTrainer {
  static final Logger log = org.apache.log4j.Logger.getLogger(LogisticRegressionModelTrainer.class);
	
	public static final boolean CPL_MATCHING_SEED_MODE = true;
	
	private static final String PREPROCESSED_FILES_PATH = "/home/gecuser/gec_data/";
	private static final String COUNT_FILE_PATH = "/home/gecuser/gec_data/lbp_processed.txt";
	private static final String NP_LEXICON_PATH = "/home/gecuser/gec_data/np_lexicon.txt";
	private static final String CONTEXT_LEXICON_PATH = "/home/gecuser/gec_data/context_lexicon.txt";
	private static final String CONTEXT_DF_PATH = "/home/gecuser/gec_data/category_context_docfreqs.txt";
	
	public static final int MAX_SEED_NUM = 10000;
		
	private static final double MUTEX_LAMBDA = 0.0001; 
	
	private static final boolean USE_MUTEX = true;
	
	private double BFGS_EPS = 1.0e-10;
	private double BFGS_TOLX = 1.0e-10;
	private int BFGS_STORE = 3;
	private int BFGS_SUP_ITER = 100;
	private int BFGS_SS_ITER = 50;
	
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	
	private static final String DEFAULT_FEATURE_NAME = "default_ft";
	
	/**
	 *  model parameters: 
	 */
	double[] featureWeights;
	int[] featureDocFreqs;
	
	/**
	 * the maxent classifier
	 */
	LogisticRegression categoryClassifier;
	
	/**
	 * Every string is given an int ID value
	 */
	BiMap<String, Integer> categoryNames = HashBiMap.create();
	BiMap<String, Integer> featureNames = HashBiMap.create();
	ListMultimap<Integer, Integer> mutexCategories = ArrayListMultimap.create(); 
	BiMap<String, Integer> npNames = HashBiMap.create();
	
	/**
	 * set of NP IDs that were used as seeds (these will be skipped during traininig)
	 */
	Set<Integer> seedNPIDs = Sets.newHashSet();
	
	ListMultimap<Integer, Integer> seeds = ArrayListMultimap.create();
	
	private static TheoKB theoKB = new TheoKB();
	
	public LogisticRegressionModelTrainer() {	
		readLexicon(CONTEXT_LEXICON_PATH, featureNames);
		readLexicon(NP_LEXICON_PATH, npNames);
		
		// featureNames must be loaded first, since its size fixes the array length. The three
		// features added later in initialize() get no entry here.
		featureDocFreqs = readFreqs(CONTEXT_DF_PATH,featureNames.size());
	}
	
	/**
	 * Read in a corresponding frequency for every int in the string file. This method 
	 * assumes that the frequencies in the file are sorted in order of increasing ID.
	 * Used for reading in feature doc frequencies.
	 * 
	 * @param path
	 * @return int[] frequencies, where the index corresponds to the line number
	 * of the frequency in the file located at that path.
	 * 
	 */
	public int[] readFreqs(String path, int numItems) {
		int[] target = new int[numItems];
		log.info("Reading freqs: " + path);
		
		int id = 0;
		try {
			BufferedFileReader bfr = new BufferedFileReader(path);
			String line;
			while ((line = bfr.readLine()) != null) {
				int c = Integer.parseInt(line);
				// Line i holds the frequency of ID i. More lines than numItems throws
				// ArrayIndexOutOfBoundsException, and missing lines leave zeros.
				target[id] = c;
				id++;
				
				if (id % 10000 == 0) {
					log.info(id);
				}
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return target;
	}
	
	
	/**
	 * read in id => string mappings from lexicon
	 * 
	 * IDs are assigned in ascending order of the lines in the file.
	 * 
	 * @param path
	 */
	public void readLexicon(String path, BiMap<String, Integer> lex) {
		log.info("Reading lexicon: " + path);
		
		int id = 0;
		try {
			BufferedFileReader bfr = new BufferedFileReader(path);
			String line;
			while ((line = bfr.readLine()) != null) {
				// IDs follow line order from 0. A repeated line keeps only its last ID in the
				// BiMap, leaving the earlier ID with no name. An IOException is rethrown as a
				// RuntimeException.
				addID(line, id++, lex);
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void initializeClassifiers() {
		// The three extra feature slots are for default_ft, capitalized and uncapitalized, which
		// initialize() appends to featureNames after the lexicon. The classifier is built before
		// that, so its size must already count them. It must also exist before
		// addEvidenceToModel(), which fills it.
		categoryClassifier = new LogisticRegression(categoryNames.size(), featureNames.size()+3, 0.1);//don't forget +3 for default and capitalization  	
	}
	
	private void addEvidenceToModel() {
		log.info("Adding category evidence to model");
		
		try {
			InputStream fis = new FileInputStream(COUNT_FILE_PATH);
			InputStream bis = new BufferedInputStream(fis);
			
			int count = 0;
			while (true) {
				// The file is a stream of length-delimited messages. parseDelimitedFrom returns
				// null at the clean end of the stream, which ends the loop.
				NPContextPB.NPContextCounts n = NPContextPB.NPContextCounts.parseDelimitedFrom(bis);
				if (n == null) {
					break;
				}
				
				count++;
				if (count % 1000 == 0) {
					log.info(count);
				}
				
				// The list is sized with the pair count before the pairs are added. contextIDs and
				// counts are parallel lists, paired by index.
				initializeNPFeatureList(n.getNpID(), n.getCountCount());
				
				List<Integer> contextIDs = n.getContextIDList();
				List<Integer> counts = n.getCountList();
				
				for (int i = 0; i < counts.size(); i++) {
					addNPFeaturePair(n.getNpID(), contextIDs.get(i), counts.get(i));
				}
			}
			
			bis.close();
			fis.close();
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		log.info("MUTEX_LAMBDA: " + MUTEX_LAMBDA);
		
		LogisticRegressionModelTrainer m = new LogisticRegressionModelTrainer();
		
		// The KB must be open before the category, generalization and mutex lookups below.
		theoKB.initializeTheo();
		theoKB.useKB("/home/gecuser/OntologyLearner/initial_kb.tch");
		
		//add categories
		Set<RTWValue> categorySet = KbUtility.getTokenCategories(true);
		for (RTWValue category : categorySet) {
			RTWListValue parent = new RTWArrayListValue(KbManipulation.getValue("generalizations", category));
			log.info(category + "\tparent: " + parent.get(0).asString());
			
			// Only the first generalization is used as the parent.
			m.addCategory(category.asString(), parent.get(0).asString());
			
			RTWListValue mutexPreds = new RTWArrayListValue(KbManipulation.getValue("mutexPredicates", category));
			for (RTWValue mutexv : mutexPreds) {
				m.addMutexCategories(category.asString(), mutexv.asString());
			}
		}
		
		m.initializeClassifiers();
		
		m.addEvidenceToModel();
		
		log.info("done");
		
		log.info("adding seeds");
		Map<String,List<String>> positiveCategoryInstances = Maps.newHashMap();
		Map<String,List<String>> negativeCategoryInstances = Maps.newHashMap();
		getCategoryInstances(positiveCategoryInstances, negativeCategoryInstances);
		for (String instance : positiveCategoryInstances.keySet()) {
			for (String cat : positiveCategoryInstances.get(instance)) {
				// This must run before initialize(). seedNPIDs decides which NPs the mutex penalty
				// and writeNPs() skip.
				m.addSeed(cat, instance);
			}
		}
		
		m.initialize(positiveCategoryInstances, negativeCategoryInstances);
		
		List<Double> lambdas = Lists.newArrayList(1E-8, 1E-7, 1E-5, 0.0001, 0.001, 0.01);
		for (double lambda : lambdas) {
			m.learnParameters(true, lambda);
			m.writeFeatures("15seed_supervised_features_" + lambda + "/");
			m.writeNPs("15seed_supervised_nps" + lambda + "/");
		}
		
		// This runs last among the supervised fits, so the semi-supervised fit below starts from
		// weights learned with the same lambda of 1E-6. Each fit in the list above likewise starts
		// from the previous lambda's weights.
		lambdas = Lists.newArrayList(1E-6);
		for (double lambda : lambdas) {
			m.learnParameters(true, lambda);
			m.writeFeatures("15seed_supervised_features_" + lambda + "/");
			m.writeNPs("15seed_supervised_nps" + lambda + "/");
		}
		
		double lambda = 1E-6;
		log.info("Now learning with semi-supervised penalties added after supervised initialization...");
		m.learnParameters(false, lambda);
		m.writeFeatures("15seed_semisupervised_features_" + lambda + "/");
		m.writeNPs("15seed_semisupervised_nps_" + lambda + "/");
		
		theoKB.deinitializeTheo();
	}
	
	//=========================Building the Model=========================
	/**
	 * When creating the model, first you should add categories, then mutual
	 * exclusion relations, then seeds. Then call initialize().
	 */
	
	/**
	 * Assign an ID number to a category, and add it to the categoryNames map
	 * (see categoryID and categoryName). Add an ID too for the parent category
	 * if necessary (add parent categories before children!).
	 * 
	 * @param category
	 * @param parent
	 */
	public void addCategory(String category, String parent) {	
		int cid = categoryID(category);
		if (cid == -1) {
			// A new category gets the current map size as its ID, so IDs stay contiguous from 0.
			// Every loop over 0..categoryNames.size() relies on that. An existing name keeps its
			// ID.
			cid = categoryNames.size();
			addID(category, categoryNames.size(), categoryNames);
		}
		
		if (parent != null) {
			int pid = categoryID(parent);
			if (pid == -1) {
				pid = categoryNames.size();
				addID(parent, categoryNames.size(), categoryNames);
			}
		}
	}
	
	/**
	 * Add a symmetric pair of mutex relations to the model. Call once per pair.
	 * 
	 * @param c1
	 * @param c2
	 */
	public void addMutexCategories(String c1, String c2) {
		// c1 is only looked up, never given an ID here, so it must already have been added with
		// addCategory(). Only c2 may get a new ID.
		int c1id = categoryID(c1);
		int c2id = categoryID(c2);
		
		if (c2id == -1) {
			c2id = categoryNames.size();
			addID(c2, categoryNames.size(), categoryNames);
		}
		
		// Calling this twice for the same pair leaves duplicate entries, which are then counted
		// more than once in the mutex penalty and gradient.
		mutexCategories.put(c1id,c2id);
		mutexCategories.put(c2id,c1id);
	}
	
	/**
	 * Initialize the classifier's feature list for an NP
	 * @param npID
	 * @param featureCount
	 */
	public void initializeNPFeatureList(int npID, int featureCount) {
		categoryClassifier.initializeExampleFeatureList(npID, featureCount);
	}
	
	
	public void addNPFeaturePair(int npID, int featureID, float count) {
		categoryClassifier.addExampleFeaturePair(npID, featureID, count);
	}
	
	/**
	 * Add a category seed. If the seed doesn't exist in the corpus, 
	 * it is skipped.
	 * 
	 * @param category
	 * @param seed
	 */
	public boolean addSeed(String category, String seed) {		
		if (!npNames.containsKey(seed)) {
			log.info("Skipping seed that wasn't in the corpus: " + seed);
			return false;
		}
		
		int cid = categoryID(category);
		int npid = npID(seed);
		seedNPIDs.add(npid);
		
		seeds.put(cid, npid);
		return true;
	}
	
	/**
	 * Get the ID of a category.
	 * @param t the category name to look up
	 * @return the category ID if t is a valid category name, otherwise -1
	 */
	private int categoryID(String t) {
		if (categoryNames.containsKey(t)) {
			return categoryNames.get(t);
		} else {
			return -1;
		}
	}
	
	private String categoryName(int id) {
		return categoryNames.inverse().get(id);
	}
	
	public String getCategoryName(int id) {
		return categoryNames.inverse().get(id);
	}
	
	public <K,V> void addID(K t, V id, BiMap<K,V> bm) {		
		bm.put(t, id);
	}
	
	private int featureID(String t) {
		if (featureNames.containsKey(t)) {
			return featureNames.get(t);
		} else {
			return -1;
		}
	}
	
	private String featureName(int id) {
		return featureNames.inverse().get(id);
	}
	
	
	/**
	 * To be called once all categories, seeds, and mutex categories have been added
	 * to the model.
	 */
	private void initialize(Map<String,List<String>> positiveCategoryInstances, Map<String,List<String>> negativeCategoryInstances) {
		log.info("Initializing...");
		
		//add default features
		addID(DEFAULT_FEATURE_NAME, featureNames.size(), featureNames);
		addID("capitalized", featureNames.size(), featureNames);
		addID("uncapitalized", featureNames.size(), featureNames);
		for (int npid = 0; npid < npNames.size(); npid++) {
			String npName = npName(npid);
			addNPFeaturePair(npid, featureID(DEFAULT_FEATURE_NAME), 1.0F);
			
			// matches() tests the whole string, so this means the first character is an ASCII
			// capital; an empty name counts as uncapitalized. Every NP gets default_ft plus
			// exactly one capitalization feature.
			if (npName.matches("[A-Z].*")) {
				addNPFeaturePair(npid, featureID("capitalized"), 1.0F);
				
			} else {
				addNPFeaturePair(npid, featureID("uncapitalized"), 1.0F);
			}
		}
		
		log.info("Category IDs:");
		for (int categoryID = 0; categoryID < categoryNames.size(); categoryID++) {
			log.info(categoryID + "\t" + categoryName(categoryID));
		}
		
		// Matching mode labels straight from the knowledge-base instance lists. The other branch
		// spreads labels from the added seeds through ancestors and mutex categories.
		if (CPL_MATCHING_SEED_MODE) {
			setSeedProbabilitiesCplMatch(positiveCategoryInstances, negativeCategoryInstances);
		} else {
			log.info("adding ancestral evidence to seeds");
			setSeedProbabilities();
		}
		
		log.info("adding extra mutex relations");
		addExtraMutex();
		
		log.info("allocating feature weight array");
		// Sized only after the three extra features are added, so it covers every feature ID. The
		// layout is feature-major, see getFeatureOffset(). diag and gradient in learnParameters()
		// use the same length, so no category or feature may be added after this point.
		featureWeights = new double[featureNames.size() * categoryNames.size()];
		
		log.info("creating special feature ID set");
		Set<Integer> specialIDs = Sets.newHashSet();
		specialIDs.add(featureID(DEFAULT_FEATURE_NAME));
		specialIDs.add(featureID("capitalized"));
		specialIDs.add(featureID("uncapitalized"));
		
		log.info("initializing category classifier");
		categoryClassifier.initialize(specialIDs,featureDocFreqs);
	}
	

	/**
	 * Learns the feature weights with L-BFGS using the given L2 lambda. Unless
	 * supervisedOnly is set, the mutex penalties for non-seed NPs are included.
	 */
	private void learnParameters(boolean supervisedOnly, double lambda) {
		log.info("Learning parameters:\tL2Lambda: " + lambda);		

		categoryClassifier.setL2Lambda(lambda);
		
		double[] diag = new double[featureNames.size()*categoryNames.size()];

		int[] iprint = {-1, 0};
		int[] iflag = {0};

		for (int iter = 0; iter < (supervisedOnly ? BFGS_SUP_ITER : BFGS_SS_ITER); iter++) {
			// iflag starts at 0 for a fresh L-BFGS run, and LBFGS sets it back to 0 on
			// convergence, after which the remaining iterations do nothing. featureWeights is not
			// reset, so each call continues from the weights left by the previous call.
			if (iter == 0 || iflag[0] != 0) { //convergence has not yet been reached
				// The objective must be computed before the gradient, because
				// classifyAllExamples() fills the classifications that computeGradient() reads
				// back.
				double value = this.computeObjective(supervisedOnly); 
				
				log.info(iter + "\tObjective: " + value);

				double[] gradient = new double[this.categoryNames.size()*this.featureNames.size()];
				this.zeroOutGradient(gradient);

				this.computeGradient(gradient, supervisedOnly);
				
				try {
					LBFGS.lbfgs(diag.length, BFGS_STORE, featureWeights, value, gradient, false, diag, iprint, BFGS_EPS, BFGS_TOLX, iflag);
				} catch (LBFGS.ExceptionWithIflag e) {
					log.info(e.toString());
				}
			}
		}
	}
	
	/**
	 * Computes the objective. Requires that the classifier has been initialized.
	 * 
	 * @param supervisedOnly should we use only the likelihood of the seed instances, or also add
	 * 			in the MUTEX penalty for non-seed instances
	 * @return
	 */
	private double computeObjective(boolean supervisedOnly) {
		
		double obj = 0;
		
		log.info("Computing category LR objective...");
		
		log.info("Classifying all examples...");
		categoryClassifier.classifyAllExamples(!supervisedOnly, featureWeights);
		
		log.info("Computing supervised objective...");
		obj += categoryClassifier.computeObjective(featureWeights);

		double[][] npClassifications = categoryClassifier.getClassifications();
		
		//unsupervised learning
		if (!supervisedOnly) {
			//MutEx penalty
			log.info("Computing mutex penalties");
			double mutexPenalty = 0;
			for (int npid = 0; npid < npNames.size(); npid++) {
				// Seed NPs and the classifier's skip IDs add no penalty.
				if (seedNPIDs.contains(npid)) { //make sure we skip training instances
					continue; 
				}
				if (categoryClassifier.getSkipIDs().contains(npid)) {
					continue;
				}
				
				for (int cid = 0; cid < categoryNames.size(); cid++) {
					if (npClassifications[npid][cid] <= 0.2) continue;
					
					for (int c : mutexCategories.get(cid)) {
						// mutexCategories holds each pair in both directions, so only the ordering
						// with cid < c is counted. A pair adds only when both probabilities exceed
						// 0.2. For example, 0.5 and 0.6 add 0.3, which MUTEX_LAMBDA later scales
						// to 3e-5.
						if (cid > c) continue;
						if (npClassifications[npid][c] > 0.2) { 
							mutexPenalty += npClassifications[npid][cid] * npClassifications[npid][c]; 
						}
					}
				}
			}
			
			mutexPenalty = MUTEX_LAMBDA * mutexPenalty;
			log.info("MutEx Penalty: " + mutexPenalty);
			obj += mutexPenalty;
		}
		
		return obj;
	}

	/**
	 * compute all gradient elements in a (numfeatures x numcategories) array.
	 * 
	 * The column order is: categoryIdxOffset + (numCategories * featureIdx)
	 * 
	 * @param gradient
	 */
	private void computeGradient(double [] gradient, boolean supervisedOnly) {
		this.categoryClassifier.computeGradient(gradient, this.featureWeights);
		
		double[][] npClassifications = categoryClassifier.getClassifications();
		
		//add mutex penalty to gradient
		if (!supervisedOnly) {
			log.info("Computing MutEx gradient");

			double[] mutexClassPenalties = new double[categoryNames.size()];
			for (int npid = 0; npid < npNames.size(); npid++) {
				if (seedNPIDs.contains(npid)) continue; //skip training instances
				if (categoryClassifier.getSkipIDs().contains(npid)) continue;
				
				for (int cid = 0; cid < categoryNames.size(); cid++) {
					// This is reset for every category of every NP, before the 0.2 check, so a
					// value from an earlier NP never carries over.
					mutexClassPenalties[cid] = 0;
					
					if (npClassifications[npid][cid] <= 0.2) continue;
					
					for (int c : mutexCategories.get(cid)) {
						if (npClassifications[npid][c] > 0.2) {
							mutexClassPenalties[cid] += npClassifications[npid][c];
						}
					}
					
					// This is the derivative of the penalty with respect to this category's score:
					// the sum of partner probabilities above 0.2, times p(1 - p) as for a logistic
					// output. Both directions of each pair are used here, because each category
					// needs its own derivative. For example, p = 0.5 with one partner at 0.6 gives
					// 0.6 * 0.25 = 0.15 before MUTEX_LAMBDA.
					mutexClassPenalties[cid] *= MUTEX_LAMBDA * npClassifications[npid][cid] * (1 - npClassifications[npid][cid]);
				}
				//and add to gradient
				TIntArrayList exFeats = categoryClassifier.getExampleFeatures().get(npid);
				TFloatArrayList exWeights = categoryClassifier.getExampleWeights().get(npid);
				for (int i = 0; i < exFeats.size(); i++) {
					int featureID = exFeats.get(i);
					double count = exWeights.get(i);
					
					int offset = featureID * categoryNames.size();
					for (int k = 0; k < categoryNames.size(); k++) {
						if (mutexClassPenalties[k] > 0) {
							// Each feature of the NP adds its count times the category penalty, at
							// the same feature-major offset as getFeatureOffset(). Categories with
							// no penalty are left untouched.
							gradient[offset + k] += (mutexClassPenalties[k] * count);
						}
					}
				}
			}
			log.info("Done: Computing MutEx gradient");
		}
	}
	
	private void zeroOutGradient(double[] gradient) {
		log.info("Zeroing out the gradient");
		for (int featureID = 0; featureID < featureNames.size(); featureID++) {
			for (int categoryID = 0; categoryID < categoryNames.size(); categoryID++) {
				gradient[this.getFeatureOffset(categoryID, featureID)] = 0.0;
			}
		}
	}
	
	
	private int npID(String t) {
		if (npNames.containsKey(t)) {
			return npNames.get(t);
		} else {
			return -1;
		}
	}

	private String npName(int id) {
		return npNames.inverse().get(id);
	}
	
	public void writeFeatures(String outputDir) {
		File dir = new File(outputDir);
		
		if (dir.exists() && !dir.isDirectory()) {
			throw new RuntimeException("error: exists and is not a dir: " + outputDir);
		}
		else if (!dir.exists()) {
			dir.mkdirs();
		}
		
		try {
			for (int categoryID = 0; categoryID < categoryNames.size(); categoryID++) {
				BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir + "/" + categoryName(categoryID) + "_features.txt"));

				for (int featureID = 0; featureID < featureNames.size(); featureID++) {
					bw.write(featureWeights[this.getFeatureOffset(categoryID, featureID)] + "\t" + featureName(featureID));
					bw.newLine();
				}

				bw.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private int getFeatureOffset(int categoryID, int featureID) {
		// The weights for one feature sit together, one per category. With 4 categories, feature 2
		// and category 1 map to 2 * 4 + 1 = 9.
		return featureID * categoryNames.size() + categoryID;
	}
	
	public void writeNPs(String outputDir) {		
		File dir = new File(outputDir);

		if (dir.exists() && !dir.isDirectory()) {
			throw new RuntimeException("error: exists and is not a dir: " + outputDir);
		}
		else if (!dir.exists()) {
			dir.mkdirs();
		}	
		
		categoryClassifier.classifyAllExamplesDots(featureWeights);
		double[][] npClassifications = categoryClassifier.getClassifications();
		
		for (int categoryID = 0; categoryID < categoryNames.size(); categoryID++) {
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(outputDir + "/" + categoryName(categoryID) + "_nps.txt"));
				
				for (int npID = 0; npID < npNames.size(); npID++) {
					if (seedNPIDs.contains(npID)) { //skip training instances
						continue; 
					}
					if (categoryClassifier.getSkipIDs().contains(npID)) {
						continue;
					}
					
					// This equals 1 / (1 + exp(-x)). A score of 0 gives 0.5, and a score of 2
					// gives about 0.881. Seed NPs and the classifier's skip IDs get no line.
					double prob = 1.0 - (1.0 / (1.0 + Math.exp(npClassifications[npID][categoryID])));
					bw.write(prob + "\t" + npName(npID));
					bw.newLine();
				}
				
				bw.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * If a category is mutex with M, and M is an ancestor of another category B
	 * that is neither an ancestor nor a descendant of the category, then B is
	 * marked as mutex with the category as well.
	 */
	private void addExtraMutex() {
		Map<String,Boolean> ancestorCache = Maps.newHashMap();
		
		for (int categoryID = 0; categoryID < categoryNames.size(); categoryID++) {			
			List<Integer> ml = mutexCategories.get(categoryID);
			Set<String> newMutexCats = Sets.newHashSet();
			for (int otherCategoryID = 0; otherCategoryID < categoryNames.size(); otherCategoryID++) {
				if (otherCategoryID == categoryID) continue;
				if (isAncestor(otherCategoryID,categoryID,ancestorCache)) continue; //category is actually subsumed
				if (isAncestor(categoryID,otherCategoryID,ancestorCache)) continue; //category is actually subsumed
				// Since addMutexCategories() stores both directions, this check also stops the
				// reverse pair from being added again on otherCategoryID's turn.
				if (ml.contains(otherCategoryID)) continue; //already being marked as mutex
				
				for (int i : ml) {
					if (isAncestor(i,otherCategoryID,ancestorCache)) {
						newMutexCats.add(categoryName(otherCategoryID));
					}
				}
			}
			String categoryName = categoryName(categoryID);
			// New pairs are collected first and added only after the scan. ml is a live view of
			// this category's entries in mutexCategories, so adding while iterating it would throw
			// a ConcurrentModificationException. The set also keeps a category reached through
			// several mutex partners from being added twice.
			for (String s : newMutexCats) {
				this.addMutexCategories(categoryName, s);
				log.info("adding extra mutex cats: " + categoryName + "\t" + s);
			}
		}
	}
	
	
	private boolean isAncestor(int c1, int c2, Map<String,Boolean> ancestorCache) {		
		// The space keeps pairs such as 1,12 and 11,2 apart. (c1, c2) and (c2, c1) are cached
		// separately, since the order matters.
		String key = c1 + " " + c2;
		Boolean r = ancestorCache.get(key);
		
		if (r != null) return r;
		
		r = KbManipulation.isAncestor(
				KbManipulation.gpe(categoryName(c1)),
				KbManipulation.gpe(categoryName(c2)));
		ancestorCache.put(key,r);
		return r;
	}
	
	/**
	 * Returns the set of literal strings of the instances of the category.
	 * 
	 * @param cat
	 * @return
	 */
	public static Set<String> getCatEntities(RTWValue cat, boolean includeDescendents) {
		Set<String> literalStrings = Sets.newHashSet();
		
		Iterator<RTWValue> it = KbUtility.getCategoryInstanceIterator(cat, true, false, true);
		while (it.hasNext()) {
			RTWValue entity = it.next();
			for (String element : KbUtility.getLiteralStrings(entity, null)) {
				literalStrings.add(element);
			}
		}
		
		return literalStrings;
	}
	
	/**
	 * Produces a list of the literal strings that are good seeds for the 
	 * category, and good seeds for the mutually exclusive categories.
	 * Note that these lists are not assumed to be mutually exclusive;
	 * the negative entities for a category are the union of the positive
	 * instances of its mutex categories.
	 * 
	 * @param positiveCategoryInstances
	 * @param negativeCategoryInstances
	 */
	public static void getCategoryInstances(Map<String,List<String>> positiveCategoryInstances,
			Map<String,List<String>> negativeCategoryInstances) {
		
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		Map<RTWValue,Set<String>> entityCache = Maps.newHashMap();
		for (RTWValue cat : categories) {
			log.info("getting seeds for category: " + cat);
			Set<String> positives = entityCache.get(cat);
			if (positives == null) {
				positives = getCatEntities(cat, true);
				entityCache.put(cat, positives);
			}
			// Categories with fewer than 5 literal strings contribute no positives or negatives of
			// their own, though they can still supply negatives to others as mutex categories.
			if (positives.size() < 5) {
				log.info(cat + ": not enough +instances to proceed (" + positives.size() + ")");
				continue;
			}
			RTWLocation mpreds = KbManipulation.getValue("mutexpredicates", cat);         
			// A fresh set, so addAll never changes the entity sets in entityCache, which other
			// categories reuse.
			Set<String> negatives = Sets.newHashSet();
			for (RTWValue mpred : mpreds.iter()) {
				Set<String> mpredEntities = entityCache.get(mpred);
				if (mpredEntities == null) {
					mpredEntities = getCatEntities(mpred, true);
					entityCache.put(mpred, mpredEntities);
				}
				negatives.addAll(mpredEntities);
			}
			
			for (String entity : positives) {
				if (!positiveCategoryInstances.containsKey(entity)) positiveCategoryInstances.put(entity, new ArrayList<String>());
				positiveCategoryInstances.get(entity).add(cat.asString());
			}
			for (String entity : negatives) {
				if (!negativeCategoryInstances.containsKey(entity)) negativeCategoryInstances.put(entity, new ArrayList<String>());
				negativeCategoryInstances.get(entity).add(cat.asString());
			}
			log.info(cat + ": " + mpreds.getNumValues() + " mutex categories");
			log.info(cat + ": " + positives.size() + " + " + negatives.size());
			
		}
		entityCache = null;
	}
	
	/**
	 * Label NPs that appear in the positive instance lists as positive for
	 * their categories, and NPs that appear in the negative instance lists
	 * as negative.
	 * 
	 * @param positiveCategoryInstances
	 * @param negativeCategoryInstances
	 */	
	private void setSeedProbabilitiesCplMatch(Map<String,List<String>> positiveCategoryInstances,
			Map<String,List<String>> negativeCategoryInstances) {
		for (String instance : positiveCategoryInstances.keySet()) {
			for (String cat : positiveCategoryInstances.get(instance)) {
				int cid = categoryID(cat);
				int npid = npID(instance);
				// Categories or instances without an ID are dropped. Positive labels are added
				// before negative ones.
				if (cid > -1 && npid > -1) {
					categoryClassifier.addLabel(cid, npid, 1);
					log.info("positive seed:\t" + cat + "\t" + instance);
				}
			}
		}
		
		for (String instance : negativeCategoryInstances.keySet()) {
			for (String cat : negativeCategoryInstances.get(instance)) {
				int cid = categoryID(cat);
				int npid = npID(instance);
				if (cid > -1 && npid > -1) {
					categoryClassifier.addLabel(cid, npid, 0);
					log.info("negative seed:\t" + cat + "\t" + instance);
				}
			}
		}
	}
	
	/**
	 * Label the seed NPs as positive for their category and its ancestors,
	 * and as negative for the mutex categories and their descendants.
	 */
	private void setSeedProbabilities() {
		Map<String,Boolean> ancestorCache = Maps.newHashMap();
		
		log.info("Setting seed probabilities");

		for (int categoryID = 0; categoryID < categoryNames.size(); categoryID++) {
			log.info("considering category: " + categoryName(categoryID));
			
			for (int npid : seeds.get(categoryID)) {
				categoryClassifier.addLabel(categoryID, npid, 1);
				
				//for matching subsumption hierarchy in tree
				for (int otherCategoryID = 0; otherCategoryID < categoryNames.size(); otherCategoryID++) {
					if (otherCategoryID == categoryID) continue;

					// Ancestors are labeled positive and descendants left unlabeled. Other
					// categories that are mutex with this one, or descend from one of its mutex
					// categories, are labeled negative.
					if (isAncestor(otherCategoryID, categoryID, ancestorCache)) {
						categoryClassifier.addLabel(otherCategoryID, npid, 1);	
					} else if (isAncestor(categoryID, otherCategoryID, ancestorCache)) {
						log.info("doing nothing: " + categoryName(categoryID) + " " + categoryName(otherCategoryID));
					} else {
						List<Integer> ml = mutexCategories.get(categoryID);
						
						if (ml.contains(otherCategoryID)) {
							categoryClassifier.addLabel(otherCategoryID, npid, 0);
						} else {
							boolean matched = false;
							for (int i : ml) {
								if (isAncestor(i,otherCategoryID, ancestorCache)) {
									matched = true;
									categoryClassifier.addLabel(otherCategoryID, npid, 0);
								}
							}
						}
					}
				}
			}
		}
	}
}
