/*
 * Trains a binary maximum entropy classifier for each category it is given, using morphological
 * features of literal strings, and scores that category's candidate entities with it. tinkerToyRun
 * loads properties, resets the working directory, starts Theo and makes sure the cmcFeatures slot
 * exists. It then hands control to the inherited ShantyToy run, which uses the CMCGenerator
 * installed by setGeneratorScorerConsumer. initializeGenerator reads every training literal from
 * the KB once into per-category maps, and it must run before generateInstances, which reads those
 * maps. For each category, generateInstances builds a training set, trains, records the top
 * features and returns a lazy iterable that classifies candidates as they are pulled.
 */
package edu.cmu.ml.rtw.morph;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.pipe.FeatureSequence2AugmentableFeatureVector;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.Target2Label;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Labeling;
import cc.mallet.types.RankedFeatureVector;
import cc.mallet.types.SparseVector;
import cc.mallet.types.TokenSequence;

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
import edu.cmu.ml.rtw.morph.features.AffixPipe;
import edu.cmu.ml.rtw.morph.features.MetaFeatures;
import edu.cmu.ml.rtw.morph.features.PosPipe;
import edu.cmu.ml.rtw.morph.features.WordClassPipe;
import edu.cmu.ml.rtw.morph.features.WordPipe;
import edu.cmu.ml.rtw.shantytoy.PredicateGenerator;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

public class CMC extends ShantyToy implements TinkerToy {

	private static Logger log = Logger.getLogger(MorphologyEvaluator.class);
	/**
	 * Formats the logged share of positives to one decimal, so 12.345 prints as "12.3".
	 */
	private DecimalFormat df = new DecimalFormat("0.0");

	/**
	 * Relative directory that is wiped and recreated at the start of every run; per-category
	 * feature dumps are written into it.
	 */
	static final String workingDir = "cmcWorkingDir";
	/**
	 * Set from tts at the start of tinkerToyRun; stamped on KB writes and used, zero-padded to
	 * three digits, in feature file names.
	 */
	int iteration;
	String dateString;

	TheoKB theoKB = new TheoKB();

	// reference to communication & i/o object used within the tinkertoy
	TinkerToyServices tts;

	// parameters (loaded from prop file)
	private int minPositives;
	/**
	 * When true, a candidate is dropped from the test set if any concept it refers to already
	 * lists the category's conceptCategory among its generalizations.
	 */
	private boolean excludePromoted;

	// maxent params
	private double gaussianPriorVariance;

	private Properties properties;

	/**
	 * Shares state across calls: the instance maps are filled once by initializeGenerator, while
	 * classifier, categoryLogOdds, testData and cat are overwritten by each generateInstances call
	 * and read lazily by the iterator it returns. That iterable must therefore be consumed before
	 * the next call replaces them.
	 */
	protected class CMCGenerator implements PredicateGenerator {

		protected MaxEnt classifier;
		protected SparseVector categoryLogOdds;
		protected InstanceList testData;
		protected RTWValue cat;

		protected PosPipe posPipe;
		protected Map<RTWValue, List<String>> positiveCategoryInstances;
		protected Map<RTWValue, List<String>> negativeCategoryInstances;
		protected Map<RTWValue, List<String>> alwaysNegativeCategoryInstances;
		protected Map<String, Double> instanceWeights;

		/**
		 * MaxEnt parameters hold one row per label, each of dictionary size plus one entries. The
		 * last entry of the row is dropped, and the row for the category's label is copied out.
		 * With 3 features and label index 1, the row starts at 4 and parameters[4..6] are copied.
		 */
		private SparseVector getCatLogOdds(MaxEnt classifier, RTWValue cat) {
			Alphabet labelDict = classifier.getLabelAlphabet();
			Alphabet dict = classifier.getAlphabet();
			double[] parameters = classifier.getParameters();
			int li = labelDict.lookupIndex(cat.asString());
			int numFeatures = dict.size() + 1;

			double[] weights = new double[numFeatures - 1];
			for (int i = 0; i < weights.length; i++) {
				double weight = parameters[li * numFeatures + i];

				weights[i] = weight;

			}
			return new SparseVector(weights);
		}

		/**
		 * Scores each feature present in the instance as its value times the category weight,
		 * ranks the products and keeps up to numToReturn names whose product exceeds 0.10. For
		 * example, a value of 1.0 with a weight of 0.3 gives 0.3, which is kept, while a weight of
		 * 0.05 is left out.
		 */
		private String getTopFeatures(SparseVector categoryLogOdds,
				Instance instance, int numToReturn) {
			Alphabet dict = instance.getDataAlphabet();
			SparseVector sv = (SparseVector) instance.getData();
			int[] indices = sv.getIndices();
			// Cloned so that scaling the products does not alter the instance's own feature
			// vector.
			double products[] = sv.getValues().clone();
			for (int i = 0; i < indices.length; i++) {
				products[i] *= categoryLogOdds.value(indices[i]);
			}
			RankedFeatureVector rfv = new RankedFeatureVector(dict, indices,
					products);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < Math.min(numToReturn, indices.length); i++) {
				if (rfv.getValueAtRank(i) > 0.10)
					sb.append(dict.lookupObject(rfv.getIndexAtRank(i)) + " ");
			}
			return sb.toString().trim();
		}

		/**
		 * Ranks all of the category's weights over the classifier's alphabet instead of one
		 * instance's features; used for the KB summary string.
		 */
		private String getTopFeatures(SparseVector categoryLogOdds,
				MaxEnt classifier, int numToReturn) {
			Alphabet dict = classifier.getAlphabet();
			RankedFeatureVector rfv = new RankedFeatureVector(dict,
					categoryLogOdds);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < Math.min(numToReturn, rfv.numLocations()); i++) {
				if (rfv.getValueAtRank(i) > 0.10)
					sb.append(dict.lookupObject(rfv.getIndexAtRank(i)) + " ");
			}
			return sb.toString().trim();
		}

		/**
		 * Fills the three per-category literal lists from the KB training examples and gives each
		 * labelled literal a weight of 1 divided by the number of literals in its example. An
		 * example with 4 literals gives each 0.25. A literal that appears in several examples
		 * keeps the weight from the last one read.
		 */
		private void getCategoryInstances(
				Map<RTWValue, List<String>> positiveCategoryInstances,
				Map<RTWValue, List<String>> negativeCategoryInstances,
				Map<RTWValue, List<String>> alwaysNegativeCategoryInstances,
				Map<String, Double> instanceWeights) {
				Set<RTWValue> categories = KbUtility.getTokenCategories(true);
				
			for (RTWValue category : categories) {
				positiveCategoryInstances.put(category, new ArrayList<String>());
				negativeCategoryInstances.put(category, new ArrayList<String>());
				alwaysNegativeCategoryInstances.put(category, new ArrayList<String>());
			}

			Iterator<CategoryTrainingExample> trainingDataIter = KbUtility
					.getCategoryTrainingDataIterator(categories, true, null);

			while (trainingDataIter.hasNext()) {
				CategoryTrainingExample trainingInst = trainingDataIter.next();
				Collection<RTWValue> posCats = trainingInst
						.getPositiveCategories();
				Collection<RTWValue> negCats = trainingInst
						.getNegativeCategories();
				Collection<RTWValue> goldNegs = trainingInst.getGoldNegatives();
				// Keeps gold negatives out of the sampled negative list; they go only to the
				// always-negative list, which is added to training in full.
				negCats.removeAll(goldNegs);
				Collection<String> literalStrings = trainingInst.getLiterals();

				for (String literal : literalStrings) {
					for (RTWValue cat : posCats) {
						positiveCategoryInstances.get(cat).add(literal);
					}
					for (RTWValue cat : negCats) {
						negativeCategoryInstances.get(cat).add(literal);
					}
					for (RTWValue cat : goldNegs) {
						alwaysNegativeCategoryInstances.get(cat).add(literal);
					}
					// Only literals that carry at least one label receive a weight.
					if (posCats.size() + negCats.size() + goldNegs.size() > 0)
						instanceWeights.put(literal,
								1.0 / literalStrings.size());
				}
			}
		}

		public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> generateInstances(
				RTWValue category) {

			try {
				cat = category;
				// Looked up here so the excludePromoted check below can compare against it.
				RTWValue conceptCat = KbManipulation.getValue("conceptCategory",
						cat).needScalar();

				// Collects garbage before reading the heap so the used figure reflects live data;
				// dividing by 1048576 converts bytes to MB.
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
				long usedMemory = totalMemory
						- (Runtime.getRuntime().freeMemory() / 1048576);
				log.info("Setting up traiing instances for : " + cat
						+ " (JVM Total:" + totalMemory + "MB, Used:"
						+ usedMemory + "MB)");

				// The token-producing pipes run first, TokenSequence2FeatureSequence maps tokens
				// to alphabet indices, and Target2Label turns target strings into labels. The same
				// pipe serves both training and test data, so both share one feature alphabet.
				Pipe morphPipe = new SerialPipes(new Pipe[] { new WordPipe(),
						new WordClassPipe(), new AffixPipe(), posPipe,
						new TokenSequence2FeatureSequence(),
						new FeatureSequence2AugmentableFeatureVector(),
						new MetaFeatures(), new Target2Label() });

				InstanceList trainData = new InstanceList(morphPipe);

				for (String entity : positiveCategoryInstances.get(cat)) {
					// The target is the category name and the instance name is the literal, which
					// is later the key for its weight.
					trainData.addThruPipe(new Instance(new TokenSequence(), cat
							.asString(), entity, null));
				}

				List<String> negs = negativeCategoryInstances.get(cat);
				// Caps negatives at 19 per positive. With 50 positives the cap is 950, so from
				// 2000 candidates the list is shuffled in place and the first 950 are used. With
				// zero positives no sampled negatives are added.
				int maxNegs = positiveCategoryInstances.get(cat).size() * 19;
				if (negs.size() > maxNegs) {
					Collections.shuffle(negs);
					for (int i = 0; i < maxNegs; i++) {
						String entity = negs.get(i);
						trainData.addThruPipe(new Instance(new TokenSequence(),
								"----", entity, null));
					}
				} else {
					for (String entity : negs) {
						trainData.addThruPipe(new Instance(new TokenSequence(),
								"----", entity, null));
					}
				}
				for (String entity : alwaysNegativeCategoryInstances.get(cat)) {
					trainData.addThruPipe(new Instance(new TokenSequence(),
							"----", entity, null));
				}

				// Applies the per-literal weight from instanceWeights, looked up by instance name.
				for (Instance instance : trainData) {
					trainData
							.setInstanceWeight(instance, instanceWeights
									.get(instance.getName()));
				}
				// train the classifier for this category
				try {
					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
					usedMemory = totalMemory
							- (Runtime.getRuntime().freeMemory() / 1048576);
					log.info("training CMC for: " + cat + " (JVM Total:"
							+ totalMemory + "MB, Used:" + usedMemory + "MB)");

					MaxEntTrainer meTrainer = new MaxEntTrainer();
					meTrainer
							.setGaussianPriorVariance(CMC.this.gaussianPriorVariance);
					// An OptimizationException here is caught below, and the category then yields
					// an empty result.
					classifier = meTrainer.train(trainData);
					// For iteration 7 and category "city", this writes
					// cmcWorkingDir/007.city.features.txt.
					PrintWriter features = new PrintWriter(CMC.workingDir + "/"
							+ String.format("%03d", iteration) + "."
							+ cat.asString() + ".features.txt");
					classifier.printExtremeFeatures(features, 100);
					features.close();
					categoryLogOdds = getCatLogOdds(classifier, cat);
					String kbFeatures = getTopFeatures(categoryLogOdds,
							classifier, 40);
					// Replaces, because of deleteFirst, the category's cmcFeatures value with its
					// top 40 positive-weighted feature names.
					RTWPutValueCommand cmd = new RTWPutValueCommand(
							"cmcFeatures", KbManipulation.getLoc(cat),
							new RTWStringValue(kbFeatures), 1.0, "CMC",
							SourceProb.AgentType.LEARNER, dateString, iteration, "");
					cmd.setEntityIsLiteral(false);
					cmd.setValueIsLiteral(false);
					cmd.setDeleteFirst(true);
					tts.getTheoCommandOutputStream().write(cmd);

					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
					usedMemory = totalMemory
							- (Runtime.getRuntime().freeMemory() / 1048576);
					log.info("Generating test instances for: " + cat
							+ " (JVM Total:" + totalMemory + "MB, Used:"
							+ usedMemory + "MB)");
					testData = new InstanceList(morphPipe);
					int numTestInstances = 0;
					
					Iterator<RTWValue> it = KbUtility
							.getExhaustiveCategoryInstanceIterator(cat, false);
					while (it.hasNext()) {
						RTWValue entity = it.next();
						if (excludePromoted) {
							// skip entities already promoted into this category
							boolean skip = false;
							for (RTWValue concept : KbManipulation.getValue(
									"referstoconcept", entity).iter()) {
								RTWValue superCategories = KbManipulation
										.getValue("generalizations", concept);
								if (superCategories.contains(conceptCat)) {
									skip = true;
									break;
								}
							}
							if (skip)
								continue;
						}
						// Counts every entity passed to the pipe, including any whose addThruPipe
						// call fails below.
						numTestInstances++;
						try {
							// The category name is used only to fill the target field; the KB
							// entity is stored as the source so next() can report it as ent1.
							testData.addThruPipe(new Instance(
									new TokenSequence(), cat.asString(), KbUtility
											.getBestLiteralString(entity, null), entity));
						} catch (Exception e) {
							log.error(
									"Unexpected exception from addThruPipe cat="
											+ cat + ", entity=" + entity, e);
						}
					}

					// The percentage divides by the whole training set, including
					// always-negatives. For example, 50 positives, 950 sampled negatives and no
					// always-negatives give 50*100/1000 = 5.0%.
					log.info(cat + ": "
							+ positiveCategoryInstances.get(cat).size()
							+ "+ , "
							+ Math.min(maxNegs, negativeCategoryInstances.get(
									cat).size()) + "- in training set ("
							+ df.format(100
									* positiveCategoryInstances.get(cat)
											.size()
									/ (double) trainData.size()) + "% +)");
					log.info(cat + ": " + numTestInstances + " candidates");

					System.gc();
					totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
					usedMemory = totalMemory
							- (Runtime.getRuntime().freeMemory() / 1048576);
					log.info("(JVM Total:" + totalMemory + "MB, Used:"
							+ usedMemory + "MB)");

					// Each iterator() call walks testData again from the start and classifies each
					// instance only when next() is called.
					class OurIterable implements
							Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
						public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
							return new Iterator<edu.cmu.ml.rtw.shantytoy.Instance>() {

								protected Iterator<Instance> testDataIterator = testData
										.iterator();

								public boolean hasNext() {
									return testDataIterator.hasNext();
								}

								public edu.cmu.ml.rtw.shantytoy.Instance next()
										throws NoSuchElementException {
									Instance ti = testDataIterator.next();
									Classification c = classifier.classify(ti);
									Labeling l = c.getLabeling();
									edu.cmu.ml.rtw.shantytoy.SimpleInstance si = new edu.cmu.ml.rtw.shantytoy.SimpleInstance();
									si.setPredicate(cat);
									si.setEnt1((RTWValue) ti.getSource());
									// When the category is the best label, the score is its
									// probability and six top features serve as provenance.
									// Otherwise the score is -1.0 and no provenance is set.
									if (l.getBestLabel().toString().equals(
											cat.asString())) {
										String provenance = getTopFeatures(
												categoryLogOdds, ti, 6);
										si.setScore(l.getValueAtRank(0));
										si.setCompoundProvenance(provenance);
									}
									
									else {
										si.setScore(-1.0);
									}
							
									return si;
								}

								public void remove() {
									throw new UnsupportedOperationException();
								}

							};
						}
					}
					return new OurIterable();
				} catch (OptimizationException e) {
					log.info("Error occured while processing category: " + cat
							+ "\n\t" + e + "\n\t" + "skipping this iteration...");
				} catch (Exception e) {
					log.warn("Error occured while processing category: " + cat
							+ "\n\t" + e + "\n\t" + "skipping this iteration...", e);
				}

				return Collections.emptyList();
			} catch (Exception e) {
				// Failures outside the inner try, such as the conceptCategory lookup or building
				// the training set, are rethrown unchecked with the category named.
				throw new RuntimeException("generateInstances(\"" + category +"\")", e);
			}
		}

		/**
		 * Reads the KB training data once, for all token categories, into the maps shared by every
		 * later generateInstances call, and creates the PosPipe used in each category's pipe.
		 */
		public void initializeGenerator() {
			System.gc();
			long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
			long usedMemory = totalMemory
					- (Runtime.getRuntime().freeMemory() / 1048576);
			log.info("reading category instances from the KB (JVM Total:"
					+ totalMemory + "MB, Used:" + usedMemory + "MB)");

			posPipe = new PosPipe();
			positiveCategoryInstances = Maps.newHashMap();
			negativeCategoryInstances = Maps.newHashMap();
			alwaysNegativeCategoryInstances = Maps.newHashMap();
			instanceWeights = Maps.newHashMap();
			getCategoryInstances(positiveCategoryInstances,
					negativeCategoryInstances, alwaysNegativeCategoryInstances,
					instanceWeights);
			
			System.gc();
			totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
			usedMemory = totalMemory
					- (Runtime.getRuntime().freeMemory() / 1048576);
			log.info("Done reading category instances (JVM Total:"
					+ totalMemory + "MB, Used:" + usedMemory + "MB)");

			PosPipe posPipe = new PosPipe();
		}

	}

	/**
	 * Create necessary folders for managing intermediate files
	 */
	private void initializeWorkingDir() {
		// An existing directory is deleted and recreated, so files from earlier runs never remain.
		File f = new File(CMC.workingDir);
		if (!f.exists()) {
			f.mkdirs();
		} else {
			FileUtility.deleteDirectory(f);
			f.mkdirs();
		}
	}

	/**
	 * Defines the slot only when the KB lacks it. One command object is reused, with its slot and
	 * value changed before each write. Source, date, iteration, probability and the
	 * NELL-definition flag are set only before the final generalizations write.
	 */
	private void createCMCFeaturesSlot(TheoCommandOutputStream out) {
		if (!KbManipulation.doesContentExist("cmcfeatures")) {
			log.info("Creating cmcFeatures slot");
			RTWPutValueCommand cmd = new RTWPutValueCommand(null, KbManipulation
					.getLoc("cmcfeatures"), null);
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
			cmd.setSourceName("CMC");
			cmd.setSourceDate(dateString);
			cmd.setIteration(iteration);
			cmd.setComment("createCMCFeaturesSlot");
			cmd.setProbability(1.0);
			cmd.setNELLDefinition(true);
			out.write(cmd);
		}
	}

	protected Iterable<RTWValue> getPredicates() {
		return getPredicates(false, true, false);
	}

	/**
	 * Installs a fresh generator and returns the properties loaded by tinkerToyRun; before that
	 * load the field is still null.
	 */
	protected Properties setGeneratorScorerConsumer(
			TinkerToyServices tts) {
		generator = new CMCGenerator();
		return properties;
	}

	/**
	 * The steps must run in this order: working directory, Theo start-up, properties and slot
	 * creation all come before the inherited run that drives the generator.
	 */
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		this.tts = tts;
		// get iteration and date
		iteration = tts.getIteration();
		dateString = tts.getDateString();

		// to time the processing time
		Timer t = new Timer();
		t.start();

		log.info("");
		log.info("---------------- " + tts.getTTName() + " ITERATION # " + tts.getIteration() + " ----------------");
		log.info("");

		// initialize CMC's working directory
		initializeWorkingDir();

		// initialize the theo knowledge base
		theoKB.initializeTheo();

		// set up for communication with NELL
		theoKB.useTinkerToyServices(tts);

		// load properties

		properties = Properties.loadFromClassName(MorphologyEvaluator.class.getName());
		// Values from the services object are loaded over the class-level defaults.
		properties.load(tts.getProperties());

		minPositives = properties.getPropertyIntegerValue("minPositives", 100);
		this.excludePromoted = properties.getPropertyBooleanValue(
				"excludePromoted", false);

		// maxent settings
		gaussianPriorVariance = properties.getPropertyDoubleValue(
				"gaussianPriorVariance", 0.05);

		// Created before the inherited run so the cmcFeatures writes in generateInstances target a
		// defined slot.
		createCMCFeaturesSlot(tts.getTheoCommandOutputStream());

		try {
			// Theo is deinitialized in the finally block even if the run throws; the timing log
			// below is reached only on success.
			super.tinkerToyRun(tts);
		} finally {
			// Theo is shut down after all categories have been processed, or when the run fails.
			theoKB.deinitializeTheo();
		}

		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		long usedMemory = totalMemory
				- (Runtime.getRuntime().freeMemory() / 1048576);
		log.info(tts.getTTName() + " iteration " + tts.getIteration()
				+ " took " + t.getElapsedTimeFracHr() + " (JVM Total:"
				+ totalMemory + "MB, Used:" + usedMemory + "MB)");

	}

	public static void main(String[] args) throws Exception {
		// System.exit ends the JVM once runTinkerToy returns, even if other non-daemon threads are
		// still running.
		TinkerToyServices.runTinkerToy(new CMC(), args);
		System.exit(0);
	}

}
