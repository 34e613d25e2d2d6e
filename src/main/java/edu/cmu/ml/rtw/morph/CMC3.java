package edu.cmu.ml.rtw.morph;

import cc.mallet.pipe.Noop;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Alphabet;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CVFoldIdentifier;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.morph.features.AffixPipe3;
import edu.cmu.ml.rtw.morph.features.MetaFeatures3;
import edu.cmu.ml.rtw.morph.features.MorphPipe;
import edu.cmu.ml.rtw.morph.features.PosPipe3;
import edu.cmu.ml.rtw.morph.features.WordClassPipe3;
import edu.cmu.ml.rtw.morph.features.WordPipe3;
import edu.cmu.ml.rtw.shantytoy.InstanceBase;
import edu.cmu.ml.rtw.shantytoy.InstanceGenerator;
import edu.cmu.ml.rtw.shantytoy.InstanceScorer;
import edu.cmu.ml.rtw.shantytoy.ManyToOneScorer;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.shell.classify.ShellClassifier;
import edu.cmu.ml.rtw.shell.classify.ShellLogReg;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.SimpleIterator;
import edu.cmu.ml.rtw.util.Timer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * CMC with feature pipes for learning morphological properties (ShantyToy style).
 */
@SuppressWarnings("deprecation")
public class CMC3 extends ShantyToy implements TinkerToy {
	private static final Logger log = Logger.getLogger(CMC3.class);
	private static java.util.Random rand = new java.util.Random();
	
	// The following fields are set up in tinkerToyRun
	
	int iteration;
	String dateString;
	TheoKB theoKB = new TheoKB();
	TinkerToyServices tts;
	
	/** Unique name of this TinkerToy */
	protected static String name = null;
	
	/** Directory locally containing persisted models */
	protected static String workingDir = null;

	/** Various configuration settings */
	protected Properties properties;
	
	/** Minimum # of positive examples to train a model for a category */
	protected int minPositives;
	
	/** Weight for optional L1 regularization */
	protected double l1wt;
	
	/** Weight for optional L2 regularization */
	protected double l2wt;
	
	/** If true, don't do the training phase -- just run predictions */
	protected boolean skipTrain;
	
	/** If true, don't do the predictions -- just do training and persist models */
	protected boolean skipPredict;

	/** If true, when (re)training a model, start the parameters at the most
	 *  recently persisted model.
	 */
	protected boolean startFromExistingModels;
	
	/** Ratio of negative to positive examples in training data sets */
	protected double neg2posRatio;
	
	/** Weight (as a fraction of total positive weight) for gold positive instances */
	protected double goldPosFraction;
	
	/** Weight factor for gold negative instances relative to gold positives */
	protected double goldNegWeight;
	
	/**
	 * Probability that each generated prediction instance will be skipped
	 * (useful for random sampling of the predictions)
	 */
	protected double predictionSkipProbability;
	
	/** Number of threads to use */
	protected int numThreads;
	
	/** If set, training data is filtered by this cross-validation fold (out of cvFolds) */
	protected Integer cvFold;
	
	/** See cvFold */
	protected Integer cvFolds;
	
	
	/**
	 * This list represents the sequence of
	 * objects that will process each token into feature values.
	 */
	protected List<MorphPipe> featurePipe = null;
	
	// Data structures used during training phase
	
	/** The {@link Alphabet} used in the {@link FeatureVector}s */
	protected Alphabet alphabet = null;
	
	/** Mappings from category to list of positive examples.  This list may contain duplicates. */
	protected Map<RTWValue,List<Instance>> positives = null;
	
	/** Mappings from category to list of negative examples.  This list may contain duplicates. */
	protected Map<RTWValue,List<Instance>> negatives = null;
	
	/**
	 * Mappings from category to list of gold positive examples.
	 * This list may contain duplicates.
	 */
	protected Map<RTWValue,List<Instance>> goldPositives = null;
	
	/**
	 * Mappings from category to list of gold negative examples.
	 * This list may contain duplicates.
	 */
	protected Map<RTWValue,List<Instance>> goldNegatives = null;
	
	/** Weight for each literal string: one over the number of literals of its training example. */
	protected Map<String, Double> instanceWeights = null;

	
	// Data structures that are loaded during the predication phase
	
	/** The loaded models */
	protected Map<RTWValue,ShellClassifier> classifiers = null;

	
	/** Intializes {@link #alphabet} (but leaves alphabet growth open) */
	protected synchronized void initAlphabet() {
		if(alphabet == null) {
			alphabet = new Alphabet();
		}
	}
	
	/** Initialize and populate the training data structures */
	protected synchronized void getTrainingData() {
		// Training tasks all call this. The first one loads every category while holding the lock;
		// later ones block and then return here once positives is set.
		if(positives != null) {
			return;
		}
		initAlphabet();

		// Collecting first makes the used figure reflect live data.
		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
		log.info("Reading predicate instances from the KB... (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		positives = Collections.synchronizedMap(Maps.<RTWValue,List<Instance>>newHashMap());
		negatives = Collections.synchronizedMap(Maps.<RTWValue,List<Instance>>newHashMap());
		goldPositives = Collections.synchronizedMap(Maps.<RTWValue,List<Instance>>newHashMap());
		goldNegatives = Collections.synchronizedMap(Maps.<RTWValue,List<Instance>>newHashMap());
		instanceWeights = Maps.newHashMap();
		getCategoryInstances(positives, negatives, goldPositives, goldNegatives, instanceWeights);
		System.gc();
		totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
		log.info("Done reading predicate instances (JVM Total:" + totalMemory + "MB, Used:"
				+ usedMemory + "MB)");		
	}
	
	/** Returns the predicates on which to train */
	protected Iterable<RTWValue> getPredicates() {
		return getPredicates(false, true, false);
	}
	
	/**
	 * Sets the generator and creates a list of {@link ShellScorer}s to use
	 */
	protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {
		// When a fold is configured, prediction scores gold-labelled training entities instead of
		// every promoted thing.
		if(cvFold != null) {
			generator = new CMCCVGenerator();
		} else {
			generator = new CMCGenerator();
		}
		// Each thread gets its own ShellScorer, and all are combined under one ManyToOneScorer.
		List<InstanceScorer> list = new ArrayList<InstanceScorer>(numThreads);
		for(int i = 0; i < numThreads; i++) {
			list.add(new ShellScorer());
		}
		scorers.add(new ManyToOneScorer(list));
		return properties;
	}
	
	/** Sets up the working directory; creates it if it doesn't already exist */
	private void initWorkingDir() {
		File f = new File(workingDir);
		if(!f.exists()) {
			f.mkdirs();
		}
	}
	
	/** Loads MorphologyEvaluator.properties, updates it with tts's properties, and then
	 *  sets the CMC3 instance fields with appropriate values.
	 */
	private void readCMCProperties() {
		// Read in TT-specific parameters from properties file
		properties = Properties.loadFromClassName(MorphologyEvaluator.class.getName());
		// Properties supplied by the services override the file's values. tts is null on the
		// online prediction path.
		if(tts != null) {
			properties.load(tts.getProperties());
		}
		minPositives = (Integer) properties.getPropertyIntegerValue("minPositives", 100);
		l1wt = (Double) properties.getPropertyDoubleValue("l1wt", 0.001);
		l2wt = (Double) properties.getPropertyDoubleValue("l2wt", 12.0);
		skipTrain = (Boolean) properties.getPropertyBooleanValue("skipTrain", false);
		skipPredict = (Boolean) properties.getPropertyBooleanValue("skipPredict", false);
		startFromExistingModels = (Boolean) properties.getPropertyBooleanValue("startFromExistingModels", false);
		neg2posRatio = (Double) properties.getPropertyDoubleValue("neg2posRatio", 50.0);
		goldPosFraction = (Double) properties.getPropertyDoubleValue("goldPosFraction", 0.7);
		goldNegWeight = (Double) properties.getPropertyDoubleValue("goldNegWeight", 1.2);
		predictionSkipProbability = (Double) properties.getPropertyDoubleValue("predictionSkipProbability", 0.0);
		numThreads = (Integer) properties.getPropertyIntegerValue("numThreads", 1);
		// A null cvFold means no cross-validation. When cvFold is set, cvFolds must be set too,
		// since the fold filter is built from it.
		cvFold = properties.getPropertyIntegerValue("cvFold", null);
		cvFolds = properties.getPropertyIntegerValue("cvFolds", null);
	}
	
	/** Initializes {@link #featurePipe} with the appropriate {@link MorphPipe}s */
	private void initializeFeaturePipe() {
		if(featurePipe != null) {
			return;
		}
		featurePipe = new ArrayList<MorphPipe>();
		featurePipe.add(new WordPipe3());
		featurePipe.add(new WordClassPipe3());
		featurePipe.add(new AffixPipe3());
		featurePipe.add(new PosPipe3());
		featurePipe.add(new MetaFeatures3());
	}

	/**
	 * If needed, creates the "cmcfeatures" slot, which is used to record the features associated
	 * with each model
	 */
	private void createCMCFeaturesSlot(TheoCommandOutputStream out) {
		// Only created once; later iterations find it and return.
		if(KbManipulation.doesContentExist("cmcfeatures")) {
			return;
		}
		log.info("Creating cmcFeatures slot");
		RTWPutValueCommand cmd = new RTWPutValueCommand(null, KbManipulation.getLoc("cmcfeatures"), null);
		cmd.setEntityIsLiteral(false);
		cmd.setValueIsLiteral(false);
		cmd.setSlot("nellstatic");
		cmd.setValue(new RTWStringValue("true"));
		out.write(cmd);
		cmd.setSlot("comment");
		cmd.setValue(new RTWStringValue("used by CMC to store model features for human consumption"));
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
		cmd.setSourceName("CMC");
		cmd.setSourceDate(dateString);
		cmd.setIteration(iteration);
		cmd.setComment("createCMCFeaturesSlot"); 
		cmd.setProbability(1.0);
		cmd.setNELLDefinition(true);
		out.write(cmd);
	}	
	
	/**
	 * Populates the five given data structures from the current KB.
	 * @modifies positives maps each category to a list of string-derived examples of that category 
	 * @modifies negatives maps each category to a list of string-derived examples which are
	 * known <b>not</b> to be of the category
	 * @modifies goldPositives maps each category to a list of string-derived examples of that category
	 * from the gold (non-promoted) categories
	 * @modifies goldNegatives maps each category to a list of string-derived examples known <b>not</b>
	 * to be of the category from the gold (non-promoted) categories
	 * @modifies instanceWeights maps each example literal string to the relative weight for that string
	 */
	private void getCategoryInstances(Map<RTWValue,List<Instance>> positives,
			Map<RTWValue,List<Instance>> negatives,
			Map<RTWValue,List<Instance>> goldPositives,
			Map<RTWValue,List<Instance>> goldNegatives, Map<String,Double> instanceWeights) {

		initAlphabet();
		
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		for(RTWValue category : categories) {
			positives.put(category, new ArrayList<Instance>());
			negatives.put(category, new ArrayList<Instance>());
			goldPositives.put(category, new ArrayList<Instance>());
			goldNegatives.put(category, new ArrayList<Instance>());
		}
		
		Iterator<CategoryTrainingExample> trainingDataIter = KbUtility.getCategoryTrainingDataIterator(
				categories, true, null);
		if(cvFold != null) {
			CVFoldIdentifier cvfi = new CVFoldIdentifier(cvFolds);
			trainingDataIter = cvfi.getFilteredTrainingIterator(trainingDataIter, cvFold);
		}
		while(trainingDataIter.hasNext()) {
			CategoryTrainingExample trainingInst = trainingDataIter.next();
			Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
			Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
			Collection<RTWValue> goldPos = trainingInst.getGoldPositives();
			Collection<RTWValue> goldNeg = trainingInst.getGoldNegatives();
			if(!goldPos.isEmpty() || !posCats.isEmpty() || !goldNeg.isEmpty() || !negCats.isEmpty()) {
				// Categories with a gold label are only collected as gold examples:
				negCats.removeAll(goldNeg);
				posCats.removeAll(goldPos);
				
				// Get the literal feature strings
				Collection<String> literalStrings = trainingInst.getLiterals();
				for(String literal : literalStrings) {
					FeatureVector fv = makeShellVector(literal);
					if(fv == null) {
						continue;
					}
					// The same feature vector backs both the positive and the negative instance
					Instance posInstance = new Instance(fv, 1.0, literal, null);
					Instance negInstance = new Instance(fv, 0.0, literal, null);
					
					// Collect positives:
					for(RTWValue cat : posCats) {
						if(positives.containsKey(cat)) {
							positives.get(cat).add(posInstance);
						}
					}
					
					// Collect negatives:
					for(RTWValue cat : negCats) {
						if(negatives.containsKey(cat)) {
							negatives.get(cat).add(negInstance);
						}
					}
					
					// Collect gold positives:
					for(RTWValue cat : goldPos) {
						if(goldPositives.containsKey(cat)) {
							goldPositives.get(cat).add(posInstance);
						}
					}
	
					// Collect gold negatives:
					for(RTWValue cat : goldNeg) {
						if(goldNegatives.containsKey(cat)) {
							goldNegatives.get(cat).add(negInstance);
						}
					}
	
					// Each literal of an example gets weight 1 / number of literals, so a
					// four-literal example contributes 0.25 per literal. The map is keyed by the
					// string alone, so a literal seen in several examples keeps the weight from
					// the last one read.
					instanceWeights.put(literal, 1.0 / literalStrings.size());
				}
			}
		}
	}

	/**
	 * Gets the feature representation of the given string
	 * ready to be passed to a classifier
	 */
	public FeatureVector makeShellVector(String cabinetInst) {
		try {
			AugmentableFeatureVector afv = new AugmentableFeatureVector(alphabet);
			for(MorphPipe mp : featurePipe) {
				mp.morphGen(afv, cabinetInst);
			}
			afv.numLocations();
			return afv;
		} catch(Exception e) {
			throw new RuntimeException("makeShellVector(\"" + cabinetInst + "\")", e);
		}
	}

	/**
	 * Returns a ShantyToy Instance corresponding to the given literal string with the given label
	 */
	public Instance makeShellInstance(String cabinetInst, double d) {
		try {
			FeatureVector fv = makeShellVector(cabinetInst);
			if(fv == null) {
				return null;
			}
			return new Instance(fv, d, cabinetInst, null);
		} catch(Exception e) {
			throw new RuntimeException("makeShellInstance(\"" + cabinetInst + "\", " + d + ")", e);
		}
	}

	/**
	 * Returns a ShantyToy Instance corresponding to the given set of literal strings with the given label
	 */
	public Instance makeShellInstanceFromLiterals(Collection<String> literals, double d, String name) {
		try {
			AugmentableFeatureVector afv = new AugmentableFeatureVector(alphabet);
			for(String literal : literals) {
				for(MorphPipe mp : featurePipe) {
					mp.morphGen(afv, literal);
				}
			}
			
			return new Instance(afv, d, name, null);
		} catch(Exception e) {
			throw new RuntimeException("makeShellInstance(" + literals + ", " + d + ", \"" + name + "\")", e);
		}
	}

	/**
	 * Returns a ShantyToy {@link Instance} corresponding to the given literal string with the given label
	 */
	public Instance makeShellInstanceFromLiteral(String literal, double d, String name) {
		try {
			AugmentableFeatureVector afv = new AugmentableFeatureVector(alphabet);
			for(MorphPipe mp : featurePipe) {
				mp.morphGen(afv, literal);
			}
			
			return new Instance(afv, d, name, null);
		} catch(Exception e) {
			throw new RuntimeException("makeShellInstance(" + literal + ", " + d + ", \"" + name + "\")", e);
		}
	}

	/**
	 * Returns a ShantyToy {@link Instance} corresponding to the given entity with the given label
	 */
	public Instance makeShellInstance(RTWValue entity, double d) {
		try {
			return makeShellInstanceFromLiterals(KbUtility.getLiteralStrings(entity, null), d, entity.toString());
		} catch(Exception e) {
			throw new RuntimeException("makeShellInstance(" + entity + ", " + d + ")", e);
		}
	}
	
	/**
	 * The main driver method that trains and/or applies the morphological phenomena learners
	 */
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		this.tts = tts;
		this.iteration = tts.getIteration();
		this.dateString = tts.getDateString();
		// The name is static and fixed, so the default working directory is always
		// "cmcWorkingDir".
		name = "CMC";

		Timer t = new Timer();
		t.start();
		log.info("");
		log.info("---------------- " + name + " ITERATION # " + iteration + " ----------------");
		log.info("");

		if(workingDir == null) {
			workingDir = name.toLowerCase() + "WorkingDir";
		}
		
		readCMCProperties();
		// The directory is only created when training. A prediction-only run expects models to
		// already be there.
		if(!skipTrain) {
			initWorkingDir();
		}
		theoKB.initializeTheo();		
		try {
		theoKB.useTinkerToyServices(tts);
				
		// The slot must exist before model summaries are written to it in the prediction phase.
		createCMCFeaturesSlot(tts.getTheoCommandOutputStream());
		
		initializeFeaturePipe();
		
		// Phase 1: training
		
		if(skipTrain) {
			log.info("Skipping training phase");
		} else {
			// A fresh map per training run. It also makes the later loadClassifiers call return
			// early.
			classifiers = new HashMap<RTWValue,ShellClassifier>();
			ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
			for(RTWValue predicate : getPredicates()) {
				threadPool.execute(new TrainRunnable(predicate));
			}
			threadPool.shutdown();
			try {
				// Waits without limit, polling each minute. An interrupt only logs, and execution
				// moves on to saving the alphabet.
				while(!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
					
				}
			} catch(InterruptedException e) {
				log.error("Interrupted!", e);			
			}
			// Every training task has ended (or the wait was interrupted) before this point, so
			// the saved alphabet covers every feature the models were trained on. Models are
			// mapped back through this file by string when loaded.
			saveAlphabet();
			
			// Training is the most memory-intensive phase, so we want these to be gone for the next phase
			positives = null;
			negatives = null;
			goldPositives = null;
			goldNegatives = null;
			instanceWeights = null;
		}

		// Phase 2: predictions
		if(skipPredict) {
			log.info("Skipping prediction phase");
		} else {
			loadClassifiers();
			// Stopping growth means strings seen at prediction time cannot add feature indexes
			// that no model has weights for.
			alphabet.stopGrowth();
			
			// Store the new models in the TT's working set of Theo commands
			log.info("Writing models to Theo commands file...");
			for(RTWValue predicate :classifiers.keySet()) {
				log.debug("Sorting and writing model for " + predicate + "...");
				ShellClassifier classifier = classifiers.get(predicate);
				// Modify the KB to include the features of this model
				String kbFeatures = classifier.getModelSummary();
				RTWPutValueCommand cmd = new RTWPutValueCommand(name.toLowerCase() + "Features",
						KbManipulation.getLoc(predicate), new RTWStringValue(kbFeatures),
						1.0, name, SourceProb.AgentType.LEARNER, dateString, iteration, "");
				cmd.setEntityIsLiteral(false);
				cmd.setValueIsLiteral(false);
				// The slot holds one value (nrofvalues 1), so the old summary is deleted before
				// the new one is written.
				cmd.setDeleteFirst(true);
				tts.getTheoCommandOutputStream().write(cmd);
				// Compacting comes after the summary is taken.
				classifier.compact();
			}

			log.info("Handing off to ShantyToy for predictions...");
			super.tinkerToyRun(tts);
		}
		} finally {
		theoKB.deinitializeTheo();
		}
		
		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
		log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took "
				+ t.getElapsedTimeFracHr() + " (JVM Total:" + totalMemory
				+ "MB, Used:" + usedMemory + "MB)");
	}

	/** Simple subclass of InstanceBase that builds its feature instance on demand */
	protected class ShellInstance extends InstanceBase implements edu.cmu.ml.rtw.shantytoy.Instance {
		protected Instance shellInstance;
		protected RTWValue testInstance;

		public ShellInstance(RTWValue testInstance) {
			shellInstance = null;
			this.testInstance = testInstance;
		}

		public ShellInstance(Instance inst) {
			shellInstance = inst;
			testInstance = null;
		}
		
		public String getCompoundProvenance() {
			ShellClassifier c = classifiers.get(getPredicate());
			return c.getProvenance(getShellInstance());
		}
		
		public ShellInstance makeCopy() {
			ShellInstance copy = new ShellInstance(testInstance);
			copy.shellInstance = shellInstance;
			instanceBaseCopyInto(copy);
			return copy;
		}
		
		public Instance getShellInstance() {
			// The features are built on the first request. Dropping testInstance afterwards
			// releases the entity, and a copy made later shares the built instance.
			if(shellInstance == null) {
				shellInstance = makeShellInstance(testInstance, 0.0);
				testInstance = null;
			}
			return shellInstance;
		}
	}
	
	/**
	 * Generates the instances for which we need scores (the test instances, in this case).
	 * These may or may not match the category-string instances generated for training.
	 */
	protected class CMCGenerator implements InstanceGenerator {
		protected Random random = new Random();
		
		class OurIterator extends SimpleIterator<edu.cmu.ml.rtw.shantytoy.Instance>
				implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {
			protected Iterator<RTWValue> testDataIterator;
			int instanceCount = 0;
			
			public OurIterator(Iterator<RTWValue> iterator) {
				testDataIterator = iterator;
				primeSimpleIterator();
			}
			
			public edu.cmu.ml.rtw.shantytoy.Instance getNext() {
				while(testDataIterator.hasNext()) {
					RTWValue nextTestInstance = testDataIterator.next();
					// Each entity is dropped with this probability, so 0.9 keeps about a tenth of
					// them. A value of 0 skips the random draw entirely.
					if(predictionSkipProbability > 0 && random.nextDouble() < predictionSkipProbability) {
						continue;
					}
					ShellInstance si = new ShellInstance(nextTestInstance);
					si.setEnt1(nextTestInstance);
					instanceCount++;
					if(instanceCount % 10000 == 0) {
						long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
						long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
						log.info("Generated " + (instanceCount / 1000) + "k instances for prediction..."
								+ " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
					}
					return(si);
				}
				return(null);
			}
			
		}
		
		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
			public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				return(new OurIterator(KbUtility.getExhaustiveCategoryInstanceIterator(
						KbManipulation.gpe("everypromotedthing"), true)));
			}
		}

		public void initializeGenerator() {
			
		}
		
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> generateInstances() {
			return(new OurIterable());
		}
	}
	
	/**
	 * Generates the instances for which we need scores when cross-validating: the training
	 * examples that carry gold labels.
	 */
	protected class CMCCVGenerator implements InstanceGenerator {
		
		class OurIterator extends SimpleIterator<edu.cmu.ml.rtw.shantytoy.Instance>
				implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {
			protected Iterator<CategoryTrainingExample> trainingDataIterator;
			int instanceCount = 0;
			
			public OurIterator(Iterator<CategoryTrainingExample> iterator) {
				trainingDataIterator = iterator;
				primeSimpleIterator();
			}
			
			public edu.cmu.ml.rtw.shantytoy.Instance getNext() {
				while(trainingDataIterator.hasNext()) {
					CategoryTrainingExample trainingInst = trainingDataIterator.next();
					// Only examples carrying at least one gold label are scored.
					if(trainingInst.getGoldPositives().isEmpty() && trainingInst.getGoldNegatives().isEmpty()) {
						continue;
					}
					ShellInstance si = new ShellInstance(trainingInst.getEntity());
					si.setEnt1(trainingInst.getEntity());
					instanceCount++;
					if(instanceCount % 10000 == 0) {
						long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
						long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
						log.info("Generated " + (instanceCount / 1000) + "k instances for prediction..."
								+ " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
					}
					return(si);
				}
				return(null);
			}
			
		}
		
		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
			public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				return(new OurIterator(KbUtility.getCategoryTrainingDataIterator(
						KbUtility.getTokenCategories(true), true, null)));
			}
		}

		public void initializeGenerator() {
			
		}
		
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> generateInstances() {
			return(new OurIterable());
		}
	}
	
	/**
	 * Generates and applies the models to the predication instances.
	 * 
	 * This is a non-trivial scorer in that it wraps another iterable, applies
	 * some models to those instances, and generates new instances based on
	 * those models.
	 */
	protected class ShellScorer implements InstanceScorer {
				
		class OurIterator implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {
			protected Iterator<edu.cmu.ml.rtw.shantytoy.Instance> inputIterator;
			protected Iterator<RTWValue> predicateIterator = null;
			protected ShellInstance currentInstance = null;
			
			protected void classify(ShellInstance i) {
				Instance shellToyInstance = i.getShellInstance();
				if(shellToyInstance == null) {
					i.setScore(Double.NaN);
				} else {
					ShellClassifier c = classifiers.get(i.getPredicate());
					i.setScore(c.classify(shellToyInstance));
				}
			}
						
			public OurIterator(Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator) {
				inputIterator = iterator;
			}
			
			public boolean hasNext() {
				return(inputIterator.hasNext() ||
						((predicateIterator != null) && predicateIterator.hasNext()));
			}
			
			public edu.cmu.ml.rtw.shantytoy.Instance next() throws NoSuchElementException {
				ShellInstance si;
				if(predicateIterator == null || !predicateIterator.hasNext()) {
					// Each input instance is expanded into one output per loaded model. For
					// example, 3 entities with 5 models yield 15 scored instances. The cast
					// requires the generator to yield ShellInstances.
					currentInstance = (ShellInstance) inputIterator.next();
					predicateIterator = classifiers.keySet().iterator();
					// With no models, the input is drained and a single placeholder with a null
					// entity is returned, after which hasNext is false.
					if(!predicateIterator.hasNext()) {
						log.warn("No models loaded");
						while(inputIterator.hasNext()) {
							inputIterator.next();
						}
						return(new ShellInstance((RTWValue) null));
					}
				}
				// All per-model copies share one feature instance, so each entity's features are
				// built only once.
				si = new ShellInstance(currentInstance.getShellInstance());
				si.setEnt1(currentInstance.getEnt1());
				si.setPredicate(predicateIterator.next());
				classify(si);
				return(si);
			}
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
						
		}
		
		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
			Iterable<edu.cmu.ml.rtw.shantytoy.Instance> inputIterable;
			
			public OurIterable(Iterable<edu.cmu.ml.rtw.shantytoy.Instance> inputIterable) {
				this.inputIterable = inputIterable;
			}
			
			public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				return(new OurIterator(inputIterable.iterator()));
			}
		}
		
		/**
		 * Every scorer calls this, but loadClassifiers is synchronized and returns early once the
		 * models are loaded, so they are read only once.
		 */
		public void initializeScorer() {
			loadClassifiers();
		}
		
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> scoreInstances(Iterable<edu.cmu.ml.rtw.shantytoy.Instance> instances) {
			return new OurIterable(instances);
		}
	}
	
	/** Trains the classifier for the given predicate and stores it in {@link #classifiers} */
	public class TrainRunnable implements Runnable {
		protected RTWValue predicate;

		public TrainRunnable(RTWValue predicate) {
			this.predicate = predicate;
		}
		
		public void run() {
			ShellClassifier classifier = train(predicate);
			synchronized(classifiers) {
				classifiers.put(predicate, classifier);
			}
		}
	}
	
	/** Trains the classifier for the given predicate */
	private ShellClassifier train(RTWValue predicate) {
		try {
			Timer ct = new Timer();
			ct.start();
			long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
			log.info(predicate + ":\tSetting up traiing instances..." + " (JVM Total:" + totalMemory
					+ "MB, Used:" + usedMemory + "MB)");
			
			initAlphabet();
			
			Pipe shellPipe = new SerialPipes(new Pipe[] { new Noop() });
			shellPipe.setDataAlphabet(alphabet);
			InstanceList trainData = new InstanceList(shellPipe);

			getTrainingData();
						
			List<Instance> positiveSet = positives.get(predicate);
			List<Instance> negativeSet = negatives.get(predicate);
			List<Instance> goldPositiveSet = goldPositives.get(predicate);
			List<Instance> goldNegativeSet = goldNegatives.get(predicate);
			
			int posCount = 0;
			int negCount = 0;
			int goldPosCount = 0;
			int goldNegCount = 0;

			// Subsample negative instances for balanced training data:
			log.info(predicate + ":\t#goldPos=" + goldPositiveSet.size() + "\t#pos=" + positiveSet.size()
					+ "\t#goldNeg=" + goldNegativeSet.size() + "\t#neg=" + negativeSet.size());
			// The negative budget is the total positives times neg2posRatio, minus the gold
			// negatives that are always kept. For example, (200 + 100) * 50 = 15000, minus 500
			// gold negatives, leaves 14500 ordinary negatives. The cast truncates, and a negative
			// result is clamped to zero below.
			int numToKeep = (int) (((double) positiveSet.size() + goldPositiveSet.size()) * neg2posRatio) - goldNegativeSet.size();
			if(numToKeep < 0) {
				numToKeep = 0;
			}
			int numConsidered = 0;
			ArrayList<Instance> sampledNegs = new ArrayList<Instance>(numToKeep);
			for(Instance instance : negativeSet) {
				numConsidered++;
				// Reservoir sampling: the first numToKeep negatives fill the sample, then the nth
				// one replaces a random slot with probability numToKeep/n, so every negative is
				// equally likely to be kept. For example, with numToKeep 1000 and 4000 negatives,
				// each one survives with probability 0.25. When numToKeep is 0 both tests fail, so
				// nextInt is never called with 0 and nothing is kept.
				if(sampledNegs.size() < numToKeep) {
					sampledNegs.add(instance);
				} else if(rand.nextFloat() < (float) numToKeep / numConsidered) {
					int loser = rand.nextInt(sampledNegs.size());
					sampledNegs.set(loser, instance);
				}
			}
			
			// Determine the weight to use for gold positives and the (optionally) greater
			// weight for gold negatives
			int totalPos = goldPositiveSet.size() + positiveSet.size();
			// The weight scales gold positives up until they reach goldPosFraction of the positive
			// weight. For example, 100 gold out of 400 positives gives 0.25, so the weight is 0.7
			// / 0.25 = 2.8, and gold negatives get 2.8 * 1.2 = 3.36. It is never scaled down, so
			// it stays 1 when gold already makes up enough. With no positives at all, the fraction
			// is NaN, the comparison fails, and the weight stays 1.
			double goldPosFrac = (double) goldPositiveSet.size() / totalPos;
			double newGoldPosWeight = 1;
			if(goldPosFraction > goldPosFrac) {
				newGoldPosWeight = goldPosFraction / goldPosFrac;
			}
			// No gold positives but some ordinary ones gives a fraction of 0, so the division
			// yields infinity. That case falls back to 10.
			if(Double.isInfinite(newGoldPosWeight) || Double.isNaN(newGoldPosWeight)) {
				log.warn("Gold positive weight is NaN or infinite!  No gold positives?  Using a default value.");
				newGoldPosWeight = 10.0;
			}
			double newGoldNegWeight = newGoldPosWeight * goldNegWeight;
			
			log.info(predicate + ":" + "\tgold+ weight=" + newGoldPosWeight + "\tgold- weight="
					+ newGoldNegWeight + "\tkept " + sampledNegs.size() + " gold-");		

			// Place the respective class instances into the data set to be used for
			// training:

			log.info(predicate + ":\tPumping training instances for through pipe...");
			for(Instance instance : positiveSet) {
				trainData.addThruPipe(instance);
				// The instance name is its literal, so this looks up the 1 / number-of-literals
				// weight.
				trainData.setInstanceWeight(instance, instanceWeights.get(instance.getName()));
				posCount++;
			}
			// Each category's lists are used by exactly one training task. Removing them once they
			// have been pumped lets that memory be reclaimed while other categories train.
			positives.remove(predicate);
			for(Instance instance : goldPositiveSet) {
				trainData.addThruPipe(instance);
				trainData.setInstanceWeight(instance, instanceWeights.get(instance.getName())
						* newGoldPosWeight);
				goldPosCount++;
			}
			goldPositives.remove(predicate);
			for(Instance instance : goldNegativeSet) {
				trainData.addThruPipe(instance);
				trainData.setInstanceWeight(instance, instanceWeights.get(instance.getName())
						* newGoldNegWeight);
				goldNegCount++;
			}
			goldNegatives.remove(predicate);
			for(Instance instance : sampledNegs) {
				trainData.addThruPipe(instance);
				trainData.setInstanceWeight(instance, instanceWeights.get(instance.getName()));
				negCount++;
			}	
			negatives.remove(predicate);

			log.info(predicate + ":\t" + goldPosCount + " gold+, " + posCount + " + ,"
					+ " " + goldNegCount + " gold-, " + negCount + " - in training set ("
					+ String.format("%.1f", 100.0 * (goldPosCount + posCount) / trainData.size())
					+ "% +)");

			// This file name pattern must match the one loadClassifiers looks for.
			File modelFile = new File(workingDir + "/" + predicate.asString() + ".model");
			ShellLogReg classifier = new ShellLogReg(alphabet);
			boolean emptyModel = false;
			// Only non-gold positives count toward minPositives. Below that, the classifier is
			// still returned and stored in classifiers, but it is untrained and no file is written
			// for it.
			if(posCount < minPositives) {
				emptyModel = true;
				log.warn(predicate + ":\tSkipping training: not enough positive examples (need " + minPositives + ", have " + posCount + ").");
			} else { // train and save model
				totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
				usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
				log.info(predicate + ":\tTraining " + name + "..." + " (JVM Total:" + totalMemory
						+ "MB, Used:" + usedMemory + "MB)");
				// If reading the old model fails, training falls back to a fresh classifier
				// instead of aborting the category.
				if(startFromExistingModels && modelFile.isFile()) {
					log.info(predicate + ":\tInitializing classifier from file " + modelFile);				
					try {
						classifier.readModelFromFile(modelFile);
					} catch(Exception e) {
						log.warn("Not initializing from model in " + modelFile + " due to exception", e);
						classifier = new ShellLogReg(alphabet);
					}
				}
				log.info(predicate + ":\tAlphabet size is " + alphabet.size());			
				// A negative weight leaves the classifier's own setting untouched.
				if(l1wt >= 0.0) classifier.setL1wt(l1wt);
				if(l2wt >= 0.0) classifier.setL2wt(l2wt);
				classifier.train(trainData);
				
				totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
				usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
				log.info(predicate + ":\tMODEL SUMMARY:\t" + classifier.getModelSummary() + " (JVM Total:"
						+ totalMemory + "MB, Used:" + usedMemory + "MB)");
			}
			log.info(predicate + ":\tTraining took " + ct.getElapsedTimeFracHr());
			if(emptyModel) {
				// Deleting any earlier model file keeps a later loadClassifiers from picking up a
				// model for a category that no longer qualifies.
				modelFile.delete();
			} else {
				log.info(predicate + ":\tWriting model...");
				classifier.writeModelToFile(modelFile);
				log.info(predicate + ":\tDone writing model");
			}
			classifier.compact();
			return(classifier);
		} catch(Exception e) {
			throw new RuntimeException("train(" + predicate + ")", e);
		}
	}
	
	/**
	 * Persists the alphabet to disk so it can be re-used when actually scoring new
	 * instances.  The serialization format is a text file where the first line
	 * contains the number of lines that follow, each one the string of one element,
	 * with the index along the first line equal to the element's index in the alphabet.
	 */
	protected void saveAlphabet() {
		File alphabetFile = new File(workingDir + "/alphabet");
		FileWriter fw = null;
		try {
			initAlphabet();
			fw = new FileWriter(alphabetFile);
			// The first line holds the count, and line i+1 holds the string at index i.
			// getAlphabetMap reads this layout back.
			fw.write(alphabet.size() + "\n");
			for(int i = 0; i < alphabet.size(); i++) {
				fw.write(alphabet.lookupObject(i) + "\n");
			}
			fw.close();
		} catch(Exception e) {
			throw new RuntimeException("Saving alphabet to " + alphabetFile, e);
		} finally {
			if(fw != null) {
				try {
					fw.close();
				} catch(Exception e) {
				}
			}
		}

	}
	
	/**
	 * Reads any persisted alphabet from disk and returns a mapping from the element
	 * indexes on disk to the that at the same index in the local alphabet.  Returns
	 * null if no alphabet is found.  If no local alphabet exists, a new alphabet is
	 * created, populated, and the alphabet data member.
	 */
	protected int[] getAlphabetMap() {
		File alphabetFile = new File(workingDir + "/alphabet");
		BufferedReader br = null;
		try {
			if(!alphabetFile.isFile()) {
				return null;
			}
			log.info("Loading model alphabet from " + alphabetFile);

			boolean growAlphabet = false;
			if(alphabet == null) {
				log.debug("No alphabet loaded.  Will buid alphabet from " + alphabetFile);
				alphabet = new Alphabet();
				growAlphabet = true;
			}			
			
			br = new BufferedReader(new FileReader(alphabetFile));
			String line = br.readLine();
			if(line == null) {
				throw new RuntimeException(alphabetFile + " is empty.  Any saved models are potentially unusable.");
			}
			// A non-numeric header fails here and is rethrown wrapped with the file name.
			int numElements = Integer.parseInt(line);
			int[] map = new int[numElements];
			for(int i = 0; i < numElements; ++i) {
				line = br.readLine();
				if(line == null) {
					throw new RuntimeException(alphabetFile + " truncated at element " + i);
				}
				// map[i] is the local index of the i-th string on disk. For example, if disk line
				// 3 holds a feature now at local index 17, then map[3] = 17. When an alphabet
				// already exists it is not grown, and strings it lacks map to -1.
				map[i] = alphabet.lookupIndex(line, growAlphabet);
			}
			br.close();
			return map;
		} catch(Exception e) {
			throw new RuntimeException("getAlphabetMap() using " + alphabetFile, e);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Basic Runnable that just calls {@link CMC3#loadClassifier(ShellClassifier, RTWValue, File, int[])}
	 */
	protected class LoadClassifierRunnable implements Runnable {
		protected ShellClassifier classifier;
		protected RTWValue predicate;
		protected File modelFile;
		protected int[] alphabetMap;
		
		public LoadClassifierRunnable(ShellClassifier classifier, RTWValue predicate,
				File modelFile, int[] alphabetMap) {
			this.classifier = classifier;
			this.predicate = predicate;
			this.modelFile = modelFile;
			this.alphabetMap = alphabetMap;
		}
		
		public void run() {
			loadClassifier(classifier, predicate, modelFile, alphabetMap);
		}
		
	}

	/**
	 * Loads modelFile into classifier, which is for predicate
	 */
	protected void loadClassifier(ShellClassifier classifier, RTWValue predicate, File modelFile, int[] alphabetMap) {
		log.debug("Reading model for " + predicate + " from " + modelFile);
		classifier.readModelFromFile(modelFile, alphabetMap);
		classifier.compact();
	}
	
	/** Loads all the classifiers that will be used for scoring into {@link #classifiers} */
	protected synchronized void loadClassifiers() {
		try {
			// In a run that just trained, classifiers is already filled in memory, so the model
			// files are not reread. Untrained categories are therefore present here even though
			// they have no file.
			if(classifiers != null) {
				return;
			}
			// The alphabet map has to exist before any model is read, because models are remapped
			// through it. With no alphabet file there are no models to predict with, so loading fails.
			int[] alphabetMap = getAlphabetMap();
			if(alphabetMap == null) {
				throw new RuntimeException("No saved model alphabet found in " + workingDir + ".  Not loading any models.");
			}
			long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
			log.info("Loading trained models from " + workingDir + "..." + " (JVM Total:"
					+ totalMemory + "MB, Used:" + usedMemory + "MB)");
	
			classifiers = new HashMap<RTWValue,ShellClassifier>();
			
			ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
			for(RTWValue predicate : getPredicates()) {
				File modelFile = new File(workingDir + "/" + predicate.asString() + ".model");
				if(modelFile.isFile()) {
					// The classifier enters the map before its file is read. The wait below keeps
					// anything from using it until every load has finished.
					ShellClassifier classifier = new ShellLogReg(alphabet, false);
					classifiers.put(predicate, classifier);
					threadPool.submit(new LoadClassifierRunnable(classifier, predicate, modelFile, alphabetMap));
				} else {
					log.warn("No trained model for " + predicate + ".  Was expecting " + modelFile);					
				}
			}
			threadPool.shutdown();
			while(!threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
				
			}
			
			totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
			usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L);
			log.info("Done loading models (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		} catch(Exception e) {
			throw new RuntimeException("loadClassifiers()", e);
		}
	}

	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new CMC3(), args);
		System.exit(0);
	}

	public void initializeForOnlinePredictions(String modelDir) {
		try {
			readCMCProperties();
			// Set after reading properties so modelDir decides where models and the alphabet are
			// read from.
			workingDir = modelDir;
			initializeFeaturePipe();
			loadClassifiers();
			alphabet.stopGrowth();
		} catch(Exception e) {
			throw new RuntimeException("initializeForOnlinePredictions(\"" + modelDir + "\")", e);
		}
	}

	public edu.cmu.ml.rtw.shantytoy.Instance onlinePredict(Collection<String> literals, RTWValue predicate) {
		try {
			ShellClassifier c = classifiers.get(predicate);
			if(c == null) {
				// An unknown or unloaded predicate yields an empty instance rather than an
				// exception.
				return(new SimpleInstance());
			}
			// Features from all the literals are accumulated into a single vector.
			Instance shellToyInstance = makeShellInstanceFromLiterals(literals, 1, "onlineInstance");
			ShellInstance instance = new ShellInstance(shellToyInstance);
			instance.setPredicate(predicate);
			instance.setScore(c.classify(shellToyInstance));
			return(instance);		
		} catch(Exception e) {
			throw new RuntimeException("onlinePredict(" + literals + ", " + predicate + ")", e);
		}
	}

	public edu.cmu.ml.rtw.shantytoy.Instance onlinePredict(String literal, RTWValue predicate) {
		try {
			ShellClassifier c = classifiers.get(predicate);
			if(c == null) {
				return(new SimpleInstance());
			}
			Instance shellToyInstance = makeShellInstanceFromLiteral(literal, 1, "onlineInstance");
			ShellInstance instance = new ShellInstance(shellToyInstance);
			instance.setPredicate(predicate);
			instance.setScore(c.classify(shellToyInstance));
			return(instance);		
		} catch(Exception e) {
			throw new RuntimeException("onlinePredict(" + literal + ", " + predicate + ")", e);
		}
	}

}
