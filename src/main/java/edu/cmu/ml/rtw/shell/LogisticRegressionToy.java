/*
 * Drives a train-then-predict run: tinkerToyRun reads properties, opens the features cabinet and
 * reads its alphabet to fix the vector dimension, then trains each predicate on a thread pool
 * before delegating prediction to the inherited run. Training threads share the lazily filled
 * training-data maps and the synchronized classifiers map, and each thread removes its own
 * predicate's data sets once used. During prediction, Generator yields one instance per cabinet
 * key and ShellScorer expands each into one scored instance per loaded classifier. initAlphabet
 * must run before any vector is built, because numberOfFeatures sizes every sparse vector and
 * every classifier builder.
 */
package edu.cmu.ml.rtw.shell;

import cc.mallet.types.Instance;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CVFoldIdentifier;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.shantytoy.InstanceBase;
import edu.cmu.ml.rtw.shantytoy.InstanceGenerator;
import edu.cmu.ml.rtw.shantytoy.InstanceScorer;
import edu.cmu.ml.rtw.shantytoy.ManyToOneScorer;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.SimpleIterator;
import edu.cmu.ml.rtw.util.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;

import org.apache.log4j.Logger;
import org.platanios.learn.classification.Classifier;
import org.platanios.learn.classification.LogisticRegressionAdaGrad;
import org.platanios.learn.classification.TrainableClassifier;
import org.platanios.learn.data.DataSet;
import org.platanios.learn.data.DataSetInMemory;
import org.platanios.learn.data.PredictedDataInstance;
import org.platanios.learn.math.matrix.Vector;
import org.platanios.learn.math.matrix.Vectors;

/**
 * Trains one logistic regression classifier per category, using feature vectors
 * read from a features cabinet and training examples from the KB, stores the
 * models in a working directory, and hands off to ShantyToy to score every
 * noun phrase in the cabinet against the trained models.
 */
public class LogisticRegressionToy extends ShantyToy implements TinkerToy {
	private static final Logger log = Logger.getLogger(LogisticRegressionToy.class);
	/**
	 * Shared by all training threads for reservoir sampling of negatives.
	 */
	private static Random rand = new Random();
	/**
	 * Reserved cabinet key whose list holds the feature names; both initAlphabet and the
	 * prediction generator treat it apart from the noun-phrase keys.
	 */
	private static final String ALPHABET_KEY = "##ALPHABET##";// key to access features alphabet in the cabinet

	/**
	 * Set from TinkerToyServices in tinkerToyRun and copied into the provenance of the KB command
	 * written by createFeaturesSlot.
	 */
	int iteration; // Global variables needed to get formatted output from this code
	String dateString;
	
	TheoKB theoKB = new TheoKB();
	TinkerToyServices tts;

	/**
	 * Set to "LogisticRegression" in tinkerToyRun; its lower-case form names the default working
	 * directory, e.g. "logisticregressionWorkingDir".
	 */
	protected static String name = null;

	// Configurable parameters:
	protected static String workingDir = null; // Needed by many of the models

	protected Properties properties;

	/**
	 * Opened in tinkerToyRun only after readProperties has filled this path.
	 */
	protected String pathToFeaturesCabinet; // Path to cabinet containing key-feature pairs (nounphrase-feature vectors)
	/**
	 * Compared against gold plus non-gold positives together; below it no model is trained and any
	 * old model file is deleted.
	 */
	protected int minPositives;
	protected boolean useL1Regularization;
	protected double l1RegularizationWeight;
	protected boolean useL2Regularization;
	protected double l2RegularizationWeight;
	protected boolean skipTrain;
	protected boolean skipPredict;
	protected boolean startFromExistingModels;
	/**
	 * Target count of negatives per positive, counting gold negatives toward that total.
	 */
	protected double neg2posRatio;
	protected double goldPosFraction;
	protected double goldNegWeight;
	/**
	 * Probability of skipping each noun phrase during prediction; 0 keeps them all.
	 */
	protected double predictionSkipProbability;
	/**
	 * Null means every category from the inherited getPredicates overload; otherwise the
	 * comma-separated names from the "categories" property.
	 */
	protected Set<RTWValue> setOfCategoriesToTrainFor;
	/**
	 * Pool size for training and for model loading, and the number of ShellScorers created.
	 */
	protected int numThreads;
	/**
	 * When non-null, training examples are filtered by CVFoldIdentifier over cvFolds folds for
	 * this fold.
	 */
	protected Integer cvFold;
	protected Integer cvFolds;

	/**
	 * Static, so every instance in the JVM shares one open cabinet.
	 */
	protected static StoreMap<String,RTWListValue> featuresCabinet = new TCHStoreMap(); // Global instance of the features cabinet
	protected List<String> featuresNames; // Global list of feature names
	/**
	 * Fixed by initAlphabet and used as the dimension of every sparse vector and classifier.
	 */
	protected int numberOfFeatures;//numberOfFeatures in Alphabet

	/**
	 * Per-category training sets, keyed by category; filled once by getTrainingData and emptied
	 * predicate by predicate as train consumes them.
	 */
	protected Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> positives = null;
	protected Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> negatives = null;
	protected Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> goldPositives = null;
	protected Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> goldNegatives = null;

	/**
	 * Null until training or loadClassifiers fills it; loadClassifiers returns early when it is
	 * already set, so models trained in this run are scored in memory without rereading files.
	 */
	protected Map<RTWValue, Classifier> classifiers = null;

	/**
	 * Synchronized so only one thread builds the alphabet list and the exported vector file at a
	 * time.
	 */
	protected synchronized void initAlphabet()
	{
		featuresNames = new ArrayList<>();

		// Load feature alphabet
		RTWListValue featuresDictionary = featuresCabinet.get(ALPHABET_KEY); 
		for (RTWValue str : featuresDictionary) {
			featuresNames.add(str.toString());
		}
		
		// Each name's position in the alphabet is its feature index, so the list size is the
		// vector dimension.
		numberOfFeatures = featuresNames.size();

		try
		{
			File outputFile = new File("/Volumes/Macintosh HD/Users/user/Development/NELL/data/features/adjective.features");
			
			if(!outputFile.exists()) {
	    		// true if the file is created, false if the file already exists
	    		outputFile.createNewFile();
	    	}
			
			int numberOfKeysProcessed = 0; // Count number of keys for each entries in features cabinet
			try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
			// Stream layout: an int 1, the key count, then for each key its name followed by its
			// normalized sparse vector.
			objectOutputStream.writeInt(1);
			// The count includes the alphabet key, which the loop below also writes as an ordinary
			// entry.
			objectOutputStream.writeInt(featuresCabinet.keySet().size());
			
			for (String nounPhrase: featuresCabinet.keySet()) {
				// Store the key before its vector
				objectOutputStream.writeObject(nounPhrase);
				// Retrieve the associated RTWListValue from cabinet
				RTWListValue features = featuresCabinet.get(nounPhrase); 
				// Only whole pairs are read: a list of size 6 gives length 5 and pairs at i=0,2,4,
				// while with size 7 the trailing element is dropped.
				int length = features.size() - 1;
				
				// The list alternates feature index and feature value
				Map<Integer, Double> featuresMap = new TreeMap<>();
				for(int i = 0; i < length; i += 2)
				{
					// A TreeMap keeps indices sorted; a repeated index keeps its last value.
					featuresMap.put(features.get(i).asInteger(), features.get(i+1).asDouble());
				}
					
				// Normalize counts
				double sum = featuresMap.values().stream().mapToDouble(new ToDoubleFunction<Double>(){@Override public double applyAsDouble(Double x){return x;}}).sum();
				// Divides by the sum of values so each vector adds to 1; values 2 and 6 sum to 8
				// and become 0.25 and 0.75.
				objectOutputStream.writeObject(Vectors.sparse(numberOfFeatures, featuresMap).divInPlace(sum));
				numberOfKeysProcessed++;
				// Progress is printed every 100000 keys.
				if (numberOfKeysProcessed%100000 == 0){ 
					System.out.println("Number of keys processed: " + numberOfKeysProcessed); 
				}
			}
			objectOutputStream.close();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	// The configured categories, or all categories if none were configured.
	protected Iterable<RTWValue> getPredicates() {
		if (setOfCategoriesToTrainFor == null)
			return getPredicates(false, true, false);
		else
			return setOfCategoriesToTrainFor;
	}

	@Override
	protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {
		// One scorer per thread
		generator = new Generator();
		// One scorer per thread, all wrapped in a single ManyToOneScorer.
		List<InstanceScorer> list = new ArrayList<InstanceScorer>(numThreads);
		for (int i = 0; i < numThreads; ++i)
			list.add(new ShellScorer());
		scorers.add(new ManyToOneScorer(list));
		return properties;
	}

	/**
	 * Wraps one noun phrase for prediction, building its Mallet instance lazily from the cabinet
	 * key so the generator does not read vectors up front.
	 */
	protected class ShellInstance extends InstanceBase implements edu.cmu.ml.rtw.shantytoy.Instance {
		// Holds either a ready Mallet instance or the cabinet key it is built from on first use.
		protected Instance shellInstance;
		protected String testInstance; 

		public ShellInstance(String testInstance) {
			shellInstance = null;
			this.testInstance = testInstance;
		}

		public ShellInstance(Instance shellInstance) {
			this.shellInstance = shellInstance;
			this.testInstance = null;
		}

		@Override
		public String getCompoundProvenance() {
			Classifier c = classifiers.get(getPredicate());
			return null;
		}

		@Override 
		public ShellInstance makeCopy() {
			ShellInstance copy = new ShellInstance(testInstance);
			copy.shellInstance = shellInstance;
			instanceBaseCopyInto(copy);
			return copy;
		}
		
		public Instance getShellInstance() {
			if (shellInstance == null) {
				// Built with label 0 and the key then cleared, so the cabinet is read only on the
				// first call; a key without features yields null.
				shellInstance = makeShellInstance(testInstance, 0);
				testInstance = null;
			}
			return shellInstance;
		}
	}

	// Generates one instance for every noun phrase key in the features cabinet.
	protected class Generator implements InstanceGenerator {
		protected Random random = new Random();

		/**
		 * Walks the cabinet keys lazily, producing ShellInstances whose vectors are not yet read.
		 */
		class OurIterator extends SimpleIterator<edu.cmu.ml.rtw.shantytoy.Instance> implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {
			protected Iterator<String> testDataIterator;
			int instanceCount = 0;

			public OurIterator(Iterator<String> iterator) {
				testDataIterator = iterator;
				// Fetches the first element ahead of time through SimpleIterator.
				primeSimpleIterator();
			}

			@Override
			public edu.cmu.ml.rtw.shantytoy.Instance getNext() {
				while (testDataIterator.hasNext()) {
					String nextTestInstance = testDataIterator.next();
					
					// Skip the alphabet entry and, optionally, a random fraction of instances
					if (nextTestInstance.equals(ALPHABET_KEY) || 
							(predictionSkipProbability > 0 && random.nextDouble() < predictionSkipProbability))
						continue;

					// ShellScorer::scoreInstances classifies ShellInstances
					ShellInstance si = new ShellInstance(nextTestInstance); 
					// The noun phrase is carried as the first entity so scored copies can report
					// it.
					si.setEnt1(new RTWStringValue(nextTestInstance.toString()));
					instanceCount++;
					// Logs progress and memory, in megabytes, every 10000 generated instances.
					if (instanceCount % 10000 == 0) {
						long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
						long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
						log.info("Generated " + (instanceCount/1000) + "k instances for prediction..." + 
								" (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
					}
					return si;
				}
				// Reached once the keys are exhausted.
				return null;
			}
		}

		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
			@Override public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				// Each call starts a new pass over the current cabinet key set.
				return new OurIterator(featuresCabinet.keySet().iterator());
			}
		}

		public Generator() { };
		
		@Override
		public void initializeGenerator() {
		}

		@Override
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> generateInstances() {
			return new OurIterable();
		}
	}

	protected class ShellScorer implements InstanceScorer {

		/**
		 * Expands each input noun phrase into one scored instance per loaded classifier: with 3
		 * classifiers and 2 noun phrases it yields 6 instances, grouped by noun phrase.
		 */
		class OurIterator implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {
			protected Iterator<edu.cmu.ml.rtw.shantytoy.Instance> inputIterator;
			protected Iterator<RTWValue> predicateIterator = null;
			// Keep track of the current instance, whose predicates are being predicted
			protected ShellInstance currentInstance = null;
			
			/**
			 * Sets the score to the predicted probability, or NaN when the noun phrase has no
			 * features in the cabinet.
			 */
			protected void classify(ShellInstance i) {
				// Retrieve one feature vector
				PredictedDataInstance<Vector, Double> shellToyInstance = shellInstanceToDataInstance(i.getShellInstance());
				if (shellToyInstance == null)
					i.setScore(Double.NaN);
				else {
					// Retrieve the classifier associated with the current predicate
					Classifier c = classifiers.get(i.getPredicate());
					// The classifier is looked up by the predicate just set on the instance, which
					// came from classifiers' own keys.
					i.setScore(c.predict(shellToyInstance).probability());
					// Log
					if (i.getScore() > 0.9){
						log.info(i.getEnt1().asString());
					}
				}
			}

			public OurIterator(Iterator<edu.cmu.ml.rtw.shantytoy.Instance> it) {
				inputIterator = it;
			}

			@Override
			public boolean hasNext() {
				// Stays true while predicates remain for the current noun phrase even after the
				// input is exhausted.
				return inputIterator.hasNext() || (predicateIterator != null && predicateIterator.hasNext());
			}

			@Override
			public edu.cmu.ml.rtw.shantytoy.Instance next() throws NoSuchElementException {
				// A new noun phrase is taken only when the previous one has been paired with every
				// classifier.
				if (predicateIterator == null || !predicateIterator.hasNext()) {
					currentInstance = (ShellInstance)inputIterator.next();
					predicateIterator = classifiers.keySet().iterator();
					// With no classifiers, the input is drained and one placeholder instance
					// returned, after which hasNext is false.
					if (!predicateIterator.hasNext()) {
						log.warn("No models loaded");
						// Drain the remaining input
						while (inputIterator.hasNext()) 
							inputIterator.next();
						return new ShellInstance((String) null);
					}
				}
				// Create one such instance per loaded predicate for this noun phrase
				ShellInstance si = new ShellInstance(currentInstance.getShellInstance());
				si.setEnt1(currentInstance.getEnt1());
				si.setPredicate(predicateIterator.next());
				classify(si);
				return si;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

		class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
			Iterable<edu.cmu.ml.rtw.shantytoy.Instance> inputIterable;

			public OurIterable(Iterable<edu.cmu.ml.rtw.shantytoy.Instance> it) {
				inputIterable = it;
			}

			@Override
			public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
				return new OurIterator(inputIterable.iterator());
			}
		}

		@Override
		public void initializeScorer() {
			// loadClassifiers is synchronized and checks for an existing map, so models are loaded
			// at most once however many scorers initialize.
			loadClassifiers();
		}

		@Override
		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> scoreInstances(Iterable<edu.cmu.ml.rtw.shantytoy.Instance> it) {
			return new OurIterable(it);
		}
	}

	/**
	 * Trains one predicate and records its classifier, unless too few positives meant no
	 * training was done.
	 */
	public class TrainRunnable implements Runnable {
		protected RTWValue predicate;

		public TrainRunnable(RTWValue predicate) {
			this.predicate = predicate;
		}

		@Override
		public void run() {
			// Returns null when there were too few positives, so that predicate gets no entry in
			// classifiers.
			TrainableClassifier classifier = train(predicate);
			if (classifier != null)
				classifiers.put(predicate, classifier);
		}
	}
	
	/**
	 * Trains a logistic regression classifier for the given predicate and writes it
	 * to the working directory (or deletes the model file if there are too few positives).
	 */
	private TrainableClassifier train(RTWValue predicate) {
		try {
			Timer ct = new Timer();
			ct.start();
			
			long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
			long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
			log.info(predicate + ":\tSetting up training instances..." +
							" (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			
			// The first training thread loads data for every category; the others block on this
			// synchronized call until it is done.
			getTrainingData();
			DataSet<PredictedDataInstance<Vector, Double>> positiveSet = positives.get(predicate);
			DataSet<PredictedDataInstance<Vector, Double>> negativeSet = negatives.get(predicate);
			DataSet<PredictedDataInstance<Vector, Double>> goldPositiveSet = goldPositives.get(predicate);
			DataSet<PredictedDataInstance<Vector, Double>> goldNegativeSet = goldNegatives.get(predicate);
			
			// Pump data through pipe
			DataSetInMemory memory = new DataSetInMemory();
			int posCount = 0;  int negCount = 0;
			int goldPosCount = 0;  int goldNegCount = 0;
			
			log.debug(predicate + ": #goldPos=" + goldPositiveSet.size() + ", #pos=" + positiveSet.size() + 
					", #goldNeg=" + goldNegativeSet.size() + ", #neg=" + negativeSet.size());
			
			// Reservoir-sample the non-gold negatives
			int numToKeep = (int)(((double)positiveSet.size() + (double)goldPositiveSet.size()) * neg2posRatio) - goldNegativeSet.size();
			if (numToKeep < 0)
				numToKeep = 0;
			int numConsidered = 0;
			List<PredictedDataInstance<Vector, Double>> sampledNegs = new ArrayList<>(numToKeep);
			// Reservoir sampling: the first numToKeep are kept, then the k-th negative replaces a
			// random kept one with probability numToKeep/k, giving each an equal chance; with
			// numToKeep 0 none are kept.
			for (PredictedDataInstance<Vector, Double> instance : negativeSet) {
				++numConsidered;
				if (sampledNegs.size() < numToKeep)
					sampledNegs.add(instance);
				else if (rand.nextFloat() < (float)numToKeep / (float)numConsidered) {
					int loser = rand.nextInt(sampledNegs.size()); 
					sampledNegs.set(loser, instance);
				}
			}
			
			int totalPos = goldPositiveSet.size() + positiveSet.size();
			double goldPosFrac = (double)goldPositiveSet.size() / totalPos;
			double newGoldPosWeight = 1.0;
			if (goldPosFraction > goldPosFrac) {
				newGoldPosWeight = goldPosFraction / goldPosFrac;
			}
			double newGoldNegWeight = newGoldPosWeight*goldNegWeight;
					
			log.info(predicate + ":\tPumping training instances for through pipe...");
			for (PredictedDataInstance<Vector, Double> instance : positiveSet) {
				memory.add(instance);
				++posCount;
			}
			// Each data set is removed from its shared map as soon as it is copied in, releasing
			// memory before other predicates train.
			positives.remove(predicate);
			
			for (PredictedDataInstance<Vector, Double> instance : goldPositiveSet) {
				memory.add(instance);
				++goldPosCount;
			}
			goldPositives.remove(predicate);
			
			for (PredictedDataInstance<Vector, Double> instance : goldNegativeSet) {
				memory.add(instance);
				++goldNegCount;
			}
			goldNegatives.remove(predicate);
			
			
			for (PredictedDataInstance<Vector, Double> instance : sampledNegs) {
				memory.add(instance);
				++negCount;
			}
			negatives.remove(predicate);
					
			log.info(predicate + ":\t" + goldPosCount + " gold+, " + posCount + " + , " + 
					goldNegCount + " gold-, " + negCount + " - " +
					"in training set (" + String.format("%.1f", 100*(double)(goldPosCount+posCount)/memory.size()) + "% +)");
			
			// Model file name comes from the predicate string; loadClassifiers looks for the same
			// path.
			File modelFile = new File(workingDir + "/" + predicate.asString() + ".model");
			
			// Initialize classifier
			LogisticRegressionAdaGrad classifier = new LogisticRegressionAdaGrad.Builder(numberOfFeatures).
											batchSize(100).sparse(true).
											maximumNumberOfIterations(10000).
											maximumNumberOfIterationsWithNoPointChange(10).checkForPointConvergence(false).
											useL1Regularization(useL1Regularization).l1RegularizationWeight(l1RegularizationWeight).
											useL2Regularization(useL2Regularization).l2RegularizationWeight(l2RegularizationWeight).
											loggingLevel(2).
											build();

			// The classifier is built even when training is skipped, but in that case null is
			// returned.
			boolean emptyModel = false;
			if (posCount + goldPosCount < minPositives) {
				emptyModel = true;
				log.warn(predicate + ":\tSkipping training: not enough positive examples " +
						 "(need " + minPositives + ", have " + posCount + ").");
			} else {
				totalMemory = Runtime.getRuntime().totalMemory()/1048576;
				usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
				log.info(predicate + ":\tTraining " + name + "..." + 
						" (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
				// Continues training from a saved model when allowed; a failed read falls back to
				// a freshly built classifier with the same settings.
				if (startFromExistingModels && modelFile.isFile()) {
					log.info(predicate + ":\tInitializing classifier from file " + modelFile);
					try (FileInputStream fin = new FileInputStream(modelFile);
							ObjectInputStream ois = new ObjectInputStream(fin)) {
						classifier = (LogisticRegressionAdaGrad)ois.readObject();	
					} catch (Exception e) {
						log.warn("Not initializing from model in " + modelFile + " due to exception", e);
						classifier = new LogisticRegressionAdaGrad.Builder(numberOfFeatures).
								batchSize(100).sparse(true).
								maximumNumberOfIterations(10000).
								maximumNumberOfIterationsWithNoPointChange(10).checkForPointConvergence(false).
								useL1Regularization(useL1Regularization).l1RegularizationWeight(l1RegularizationWeight).
								useL2Regularization(useL2Regularization).l2RegularizationWeight(l2RegularizationWeight).
								loggingLevel(2).
								build();
					}
				}
				classifier.train(memory);
				totalMemory = Runtime.getRuntime().totalMemory()/1048576;
				usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
			}
			log.info(predicate + ":\tTraining took " + ct.getElapsedTimeFracHr());
			
			if (emptyModel) {
				// Removes any model left from earlier runs so loadClassifiers will not pick up a
				// stale one.
				modelFile.delete();
			} else {
				// store trained model
				log.info(predicate + ":\tWriting model...");
				FileOutputStream fout = new FileOutputStream(modelFile);
				ObjectOutputStream oos = new ObjectOutputStream(fout);
				// Serialized with Java serialization; loadClassifier reads it back with
				// readObject.
				oos.writeObject(classifier); // Write out this form so that it can be loaded again using "readObject"
				oos.close();
				log.info(predicate + ":\tDone writing model");
			}
			
			return emptyModel ? null : classifier;
		} catch (Exception e) {
			throw new RuntimeException("train(" + predicate + ")", e);
		}
	}

	/**
	 * Lets model files load in parallel into the shared synchronized map.
	 */
	protected class LoadClassifierRunnable implements Runnable {
		protected Map<RTWValue, Classifier> classifiers;
		protected RTWValue predicate;
		protected File modelFile;

		public LoadClassifierRunnable(Map<RTWValue, Classifier> classifiers, RTWValue predicate, File modelFile) {
			this.classifiers = classifiers;
			this.predicate = predicate;
			this.modelFile = modelFile;
		}

		@Override
		public void run() {
			loadClassifier(classifiers, predicate, modelFile);
		}
	}

	/**
	 * On a read or class failure the error is logged and the predicate is simply absent from the
	 * map, so it gets no predictions.
	 */
	protected void loadClassifier(Map<RTWValue, Classifier> classifiers, RTWValue predicate, File modelFile)
	{
		log.debug("Reading model for " + predicate + " from " + modelFile);
		try (FileInputStream fin = new FileInputStream(modelFile);
				ObjectInputStream ois = new ObjectInputStream(fin)) {
			Classifier classifier = (Classifier)ois.readObject();
			classifiers.put(predicate,classifier);
		} catch (IOException e) {
			log.error("Could not read model for " + predicate + " from " + modelFile, e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	protected synchronized void loadClassifiers() {
		try {
			// Already set when models were trained earlier in this run, or loaded by another
			// scorer.
			if (classifiers != null)
				return;
			long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
			long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
			log.info("Loading trained models from " + workingDir + "..." + 
					" (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			classifiers = Collections.synchronizedMap(new HashMap<>());

			ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
			for (RTWValue predicate : getPredicates()) {
				File modelFile = new File(workingDir + "/" + predicate.asString() + ".model");
				// Predicates without a model file are skipped with a warning.
				if (!modelFile.isFile()) {
					log.warn("No trained model for " + predicate + ".  Was expecting " + modelFile);
					continue;
				}
				threadPool.submit(new LoadClassifierRunnable(classifiers, predicate, modelFile));
			}
			threadPool.shutdown();
			// Blocks until every load has finished, however long it takes, before returning the
			// map to scorers.
			while (!threadPool.awaitTermination(1, TimeUnit.SECONDS)) { // wait for all the loading threads to finish
			}
			
			totalMemory = Runtime.getRuntime().totalMemory()/1048576;
			usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
			log.info("Done loading models (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		} catch (Exception e) {
			throw new RuntimeException("loadClassifiers()", e);
		}
	}
	
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new LogisticRegressionToy(), args);
		// Exits explicitly once the run completes.
		System.exit(0);
	}


	
	/**
	 * Create an Instance for the given cabinet key and label, or null if the key has no features
	 */
	public Instance makeShellInstance(String cabinetInstance, int label) {
		try {
			Vector featuresVector = this.makeShellVector(cabinetInstance);
			if (featuresVector == null)
				return null;
			return new Instance(featuresVector, label, cabinetInstance, null);
		} catch (Exception e) {
			throw new RuntimeException("makeShellInstance(\"" + cabinetInstance + "\", " + 
										label + ")", e);
		}
	}

	/**
	 * Rebuilds a sparse vector from the cabinet's alternating index/value list, using the values
	 * as stored without the division by their sum done in initAlphabet; returns null for an absent
	 * key.
	 */
	public Vector makeShellVector(String cabinetInstance) {
		try {
			RTWListValue features = featuresCabinet.get(cabinetInstance);
			if (features == null)
				return null;
			
			int length = features.size() - 1;			
			Map<Integer, Double> featuresMap = new TreeMap<>();
			for(int i = 0; i < length; i += 2)
			{
				featuresMap.put(features.get(i).asInteger(), features.get(i+1).asDouble());
			}
			return Vectors.sparse(numberOfFeatures, featuresMap);
		} catch (Exception e) {
			throw new RuntimeException("makeShellVector(\"" + cabinetInstance + "\")", e);
		}
	}
	
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		this.tts = tts; // These are globals used for printing information
		// Must be set before createFeaturesSlot, which writes them into the command's provenance.
		iteration = tts.getIteration();
		dateString = tts.getDateString();
		name = "LogisticRegression";
		
		Timer t = new Timer();
		t.start();
		log.info("");
		log.info("---------------- " + name + " ITERATION # " + iteration + " ----------------");
		log.info("");
		
		// Setup working directory
		if (workingDir == null)
			workingDir = name.toLowerCase() + "WorkingDir";
		if (!skipTrain)
			initWorkingDir();

		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);

		// Properties must be read before the cabinet is opened, since they supply its path.
		readProperties();
		createFeaturesSlot(tts.getTheoCommandOutputStream());
		
		// Access to features cabinet
		featuresCabinet.open(pathToFeaturesCabinet, true);
		// Sets numberOfFeatures, which all later vectors and classifiers depend on.
		initAlphabet();

		// Train models, if needed	
		if (skipTrain)
			log.info("Skipping training phase.");
		else {
			// A fresh synchronized map, so loadClassifiers sees it non-null and prediction uses
			// these models.
			classifiers = Collections.synchronizedMap(new HashMap<RTWValue, Classifier>());

			ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
			for (RTWValue predicate : getPredicates())
				threadPool.execute(new TrainRunnable(predicate));
			threadPool.shutdown();
			try {
				// Waits in 60-second steps until every training task finishes.
				while (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) { // wait for all the training threads to finish
				}
			} catch (InterruptedException e) {
				log.error("Interrupted!", e);
			}
			// Drops the training data so it can be garbage collected before prediction.
			positives = null;
			negatives = null;
			goldPositives = null;
			goldNegatives = null;
		}

		if (skipPredict)
			log.info("Skipping prediction phase.");
		else {
			((TCHStoreMap)featuresCabinet).setCacheSize(0);
			log.info("Handing off to ShantyToy for predictions...");
			// Prediction is delegated to the inherited tinkerToyRun.
			super.tinkerToyRun(tts);
		}
		
		theoKB.deinitializeTheo();
		
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
		log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took " + t.getElapsedTimeFracHr() + ". (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
	}

	private void initWorkingDir() {
		File f = new File(workingDir);
		if (!f.exists())
			f.mkdirs();
	}

	private void readProperties() {
		// Class-specific properties are loaded first; the global properties from TinkerToyServices
		// are loaded on top when present.
		properties = Properties.loadFromClassName(LogisticRegressionToy.class.getName());
		if (tts != null) // if running in Theo, get the global properties too
			properties.load(tts.getProperties());
		
		pathToFeaturesCabinet = properties.getProperty("pathToFeaturesCabinet");
		minPositives = properties.getPropertyIntegerValue("minPositives", 100);
		useL1Regularization = properties.getPropertyBooleanValue("useL1Regularization", true);
		l1RegularizationWeight = properties.getPropertyDoubleValue("l1RegularizationWeight", 1e-3);
		useL2Regularization = properties.getPropertyBooleanValue("useL2Regularization", true);
		l2RegularizationWeight = properties.getPropertyDoubleValue("l2RegularizationWeight", 12.0);
		skipTrain = properties.getPropertyBooleanValue("skipTrain", false);
		skipPredict = properties.getPropertyBooleanValue("skipPredict", false);
		startFromExistingModels = properties.getPropertyBooleanValue("startFromExistingModels", false);
		neg2posRatio = properties.getPropertyDoubleValue("neg2posRatio", 50.0);
		goldPosFraction = properties.getPropertyDoubleValue("goldPosFraction", 0.70);
		goldNegWeight = properties.getPropertyDoubleValue("goldNegWeight", 1.2);
		predictionSkipProbability = properties.getPropertyDoubleValue("predictionSkipProbability", Double.valueOf(0.0));
		numThreads = properties.getPropertyIntegerValue("numThreads", 1);

		cvFold = properties.getPropertyIntegerValue("cvFold", null);
		cvFolds = properties.getPropertyIntegerValue("cvFolds", null);
		
		String setOfCategories = properties.getProperty("categories");
		// The literal string "null" selects all categories; "a,b" gives two category values.
		if (setOfCategories.equals("null"))
			setOfCategoriesToTrainFor=null;
		else {
			String categories[] = setOfCategories.split(",");
			setOfCategoriesToTrainFor = new HashSet<RTWValue>();
			for (String category : categories)
				setOfCategoriesToTrainFor.add(new RTWStringValue(category));
		}
	}
	
	/**
	 * Defines the logisticRegressionFeatures entity in the KB once, skipping it when it already
	 * exists.
	 */
	private void createFeaturesSlot(TheoCommandOutputStream out) {
		if (!KbManipulation.doesContentExist("logisticRegressionFeatures")) {
			log.info("Creating logisticRegressionFeatures slot");
			// One command object is reused; each write sends the slot and value set just before
			// it.
			RTWPutValueCommand cmd = new RTWPutValueCommand(null, KbManipulation.getLoc("logisticRegressionFeatures"), null);
			cmd.setEntityIsLiteral(false);
			cmd.setValueIsLiteral(false);
			
			cmd.setSlot("nellstatic");
			cmd.setValue(new RTWStringValue("true"));
			out.write(cmd);
			
			cmd.setSlot("comment");
			cmd.setValue(new RTWStringValue("used by the logistic regression toy to store model features for human consumption"));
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
			
			// Provenance is set only before the last write, which carries the generalizations
			// slot.
			cmd.setSourceName("LogisticRegression");
			cmd.setSourceDate(dateString);
			cmd.setIteration(iteration);
			cmd.setComment("createFeaturesSlot");
			cmd.setProbability(1.0);
			cmd.setNELLDefinition(true);
			
			out.write(cmd);
		}
	}

	
	/**
	 * Synchronized with a null check so the KB is scanned once, no matter how many training
	 * threads call it.
	 */
	protected synchronized void getTrainingData() {
		if (positives != null) // Already loaded
			return;
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
		log.info("Reading predicate instances from the KB... (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		
		positives = Collections.synchronizedMap(Maps.newHashMap());
		negatives = Collections.synchronizedMap(Maps.newHashMap());
		goldPositives = Collections.synchronizedMap(Maps.newHashMap());
		goldNegatives = Collections.synchronizedMap(Maps.newHashMap());
		
		getCategoryInstances(positives, negatives, goldPositives, goldNegatives);
		
		totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		usedMemory = totalMemory - Runtime.getRuntime().freeMemory()/1048576;
		log.info("Done reading predicate instances! (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
	}

	private void getCategoryInstances(
			Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> positives, 
			Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> negatives,
			Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> goldPositives,
			Map<RTWValue, DataSet<PredictedDataInstance<Vector, Double>>> goldNegatives) {
		// Prepare an empty data set of each kind for every category
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		// Every token category gets all four data sets, even if empty, so train always finds them.
		for (RTWValue category : categories) {
			positives.put(category, new DataSetInMemory());
			negatives.put(category, new DataSetInMemory());
			goldPositives.put(category, new DataSetInMemory());
			goldNegatives.put(category, new DataSetInMemory());
		}
				
		Iterator<CategoryTrainingExample> trainingDataIterator = KbUtility.getCategoryTrainingDataIterator(categories, true, null);
		
		// Without cvFold every training example is used.
		if (cvFold != null) {
			CVFoldIdentifier cvfi = new CVFoldIdentifier(cvFolds);
			trainingDataIterator = cvfi.getFilteredTrainingIterator(trainingDataIterator, cvFold);
		}
		
		int numberOfLiteralsNotFoundInCabinet = 0; // Number of literals not found in cabinet
		while(trainingDataIterator.hasNext()) {
			CategoryTrainingExample trainingInstance = trainingDataIterator.next();
			Collection<RTWValue> positiveCategories = trainingInstance.getPositiveCategories();
			Collection<RTWValue> negativeCategories = trainingInstance.getNegativeCategories();
			Collection<RTWValue> goldPositiveCategories = trainingInstance.getGoldPositives();
			Collection<RTWValue> goldNegativeCategories = trainingInstance.getGoldNegatives();
			
			// Skip examples without any labels
			if (goldPositiveCategories.isEmpty() 
					&&  positiveCategories.isEmpty()
					&&  goldNegativeCategories.isEmpty()
					&&  negativeCategories.isEmpty())
				continue;
			
			// Don't count a category as both gold and non-gold
			negativeCategories.removeAll(goldNegativeCategories);
			positiveCategories.removeAll(goldPositiveCategories);
			Collection<String> literalStrings = trainingInstance.getLiterals();
			// Each literal of a training example is looked up in the cabinet on its own
			for (String literal: literalStrings) {
				Vector featuresVector = this.makeShellVector(literal);
				// Given key not found
				if (featuresVector == null) {
					numberOfLiteralsNotFoundInCabinet++;
					continue;
				}
				
				// One positive and one negative instance per literal are shared by every category
				// that uses them.
				PredictedDataInstance<Vector, Double> positiveInstance = new PredictedDataInstance<Vector, Double>(literal, featuresVector, 1.0, null, 1.0);
				PredictedDataInstance<Vector, Double> negativeInstance = new PredictedDataInstance<Vector, Double>(literal, featuresVector, 0.0, null, 1.0);
				
				for (RTWValue category : positiveCategories) {
					// Categories outside the token categories have no data sets and are ignored.
					if (positives.containsKey(category)) {
						positives.get(category).add(positiveInstance);
					}
				}
				for (RTWValue category : negativeCategories) {
					if (negatives.containsKey(category))
						negatives.get(category).add(negativeInstance);
				}
				for (RTWValue category : goldPositiveCategories) {
					if (goldPositives.containsKey(category))
						goldPositives.get(category).add(positiveInstance);
				}
				for (RTWValue category : goldNegativeCategories) {
					if (goldNegatives.containsKey(category))
						goldNegatives.get(category).add(negativeInstance);
				}
			}
		}
		log.info(numberOfLiteralsNotFoundInCabinet + " noun phrases present in the KB not found in the cabinet!");
	}

	/**
	 * Converts a Mallet instance to the learner's format with name, vector, target label as a
	 * double and source; null maps to null.
	 */
	private PredictedDataInstance<Vector, Double> shellInstanceToDataInstance(
			Instance shellInstance) {
		if (shellInstance == null)
			return null;
		return new PredictedDataInstance<Vector, Double>(shellInstance.getName().toString(),
				(Vector)shellInstance.getData(), ((Number)shellInstance.getTarget()).doubleValue(), 
				shellInstance.getSource(), 1.0);
	}
	
	/**
	 * Return the smallest power of 2 which is equal to or greater
	 * than the input value.
	 */
	private int smallestPowerOf2GreaterThanNumber(int x)
	{
		// Smears the highest set bit downward: 5 becomes 4, then 7, then 8; an exact power such as
		// 8 stays 8, and 0 gives 0.
		x--;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		x++;
		return x;
	}

}
