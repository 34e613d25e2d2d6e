package edu.cmu.ml.rtw.shell;

import cc.mallet.pipe.Noop;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CVFoldIdentifier;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.shantytoy.InstanceBase;
import edu.cmu.ml.rtw.shantytoy.InstanceGenerator;
import edu.cmu.ml.rtw.shantytoy.InstanceScorer;
import edu.cmu.ml.rtw.shantytoy.ManyToOneScorer;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shell.classify.ShellClassifier;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.SimpleIterator;
import edu.cmu.ml.rtw.util.Timer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A TinkerToy that plugs into the ShantyToy framework, using any desired external classifier with bag of nWords BoW features.
 */
public abstract class ShellToy extends ShantyToy implements TinkerToy {

	/**
	 * Cabinet key whose value lists every feature name in index order. Every other key in the
	 * cabinet is an instance, so generators and scorers skip this one.
	 */
	public static final String ALPHABET_KEY = "##ALPHABET##";

	/**
	 * Values for keyTypeFlag. With KEY_LITERAL, instances are keyed by an entity's literal strings
	 * and each literal gets a share of the entity's weight. With KEY_TOKEN, instances are keyed by
	 * the entity token with weight 1.
	 */
	public static final int KEY_LITERAL = 0;

	public static final int KEY_TOKEN = 1;

	public static final int KEY_CONCEPT = 2;

	private static Logger log = Logger.getLogger(ShellToy.class);
	
	/** The current iteration of the tinker toy. */
	private int iteration;

	/** The date for this iteration. */
	private String dateString;

	/** The Theo knowledge base. */
	private TheoKB theoKB = new TheoKB();

	/** Services for interacting with the tinker toy. */
	private TinkerToyServices tts;

	/** Name of this tinkertoy. */
	protected static String name = null;

	/** Working directory for this tinkertoy; defaults to the lower-cased name followed by "WorkingDir". */
	protected static String workingDir = null;

	/** Properties */
	protected Properties properties;

	/** Minimum number of positive instances to train a model. */
	protected int minPositives;

	/** Minimum score to display a prediction. */
	protected double minScore;

	/*
	 * path to feature cabinet
	 */
	protected String pathToFeatureCabinet;

	/**
	 * Prefix for per-predicate files: train writes "<prefix><predicate>.txt",
	 * reloadTrainingExamples reads it back, and the scorer appends to
	 * "<prefix><predicate>.acc.txt".
	 */
	private String pathToTrainingExamples;
	
	/**
	 * Path of a file with one noun phrase per line. getCategoryInstances2 keeps only training
	 * names that appear in it.
	 */
	private String commonNouns;
	
	/**
	 * Prefix for the held-out test files "<prefix><category>.txt" that getCategoryInstances2
	 * writes.
	 */
	private String pathToTestExamples;
	
	/**
	 * Either KEY_LITERAL or KEY_TOKEN once readShellToyProperties has run. It decides how KB
	 * examples and cabinet keys map to instance names.
	 */
	protected int keyTypeFlag;

	/** set relationFlag to true if a relation needs to be modeled, false otherwise **/
	protected boolean relationFlag;

	/** Skip training phase and/or predictions. */
	protected boolean skipTrain, skipPredict;

	/** Negative to positive instance ratio */
	protected int neg2posRatio;

	/** Positive instance repetition factor */
	protected int positiveRepFactor;

	/* If present, train only for these categories */
	protected Set<RTWValue> setOfCategoriesToTrainFor;

	/* Number of threads to use */
	protected int numThreads;

	/* Whether to give the feature cabinet a large access hint */
	protected boolean useLargeAccessHints;

	/* The CV fold to hold out */
	protected Integer cvFold;

	/* The number of CV folds */
	protected Integer cvFolds;

	/**
	 * Built lazily by initAlphabet from the cabinet's ALPHABET_KEY list. Every FeatureVector made
	 * here shares it, so its indices must match the ones stored in the cabinet.
	 */
	protected Alphabet alphabet = null;

	/**
	 * Per-predicate counts of correct and total scores on training examples. The scorer threads
	 * update them, and reloadTrainingExamples replaces the whole map before prediction.
	 */
	protected Map<RTWValue, TrainingAccuracyStats> trainingAccuracies;

	// handy reference to the data store
	protected static StoreMap<String, RTWListValue> shellFeatureCabinet = new TCHStoreMap();

	/** Instances and their weights * */
	protected Map<RTWValue, List<Instance>> positives = null;
	/**
	 * Map from predicate to label-0 instances sampled by train. train removes each predicate's
	 * entry once that predicate is done, to free memory.
	 */
	protected Map<RTWValue, List<Instance>> negatives = null; // for all predicates
	protected Map<RTWValue, List<Instance>> alwaysNegatives = null;
	/**
	 * Weight per instance name, read back in train for every instance added to the training list.
	 * A name produced by several entities keeps the weight written last.
	 */
	protected Map<String, Double> instanceWeights = null;

	// Sets of positive, negative and always negative training instances
	protected Map<RTWValue, Set<String>> posTrainSet;
	/**
	 * Filled from the training-example files so the scorer can tell which keys were used to train
	 * each predicate.
	 */
	protected Map<RTWValue, Set<String>> negTrainSet;
	protected Map<RTWValue, Set<String>> alwaysNegTrainSet;
	
	/** Models **/
	protected Map<RTWValue, ShellClassifier> classifiers = null;

	/** Subclasses implement this to set initial values of properties that control your classifier. */
	protected abstract void initProperties();

	/** Subclasses implement this to create the classifier that plugs in to this TinkerToy. */
	protected abstract ShellClassifier makeClassifier();

	/**
	 * Subclasses implement this to return a unique name for this classifier, such as "WekaToy". This name is
	 * used as a basename for saved models/files/progress, so use a file-safe name.
	 */
	public abstract String getName();

	/**
	 * Synchronized with a null check, so concurrent training threads load the alphabet exactly
	 * once. The feature cabinet must already be open, and it must hold the ALPHABET_KEY entry; a
	 * missing list would fail on iteration.
	 */
	protected synchronized void initAlphabet() {
		if (alphabet != null)
			return;

		// Figures are in MB; used memory is the total minus the free memory.
		long mem = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Loading alphabet... (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");

		alphabet = new Alphabet();
		RTWListValue rtwDict = shellFeatureCabinet.get(ALPHABET_KEY);
		// Alphabet.lookupIndex adds each new string at the next index, so position i in the stored
		// list becomes index i. This matches the order ShellConverter wrote the names in.
		for (RTWValue val : rtwDict)
			alphabet.lookupIndex(val.toString());

		mem = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Alphabet size:" + alphabet.size());
		log.info("Done loading alphabet (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
	}

	/**
	 * Synchronized and guarded by positives, so the first training thread loads the data for all
	 * predicates while the others wait and then reuse it. tinkerToyRun nulls positives after
	 * training, so a later call would rebuild everything.
	 */
	protected synchronized void getTrainingData() {
		if (positives != null)
			return;

		initAlphabet();
		// Logs half the vector-length threshold makeShellVector2 applies. For example, with 50,000
		// features this is (50*2+1)/2 = 50.
		log.info("Size for pruning noun phrases: "+(((alphabet.size()/1000)*2)+1)/2);
		System.gc();
		long mem = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Reading predicate instances from the KB... (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");

		// Build training data
		positives = Collections.synchronizedMap(new HashMap<RTWValue, List<Instance>>());
		// Synchronized because training threads remove their own predicate's entries concurrently.
		negatives = Collections.synchronizedMap(new HashMap<RTWValue, List<Instance>>());
		alwaysNegatives = Collections.synchronizedMap(new HashMap<RTWValue, List<Instance>>());
		instanceWeights = Maps.newHashMap();

		// The access hint exists only on TCHStoreMap, hence the cast.
		if(useLargeAccessHints)
			((TCHStoreMap)shellFeatureCabinet).giveLargeAccessHint();

		// A single relationFlag picks between relation and category examples. The category path
		// used here is getCategoryInstances1.
		if(relationFlag)
			getRelationInstances(positives, negatives, alwaysNegatives, instanceWeights);
		else
			getCategoryInstances1(positives, negatives, alwaysNegatives, instanceWeights);

		System.gc();
		mem = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Done reading predicate instances (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
	}

	/**
	 * An explicit "categories" list wins over the KB lookup even when relationFlag is set.
	 * Otherwise the flags ask for token predicates only when keyed by tokens, and for either
	 * categories or relations.
	 */
	@Override
	protected Iterable<RTWValue> getPredicates() {
		if (setOfCategoriesToTrainFor == null)
			return getPredicates(keyTypeFlag == KEY_TOKEN, !relationFlag, relationFlag);
		return setOfCategoriesToTrainFor;
	}
	
	/** Set up the instance generator and one scorer per thread. */
	@Override
	protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {
		// One generator feeds a ManyToOneScorer holding numThreads ShellScorers. Each scorer calls
		// loadClassifiers, which is synchronized and builds the shared map only once.
		generator = new ShellGenerator();
		List<InstanceScorer> l = new ArrayList<InstanceScorer>(numThreads); 
        for (int i = 0; i < numThreads; i++)
        	l.add(new ShellScorer());
		scorers.add(new ManyToOneScorer(l));
		return properties;
	}

	/** Make ShellToy work dir. */
	private void initWorkingDir() {
		// Creates the directory and any missing parents. The result of mkdirs is not checked.
		File f = new File(workingDir);
		if (!f.exists())
			f.mkdirs();
	}
	
	/** Read ShantyToy and subclass property files, save the essential ones. */
	private void readShellToyProperties() {

		// initProperties must create the properties object first. Values from the services then
		// override the subclass defaults.
		initProperties();

		if (tts != null) {
			properties.load(tts.getProperties());
		}

		// Each default below applies only when its key is absent.
		minPositives = properties.getPropertyIntegerValue("minPositives", 10);
		minScore = properties.getPropertyDoubleValue("minScore", 0.5);
		pathToFeatureCabinet = properties.getProperty("pathToFeatureCabinet");
		pathToTrainingExamples = properties.getProperty("pathToTrainingExamples");
		pathToTestExamples = properties.getProperty("pathToTestExamples");
		commonNouns = properties.getProperty("commonNouns");
		skipTrain = properties.getPropertyBooleanValue("skipTrain", false);
		skipPredict = properties.getPropertyBooleanValue("skipPredict", false);
		relationFlag = properties.getPropertyBooleanValue("relationFlag", false);
		neg2posRatio = properties.getPropertyIntegerValue("neg2posRatio", 30);
		positiveRepFactor = properties.getPropertyIntegerValue("positiveRepFactor", 1);
		numThreads = properties.getPropertyIntegerValue("numThreads", 1);
		useLargeAccessHints = properties.getPropertyBooleanValue("useLargeAccessHints", false);
		// A null cvFold disables fold filtering in getCategoryInstances1. When cvFold is set,
		// cvFolds must be set too.
		cvFold = properties.getPropertyIntegerValue("cvFold", null);
		cvFolds = properties.getPropertyIntegerValue("cvFolds", null);
		
		// The "categories" property has no default and must be present. The literal text "null"
		// means train all KB predicates; otherwise it is a comma-separated list, each name turned
		// into a KB value via gpe.
		String setOfCategories = properties.getProperty("categories");
		if (setOfCategories.equals("null"))
			setOfCategoriesToTrainFor = null;
		else {
			String[] categories = setOfCategories.split(",");
			setOfCategoriesToTrainFor = new HashSet<RTWValue>();
			for (String category : categories)
				setOfCategoriesToTrainFor.add(KbManipulation.gpe(category));
		}

		// Anything other than "KEY_TOKEN", including "KEY_CONCEPT", becomes KEY_LITERAL.
		String tmpKTF = properties.getProperty("keyTypeFlag", "KEY_LITERAL");
		if (tmpKTF.equals("KEY_TOKEN"))
			keyTypeFlag = KEY_TOKEN;
		else
			keyTypeFlag = KEY_LITERAL;
	}

	/**
	 * Writes the slot definition for the model-summary slot only when the KB lacks it. One command
	 * object is reused, with its slot and value changed before each write. Only the final write
	 * also carries source, date, iteration, probability and the NELL-definition flag.
	 */
	private void createShellFeaturesSlot(TheoCommandOutputStream out) {

		if (!KbManipulation.doesContentExist(name.toLowerCase() + "Features")) {

			log.info("Creating " + name.toLowerCase() + "Features slot");

			// Slot and value start as null; each write below sets them.
			RTWPutValueCommand cmd = new RTWPutValueCommand(null, KbManipulation.getLoc(name.toLowerCase() + "features"), null);
			cmd.setEntityIsLiteral(false);
			cmd.setValueIsLiteral(false);

			cmd.setSlot("nellstatic");
			cmd.setValue(new RTWStringValue("true"));
			out.write(cmd);

			cmd.setSlot("comment");
			cmd.setValue(new RTWStringValue("used by " + name + " to store model features for human consumption"));
			out.write(cmd);

			cmd.setSlot("nrofvalues");
			cmd.setValue(new RTWIntegerValue(1));
			out.write(cmd);

			cmd.setSlot("domain");
			cmd.setValue(new RTWStringValue("slot"));
			out.write(cmd);

			cmd.setSlot("range");
			cmd.setValue(new RTWStringValue("string"));
			out.write(cmd);

			cmd.setSlot("generalizations");
			cmd.setValue(new RTWStringValue("slot"));
			cmd.setSourceName(name);
			cmd.setSourceDate(dateString);
			cmd.setIteration(iteration);
			cmd.setComment("create" + name.toLowerCase() + "FeaturesSlot");
			cmd.setProbability(1.0);
			cmd.setNELLDefinition(true);
			out.write(cmd);
		}
	}

	/**
	 * Category data path that also splits off test data. It first gathers names per category and
	 * label into sets, keeping only names listed in the commonNouns file. It then moves about 30%
	 * of each label's names into a test file. The remaining names become instances built from
	 * makeShellVector2 vectors.
	 */
	private void getCategoryInstances2(Map<RTWValue, List<Instance>> trainingPositives, 
									   Map<RTWValue, List<Instance>> trainingNegatives,
									   Map<RTWValue, List<Instance>> trainingAlwaysNegatives,
									   Map<String, Double> instanceWeights, String commonNouns) {

		initAlphabet();
		Set<RTWValue> categories;
		if (setOfCategoriesToTrainFor == null)
			categories = KbUtility.getTokenCategories(true);
		else
			categories = setOfCategoriesToTrainFor;

		Map<RTWValue, Set<String>> tpositives = new HashMap<RTWValue, Set<String>>();
		Map<RTWValue, Set<String>> tnegatives = new HashMap<RTWValue, Set<String>>();
		Map<RTWValue, Set<String>> talwaysNegatives = new HashMap<RTWValue, Set<String>>();

		for (RTWValue category : categories) {
			tpositives.put(category, new HashSet<String>());
			tnegatives.put(category, new HashSet<String>());
			talwaysNegatives.put(category, new HashSet<String>());
		}

		// True for both supported key types, so the iterator always supplies tokens.
		boolean useTokens = keyTypeFlag == KEY_TOKEN || keyTypeFlag == KEY_LITERAL;
		Iterator<CategoryTrainingExample> trainingDataIter = KbUtility.getCategoryTrainingDataIterator(categories, useTokens, null);

		while (trainingDataIter.hasNext()) {

			CategoryTrainingExample trainingInst = trainingDataIter.next();
			Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
			Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
			Collection<RTWValue> goldNegs = trainingInst.getGoldNegatives();

			if (posCats.isEmpty() && goldNegs.isEmpty() && negCats.isEmpty())
				continue;

			// A category that is both negative and gold negative for this example counts only as
			// gold negative.
			negCats.removeAll(goldNegs);

			if (keyTypeFlag == KEY_TOKEN) {
				String token = trainingInst.getEntity().toString();

				for (RTWValue cat : posCats)
					if (tpositives.containsKey(cat)) {
						Set<String> tset = tpositives.get(cat);
						if(!tset.contains(token))
							tset.add(token);
					}

				for (RTWValue cat : negCats)
					if (tnegatives.containsKey(cat)) {
						Set<String> tset = tnegatives.get(cat);
						if(!tset.contains(token))
							tset.add(token);
					}

				for (RTWValue cat : goldNegs)
					if (talwaysNegatives.containsKey(cat)) {
						Set<String> tset = talwaysNegatives.get(cat);
						if(!tset.contains(token))
							tset.add(token);
					}
				// A token stands for the whole entity, so it gets the full weight 1.0.
				instanceWeights.put(token, 1.0);
			}

			if (keyTypeFlag == KEY_LITERAL) {
				Collection<String> literalStrings = trainingInst.getLiterals();
				for (String literal : literalStrings) {
					
					for (RTWValue cat : posCats)
						if (tpositives.containsKey(cat)) {
							Set<String> tset = tpositives.get(cat);
							if(!tset.contains(literal))
								tset.add(literal);
						}

					for (RTWValue cat : negCats)
						if (tnegatives.containsKey(cat)) {
							Set<String> tset = tnegatives.get(cat);
							if(!tset.contains(literal))
								tset.add(literal);
						}

					for (RTWValue cat : goldNegs)
						if (talwaysNegatives.containsKey(cat)) {
							Set<String> tset = talwaysNegatives.get(cat);
							if(!tset.contains(literal))
								tset.add(literal);
						}
					// An entity's weight is split across its literals. For example, with 4
					// literals each gets 0.25, so the entity still contributes 1 in total.
					instanceWeights.put(literal, 1.0 / literalStrings.size());
				}
			}
		}
		// The label checks that follow run in sequence, so a name in several sets takes the last
		// match: gold negative over negative over positive.
		log.info("Populated maps from knowledge base . . .");
		
		Map<RTWValue, List<String>> tpositives2 = new HashMap<RTWValue, List<String>>();
		Map<RTWValue, List<String>> tnegatives2 = new HashMap<RTWValue, List<String>>();
		Map<RTWValue, List<String>> talwaysNegatives2 = new HashMap<RTWValue, List<String>>();

		for (RTWValue category : categories) {
			tpositives2.put(category, new ArrayList<String>());
			tnegatives2.put(category, new ArrayList<String>());
			talwaysNegatives2.put(category, new ArrayList<String>());
		}
		
		try{
			BufferedReader br = new BufferedReader(new FileReader (commonNouns));
			String np;
			while ((np = br.readLine ()) != null) {
				for (RTWValue category : categories) {
					String label = null;
					if(tpositives.containsKey(category) && tpositives.get(category).contains(np))
						label = "p";
					if(tnegatives.containsKey(category) && tnegatives.get(category).contains(np))
						label = "n";
					if(talwaysNegatives.containsKey(category) && talwaysNegatives.get(category).contains(np))
						label = "gn";
					if(label != null){
						if(label.equals("p"))
							tpositives2.get(category).add(np);
						else if(label.equals("n"))
							tnegatives2.get(category).add(np);
						else 
							talwaysNegatives2.get(category).add(np);
					}
				}
			}
			log.info("Finished reading noun phrases from the file . . .");
			for (RTWValue category : categories) {
				// The file holds three sections, each under its own marker line: ##POSITIVE##,
				// ##NEGATIVE## and ##GOLDNEGATIVE##.
				BufferedWriter bw = new BufferedWriter(new FileWriter(pathToTestExamples+category.asString()+".txt"));
				List<String> examples = tpositives2.get(category);
				Collections.shuffle(examples);
				// Integer division rounds down. For example, 7 positives give 2 test examples, and
				// 3 or fewer give none.
				int testSetSize = (examples.size()*30)/100;
				bw.write("##POSITIVE##");
				int j = examples.size()-1;
				for(int i = 0; i < testSetSize; ++i) {
					bw.write("\n");
					// Removing from the tail of the shuffled list takes the test names out of the
					// list, so the training loop below never sees them.
					bw.write(examples.remove(j));
					j--;
				}
				bw.write("\n");
				bw.write("##NEGATIVE##");
				examples = tnegatives2.get(category);
				Collections.shuffle(examples);
				testSetSize = (examples.size()*30)/100;
				j = examples.size()-1;
				for(int i = 0; i < testSetSize; ++i) {
					bw.write("\n");
					bw.write(examples.remove(j));
					j--;
				}
				bw.write("\n");
				bw.write("##GOLDNEGATIVE##");
				examples = talwaysNegatives2.get(category);
				Collections.shuffle(examples);
				testSetSize = (examples.size()*30)/100;
				j = examples.size()-1;
				for(int i = 0; i < testSetSize; ++i) {
					bw.write("\n");
					bw.write(examples.remove(j));
					j--;
				}
				bw.close();
			}
		}
		catch(IOException ioe) {
			// On an I/O error the message is printed and the method goes on, building training
			// instances from the lists as filled so far.
			System.out.println(ioe.getMessage());
		}
		log.info("Finished writing test examples to a file . . .");

		for (RTWValue category : categories) {
			trainingPositives.put(category, new ArrayList<Instance>());
			trainingNegatives .put(category,  new ArrayList<Instance>());
			trainingAlwaysNegatives.put(category, new ArrayList<Instance>());
		}
		
		for (RTWValue category : categories) {
			for (String example : tpositives2.get(category)) {
				// Names whose vectors are missing, too short or out of order are dropped without
				// counting.
				FeatureVector fv = makeShellVector2(example);
				if (fv == null) continue;
				Instance posInstance = new Instance(fv, 1.0, example, null);
				trainingPositives.get(category).add(posInstance);
			}
			
			for (String example : tnegatives2.get(category)) {
				FeatureVector fv = makeShellVector2(example);
				if (fv == null) continue;
				Instance negInstance = new Instance(fv, 0.0, example, null);
				trainingNegatives.get(category).add(negInstance);
			}
			
			for (String example : talwaysNegatives2.get(category)) {
				FeatureVector fv = makeShellVector2(example);
				if (fv == null) continue;
				Instance negInstance = new Instance(fv, 0.0, example, null);
				trainingAlwaysNegatives.get(category).add(negInstance);
			}
		}
			
	}


	/**
	 * Main category data path. For each KB example it builds one vector per key and wraps it in a
	 * label-1 and a label-0 instance. The same instance object is then appended to every matching
	 * category list, so memory grows with examples rather than with categories.
	 */
	private void getCategoryInstances1(Map<RTWValue, List<Instance>> positives, 
									   Map<RTWValue, List<Instance>> negatives,
									   Map<RTWValue, List<Instance>> alwaysNegatives,
									   Map<String, Double> instanceWeights) {
		initAlphabet();
		Set<RTWValue> categories;
		if (setOfCategoriesToTrainFor == null)
			categories = KbUtility.getTokenCategories(true);
		else
			categories = setOfCategoriesToTrainFor;
		int misses = 0;
		// This map is replaced by reloadTrainingExamples before scoring, so these entries only
		// live through training.
		trainingAccuracies = new HashMap<RTWValue, TrainingAccuracyStats>();

		for (RTWValue category : categories) {
			positives.put(category, new ArrayList<Instance>());
			negatives.put(category, new ArrayList<Instance>());
			alwaysNegatives.put(category, new ArrayList<Instance>());
			trainingAccuracies.put(category, new TrainingAccuracyStats());
		}

		boolean useTokens = keyTypeFlag == KEY_TOKEN || keyTypeFlag == KEY_LITERAL;
		Iterator<CategoryTrainingExample> trainingDataIter = KbUtility.getCategoryTrainingDataIterator(categories, useTokens, null);
		// Replaces the iterator with one filtered by CVFoldIdentifier for fold cvFold of cvFolds.
		if(cvFold != null) {
			CVFoldIdentifier cvfi = new CVFoldIdentifier(cvFolds);
			trainingDataIter = cvfi.getFilteredTrainingIterator(trainingDataIter, cvFold);
		}

		while (trainingDataIter.hasNext()) {

			CategoryTrainingExample trainingInst = trainingDataIter.next();
			Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
			Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
			Collection<RTWValue> goldNegs = trainingInst.getGoldNegatives();

			if (posCats.isEmpty() && goldNegs.isEmpty() && negCats.isEmpty())
				continue;

			negCats.removeAll(goldNegs);

			if (keyTypeFlag == KEY_TOKEN) {
				String token = trainingInst.getEntity().asString();
				FeatureVector fv = makeShellVector2(token);
				// misses counts keys that makeShellVector2 rejected: absent from the cabinet, too
				// short, or out of index order.
				if (fv == null) { misses++; continue; }
				Instance posInstance = new Instance(fv, 1.0, token, null);
				Instance negInstance = new Instance(fv, 0.0, token, null);
				for (RTWValue cat : posCats)
					if (positives.containsKey(cat))
						positives.get(cat).add(posInstance);

				for (RTWValue cat : negCats)
					if (negatives.containsKey(cat))
						negatives.get(cat).add(negInstance);

				for (RTWValue cat : goldNegs)
					if (alwaysNegatives.containsKey(cat))
						alwaysNegatives.get(cat).add(negInstance);

				// Put even when the token matched no tracked category.
				instanceWeights.put(token, 1.0);
			}

			if (keyTypeFlag == KEY_LITERAL) {
				Collection<String> literalStrings = trainingInst.getLiterals();
				for (String literal : literalStrings) {

					FeatureVector fv = makeShellVector2(literal);
					if (fv == null) { misses++; continue; }

					Instance posInstance = new Instance(fv, 1.0, literal, null);
					Instance negInstance = new Instance(fv, 0.0, literal, null);

					for (RTWValue cat : posCats)
						if (positives.containsKey(cat))
							positives.get(cat).add(posInstance);

					for (RTWValue cat : negCats)
						if (negatives.containsKey(cat))
							negatives.get(cat).add(negInstance);

					for (RTWValue cat : goldNegs)
						if (alwaysNegatives.containsKey(cat))
							alwaysNegatives.get(cat).add(negInstance);

					instanceWeights.put(literal, 1.0 / literalStrings.size());
				}
			}
		}
		// Counts both rejected tokens and rejected literals.
		log.info(misses + " noun phrases (present in KB) not found in the cabinet . . .");
	}

	/** Load relation training instances into the given sets, and compute weights for them. */
	private void getRelationInstances(Map<RTWValue, List<Instance>> positives, Map<RTWValue, List<Instance>> negatives,
			Map<RTWValue, List<Instance>> alwaysNegatives, Map<String, Double> instanceWeights) {

		initAlphabet();

		// Relations always come from the KB here and ignore the "categories" property.
		Set<RTWValue> relations = KbUtility.getTokenRelations(true);
		for (RTWValue relation : relations) {
			positives.put(relation, new ArrayList<Instance>());
			negatives.put(relation, new ArrayList<Instance>());
			alwaysNegatives.put(relation, new ArrayList<Instance>());
		}

		Iterator<RelationTrainingExample> trainingDataIter = KbUtility.getRelationTrainingDataIterator(relations, true, null);

		while (trainingDataIter.hasNext()) {

			RelationTrainingExample trainingInst = trainingDataIter.next();
			Collection<RTWValue> posRels = trainingInst.getPositiveRelations();
			Collection<RTWValue> negRels = trainingInst.getNegativeRelations();
			Collection<RTWValue> goldNegs = trainingInst.getGoldNegatives();

			if (posRels.isEmpty() && goldNegs.isEmpty() && negRels.isEmpty())
				continue;

			negRels.removeAll(goldNegs);

			if (keyTypeFlag == KEY_TOKEN) {
				// Pair keys join the two arguments with " || ", the same separator ShellGenerator
				// splits cabinet keys on. Rejected pairs are skipped without counting.
				String token = trainingInst.getArg1() + " || " + trainingInst.getArg2();
				FeatureVector fv = makeShellVector2(token);
				if (fv == null) continue;
				Instance posInstance = new Instance(fv, 1.0, token, null);
				Instance negInstance = new Instance(fv, 0.0, token, null);

				for (RTWValue rel : posRels)
					if (positives.containsKey(rel))
						positives.get(rel).add(posInstance);
				for (RTWValue rel : negRels)
					if (negatives.containsKey(rel))
						negatives.get(rel).add(negInstance);
				for (RTWValue rel : goldNegs)
					if (alwaysNegatives.containsKey(rel))
						alwaysNegatives.get(rel).add(negInstance);

				instanceWeights.put(token, 1.0);
			}

			if (keyTypeFlag == KEY_LITERAL) {
				Collection<Pair<String, String>> literalStrings = trainingInst.getLiterals();
				for (Pair<String, String> literalStringPair : literalStrings) {

					String literal = literalStringPair.getLeft() + " || " + literalStringPair.getRight();
					FeatureVector fv = makeShellVector2(literal);
					if (fv == null) continue;
					Instance posInstance = new Instance(fv, 1.0, literal, null);
					Instance negInstance = new Instance(fv, 0.0, literal, null);

					for (RTWValue rel : posRels)
						if (positives.containsKey(rel))
							positives.get(rel).add(posInstance);
					for (RTWValue rel : negRels)
						if (negatives.containsKey(rel))
							negatives.get(rel).add(negInstance);
					for (RTWValue rel : goldNegs)
						if (alwaysNegatives.containsKey(rel))
							alwaysNegatives.get(rel).add(negInstance);

					// Weight is shared across an example's literal pairs. For example, 2 pairs get
					// 0.5 each.
					instanceWeights.put(literal, 1.0 / literalStrings.size());
				}
			}
		}
	}

	/*
	 * Returns the feature vector stored in the feature cabinet for the given key, or null if the key is missing.
	 * The stored list alternates feature indices and values.
	 */
	public FeatureVector makeShellVector1(String cabinetInst) {

		try {

			RTWListValue features = shellFeatureCabinet.get(cabinetInst);
			if (features == null)
				return null;

			int length = features.size();
			// The list alternates index and value, so n features take 2n entries.
			int[] indices = new int[length/2];
			double[] values = new double[length/2];
			int k = 0;

			int cabIdx = 0;
			int previousIndex = -1;
			while (cabIdx < features.size()) {
				indices[k] = features.get(cabIdx).asInteger();
				values[k] = features.get(cabIdx + 1).asDouble();
				// Indices must strictly increase; a repeat or a drop throws. For example, [3, 1.0,
				// 3, 2.0] fails at k = 1.
				if (indices[k] <= previousIndex) {
					throw new RuntimeException("Vector not sorted (" + indices[k] + " <= " + previousIndex + " at " + k + "): " + features);
				}
				previousIndex = indices[k];
				cabIdx += 2;
				k++;
			}

			return new FeatureVector(alphabet, indices, values);

		} catch (Exception e) {

			// Any failure, including a malformed list, is rethrown with the offending key
			// attached.
			throw new RuntimeException("makeShellVector(\"" + cabinetInst + "\")", e);
		}
	}

	/*
	 * Returns the feature vector stored in the feature cabinet for the given key, with values divided by the
	 * sum stored as the last list element. Returns null if the key is missing, the vector is too short, or
	 * its indices are out of order.
	 */
	public FeatureVector makeShellVector2(String cabinetInst) {

		try {

			RTWListValue features = shellFeatureCabinet.get(cabinetInst);

			// The list layout is 2n index/value entries followed by their sum, so its size is
			// 2n+1. Short vectors are rejected. For example, with 50,000 features the threshold is
			// 50*2+1 = 101, so a vector needs at least 103 entries, that is 51 features.
			if (features == null || features.size() <= (alphabet.size() / 1000 * 2) + 1)
				return null;

			// Each value is divided by the stored sum. For example, counts 2 and 6 with sum 8
			// become 0.25 and 0.75.
			double sum = features.get(features.size()-1).asDouble();
			int length = features.size()-1;
			int[] indices = new int[length/2];
			double[] values = new double[length/2];
			int k = 0;

			int cabIdx = 0;
			int previousIndex = -1;
			while (cabIdx < length) {
				indices[k] = features.get(cabIdx).asInteger();
				values[k] = features.get(cabIdx + 1).asDouble() / sum;
				
				// Unlike makeShellVector1, an out-of-order vector here is logged and returned as
				// null, so callers skip it instead of failing.
				if (indices[k] <= previousIndex) {
					log.info(cabinetInst + " has out of order feature vector!");
					return null;
				}
				previousIndex = indices[k];
				cabIdx += 2;
				k++;
			}

			return new FeatureVector(alphabet, indices, values);

		} catch (Exception e) {

			throw new RuntimeException("makeShellVector(\"" + cabinetInst + "\")", e);
		}
	}

	/**
	 * Builds an instance named by the key, with the given label and no source. Returns null
	 * whenever makeShellVector2 rejects the key.
	 */
	public Instance makeShellInstance(String cabinetInst, double label) {

		try {

			FeatureVector fv = makeShellVector2(cabinetInst);
			if (fv == null)
				return null;
			return new Instance(fv, label, cabinetInst, null);

		} catch (Exception e) {

			throw new RuntimeException("makeShellInstance(\"" + cabinetInst + "\", " + label + ")", e);
		}
	}

	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {

		this.tts = tts;
		// Iteration and date are stamped on every KB command written during this run.
		iteration = tts.getIteration();
		dateString = tts.getDateString();

		// name and workingDir are static, so the first run or interface that sets them fixes them
		// for all later ones.
		if (name == null)
			name = getName();

		Timer t = new Timer();
		t.start();

		log.info("");
		log.info("---------------- " + name + " ITERATION # " + iteration + " ----------------");
		log.info("");

		if(workingDir == null)
			workingDir = name.toLowerCase() + "WorkingDir";
		initWorkingDir();

		// init the Theo KB interface
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);

		// read properties and create the features slot in the KB
		readShellToyProperties();
		// Needs name set and properties read; it writes through the services' output stream.
		createShellFeaturesSlot(tts.getTheoCommandOutputStream());

		// initialize the feature cabinet
		shellFeatureCabinet.open(pathToFeatureCabinet, true);

		if (skipTrain) {

			log.info("Skipping training phase");

		} else {

			((TCHStoreMap)shellFeatureCabinet).setCacheSize(0);
			// train one model per predicate

			// Run each training task in its own thread, using a ThreadPool

			ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);

			// One task per predicate. The synchronized getTrainingData makes the first task load
			// every predicate's data while the rest wait.
			for (RTWValue predicate : getPredicates())
				threadPool.execute(new TrainRunnable(predicate));
			// shutdown accepts no new tasks. The loop that follows waits in 60-second slices until
			// all queued tasks finish.
			threadPool.shutdown();

			// Wait for training threads to complete

			try {
				while (!threadPool.awaitTermination(60, TimeUnit.SECONDS))
					;
			} catch (InterruptedException e) {
				// After an interrupt the run goes on with whichever model files were already
				// written.
				log.error("Interrupted!", e);
			}

			// after training, release the heap
			positives = null;
			negatives = null;
			alwaysNegatives = null;
			instanceWeights = null;
		}
		
		log.info("Reloading training examples from file . . .");
		// Runs even when training was skipped, so the scorer uses example files left by an earlier
		// run. A predicate without a file gets no example sets and is never treated as training
		// data.
		reloadTrainingExamples();

		if (skipPredict) {
			log.info("Skipping prediction phase");
		} else {
			
			((TCHStoreMap)shellFeatureCabinet).setCacheSize(0);

			// Builds the shared classifier map once; the scorers created later reuse it.
			loadClassifiers();

			// write new models to the Theo commands file
			log.info("Writing models to Theo commands file...");
			// Only predicates that have a model file appear in the map.
			for (RTWValue predicate : classifiers.keySet()) {
				log.debug("Sorting and writing model for " + predicate + "...");

				ShellClassifier classifier = classifiers.get(predicate);
				String kbFeatures = classifier.getModelSummary();

				// write the model summary to the KB
				RTWPutValueCommand cmd = new RTWPutValueCommand(name.toLowerCase() + "Features", KbManipulation.getLoc(predicate),
						new RTWStringValue(kbFeatures), 1.0, name, SourceProb.AgentType.LEARNER, dateString, iteration, "");
				cmd.setEntityIsLiteral(false);
				cmd.setValueIsLiteral(false);
				// Deletes the previous summary value first, so each predicate keeps one.
				cmd.setDeleteFirst(true);
				tts.getTheoCommandOutputStream().write(cmd);

				// Compacting happens after the summary is taken, since the summary is read from
				// the full model.
				classifier.compact();
			}

			// run the ShantyToy version, which generates instances and scores them.
			log.info("Handing off to ShantyToy for predictions...");
			super.tinkerToyRun(tts);
		}

		// Counts are those the scorers added during prediction; with skipPredict every count stays
		// zero.
		logTrainingAccuracies();
		theoKB.deinitializeTheo();
		// The cabinet is closed last because the scorers read vectors from it during prediction.
		shellFeatureCabinet.close();

		System.gc();
		long mem = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took " + t.getElapsedTimeFracHr() + " (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
	}

	/** Write the training accuracies for each model to the log */
	public void logTrainingAccuracies() {
		Set<RTWValue> categories = trainingAccuracies.keySet();
		for (RTWValue category : categories) {
			TrainingAccuracyStats stats = trainingAccuracies.get(category);
			log.info("Training Accuracy for " + category.asString() + ":(positive: " + stats.posCorr + " / " + stats.posTotal + " ,negative: " + stats.negCorr + " / " + stats.negTotal + ")");
		}
	}

	/**
	* Reload training instances from file used for training of classifiers
	*/
	public void reloadTrainingExamples(){
		// Expects the layout train writes: a ##POSITIVE## line, positive names,
		// ##ALWAYSNEGATIVE##, always-negative names, ##NEGATIVE##, then negative names. Sets drop
		// duplicate names, which occur when a positive is listed once but trained several times.
		posTrainSet = new HashMap<RTWValue, Set<String>>();
		negTrainSet = new HashMap<RTWValue, Set<String>>();
		alwaysNegTrainSet = new HashMap<RTWValue, Set<String>>();
		trainingAccuracies = new HashMap<RTWValue, TrainingAccuracyStats>();
		// The stats map is reset for every predicate, even those without a file.
		for(RTWValue category : getPredicates()){
			trainingAccuracies.put(category, new TrainingAccuracyStats());
			try {
				BufferedReader br = new BufferedReader(new FileReader(pathToTrainingExamples+category.asString()+".txt"));
				Set<String> posTrainingExamples = new HashSet<String>();
				// Consumes the ##POSITIVE## marker line.
				String line = br.readLine();
				// If the ##ALWAYSNEGATIVE## marker is missing, every name goes to positives, and
				// the two later loops see end of file and produce empty sets.
				while((line = br.readLine()) != null && !line.equals("##ALWAYSNEGATIVE##")) {
					if(!posTrainingExamples.contains(line))
						posTrainingExamples.add(line);
				}
				posTrainSet.put(category, posTrainingExamples);
				Set<String> anegTrainingExamples = new HashSet<String>();
				while((line = br.readLine()) != null && !line.equals("##NEGATIVE##")) {
					if(!anegTrainingExamples.contains(line))
						anegTrainingExamples.add(line);
				}
				alwaysNegTrainSet.put(category, anegTrainingExamples);
				Set<String> negTrainingExamples = new HashSet<String>();
				while((line = br.readLine()) != null) {
					if(!negTrainingExamples.contains(line))
						negTrainingExamples.add(line);
				}
				negTrainSet.put(category, negTrainingExamples);
				log.info("Category: " + category.asString() + " ( p: " + posTrainingExamples.size() + ",n: " +negTrainingExamples.size() + ",an: " +anegTrainingExamples.size() + " )");
				br.close();
			}
			catch(IOException ioe) {
				// A missing or unreadable file leaves that predicate without example sets; the
				// loop continues with the next one.
				System.out.println(ioe.getMessage());
			}
		}
	}

	/** Converts a gzipped file of noun phrase context counts into a feature cabinet. */
	public class ShellConverter {

		/**
		 * Expects exactly three arguments, with the input and output paths in positions 1 and 2.
		 * Any other count prints usage and ends the JVM with status 0.
		 */
		public ShellConverter(String[] args) {

			if (args.length != 3) {
				System.out.println("Usage:\n\t" + getName() + "  -c  <all-pairs_np-idx.gz>  <output.tch>\n");
				System.exit(0);
			}

			convert(args[1], args[2]);
		}

		public void convert(String inFile, String outFile) {

			// Replaces any loaded alphabet with an empty one that grows as contexts are seen.
			alphabet = new Alphabet();

			System.out.println("Creating '" + outFile + "'...");
			// Replaces the shared static cabinet with a new store opened on the output path.
			shellFeatureCabinet = new TCHStoreMap();
			shellFeatureCabinet.open(outFile, false);
			((TCHStoreMap)shellFeatureCabinet).setCacheSize(0);

			try {

				System.out.println("Connecting to '" + inFile + "'...");
				GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(new File(inFile)));
				BufferedReader br = new BufferedReader(new InputStreamReader(gzIn));

				int ct = 0;
				try {
				String line;
				while ((line = br.readLine()) != null) {

					// Each line is a noun phrase followed by tab-separated "context -#- count"
					// fields, for example "NP\tctxA -#- 3\tctxB -#- 5".
					String[] bits = StringUtils.split(line, '\t');
					String np = bits[0].trim();

					// A TreeMap keeps indices ascending, which the vector readers require. A
					// context repeated on one line keeps its last count.
					TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();

					for (int i = 1; i < bits.length; i++) {
						// A field without the separator gives -1 here, so substring throws and the
						// whole conversion fails through the handler below.
						int splitIndex = bits[i].indexOf(" -#- ");
						String context = bits[i].substring(0, splitIndex);
						int index = alphabet.lookupIndex(context);
						// The offset 5 is the length of " -#- ", so parsing starts at the count.
						int count = Integer.parseInt(bits[i].substring(splitIndex + 5));
						map.put(index, count);
					}

					// Stored as index/count pairs in ascending index order, the layout
					// makeShellVector1 parses.
					RTWListValue fv = new RTWArrayListValue();
					for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
						fv.add(new RTWIntegerValue(entry.getKey()));
						fv.add(new RTWDoubleValue(entry.getValue()));
					}

					shellFeatureCabinet.put(np, fv);

					ct++;
					// Progress is reported every 100,000 lines.
					if (ct % 100000 == 0) {
						long mem = Runtime.getRuntime().totalMemory() / 1048576L;
						long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
						System.out.println("Read " + ct/1000 + "k instances..."
								+ " (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
					}
				}
				} finally {
					br.close();
				}
				System.out.println();

				// The alphabet is written after all vectors, so it covers every context seen.
				// Entry k is the name of index k, which initAlphabet relies on to rebuild
				// identical indices.
				int numFeatures = alphabet.size();
				System.out.println("Writing feature alphabet of " + numFeatures + " features to the cabinet...");
				RTWListValue rtwDict = new RTWArrayListValue();
				for (int k=0; k<numFeatures; k++) {
					rtwDict.add(new RTWStringValue(alphabet.lookupObject(k).toString()));
				}
				shellFeatureCabinet.put(ALPHABET_KEY, rtwDict);

			} catch (Exception e) {
				throw new RuntimeException("Caught exception!", e);
			}

			System.out.println("Done!");
			shellFeatureCabinet.close();
		}
	}

	/**
	 * Prediction instance holding either a cabinet key, turned into a MALLET instance only when
	 * first needed, or an already built MALLET instance.
	 */
	protected class ShellInstance extends InstanceBase implements edu.cmu.ml.rtw.shantytoy.Instance {

		protected cc.mallet.types.Instance shellInstance = null;

		protected String testInstance = null;

		public ShellInstance(String testInstance) {
			this.testInstance = testInstance; 
		}

		public ShellInstance(cc.mallet.types.Instance shellInstance) {
			this.shellInstance = shellInstance; 
		}

		@Override
		public String getCompoundProvenance() {
			// Provenance comes from the classifier of this instance's predicate, so a predicate
			// must be set first.
			ShellClassifier c = classifiers.get(getPredicate());
			return c.getProvenance(getShellInstance());
		}
		
		/** Makes a (very) shallow copy of this instance (but not of its scores or other intermediates). */
		public ShellInstance makeCopy() {
			ShellInstance copy = new ShellInstance(testInstance);
			copy.shellInstance = shellInstance;
			instanceBaseCopyInto(copy);
			return copy;
		}
		
		/**
		 * Builds the MALLET instance on first use and then drops the key string. When the cabinet
		 * rejects the key, the result is null and the scorer records a NaN score.
		 */
		public cc.mallet.types.Instance getShellInstance() {
			if (shellInstance == null) {
				shellInstance = makeShellInstance(testInstance, 0.0);
				testInstance = null;
			}
			return shellInstance;
		}
	}

	/**
	 * Generates one instance per key of the feature cabinet, skipping the alphabet entry. Depending on the
	 * key type, the key is set as the instance's literal argument(s) or entity(ies).
	 */
	protected class ShellGenerator implements InstanceGenerator {

		@Override
		public void initializeGenerator() { }

		@Override
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> generateInstances() {
			// Each call starts a fresh pass over the cabinet's keys.
			return new OurIterable();
		}

		class OurIterator extends SimpleIterator<edu.cmu.ml.rtw.shantytoy.Instance> implements
		Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {

			protected Iterator<String> testDataIterator;

			int instanceCount = 0;

			public OurIterator(Iterator<String> iterator) {
				testDataIterator = iterator;
				// Prefetches the first element. getNext returns null to mark the end.
				primeSimpleIterator();
			}

			@Override
			protected edu.cmu.ml.rtw.shantytoy.Instance getNext() {
				if (!testDataIterator.hasNext())
					return null;
				String key = testDataIterator.next();
				// Keys are unique, so the alphabet entry is met at most once and skipping it once
				// is enough.
				if (key.equals(ALPHABET_KEY)) {
					if (!testDataIterator.hasNext())
						return null;
					key = testDataIterator.next();
				}
				
				ShellInstance si = new ShellInstance(key);
				if (relationFlag) {
					// The regex escapes the pipes to split on the literal " || ". A relation key
					// without that separator has no args[1] and fails here.
					String[] args = key.split(" \\|\\| ");
					if (keyTypeFlag == KEY_LITERAL) {
						si.setArg1(args[0]);
						si.setArg2(args[1]);
					}
					else if (keyTypeFlag == KEY_TOKEN) {
						si.setEnt1(new RTWStringValue(args[0]));
						si.setEnt2(new RTWStringValue(args[1]));
					}
				}
				else {
					if (keyTypeFlag == KEY_LITERAL) 
						si.setArg1(key);
					else if (keyTypeFlag == KEY_TOKEN) 
						si.setEnt1(new RTWStringValue(key));
				}
				
				instanceCount++;

				// Progress is logged every 10,000 generated instances.
				if (instanceCount % 10000 == 0) {
					long mem = Runtime.getRuntime().totalMemory() / 1048576L;
					long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
					log.info("Generated " + instanceCount/1000 + "k instances for prediction..."
							+ " (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
				}
				
				return si;
			}
		}

		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {

			@Override
			public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				return new OurIterator(shellFeatureCabinet.keySet().iterator());
			}
		}
	}

	/** Scores instances with the trained classifier of each predicate. */
	protected class ShellScorer implements InstanceScorer {

		@Override
		public void initializeScorer() {
			// Synchronized and guarded, so all scorer threads share one classifier map.
			loadClassifiers();
		}

		@Override
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> scoreInstances(
				Iterable<edu.cmu.ml.rtw.shantytoy.Instance> instances) {
			return new OurIterable(instances);
		}

		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {

			Iterable<edu.cmu.ml.rtw.shantytoy.Instance> inputIterable;

			public OurIterable(Iterable<edu.cmu.ml.rtw.shantytoy.Instance> inputIterable) {
				this.inputIterable = inputIterable;
			}

			@Override
			public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				return new OurIterator(inputIterable.iterator());
			}
		}

		// iterates over instances from the input iterator and populates scores for all relevant predicates
		class OurIterator implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {

			protected Iterator<edu.cmu.ml.rtw.shantytoy.Instance> inputIterator;
			protected Iterator<RTWValue> predicateIterator = null;
			protected ShellInstance currentInstance = null;

			protected void classify(ShellInstance i) {

				// A null MALLET instance means the cabinet rejected the key; NaN marks the score
				// as unavailable.
				cc.mallet.types.Instance shellToyInstance = i.getShellInstance();
				if (shellToyInstance == null) {
					i.setScore(Double.NaN);
				} else {
					ShellClassifier c = classifiers.get(i.getPredicate());
					i.setScore(c.classify(shellToyInstance));
				}
			}

			// Constructor
			public OurIterator(Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator) {
				this.inputIterator = iterator;
			}
			
			@Override
			public boolean hasNext() {
				// True while inputs remain or the current instance still has predicates to emit.
				return inputIterator.hasNext() || (predicateIterator != null && predicateIterator.hasNext());
			}

			@Override
			public edu.cmu.ml.rtw.shantytoy.Instance next() throws NoSuchElementException {
				// Get next predicate; training examples are scored for accuracy stats and not returned
				while (predicateIterator == null || !predicateIterator.hasNext()) {
					// Inputs must be ShellInstances, as ShellGenerator produces. The key text is
					// arg1 for literal keys and otherwise the first entity's string.
					currentInstance = (ShellInstance)inputIterator.next();
					String sdash = currentInstance.getArg1();
					if(sdash == null)
						sdash = currentInstance.getEnt1().asString();
					if (sdash.equals(ALPHABET_KEY)) {
						currentInstance = (ShellInstance)inputIterator.next();
						sdash = currentInstance.getArg1();
						if(sdash == null)
							sdash = currentInstance.getEnt1().asString();
					}
					
					// The predicates are copied so that removing training predicates below does
					// not alter the classifier map.
					Set<RTWValue> predicates = new HashSet<RTWValue>();
					for(RTWValue predicate : classifiers.keySet())
						predicates.add(predicate);
					Iterator<RTWValue> tempPredicatesIterator = predicates.iterator();
					
					while(tempPredicatesIterator.hasNext()) {
						RTWValue predicate = tempPredicatesIterator.next();
						String etype = isTrainingExample(predicate, sdash);
						if(!etype.equals("none")) {
							// Shares the input's vector, so it is built once however many
							// predicates use it.
							ShellInstance si = new ShellInstance(currentInstance.getShellInstance());
							
							String s = currentInstance.getArg1();
							if(s != null)
								si.setArg1(s);
							else
								si.setEnt1(currentInstance.getEnt1());
							
							s = currentInstance.getArg2();
							if(s != null)
								si.setArg2(s);
							else
								si.setEnt2(currentInstance.getEnt2());
							
							si.setPredicate(predicate);
							classify(si);

							TrainingAccuracyStats astats = trainingAccuracies.get(predicate);
							// Locked because several scorer threads update the same predicate's
							// counts.
							synchronized (astats) {
							if(etype.equals("p")) {
								astats.posTotal++;
								// With a 0.5 threshold, a NaN score fails both tests. It counts
								// toward the total but is never correct.
								if(si.getScore() > 0.5)
									++(astats.posCorr);
							}
							else {
								// Both "a" (always negative) and "n" count as negatives.
								astats.negTotal++;
								if(si.getScore() < 0.5)
									++(astats.negCorr);
							}
							}
							
							// Appends a line "key<TAB>type<TAB>score", reopening the file each
							// time. The file is opened in append mode when it already exists, so
							// lines from earlier runs remain.
							File fileTemp = new File(pathToTrainingExamples+predicate.asString()+".acc.txt");
							try {
								BufferedWriter bw;
								if (fileTemp.exists()) {
									bw = new BufferedWriter(new FileWriter(fileTemp, true));
							    }
							    else {
							    	bw = new BufferedWriter(new FileWriter(fileTemp));
							    }
								bw.write(sdash+"\t"+etype+"\t"+si.getScore()+"\n");
								bw.close();
							}
							catch(IOException ioe) {
								System.out.println(ioe.getMessage());
							}
							// Removes the predicate from the emitted set, so this key is not
							// returned as a prediction for it.
							tempPredicatesIterator.remove();
								
						}
					}
					// The loop repeats if this set is empty, fetching the next input.
					predicateIterator = predicates.iterator();
				}
				
				ShellInstance si = new ShellInstance(currentInstance.getShellInstance());
				
				String s = currentInstance.getArg1();
				if(s != null)
					si.setArg1(s);
				else
					si.setEnt1(currentInstance.getEnt1());
				
				s = currentInstance.getArg2();
				if(s != null)
					si.setArg2(s);
				else
					si.setEnt2(currentInstance.getEnt2());
				
				// Each call uses up one predicate for the current instance.
				si.setPredicate(predicateIterator.next());
				classify(si);
				return si;
				
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			/**
			 * Returns "p", "a", "n" or "none", checked in that order. A name in both the positive
			 * and a negative set counts as positive. A predicate with no reloaded sets always
			 * gives "none".
			 */
			public String isTrainingExample(RTWValue predicate, String np) {
				if(np == null)
					throw new RuntimeException("Something is wrong! because np is null");
				Set<String> posExs = posTrainSet.get(predicate);
				Set<String> negExs = negTrainSet.get(predicate);
				Set<String> anegExs = alwaysNegTrainSet.get(predicate);
				if(posExs != null && posExs.contains(np)) return "p";
				if(anegExs != null && anegExs.contains(np)) return "a";
				if(negExs != null && negExs.contains(np)) return "n";
				return "none";
			}
		}
	}

	/** Runnable to train predicates in a separate thread. */
	public class TrainRunnable implements Runnable {

		RTWValue predicate;

		public TrainRunnable(RTWValue predicate) {
			this.predicate = predicate;
		}

		@Override
		public void run() {
			// An exception from train ends only this task; the pool goes on with the other
			// predicates.
			train(predicate);
		}
	}

	/** Trains the model for the given predicate, possibly initializing from the saved model file. */
	public void train(RTWValue predicate) {

		try {
			Timer ct = new Timer();
			ct.start();

			System.gc();
			long mem = Runtime.getRuntime().totalMemory() / 1048576L;
			long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
			log.info(predicate + ":\tSetting up training instances... (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");

			// create a dummy pipe that doesn't actually do anything
			Pipe shellPipe = new SerialPipes(new Pipe[] {new Noop()});

			// the training instances already carry feature vectors
			InstanceList trainData = new InstanceList(shellPipe);

			// get the instances
			getTrainingData();
			
			// All three lists come from the shared maps filled by getTrainingData.
			List<Instance> positiveSet = positives.get(predicate);
			List<Instance> negativeSet = negatives.get(predicate);
			List<Instance> alwaysNegativeSet = alwaysNegatives.get(predicate);
			
			initAlphabet();
			// The pipe gets the same alphabet as the vectors, so added instances agree on indices.
			shellPipe.setDataAlphabet(alphabet);
			int posCount = 0;
			int negCount = 0;
			int sampledNegCount = 0;

			// add them to the training list and record their names in the training examples file
			log.info(predicate + ":\tPumping training instances for through pipe...");
			try{
				// One file per predicate, read back by reloadTrainingExamples, so the marker order
				// written here must match the order that method reads.
				BufferedWriter bw = new BufferedWriter(new FileWriter(pathToTrainingExamples+predicate.asString()+".txt"));
				bw.write("##POSITIVE##");
				bw.write("\n");
				// Each positive is added positiveRepFactor times but counted once. For example, 20
				// positives with factor 3 add 60 instances while posCount is 20.
				for (Instance instance : positiveSet) {
					for (int count = 0; count < positiveRepFactor; count++)
						trainData.addThruPipe(instance);
					posCount++;
					bw.write((String)instance.getName());
					bw.write("\n");
				}
				// positive instances don't need to occur again, deallocate it
				positives.remove(predicate);
				
				bw.write("##ALWAYSNEGATIVE##");
				bw.write("\n");
				
				// Maintain an array from which to pick random instances
				// of negative instances (of whatever size is needed).
				// The "always negative" instances are used first: all of them if there are
				// fewer than neg2posRatio times the positives, otherwise a random sample of that size.
				int[] array = new int[alwaysNegativeSet.size()];
				// Index pool for sampling without replacement.
				for (int i = 0; i < array.length; i++)
					array[i] = i;
				// Target negative count. For example, 20 positives times ratio 30 is 600.
				int estimatedNegReq = posCount * neg2posRatio;

				// When always-negatives are scarcer than the target, all of them are used;
				// otherwise exactly the target number are drawn at random.
				if (estimatedNegReq > array.length) {
					for (Instance instance : alwaysNegativeSet) {
						trainData.addThruPipe(instance);
						bw.write((String)instance.getName());
						bw.write("\n");
						negCount++;
					}
				} else {
					for (; negCount < estimatedNegReq; negCount++) {
						// Partial Fisher–Yates draw: pick from the first length-negCount live
						// slots, then fill the used slot with the last live one. For example, with
						// length 5 and negCount 0, an index in 0..4 is picked and its slot gets
						// array[4].
						int index = (int) (Math.random()*(array.length-negCount));
						Instance instance = alwaysNegativeSet.get(array[index]);
						trainData.addThruPipe(instance);
						bw.write((String)instance.getName());
						bw.write("\n");
						array[index] = array[array.length-1-negCount];
					}
				}
				// always negative instances don't need to occur again, deallocate it
				alwaysNegatives.remove(predicate);

				// Add as many sampled negatives as still needed
				bw.write("##NEGATIVE##");
				bw.write("\n");
				// Shortfall left after the always-negatives. For example, 600 minus 250 used
				// leaves 350, capped below at the number of ordinary negatives.
				estimatedNegReq = (posCount * neg2posRatio) - negCount;
				if (estimatedNegReq > 0) {
					array = new int[negativeSet.size()];
					for (int i = 0; i < array.length; i++)
						array[i] = i;
					if (estimatedNegReq > array.length)
						estimatedNegReq = array.length;
					for (; sampledNegCount < estimatedNegReq; sampledNegCount++) {
						int index = (int) (Math.random() * (array.length - sampledNegCount));
						Instance instance = negativeSet.get(array[index]);
						trainData.addThruPipe(instance);
						bw.write((String)instance.getName());
						bw.write("\n");
						// Same swap as above, so no negative is drawn twice.
						array[index] = array[array.length - 1 - sampledNegCount];
						negCount++;
					}
				}
				// negative instances don't need to occur again, deallocate it
				negatives.remove(predicate);
				bw.close();
				log.info("Training examples written to a file . . .");
			}
			catch(IOException ioe) {
				// On an I/O error, whatever was added to trainData so far is still used for
				// training.
				System.out.println(ioe.getMessage());
			}
			

			// Every instance in the lists had a weight put under its name, so each lookup finds
			// one. Repeated positives get the same weight.
			for (Instance instance : trainData) {	
				trainData.setInstanceWeight(instance, instanceWeights.get(instance.getName()));
			}

			// The percentage uses the list size, including repeats. For example, 20 positives and
			// 600 negatives with factor 1 give 20/620 = 3.2%.
			log.info(predicate + ":\t" + posCount + "+ , " + negCount + "- (" + sampledNegCount + " sampled) in training set ("
					+ String.format("%.1f", (double)(100*posCount)/trainData.size()) + "%" + " +)");

			File modelFile = new File(workingDir + "/" + predicate.asString() + ".model");
			ShellClassifier classifier = makeClassifier();
			boolean emptyModel = false;

			// Too few positives leaves no model; deleting the old file below makes loadClassifiers
			// skip this predicate.
			if (posCount < minPositives) { // Don't train if not enough positives

				emptyModel = true;
				log.warn(predicate + ":\tSkipping training: not enough positive examples (need " + minPositives + ", have " + posCount + ").");

			} else {

				// train it
				mem = Runtime.getRuntime().totalMemory() / 1048576L;
				usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
				log.info(predicate + ":\tTraining " + name + "..." + " (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");

				// A model file from an earlier run is loaded into the classifier before training.
				if (modelFile.isFile()) {
					log.info(predicate + ":\tInitializing classifier from file " + modelFile);
					classifier.readModelFromFile(modelFile);
				}

				// tell the classifier which predicate it models
				classifier.setPredicate(predicate.asString());

				// and now you can really train. maybe it will do something with the models saved
				// on disk, maybe it won't.
				classifier.train(trainData);

				mem = Runtime.getRuntime().totalMemory() / 1048576L;
				usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
				log.info(predicate + ":\tMODEL SUMMARY:\t" + classifier.getModelSummary()
						+ " (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
			}

			log.info(predicate + ":\tTraining took " + ct.getElapsedTimeFracHr());

			if (emptyModel) {
				// delete old model
				modelFile.delete();
			} else {
				// write the trained classifier to a new file
				log.info(predicate + ":\tWriting model...");
				// Written to the path loadClassifiers reads, "<workingDir>/<predicate>.model".
				classifier.writeModelToFile(modelFile);
				log.info(predicate + ":\tDone writing model");
			}

			// Save memory: don't bother keeping the trained classifier around for now
			classifier.compact();

		} catch (Exception e) {
			// The predicate is added to the message so failures in the pool can be traced.
			throw new RuntimeException("train(" + predicate + ")", e);
		}
	}

	protected synchronized void loadClassifiers() {

		// Built once per object even when called from several scorer threads.
		if (classifiers != null)
			return;

		initAlphabet();
		long mem = Runtime.getRuntime().totalMemory() / 1048576L;
		long usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Loading trained models from " + workingDir + "..."
				+ " (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");

		classifiers = new HashMap<RTWValue, ShellClassifier>();
		for (RTWValue predicate : getPredicates()) {

			// Predicates without a model file are skipped with a warning, so they never get
			// scores.
			File modelFile = new File(workingDir + "/" + predicate.asString() + ".model");
			if (!modelFile.isFile()) {
				log.warn("No trained model for " + predicate + ".  Was expecting " + modelFile);
				continue;
			}

			log.debug("Reading model for " + predicate + " from " + modelFile);
			ShellClassifier classifier = makeClassifier();
			classifier.readModelFromFile(modelFile);
			classifiers.put(predicate, classifier);

			// log the model summary
			String kbFeatures = classifier.getModelSummary();
			log.debug("Model summary for " + predicate + ": " + kbFeatures);
			// The summary is logged first because it needs the full model.
			classifier.compact();
		}
		mem = Runtime.getRuntime().totalMemory() / 1048576L;
		usedMem = mem - Runtime.getRuntime().freeMemory() / 1048576L;
		log.info("Done loading models (JVM Total:" + mem + "MB, Used:" + usedMem + "MB)");
	}

	/**
	 * Interactive client over saved models, outside a tinkertoy run.
	 */
	public class ShellInterface {

		public void kill() {
			shellFeatureCabinet.close();
		}

		/**
		 * Sets the static name and working directory, then reads properties without services, so
		 * only initProperties values apply; the "categories" key must be among them. It then opens
		 * the cabinet and loads the alphabet and all models.
		 */
		public ShellInterface() {
			name = getName();
			workingDir = name.toLowerCase() + "WorkingDir";
			readShellToyProperties();
			// initialize the feature cabinet
			shellFeatureCabinet.open(pathToFeatureCabinet, true);	
			initAlphabet();
			loadClassifiers();
			System.out.println("Ready! Type '-exit' to exit.\n");
		}

		/**
		 * Returns null when the cabinet rejects the key; otherwise scores the key against every
		 * loaded predicate.
		 */
		public Map<String, Double> query(String instanceKey) {
            Instance instance = makeShellInstance(instanceKey, 0.0);
            if (instance == null)
                return null;
			return query(instance);
		}

		public Map<String, Double> query(Instance instance) {

			Map<String, Double> ret = Maps.newHashMap();
			// The result is keyed by predicate text, one entry per loaded classifier.
			for (RTWValue predicate : classifiers.keySet())
				ret.put(predicate.asString(), query(instance, predicate));
			return ret;
		}

		public double query(Instance instance, RTWValue predicate) {
			ShellClassifier c = classifiers.get(predicate);
			return c.classify(instance);
		}

		/**
		 * NaN signals a key the cabinet rejected.
		 */
		public double query(String instanceKey, RTWValue predicate) {
            Instance instance = makeShellInstance(instanceKey, 0.0);
            if (instance == null)
                return Double.NaN;
			return query(instance, predicate);
		}

		// command-line shell for the query client
		public void cmdLineShell() {

			try {

				BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				System.out.print("?> ");

				// Each input line is a cabinet key; the text "-exit" ends the loop.
				String instanceKey = br.readLine();
				while (!instanceKey.equals("-exit")) {

					Instance instance = makeShellInstance(instanceKey, 0.0);
					if (instance != null) {

						// get the probs and print 'em
						Map<String, Double> results = query(instance);

						for (RTWValue predicateValue : classifiers.keySet()) {
							String predicate = predicateValue.asString();
							double score = results.get(predicate);
							// Only scores above minScore are printed, with the classifier's
							// provenance for that instance.
							if (score > minScore) {
								ShellClassifier c = classifiers.get(predicateValue);
								String prov = c.getProvenance(instance);
								System.out.println("\t" + String.format("%.4f", score) + "\t" + predicate + "\t[ " + prov + "]");
							}
						}

					}
					System.out.print("\n?> ");
					instanceKey = br.readLine();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
