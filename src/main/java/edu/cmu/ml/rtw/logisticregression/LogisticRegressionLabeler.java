/*
 * Scores noun phrases against categories with logistic regression weights from one or more stored
 * models. The constructor loads a context lexicon, per-context document frequencies and a set of
 * approved feature IDs. Categories and seeds are then added, and initialize() appends three NP
 * features and sizes the weight array. Only after that can readFeatures fill the weights for each
 * model and category. classifyAllNPs streams a gzip file of entity and context-count lines, builds
 * TF-IDF values for approved known contexts, dots them with each model's per-category weights,
 * adds bias and capitalization weights, and writes sigmoid scores above a threshold.
 */
package edu.cmu.ml.rtw.logisticregression;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.files.BufferedFileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Class that uses the output of a supervised logistic regression
 * categorizer to predict new category labels on NPs.
 */
public class LogisticRegressionLabeler {

	static final Logger log = Logger.getLogger(LogisticRegressionLabeler.class);

	private static final String PREPROCESSED_FILES_PATH = "/home/researcher/gec_data/";
	private static final String CONTEXT_LEXICON_PATH = PREPROCESSED_FILES_PATH + "context_lexicon.txt";
	private static final String CONTEXT_DF_PATH = PREPROCESSED_FILES_PATH + "category_context_docfreqs.txt";
	private static final String PATH_TO_ALL_PAIRS_DATA =
		"/nell/data/all-pairs-dir/all-pairs-2010-02-11-gz/";
	private static final String ALL_PAIRS_DATA_FILE = 
		PATH_TO_ALL_PAIRS_DATA + "cat_pairs_np-idx.txt.gz";
	
	/**
	 * Bias feature: initialize() appends it after the lexicon, and classifyAllNPs adds its weight
	 * for every entity.
	 */
	private static final String DEFAULT_FEATURE_NAME = "default_ft";

	/**
	 * One row per model, each a flat features × categories array indexed by getFeatureOffset; it
	 * stays null until initialize() runs.
	 */
	double[][] featureWeights;
	/**
	 * Indexed by feature ID and sized to the lexicon at construction, so the three features
	 * appended later have no entry here.
	 */
	int[] featureDocFreqs;
	/**
	 * Only contexts whose ID is in this set add to an entity's score.
	 */
	Set<Integer> approvedFeatureIDs;
	/**
	 * IDs run densely from 0 to n-1 in the order addCategory assigns them, and every loop over
	 * categories depends on that.
	 */
	BiMap<String, Integer> categoryNames = HashBiMap.create();
	BiMap<String, Integer> featureNames = HashBiMap.create();
	/**
	 * Entities in this set are skipped during classification.
	 */
	Set<String> seeds = Sets.newHashSet();

	private static TheoKB theoKB = new TheoKB();

	
	private void addSeed(String seed) {
		this.seeds.add(seed);
	}
	
	/**
	 * First dimension of featureWeights and of the per-line score table; modelNames holds one
	 * output label per model.
	 */
	int numModels = 1;
	List<String> modelNames;
	public void setModelName(int i, String s) {
		this.modelNames.set(i, s);
	}
	
	/**
	 * modelNames is padded with empty strings so that setModelName can call set(i, …) for any i
	 * below numModels. The lexicon must be read before the frequencies, because the frequency
	 * array is sized from it.
	 */
	public LogisticRegressionLabeler(int numModels) {
		super();
		this.numModels = numModels;
		this.modelNames = new ArrayList<String>();
		while (this.modelNames.size() < this.numModels) {
			this.modelNames.add("");
		}
		readLexicon(CONTEXT_LEXICON_PATH, this.featureNames);
		this.featureDocFreqs = readFreqs(CONTEXT_DF_PATH, this.featureNames.size());
		readApprovedFeatureIDs("approved_feature_ids.txt");		
	}
	
	public void addCategory(String category) {
		// A name already present is left alone. A new name gets the current size as its ID, which
		// keeps the IDs dense.
		int cid = this.categoryID(category);
		if ( cid == -1) {
			cid = this.categoryNames.size();
			this.addID(category, this.categoryNames.size(), this.categoryNames);
		}
	}
	
    /**
     * Read approved IDs
     */
    public void readApprovedFeatureIDs(String path) {
    	// A new set is made on each call, so a second call replaces the earlier IDs rather than
    	// merging with them. Each line must be a bare integer.
    	this.approvedFeatureIDs = Sets.newHashSet();
		log.info("Reading approved features: " + path);
		int id = 0;
		try {
			BufferedFileReader bfr = new BufferedFileReader(path);
			String line;
			while((line = bfr.readLine()) != null) {
				int c = Integer.parseInt(line);
				this.approvedFeatureIDs.add(c);
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		log.info("num approved features: " + this.approvedFeatureIDs.size());
    }
    
    /**
     * Read frequency file
     */
    public int[] readFreqs(String path, int numItems) {
    	// Line k of the file (counting from 0) fills slot k, so the file must list frequencies in
    	// lexicon ID order and have no more than numItems lines.
    	int[] target = new int[numItems];
		log.info("Reading freqs: " + path);
		int id = 0;
		try {
			BufferedFileReader bfr = new BufferedFileReader(path);
			String line;
			while((line = bfr.readLine()) != null) {
				int c = Integer.parseInt(line);
				target[id] = c;
				id++;
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return target;
    }
    
    /**
     * Read a lexicon
     */
    public void readLexicon(String path, BiMap<String, Integer> lex) {
		log.info("Reading lexicon: " + path);
		int id = 0;
		try {
			BufferedFileReader bfr = new BufferedFileReader(path);
			String line;
			while((line = bfr.readLine()) != null) {
				// The 0-based line number becomes the feature ID. If a line repeats, the name
				// keeps its later ID and the earlier ID is left unmapped.
				this.addID(line, id++, lex);
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
	    
	private void classifyAllNPs(String outfile) {
		
		log.info("classifying all NPs in file" + ALL_PAIRS_DATA_FILE);
		log.info("writing results to file: " + outfile );
	
		// Allocated once and reset for each input line, instead of being reallocated per entity.
		double[][] categoryDots = new double[this.numModels][this.categoryNames.size()];
		
		double scoreThresh = 0.05;
		int lineCount = 0;
		InputStream is = null;
		BufferedReader bfr = null;
		BufferedWriter bw = null;
		try {	
			is = new AsyncInputStream(new GZIPInputStream(new FileInputStream(ALL_PAIRS_DATA_FILE)));
			bfr = new BufferedReader(new InputStreamReader(is));
			bw = new BufferedWriter(new FileWriter(outfile));
			String line;
			while((line = bfr.readLine()) != null) {
				
				// clear categoryDots
				for (int i = 0; i < this.categoryNames.size(); i++) {
					for (int j = 0; j < this.numModels; j++) {
						categoryDots[j][i] = 0.0;
					}
				}

				lineCount++;
				if (lineCount % 250000 == 0) {
					log.info(lineCount);
				}
				String[] tokens = line.split("\t");
				// Lines without at least one context field are skipped.
				if (tokens.length < 2) {
					continue;
				}

				String entity = tokens[0];
				if (this.seeds.contains(entity)) {
					continue;
				}
				
				double sumOfSquares = 0.0;
				// read contexts
				for (int i = 1; i < tokens.length; i++) {
					// Each field has the form "context -#- count". The separator is five
					// characters long, so the count starts at indexOfSeparator + 5.
					int indexOfSeparator = tokens[i].indexOf(" -#- ");
					String context = tokens[i].substring(0, indexOfSeparator);
					if (context.equals("1")) {
						continue;
					}
					int fid = this.featureID(context);
					if (fid > -1) { // -1 if not found in context_lexicon
						if (this.approvedFeatureIDs.contains(fid)) {
							String countString = tokens[i].substring(indexOfSeparator + 5);
							int count = Integer.parseInt(countString);
							// TF-IDF is (1 + ln count) × ln(N / docFreq). The term factor is 1 for
							// a count of 1 and about 3.30 for a count of 10.
							double tfidf = (1 + Math.log(count) ) * 
								Math.log(9891655.0 / this.featureDocFreqs[fid]);
							// The squares build the L2 norm that later divides every dot product.
							sumOfSquares += tfidf * tfidf;

							// dot-product
							for (int j = 0; j < this.categoryNames.size(); j++) {
								for (int k = 0; k < this.numModels; k++) {
									// Each TF-IDF value is multiplied by that feature's weight for
									// every category and model.
									categoryDots[k][j] += tfidf * this.featureWeights[k][getFeatureOffset(j, fid)];
								}
							}
						}
					}
						
				}
				
				// default feature
				sumOfSquares += 2;
				
				// normalize
				double normalizer = Math.sqrt(sumOfSquares);
				
				// The sum of squares had 2 added for two unit-valued features. These are the bias
				// and exactly one of capitalized or uncapitalized, whose weights are added here
				// outside the TF-IDF loop.
				for (int j = 0; j < this.categoryNames.size(); j++) {
					for (int k = 0; k < this.numModels; k++) {
						categoryDots[k][j] += this.featureWeights[k][getFeatureOffset(j, this.featureID(DEFAULT_FEATURE_NAME))];
						// matches() must cover the whole string, hence ".*". Only an ASCII capital
						// letter at the start counts as capitalized.
						if (entity.matches("[A-Z].*")) {
							categoryDots[k][j] += featureWeights[k][getFeatureOffset(j, featureID("capitalized"))];
						}
						else {
							categoryDots[k][j] += featureWeights[k][getFeatureOffset(j, featureID("uncapitalized"))];
						}
						// 1 − 1/(1 + e^x) equals the logistic 1/(1 + e^−x) of the normalized dot.
						// A dot of 0 gives 0.5, and the 0.05 threshold is passed only when
						// dot/normalizer exceeds about −2.94.
						categoryDots[k][j] = 1.0 - ( 1.0 / (1.0 + Math.exp( categoryDots[k][j] / normalizer )) );
						if (categoryDots[k][j] > scoreThresh) {
							// Writes one tab-separated line of model label, category, score and
							// entity for each score that passes the threshold.
							bw.write(modelNames.get(k) + "\t" + categoryName(j) + "\t" + categoryDots[k][j] + "\t" + entity);
							bw.newLine();
						}
					}
				}
			}
			bfr.close();
			bw.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Closing the reader also closes the stream beneath it. The stream is closed directly
			// only when the reader was never built.
			if (bfr != null) {
				closeQuietly(bfr);
			} else {
				closeQuietly(is);
			}
			closeQuietly(bw);
		}
	
	}
	
	
	/**
	 * Close failures are logged rather than thrown, so cleanup in finally cannot replace an
	 * exception already in flight.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			log.warn("close failed", e);
		}
	}

	public static void main(String[] args) {

		theoKB.initializeTheo();
		theoKB.useKB("/home/researcher/OntologyLearner/initial_kb.tch");
		
		List<Double> lambdas = Lists.newArrayList(1e-6);
		
		// One model per supervised lambda, plus a final semisupervised model at index
		// lambdas.size().
		LogisticRegressionLabeler m = new LogisticRegressionLabeler(lambdas.size() + 1);

		// Every category must be added before initialize(), because the weight array is sized by
		// the category count.
		Set<RTWValue> categorySet = KbUtility.getTokenCategories(true);
		for (RTWValue category : categorySet) {
			log.info(category);
			m.addCategory(category.asString());
		}

		Map<String, List<String>> positiveCategoryInstances = Maps.newHashMap();
		Map<String, List<String>> negativeCategoryInstances = Maps.newHashMap();
		LogisticRegressionModelTrainer.getCategoryInstances(positiveCategoryInstances, negativeCategoryInstances);

		for (RTWValue category : categorySet) {
			log.info(category);
			for (String k : positiveCategoryInstances.keySet()) {
				m.addSeed(k);
			}
			for (String k : negativeCategoryInstances.keySet()) {
				m.addSeed(k);
			}
		}

		// Must follow all addCategory calls and come before any readFeatures call, since it
		// allocates the array they write into.
		m.initialize();
		for (int i = 0; i < lambdas.size(); i++) {
			double lambda = lambdas.get(i);
			m.setModelName(i,  "15seed_" + lambda + "");
			m.readFeatures(i, "15seed_supervised_features_" + lambda);
		}
		m.setModelName(lambdas.size(), "15seed_semisupervised_1.0E-6");
		m.readFeatures(lambdas.size(), "15seed_semisupervised_features_1.0E-6");
		
		m.classifyAllNPs("15seed_supervised_confident_all.txt");

		theoKB.deinitializeTheo();
	}

	/**
	 * Get integer ID for a category, or -1 if unknown
	 */
	private int categoryID(String t) {
		if (this.categoryNames.containsKey(t)) {
			return this.categoryNames.get(t);
		}
		else {
			return -1;
		}
	}
	
	private String categoryName(int id) {
		// Returns null for an ID that was never assigned.
		return this.categoryNames.inverse().get(id);
	}
	
	public String getCategoryName(int id) {
		return this.categoryNames.inverse().get(id);
	}
	
	/**
	 * Add an ID to the mapping
	 */
	public <K, V> void addID(K t, V id, BiMap<K, V> bm) {
		// A Guava BiMap throws IllegalArgumentException when the value is already bound to a
		// different key.
		bm.put(t, id);
	}
	
	/**
	 * Get integer ID for a feature, or -1 if unknown
	 */
	private int featureID(String t) {
		if (this.featureNames.containsKey(t)) {
			return this.featureNames.get(t);
		}
		else {
			return -1;
		}
	}
	
	private String featureName(int id) {
		return this.featureNames.inverse().get(id);
	}
	
	
	/**
	 * Set up the space to hold the weights
	 */
	private void initialize() {
		log.info("Initializing...");

		// add NP-specific features
		this.addID(DEFAULT_FEATURE_NAME, this.featureNames.size(), this.featureNames);
		// These IDs follow the lexicon's IDs, so they lie past the end of featureDocFreqs.
		this.addID("capitalized", this.featureNames.size(), this.featureNames);
		this.addID("uncapitalized", this.featureNames.size(), this.featureNames);

		log.info("allocating feature weight array");
		// With 10 features and 3 categories, each model's row holds 30 weights.
		this.featureWeights = new double[this.numModels][this.featureNames.size() * this.categoryNames.size()];
	}
	
	/**
	 * Load features from directory into the weight vector
	 */
	public void readFeatures(int j, String dir) {
		log.info("reading features from dir: " + dir);
		// Walks category IDs 0 to n-1 and loads one file per category.
		for(int i = 0; i < categoryNames.size(); i++) {
			readFeatures(j, dir, categoryName(i));
		}
	}

	/**
	 * Use to load features written to a file
	 */
	public void readFeatures(int i, String outputDir, String category) {

		log.info("reading features for category: " + category);
		
		File dir = new File(outputDir);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new RuntimeException("error: does not exist or is not a dir: " + outputDir);
		}
		try {
			BufferedFileReader bfr = new BufferedFileReader(outputDir + "/" + 
					category + "_features.txt");
			String line;
			while((line = bfr.readLine()) != null) {
				// Each line is "weight<TAB>featureName". An unknown feature name stops loading,
				// and any weight the file does not list stays 0.
				String[] tokens = line.split("\t");
				Double weight = Double.parseDouble(tokens[0]);
				String featureName = tokens[1];
				int fid = this.featureID(featureName);
				if (fid == -1) {
					throw new RuntimeException("missing feature: " + featureName);
				}
				// Assumes the category was already added, because categoryID returns -1 for an
				// unknown name.
				this.featureWeights[i][getFeatureOffset(categoryID(category), fid)] = weight;
			}
			bfr.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Map a category ID and feature ID combo to a position in the weight vector
	 */
	private int getFeatureOffset(int categoryID, int featureID) {
		// Feature-major layout: all categories of one feature sit next to each other. With 4
		// categories, feature 2 and category 1 map to 2×4 + 1 = 9.
		return featureID * this.categoryNames.size() + categoryID;
	}
	
	
	

}
