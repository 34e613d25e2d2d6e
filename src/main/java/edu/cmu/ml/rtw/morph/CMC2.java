/*
 * Trains one maximum-entropy classifier per category on features that pipes build from literal
 * strings, then scores that category's candidate entities. tinkerToyRun stores the iteration and
 * date, clears the working directory, opens Theo, loads properties and makes sure the feature slot
 * exists. It then hands off to the inherited run; setGeneratorScorerConsumer installs a
 * CMCGenerator as its generator. initializeGenerator reads all training labels from the KB once
 * into shared maps. Each generateInstances call then builds a weighted, downsampled training set,
 * trains, writes the top features to a file and the KB, and returns candidates that are classified
 * lazily.
 */
package edu.cmu.ml.rtw.morph;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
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
import edu.cmu.ml.rtw.online.MaxEntTrainerSGD;
import edu.cmu.ml.rtw.shantytoy.PredicateGenerator;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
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

/**
 * CMC-style max entropy classification of category instances based on morphological features
 * <p>
 * slot.cmcFeatures New slot that is populated with the most important features on the classifier 
 * for each category.
 * <p>
 * compoundProvenance : Candidates come with the 6 most important training set features in their
 * compoundProvenance field.
 * <p>
 * Training instances downsample the negative instances to max 19x positive instances
 */

@SuppressWarnings("unchecked")
public class CMC2 extends ShantyToy implements TinkerToy {

  /**
   * Messages go out under the logger named for MorphologyEvaluator, not for this class.
   */
  private static Logger log = Logger.getLogger(MorphologyEvaluator.class);
  /**
   * Formats the positive-share percentage with one decimal, for example 12.345 becomes "12.3".
   */
  private DecimalFormat df = new DecimalFormat("0.0");

  /**
   * Relative directory for the per-category feature dumps; initializeWorkingDir empties it at the
   * start of each run.
   */
  static final String workingDir = "cmcWorkingDir";

  // Iteration and date arguments passed to the KB for writing new beliefs
  int iteration;
  String dateString;

  TheoKB theoKB = new TheoKB(); 
  TinkerToyServices tts;

  private Properties properties;
  private int minPositives; // minimum number of positive instances (read from properties, currently unused)
  private boolean excludePromoted; // exclude instances already promoted to the category when loading test data
	private double gaussianPriorVariance; // gaussian prior variance used to train max-ent model

  /**
   * All fields below describe only the category most recently passed to generateInstances and are
   * overwritten on each call, so an iterable it returns must be consumed before the next call.
   */
  protected class CMCGenerator implements PredicateGenerator {

    /**
     * Holds the model for the current category; the iterator returned by generateInstances reads
     * this field when each candidate is scored.
     */
    protected MaxEnt classifier;
    /**
     * Weights of the current category's label row, indexed like the classifier's feature alphabet;
     * used for provenance strings.
     */
    protected SparseVector categoryLogOdds;
    protected InstanceList testData;
    protected RTWValue cat;
    protected PosPipe posPipe;
    /**
     * Maps each category to literal strings labelled positive for it; a literal can appear several
     * times if several training examples carry it.
     */
    protected Map<RTWValue, List<String>> positiveCategoryInstances;
    protected Map<RTWValue, List<String>> negativeCategoryInstances;
    protected Map<RTWValue, List<String>> alwaysNegativeCategoryInstances;
    /**
     * Weight per literal, 1 divided by the number of literals on the training example it came
     * from.
     */
    protected Map<String, Double> instanceWeights;

    /**
     * @param classifier must be an max ent trained classifier
     * @param cat must have been used to train the max-ent
     */
    private SparseVector getCatLogOdds(MaxEnt classifier, RTWValue cat) {
      // Reads this label's row out of the flat parameter array, where each label owns a row of
      // dict.size()+1 entries. The extra last entry is the default (bias) weight and is not
      // copied. Example: with 3 features and label index 1, the row is parameters[4..7] and
      // weights are parameters[4], [5], [6].
      Alphabet labelDict = classifier.getLabelAlphabet();
      Alphabet dict = classifier.getAlphabet();
      double[] parameters = classifier.getParameters();
      int li = labelDict.lookupIndex(cat.asString());
      int numFeatures = dict.size() + 1;
      double[] weights = new double[numFeatures-1];
      for (int i = 0; i < weights.length; i++) {
        double weight = parameters[li * numFeatures + i];
        weights[i] = weight;
      }
      return new SparseVector(weights);
    }

    private String getTopFeatures(SparseVector categoryLogOdds, 
                                  Instance instance, 
                                  int numToReturn) {

      // Scores each active feature of the instance by its value times the category weight, ranks
      // the scores and returns the names of up to numToReturn top features scoring above 0.1,
      // joined by spaces. Example: value 1.0 with weight 0.3 gives 0.3 and is kept; with weight
      // 0.05 it is dropped. Returns an empty string when none qualify.
      Alphabet dict = instance.getDataAlphabet();
      SparseVector sv = (SparseVector)instance.getData();
      int[] indices = sv.getIndices();
      // Cloned so the multiplication does not overwrite the instance's own feature values.
      double[] products = sv.getValues().clone();
      for (int i = 0; i < indices.length; i++)
        products[i] *= categoryLogOdds.value(indices[i]);
      RankedFeatureVector rfv = new RankedFeatureVector(dict, indices, products);
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < Math.min(numToReturn, indices.length); i++) {
        if (rfv.getValueAtRank(i) > (0.1))
          sb.append(dict.lookupObject(rfv.getIndexAtRank(i)) + " ");
      }
      return sb.toString().trim();
    }

    private String getTopFeatures(SparseVector categoryLogOdds, 
                                  MaxEnt classifier, 
                                  int numToReturn) {

      // Ranks the whole category weight vector and returns up to numToReturn feature names whose
      // weight exceeds 0.1, separated by spaces.
      Alphabet dict = classifier.getAlphabet();
      RankedFeatureVector rfv = new RankedFeatureVector(dict, categoryLogOdds);
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < Math.min(numToReturn, rfv.numLocations()); i++) {
        if (rfv.getValueAtRank(i) > (0.1))
          sb.append(dict.lookupObject(rfv.getIndexAtRank(i)) + " ");
      }
      return sb.toString().trim();
    }      

    private void getCategoryInstances(Map<RTWValue, List<String>> positiveCategoryInstances,
                                      Map<RTWValue, List<String>> negativeCategoryInstances,
                                      Map<RTWValue, List<String>> alwaysNegativeCategoryInstances,
                                      Map<String, Double> instanceWeights) {
      // Every token category gets three empty lists up front, so the get calls below find a list
      // for each category the training examples name.
      Set<RTWValue> categories = KbUtility.getTokenCategories(true);
      for (RTWValue category : categories) {
        positiveCategoryInstances.put(category, new ArrayList<String>());
        negativeCategoryInstances.put(category, new ArrayList<String>());
        alwaysNegativeCategoryInstances.put(category, new ArrayList<String>());
      }
      Iterator<CategoryTrainingExample> trainingDataIter = 
            KbUtility.getCategoryTrainingDataIterator(categories, true, null);
      while (trainingDataIter.hasNext()) {
        CategoryTrainingExample trainingInst = trainingDataIter.next();
        Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
        Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
        Collection<RTWValue> goldNegs = trainingInst.getGoldNegatives();
        // Gold negatives are taken out of the ordinary negatives, so that downsampling in
        // generateInstances never drops them; this changes the collection returned by the example.
        negCats.removeAll(goldNegs);
        Collection <String> literalStrings = trainingInst.getLiterals();
        for (String literal : literalStrings) {
          for (RTWValue cat : posCats)
            positiveCategoryInstances.get(cat).add(literal);
          for (RTWValue cat : negCats)
            negativeCategoryInstances.get(cat).add(literal);
          for (RTWValue cat : goldNegs)
            alwaysNegativeCategoryInstances.get(cat).add(literal);
          // A literal receives a weight only if its example carries a label. Since a literal
          // enters a list only in that case, every listed literal has a weight, and the unboxing
          // in generateInstances does not meet null. A literal seen in several examples keeps the
          // weight from the last one; for example, 4 literals give 0.25 each.
          if (posCats.size() + negCats.size() + goldNegs.size() > 0)
            instanceWeights.put(literal, 1.0/(double)literalStrings.size());
        }   
      }
    }

    @Override
    public Iterable<edu.cmu.ml.rtw.shantytoy.Instance> generateInstances(RTWValue c) {

      try {
        cat = c;
        // Looked up before anything else so that the exclusion test below can compare concept
        // generalizations against it; a failure here escapes to the outer catch and is rethrown.
        RTWValue conceptCat = KbManipulation.getValue("conceptCategory", cat).needScalar();
        
        System.gc();
        long totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
        long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
        log.info("Setting up training instances for : " +  cat + 
                 " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        // The same pipe processes both training and test instances, so both get identical
        // features; the data of each Instance starts as an empty TokenSequence, and the pipes
        // build features from the name field.
        Pipe morphPipe = new SerialPipes(new Pipe[]{new WordPipe(),
                                                    new WordClassPipe(),
                                                    new AffixPipe(),
                                                    posPipe,
                                                    new TokenSequence2FeatureSequence(),
                                                    new FeatureSequence2AugmentableFeatureVector(),
                                                    new MetaFeatures(),
                                                    new Target2Label()
                                                   });
        // Requires initializeGenerator to have run, because the category maps are read here.
        InstanceList trainData = new InstanceList(morphPipe);
        
        // Positives are labelled with the category name and negatives with "----"; the instance
        // name is the literal string the features are read from, also used for weights.
        for (String entity : positiveCategoryInstances.get(cat)) {
          trainData.addThruPipe(new cc.mallet.types.Instance(new TokenSequence(),
                                                             cat.asString(), entity, null));
        }
        List<String> negs = negativeCategoryInstances.get(cat);
        // Caps ordinary negatives at 19 per positive. Example: 10 positives allow 190 negatives;
        // from 500, a shuffled 190 are used. With no positives the cap is 0 and no ordinary
        // negatives are added.
        int maxNegs = 19 * positiveCategoryInstances.get(cat).size();
        if (negs.size() > maxNegs) {
          // Shuffles the stored list in place, so the reordering persists into later calls for the
          // same category.
          Collections.shuffle(negs);
          for (int i = 0; i < maxNegs; i++) {
            String entity = negs.get(i);
            trainData.addThruPipe(new cc.mallet.types.Instance(new TokenSequence(),
                                                               "----", entity, null));
          }
        }
        else {
          for (String entity : negs) {
            trainData.addThruPipe(new cc.mallet.types.Instance(new TokenSequence(),
                                                               "----", entity, null));
            
          }
        }
        // Gold negatives are always added and are not subject to the cap.
        for (String entity : alwaysNegativeCategoryInstances.get(cat)) {
          trainData.addThruPipe(new cc.mallet.types.Instance(new TokenSequence(),
                                                             "----", entity, null));
        }
        // Each training instance is weighted by its literal's weight from getCategoryInstances.
        for (cc.mallet.types.Instance instance : trainData)
          trainData.setInstanceWeight(instance, (double)instanceWeights.get(instance.getName()));

        try {          
          System.gc();
          totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
          usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
          log.info("training CMC for: " + cat + 
                " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

          // train the classifier for current category with stochastic gradient descent
          MaxEntTrainerSGD meTrainer = new MaxEntTrainerSGD();
          meTrainer.setGaussianPriorVariance(gaussianPriorVariance);
          meTrainer.setLearningRate(0.005);
          classifier = meTrainer.train(trainData, 150);

          // Freezes the feature alphabet so that test instances passing through the shared pipe
          // cannot add features. This keeps their indices inside the parameter layout read by
          // getCatLogOdds.
          classifier.getAlphabet().stopGrowth();

          // Example path: iteration 7 and category "city" give
          // cmcWorkingDir/007.city.features.txt.
          PrintWriter features = 
                new PrintWriter(workingDir + "/" +
                                String.format("%03d", iteration) + "." + cat.asString() + ".features.txt");
          classifier.printExtremeFeatures(features, 100);
          features.close();

          // write top features for this category
          categoryLogOdds = getCatLogOdds(classifier, cat);
          String kbFeatures = getTopFeatures(categoryLogOdds, classifier, 40);
        
          // Stores the 40 strongest features under cmcFeatures for this category. Delete-first
          // replaces the value written for it before.
          RTWPutValueCommand cmd = new RTWPutValueCommand("cmcFeatures",
                                                          KbManipulation.getLoc(cat),
                                                          new RTWStringValue(kbFeatures),
                                                          1.0,
                                                          "CMC",
                                                          SourceProb.AgentType.LEARNER,
                                                          dateString,
                                                          iteration,
                                                          "");
          cmd.setEntityIsLiteral(false);
          cmd.setValueIsLiteral(false);
          cmd.setDeleteFirst(true);
          tts.getTheoCommandOutputStream().write(cmd);

          System.gc();
          totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
          usedMemory = totalMemory-(Runtime.getRuntime().freeMemory() / 1048576);
          log.info("Generating test instances for: " +  cat + 
                   " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
          
          // Candidates from the exhaustive instance iterator are the test set; each one keeps its
          // RTWValue as the source so that the iterator can recover the entity.
          testData = new InstanceList(morphPipe);
          int numTestInstances = 0;
          Iterator<RTWValue> it = 
                KbUtility.getExhaustiveCategoryInstanceIterator(cat,false);
          while (it.hasNext()) {
            RTWValue entity = it.next();
            // With excludePromoted set, an entity is skipped when any concept it refers to already
            // generalizes to this category's concept.
            if (excludePromoted) {
              // skip entities whose concept is already generalized to this category
              boolean skip = false;
              for (RTWValue concept : 
                   KbManipulation.getValue("referstoconcept", entity).iter()) {
                if (KbManipulation.getValue("generalizations",concept).contains(conceptCat)) {
                  skip = true;
                  break;
                }
              }
              if (skip) continue;
            }
            // Counted before the pipe is tried, so the logged candidate count also includes
            // entities whose add failed and was logged.
            numTestInstances++;
            // load the test data
            try {
              // The target is the category name only because Target2Label needs a label; the
              // classifier's prediction decides the result.
              testData.addThruPipe(new cc.mallet.types.Instance(new TokenSequence(),
                                                                cat.asString(), KbUtility.getBestLiteralString(entity, null), entity));
            }
            catch (Exception e) {
              log.error("Unexpected exception from addThruPipe cat=" + cat + 
                        ", entity=" + entity, e);
            }
         }

          // The negative count logged leaves out gold negatives, while the percentage divides
          // positives by the whole training set, gold negatives included.
          log.info(cat + ": " + positiveCategoryInstances.get(cat).size() + "+ , " +
                   Math.min(maxNegs, negativeCategoryInstances.get(cat).size()) + "- in training set (" +
                   df.format(100*positiveCategoryInstances.get(cat).size()/(double)trainData.size()) +
                   "% +)");

          log.info(cat + ": " + numTestInstances + " candidates");
          
          System.gc();
          totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
          usedMemory = totalMemory-(Runtime.getRuntime().freeMemory() / 1048576);
          log.info("(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

          // Classifies one test instance on each next call, so the cost falls on whoever iterates
          // the result.
          class OurIterator implements Iterator<edu.cmu.ml.rtw.shantytoy.Instance> {
            
            protected Iterator<cc.mallet.types.Instance> testDataIterator;


            public OurIterator(Iterator testDataIterator) { 
              this.testDataIterator = testDataIterator;
            }

            public boolean hasNext() {
              return testDataIterator.hasNext();
            }

            public edu.cmu.ml.rtw.shantytoy.Instance next() throws NoSuchElementException {
              cc.mallet.types.Instance ti = testDataIterator.next();
              Classification c = classifier.classify(ti);
              Labeling l = c.getLabeling();
              SimpleInstance si = new SimpleInstance();
              si.setPredicate(cat);
              si.setEnt1((RTWValue) ti.getSource());
              // A candidate whose best label is this category gets the top label's probability as
              // its score and up to 6 supporting features as provenance; any other candidate gets
              // -1.0 and no provenance.
              if (l.getBestLabel().toString().equals(cat.asString())) {
                String provenance = getTopFeatures(categoryLogOdds, ti, 6);
                si.setScore(l.getValueAtRank(0)); // currently score holds probability
                si.setCompoundProvenance(provenance);
              }
              else si.setScore(-1.0);
              return si;
            }
            
            public void remove() {
              throw new UnsupportedOperationException();
            }
          }

          class OurIterable implements Iterable<edu.cmu.ml.rtw.shantytoy.Instance> {
            public Iterator<edu.cmu.ml.rtw.shantytoy.Instance> iterator() {
              // Reads the testData field when iteration starts, so a later generateInstances call
              // would replace the data being iterated.
              return new OurIterator(testData.iterator());
            }
          }

          return new OurIterable();
                         
        } catch (cc.mallet.optimize.OptimizationException e) {
          log.info("Error occured while processing category: " + cat + "\n\t" +
                   e + "\n\t" +
                   "skipping this iteration...");
        } catch (Exception e) {
          log.warn("Error occured while processing category: " + cat + "\n\t" +
                   e + "\n\t" +
                   "skipping this iteration...", e);
        }

        // something failed while training/running CMC so return an empty iterable
        return Collections.EMPTY_LIST;
      }
      catch (Exception e) {
        // Failures outside training, such as the concept lookup or building the training set, are
        // wrapped and rethrown instead of being skipped.
        throw new RuntimeException("generateInstances(\"" + cat + "\")", e);
      }
    }

    /**
     * Must run before generateInstances. It creates the POS pipe shared by every category's
     * pipeline and reads all labels from the KB in a single pass.
     */
    public void initializeGenerator() {
      // initialize the positive/negative category instance maps and instance weights
      System.gc();
      // Dividing by 1048576 (1024 times 1024) converts bytes to MB for the memory log lines.
      long totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
      long usedMemory = totalMemory-(Runtime.getRuntime().freeMemory() / 1048576);
      log.info("reading category instances from the KB (JVM Total:" + totalMemory + "MB, Used:" +
               usedMemory + "MB)");

      posPipe = new PosPipe();
      positiveCategoryInstances = Maps.newHashMap();
      negativeCategoryInstances = Maps.newHashMap();
      alwaysNegativeCategoryInstances = Maps.newHashMap();
      instanceWeights = Maps.newHashMap();

      getCategoryInstances(positiveCategoryInstances,
                           negativeCategoryInstances,
                           alwaysNegativeCategoryInstances,
                           instanceWeights);

      System.gc();
      totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
      usedMemory = totalMemory-(Runtime.getRuntime().freeMemory() / 1048576);
      log.info("Done reading category instances (JVM Total:" + totalMemory + "MB, Used:" +
               usedMemory + "MB)");

      new PosPipe();
    }
  }

  private void initializeWorkingDir() {
    // Deleting and recreating the directory means each run starts empty, dropping feature files
    // from earlier iterations.
    File f = new File(workingDir);
    if (!f.exists()) f.mkdirs();
    else { // remove old contents
      FileUtility.deleteDirectory(f);
      f.mkdirs();
    }
  }

  /**
   * Runs only if the slot content is missing. One command object is reused and retargeted for each
   * metadata slot in turn. The source name, date, iteration, comment, probability and definition
   * flag are set just before the last write, so only the generalizations write carries them.
   */
  private void createCMCFeaturesSlot(TheoCommandOutputStream out) {
    // Add new string slot for storing features of category model for human viewing
    
    if (!KbManipulation.doesContentExist("cmcfeatures")) {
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
  }

  @Override
  protected Iterable<RTWValue> getPredicates() {
    // helper method inherited from ShantyToy
    return getPredicates(false, true, false);
  }

  @Override
  protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {
    // Returns the properties loaded in tinkerToyRun.
    generator = new CMCGenerator();
		return properties;
	}

  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
                     
    
    this.tts = tts;
    iteration = tts.getIteration();
    dateString = tts.getDateString();
    Timer t = new Timer();

    t.start();

    log.info("");
    log.info("---------------- " + tts.getTTName() + " ITERATION # " + tts.getIteration() + " ----------------");
    log.info("");

    initializeWorkingDir();

    theoKB.initializeTheo();
    theoKB.useTinkerToyServices(tts);

    // Defaults are loaded under MorphologyEvaluator's class name, then overlaid with the services'
    // properties. Missing keys fall back to 50 positives, exclusion on and variance 1.0.
    properties = Properties.loadFromClassName(MorphologyEvaluator.class.getName());
    properties.load(tts.getProperties());
    minPositives = properties.getPropertyIntegerValue("minPositives", 50);
    excludePromoted = properties.getPropertyBooleanValue("excludePromoted", true);
    gaussianPriorVariance = properties.getPropertyDoubleValue("gaussianPriorVariance", 1.0);

    // make sure the cmcFeatures slot exists
    createCMCFeaturesSlot(tts.getTheoCommandOutputStream());


    try {
      // The finally block closes Theo even when this call throws; the exception still propagates
      // afterward.
      super.tinkerToyRun(tts);
    } finally {
      // Theo is released once the generation run has finished with the KB, or has failed.
      theoKB.deinitializeTheo();
    }

    System.gc();
    long totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
    long usedMemory = totalMemory-(Runtime.getRuntime().freeMemory() / 1048576);
      
    log.info(tts.getTTName() + " iteration " + tts.getIteration() + " took " + t.getElapsedTimeFracHr() + 
             " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
  }

  public static void main(String[] args) throws Exception {
    // Exits explicitly once the run returns.
    TinkerToyServices.runTinkerToy(new CMC2(), args);
    System.exit(0);
  }
}
