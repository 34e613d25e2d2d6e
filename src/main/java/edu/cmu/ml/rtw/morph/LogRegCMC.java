package edu.cmu.ml.rtw.morph;

import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.FeatureVector;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.online.LogisticRegressionOMT;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.LRUCache;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.lang.english.PosTagger;
import opennlp.tools.postag.POSDictionary;

import org.apache.log4j.Logger;

/**
 * Orthography-driven Category Membership Classifier (CMC)
 *
 */
public class LogRegCMC implements TinkerToy {

	// a logger for this class
	static Logger log = Logger.getLogger(LogRegCMC.class);
	// Formatting for decimal numbers.
	private DecimalFormat df = new DecimalFormat("0.0000");

	private static PosTagger tagger;

	protected LRUCache<String, String[]> cache = new LRUCache<String, String[]>(150000);

	static final String workingDir = "cmcWorkingDir";
	
	int iteration;
	String dateString;
	TheoKB theoKB = new TheoKB();
	TinkerToyServices tts;

	// parameters
	private Properties properties;
	// all predictions must be made with a posterior above this threshold in order to also be valid candidates
	private double minPosterior = 0.75;
	// minimum number of positive instances; read from the properties
	private int minPositives = 50;
	
	// The maximum number of predictions for a category
	private int maxPredictions = 50;
	// The number of most salient features to log in the KB
	int numProvenance = 4;
	// the number of supervised training passes
	int supervisedPasses = 5;
	// the max capacity of the hashed orthographic features
	int orthoCapacity = 600000; 
	// conversions between hashed feature indices and strings
	Alphabet labelAlphabet = null,
			 orthoAlphabet = null;	

	HashMultimap<Integer, Integer> parentConstraints = HashMultimap.create(); 
	HashMultimap<Integer, Integer> childConstraints;
	HashMultimap<Integer, Integer> mutexConstraints;
	HashMultimap<Integer, Integer> contextLabelConstraints;
	HashMultimap<String, String> posInstances = HashMultimap.create(); 
	HashMultimap<String, String> negInstances = HashMultimap.create();


	
	/**
	 * Runs the tinker toy: trains the orthographic model from the KB and writes
	 * category candidates back to it.
	 *
	 * @param tts The TinkerToyServices object.  You can obtain most service objects
	 * from it.  This is where you get the command output stream, so you can add new
	 * KB values.
	 */
	public void tinkerToyRun( TinkerToyServices tts ) throws Exception {

		this.tts = tts;

		// Unpack some useful information.
		iteration = tts.getIteration();
		dateString = tts.getDateString();

		log.info("");
		log.info("---------------- ITERATION # " + iteration + " ----------------");
		log.info("");
		
		// Clears output from any earlier run before new parameter dumps are written.
		initializeWorkingDir();
		
		long start = new Date().getTime();
		theoKB.initializeTheo();
		try {
		theoKB.useTinkerToyServices(tts);
		
		properties = Properties.loadFromClassName(MorphologyEvaluator.class.getName());
		// Run-specific properties are loaded after the class defaults.
		properties.load(tts.getProperties());
		
		// These overwrite the field defaults declared above.
		minPosterior = properties.getPropertyDoubleValue("minPosterior");
		minPositives = properties.getPropertyIntegerValue("minPositives");
		maxPredictions = properties.getPropertyIntegerValue("maxPredictions");
		supervisedPasses = properties.getPropertyIntegerValue("supervisedPasses");
		
		// Must precede training, which writes cmcFeatures values for every category.
		createCMCFeaturesSlot(tts.getTheoCommandOutputStream());
		
		// Model training and instance selection code goes here.
		tagger = new PosTagger("data/nlp/opennlp.models/english/parser/tag.bin.gz", new POSDictionary(
				"data/nlp/opennlp.models/english/parser/tagdict", true));
		// Properties and the tagger must be set first: training thresholds and orthoFeatures
		// depend on them.
		learnAndExtractInstances();
		
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
		long elapsedTime = (new Date().getTime() - start) / 1000;

		log.info("Run '" + tts.getRunID() + "' iteration " + iteration + " complete. (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		log.info("Elapsed time: " + elapsedTime + " sec");

		} finally {
		theoKB.deinitializeTheo();
		}
	}
	
	
	
	private void createCMCFeaturesSlot (TheoCommandOutputStream out) { 
		if (!KbManipulation.doesContentExist("cmcfeatures")) {
			log.info("Creating cmcFeatures slot");
			// One command object is reused; each write sends its current slot and value. Only the
			// final write carries the CMC source, date, iteration and definition flag set below.
			RTWPutValueCommand cmd = new RTWPutValueCommand(null,
					KbManipulation.getLoc("cmcfeatures"), null);
			cmd.setEntityIsLiteral(false);
			cmd.setValueIsLiteral(false);
			cmd.setSlot("nellstatic");
			cmd.setValue(new RTWStringValue("true"));
			out.write(cmd);
			cmd.setSlot("comment");
			cmd.setValue(new RTWStringValue(
					"used by CMC to store model features for human consumption"));
			out.write(cmd);
			cmd.setSlot("nrofvalues");
			cmd.setValue(new RTWIntegerValue(1));
			out.write(cmd);
			cmd.setSlot("domain");
			cmd.setValue(KbManipulation.gpe("slot"));
			out.write(cmd);
			cmd.setSlot("range");
			cmd.setValue(new RTWStringValue("string"));
			out.write(cmd);
			cmd.setSlot("generalizations");
			cmd.setValue(KbManipulation.gpe("slot"));

			// settings to make it a fixed KB in-built fact
			cmd.setSourceName("CMC");
			cmd.setSourceDate(dateString);
			cmd.setIteration(iteration);
			cmd.setComment("createCMCFeaturesSlot");
			cmd.setProbability(1.0);
			cmd.setNELLDefinition(true);

			out.write(cmd);
		}
	}
	
	
	private void initializeWorkingDir() {
		File f = new File(workingDir);
		if ( !f.exists() ) {
			f.mkdirs();
		} else {
			FileUtility.deleteDirectory(f);
			f.mkdirs();
		}
	}
	
	

	/**
	 * This method implements the supervised training of the model from the KB.
	 */
	private void learnAndExtractInstances() throws Exception {
		log.info("setting up vocabulary of ortho features; capacity="+orthoCapacity);
		// A new feature alphabet each run, so feature indices are not shared between runs.
		orthoAlphabet = new Alphabet(orthoCapacity);
		
		// construct objects representing the ontology
		log.info("loading the ontology of populatable categories");
		loadOntology();
		log.info("number of categories: "+labelAlphabet.size());
		
		// we'll need a model...
		log.info("setting up logistic regression model");
		// Built after loadOntology, since it needs the finished label alphabet and constraint
		// maps.
		LogisticRegressionOMT model = new LogisticRegressionOMT(labelAlphabet, orthoAlphabet, orthoCapacity);
		model.setParentConstraints(parentConstraints);
		model.setChildConstraints(childConstraints);
		model.setMutexConstraints(mutexConstraints);
		model.setLearningRate(0.05);
		model.setL2Gravity(0.005);
		
		model.setName("ortho");
		
		// train the models
		log.info("training orthographic models...");

		// Each pass fetches a fresh iterator and replays all training data; the model is updated
		// online, once per literal.
		for ( int pass = 0;  pass < supervisedPasses;  ++pass ) {		
			log.info("training pass # "+pass+"...");
			
			// all categories which are tagged as Tokens
			Set<RTWValue> categories = KbUtility.getTokenCategories(true);
			Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(categories,  true, null); 
			while (categoryIterator.hasNext()) {
				CategoryTrainingExample trainingInst = categoryIterator.next();
				Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
				Collection<RTWValue> negCats = trainingInst.getNegativeCategories(); 
				Collection<String> literals = trainingInst.getLiterals();
				for (String literal : literals) {		
					FeatureVector fv = orthoFeatures(literal);
					// Every literal of an example gets its own update with the same positive and
					// negative categories.
					model.labeledUpdate(fv, posCats, negCats);
				}
			}
			// Dumps go to the working directory, which is wiped at the start of every run.
			model.parameterDump(workingDir, pass);
		} // end training passes
		
		// log a few of the most salient features per category to the KB
		log.info("writing most salient features to KB");
		for ( int li=0; li<labelAlphabet.size(); ++li ) {
			String cat = (String) labelAlphabet.lookupObject(li);
			Map<String,Double> topFeatures = model.topFeatures(li);

			// format top features into a string
			StringBuffer sb = new StringBuffer();
			// Only weights above 0.1 are written, so the stored string may be empty.
			for ( String feature : topFeatures.keySet() )
				if ( topFeatures.get(feature) > 0.1 )
					sb.append(feature + " ");
			
			// this is how you write values to the KB
			RTWPutValueCommand cmd = new RTWPutValueCommand(
					"cmcFeatures",
					KbManipulation.getLoc(cat),
					new RTWStringValue(sb.toString().trim()),
					// +1ish belief
					1.0,
					// source
					"CMC",
					SourceProb.AgentType.LEARNER,
					// date
					dateString,
					// iteration
					iteration,
					"");
			cmd.setEntityIsLiteral(false);
			cmd.setValueIsLiteral(false);		
			cmd.setDeleteFirst(true);
			tts.getTheoCommandOutputStream().write(cmd);
		}		

		// now get classification predictions for all entities regardless of labels/provenance
		log.info("done training! now making predictions on candidate values...");
		boolean excludePromoted = true; // should we just make predictions on un-promoted entities, or *all* entities?
		for (int li=0; li<labelAlphabet.size(); ++li) {
			RTWValue cat = KbManipulation.gpe((String)labelAlphabet.lookupObject(li));
			// store predictions and provenance for this category
			Map<String,Double> candidatePredictions = Maps.newHashMap();
			Map<String,String> candidateProvenance = Maps.newHashMap();
			
			// exhaustively compute the scores on all entities in the KB, except those which are already promoted if applicable:
			Iterator<RTWValue> it = KbUtility.getExhaustiveCategoryInstanceIterator(cat, false);
			while (it.hasNext()) {
				RTWValue entity = it.next();
				// With excludePromoted set, entities whose generalizations already contain this
				// category are skipped.
				if (!excludePromoted || !KbManipulation.getValue("generalizations", entity).contains(cat)) {
					for (String literal : KbUtility.getLiteralStrings(entity, null)) {
						FeatureVector fv = orthoFeatures(literal);
						double pred = model.classify(fv, li);
						// Strictly greater: a posterior equal to minPosterior is not a candidate.
						if (pred > minPosterior) {
							// Keyed by literal string, so a literal shared by several entities
							// keeps one score. Both maps are written together, so the lookup when
							// writing always finds provenance.
							candidatePredictions.put(literal, pred);
							candidateProvenance.put(literal, model.provenance(fv, li, numProvenance));
						}
					}
				}
			}
			
			// limit the number of predictions, if necessary
			Map<String,Double> finalPredictions;
			// Above the limit, candidates are drawn at random rather than by score, so which ones
			// are written can differ between runs. keys.get(i) stays in range because size exceeds
			// maxPredictions here.
			if (candidatePredictions.keySet().size() <= maxPredictions) {
				finalPredictions = candidatePredictions;
			} else {
				// uniformly sample the candidate predictions
				finalPredictions = Maps.newHashMap();
				List<String> keys = new ArrayList<String>(candidatePredictions.keySet());
				Collections.shuffle(keys);
				for (int i=0;i<maxPredictions;i++ ) {
					finalPredictions.put(keys.get(i), candidatePredictions.get(keys.get(i)));
				}
			}
			
			// write the final predictions to the KB:
			for (String entity : finalPredictions.keySet() ){
				double prob = finalPredictions.get(entity);
				theoKB.addCategoryCandidate(new RTWStringValue(entity), cat, prob, tts.getTTName()+":"+cat.asString()+"["+candidateProvenance.get(entity)+"]");
			}
		} // end loop on categories
	} // end learning and propagating
	
		
	/**
	 * Based on the KB contents, construct all objects representing the ontology.
	 * When this method terminates:
	 * -- the Alphabet labelAlphabet has a map from KB category strings to indices
	 * -- the HashMultimap<Integer,Integer> parentConstraints maps each KB category to its parents
	 * -- the HashMultimap<Integer,Integer> childConstraints maps each KB category to its children
	 * -- the HashMultimap<Integer,Integer> mutexConstraints maps each KB category to the categories which are mutually exclusive with it
	 */
	private void loadOntology() {
		
		// gather an alphabet of all the KB categories:
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		String[] labels = new String[categories.size()];
		int i=0;
		for (RTWValue category : categories) {
			labels[i++] = category.asString();
		}
		labelAlphabet = new Alphabet(labels);
		// Growth is stopped so ancestor and mutex lookups below cannot add labels; indices stay
		// 0..size-1 and match the model's label space.
		labelAlphabet.stopGrowth();
		
		// determine parent links and mutually exclusive sets
		parentConstraints = HashMultimap.create();
		childConstraints = HashMultimap.create();
		mutexConstraints = HashMultimap.create();
		for ( RTWValue cat : categories ) {
			int li = labelAlphabet.lookupIndex(cat.asString());
			Iterator<RTWValue> ait = KbUtility.getCategoryAncestorIterator(cat);
			while (ait.hasNext()) {
				int pi = labelAlphabet.lookupIndex(ait.next().asString());
				// skip if this is the same category as queried:
				if (li != pi) {
					// Parent and child maps are kept as exact inverses of each other.
					parentConstraints.put(li, pi);
					childConstraints.put(pi, li);
				}
			}

			// identify and store labels which are mutually exclusive to other labels
			for ( RTWValue mutex : KbManipulation.getValue("mutexpredicates", cat).iter()) {
				int mi = labelAlphabet.lookupIndex(mutex.asString());
				// Stored in both directions, so either category sees the other even when the KB
				// lists the pair on one side only.
				mutexConstraints.put(li, mi);
				mutexConstraints.put(mi, li);
			}
		}
	
	}
	
	
	/**
	 * Return a vector of features for this entity based on its orthography.
	 */
	private FeatureVector orthoFeatures(String entity) {
		AugmentableFeatureVector ret = new AugmentableFeatureVector(orthoAlphabet);
		// POS tags
		String toTag = entity.toLowerCase();
		// Keyed by the lowercased phrase, which is also what the tagger receives, so cached and
		// fresh tags agree. The cache persists across passes, so repeated literals skip the
		// tagger.
		String[] taggedPhrase = cache.get(toTag);
		
		if (taggedPhrase == null) {
			taggedPhrase = tagger.tag(entity.toLowerCase()).split("\\s+");
			cache.put(toTag, taggedPhrase, false);
		}
		String tags = "";
		for (String word : taggedPhrase) {
			// The greedy match strips everything through the last slash, keeping only the tag;
			// e.g. "dogs/NNS" gives "NNS".
			String tagOnly = word.replaceAll("^.*\\/", "");
			ret.add("POS=" + tagOnly, 1.0); 
			
			tags += tagOnly + "_";
		}
		// Drops the trailing "_" left by the loop; e.g. "NN_NNS_" becomes "NN_NNS". Splitting
		// never yields zero elements, so tags is never empty here.
		ret.add("FULL_POS=" + tags.substring(0, tags.length() - 1), 1.0); 
		
		String[] words = entity.split("\\s+");
		// bag-of-words
		for ( String word : words )
			ret.add("WORD="+word.toLowerCase(), 1.0);

		// first word
		if ( words.length > 1 )
			ret.add("FIRST_WORD="+words[0].toLowerCase(), 1.0);
		
		// head word
		ret.add("HEAD_WORD="+words[words.length-1].toLowerCase(), 1.0);
		
		// prefixes and suffixes
		int affixLengths[] = {2,3,4,5};
		for ( int i=0; i<words.length; ++i ) {
			// Affixes of the last word get a "HEAD_" marker as well, keeping them apart from
			// affixes of earlier words.
			String pfx = ( i==words.length-1 ) ? "HEAD_" : "";
			// all prefixes and suffixes are lower-case
			String w = words[i].toLowerCase();
			int wlen = w.length();
			for ( int j=0; j<affixLengths.length; ++j ) {
				int alen = affixLengths[j];
				// Only affixes strictly shorter than the word are added; e.g. "cat" (length 3)
				// yields just "ca" and "at".
				if ( wlen>alen ) {
					ret.add(pfx+"PREFIX="+w.substring(0,alen).intern(), 1.0);
					ret.add(pfx+"SUFFIX="+w.substring(wlen-alen,wlen).intern(), 1.0);
				}
			}
		}
		
		// word shape for each word in the phrase
		for ( int i=0; i<words.length; ++i ) {
			// Case letters are mapped before the catch-all class, so only non-alphanumerics become
			// "x"; e.g. "iPhone3" gives "aAaaaa0", and after collapsing runs, "aAa0".
			String pattern = words[i];
			pattern = pattern.replaceAll("[A-Z]", "A");
			pattern = pattern.replaceAll("[a-z]", "a");
			pattern = pattern.replaceAll("[0-9]", "0");
			pattern = pattern.replaceAll("[^A-Za-z0-9]", "x");
			ret.add("WORDSHAPE="+pattern, 1.0);
			pattern = pattern.replaceAll("A+", "A");
			pattern = pattern.replaceAll("a+", "a");
			pattern = pattern.replaceAll("0+", "0");
			pattern = pattern.replaceAll("x+", "x");
			ret.add("SHORT_WORDSHAPE="+pattern, 1.0);
		}

		// word shape for the overall phrase
		String full = entity;
		// Unlike the per-word shape, runs collapse first; e.g. "McDonald" gives "AaAa".
		full = full.replaceAll("[A-Z]+", "A");
		full = full.replaceAll("[a-z]+", "a");
		full = full.replaceAll("[0-9]+", "0");
		full = full.replaceAll("\\s+", "_");
		// Whitespace must become "_" before this step, because this class would otherwise turn
		// spaces into "x"; e.g. "New York 2" gives "Aa Aa 0", then "Aa_Aa_0".
		full = full.replaceAll("[^A-Za-z0-9_]+", "x");
		ret.add("FULL_WORDSHAPE="+full, 1.0);

		// length
		ret.add("CHAR_LENGTH", Math.log(1+entity.length()));
		ret.add("WORD_LENGTH", Math.log(1+entity.split("\\s+").length));
		
		return ret;
	}
	
	

	/**
	 * Runs this class as a tinker toy.
	 */
	public static void main( String[] args ) throws Exception {
		TinkerToyServices.runTinkerToy( new LogRegCMC(), args );
		// Ends the JVM once the run returns, even if other threads are still alive.
		System.exit(0);	
	}

}
