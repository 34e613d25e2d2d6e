package edu.cmu.ml.rtw.cpl;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.online.LogisticRegressionOMT;
import edu.cmu.ml.rtw.proto.AllPairsPB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * Produces candidate relation instances using a simple condition model
 * learned with logistic regression. At each iteration, starts from scratch.
 * Gets positive and negative training data from the KB, uses all pairs data
 * to get features.
 */
public class LogRegRelationCPL implements TinkerToy {
  
  /** Each candidate relation instance with its metadata */
  protected static class Candidate {
    /** first argument of the relation */
    public String arg1;
    /** second argument */
    public String arg2;
    /** metadata returned by LogisticRegressionOMT.provenance __and__
     * collection name, used as provenance by Theo */
    public String comment;
    public Candidate(String arg1, String arg2, String comment) {
      this.arg1 = arg1; this.arg2 = arg2; this.comment = comment;}
  }


  /** for logging with log4j */
  static Logger log = Logger.getLogger(LogRegRelationCPL.class);
  
  /** decimal format for showing probabilities */
  DecimalFormat df = new DecimalFormat("0.0000");
  
  /** where to store stuff. It is cleared at the start of each run. */
  static final String workingDir = "cplWorkingDir";
  
  int iteration;
  String dateString;
  /** knowledge base. */
  TheoKB theoKB = new TheoKB();
  
  /** configuration properties */
  Properties properties;

  /** the threshold when extracting instances, the probability of something
   * being in the relation is above minPosterior */
  double minPosterior = 0.5;
  
  /** filter out infrequent features */
  double frequencyCutoff = 1000.0;
  
  /** filter out indiscriminate features */
  double uniquenessCutoff = 50.0;

  /** number of context patterns reported as provenance of a candidate */
  int numPatternsAsProvenance = 5;

  /** directory holding the all pairs data, with a trailing slash */
  String pathToAllPairsData = null;

  /** when set, drop candidates whose score is at most 0.5 */
  boolean filterDerogatoryScores;

  /** number of candidates to keep for each relation. */
  int candidateLimit;

  /** when learning from human positive examples, number of times we will go
   * over them. */
  int supervisedPasses = 5;
  
  /** holds both string and int representation of relations */
  Alphabet labelAlphabet = null;
  
  /** holds both string and int representation of context patterns */
  Alphabet contextAlphabet = null;
  
  /** holds the uniqueness (IDF) of each context pattern */
  Map<String, Double> contextIDFs = Maps.newHashMap();
  
  /** holds parent-child constraints among relation labels */
  HashMultimap<Integer, Integer> parentConstraints = HashMultimap.create();
  /** holds child-parent constraints among relation labels */
  HashMultimap<Integer, Integer> childConstraints;
  /** holds mutex constraints among relation labels */
  HashMultimap<Integer, Integer> mutexConstraints;
  /** holds label-feature (context pattern) constraints */
  HashMultimap<Integer, Integer> featureLabelConstraints;

  /** from KB, entities to positive relations */
  HashMultimap<String, RTWValue> posInstances = HashMultimap.create();

  /** from KB, entities to negative relations */
  HashMultimap<String, RTWValue> negInstances = HashMultimap.create();

  
  
  public LogRegRelationCPL() {
  }
  
  
  /**
   * Each run starts from scratch. It reads the properties, clears the working directory, starts
   * Theo, learns, extracts, and shuts Theo down. All candidates are written before
   * deinitializeTheo.
   */
  @Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    iteration = tts.getIteration();
    dateString = tts.getDateString();
    Timer t = new Timer(); t.start();

    log.info("");
    log.info("---------------- ITERATION # " + iteration + " ----------------");
    log.info("");

    this.properties = tts.getProperties();
    
    // get the properties that we need
    pathToAllPairsData = properties.getProperty("pathToAllPairsData") + "/";
    minPosterior = properties.getPropertyDoubleValue("minPosterior");
    frequencyCutoff = properties.getPropertyDoubleValue("frequencyCutoff");
    uniquenessCutoff = properties.getPropertyDoubleValue("uniquenessCutoff");
    supervisedPasses = properties.getPropertyIntegerValue("supervisedPasses");
    filterDerogatoryScores =
        properties.getPropertyBooleanValue("filterDerogatoryScores", false);
    // candidateLimit caps the kept candidates per relation, not overall; it defaults to 500.
    candidateLimit =
        properties.getPropertyIntegerValue("candidateLimit", 500);

    // verify the all pairs directory exists
    File f = new File(pathToAllPairsData);
    // The slash appended to pathToAllPairsData lets later code append file names directly. The
    // check fails before the working directory or Theo is touched.
    if(!f.exists() || !f.isDirectory())
      throw new RuntimeException("Directory for 'all pairs' data does not "
        + "exist: " + pathToAllPairsData);
    
    // clear the working dir, reset the theo output file
    initializeWorkingDir();
    // The working directory is emptied before Theo is initialized, and parameter dumps from
    // training land in it.
    theoKB.initializeTheo();
    try {
    theoKB.useTinkerToyServices(tts);

    learnAndExtractInstances();

    // final Memory output
    long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
    log.info("Run '" + tts.getRunID() + "' iteration " + iteration +
        " complete.");
    log.info("(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
    log.info("Iteration " + iteration + " took: " + t.getElapsedTimeFracHr());
    
    } finally {
    // done with Theo, let him shut down
    theoKB.deinitializeTheo();
    }
  }
  
  /**
   * All the necessary preparations for Theo.
   */
  private void initializeWorkingDir() {
    // Clear the working directory
    File f = new File(workingDir);
    // Afterwards the directory exists and is empty, whether or not it existed before.
    if(!f.exists()) {
      f.mkdirs();
    } else {
      FileUtility.deleteDirectory(f);
      f.mkdirs();
    }
  }

  /**
   * This is the method that learns the rules then extract the instances.
   * There is no bootstrapping here!
   */
  private void learnAndExtractInstances() throws Exception {
    // Order matters. loadContextFeatures must precede loadExtractionPatterns and contextFeatures,
    // which read contextAlphabet. loadOntology must precede loadExtractionPatterns, which reads
    // labelAlphabet.
    log.info("loading vocabulary of filtered context patterns");
    // load the context features that pass the frequency and uniqueness cutoffs
    loadContextFeatures();
    log.info("feature set size: " + contextAlphabet.size() +
        " (frequency = " + frequencyCutoff +
        ", uniqueness = " + uniquenessCutoff + ")");
    
    log.info("loading the ontology of populatable relations");
    loadOntology();
    log.info("number of relations: " + labelAlphabet.size());
    
    log.info("loading labeled instances from the KB");
    // load the labeled instances from theo
    loadLabeledInstances();
    
    log.info("looking in the extraction patterns slot");
    loadExtractionPatterns();
    
    // this will hold all the (positive) candidates
    HashMap<String, KeyValueRanking<Double, Candidate>> kvrMap =
        new HashMap<String, KeyValueRanking<Double, Candidate>>();
    // Every relation gets its ranking up front, so kvrMap.get(rel) during extraction never returns
    // null. Each ranking keeps at most candidateLimit items, highest score first.
    for(int li=0; li<labelAlphabet.size(); li++) {
      String rel = (String) labelAlphabet.lookupObject(li);
      kvrMap.put(rel, new KeyValueRanking<Double, Candidate>(candidateLimit,
          KeyValueRanking.Ordering.DESCENDING));}
    
    // path to the rel_pairs file
    String allPairsFile = pathToAllPairsData + "rel_pairs.pb.gz";
    
    log.info("training classifier from all-pairs data " + allPairsFile);

    LogisticRegressionOMT model = new LogisticRegressionOMT(labelAlphabet,
        contextAlphabet);
    // Constraints are set before any update, so every training pass uses them.
    model.setParentConstraints(parentConstraints);
    model.setChildConstraints(childConstraints);
    model.setMutexConstraints(mutexConstraints);
    model.setFeatureLabelConstraints(featureLabelConstraints);
    model.setName("contexts");
    model.setLearningRate(0.35);
    model.setL2Gravity(0.005);

    /////// Let's go!
    
    Timer t = new Timer(); t.start();

    // Now we are going to learn from our labeled data
    log.info("training context models...");
    // Each pass reads the whole gzip file again from the start. With supervisedPasses of 0 the
    // model is never updated.
    for(int pass=0; pass<supervisedPasses; pass++) {

      Timer t2 = new Timer(); t2.start();
      log.info("training pass # " + pass + "...");
      
      int instanceCount = 0;
      // read all pairs data here
      try (InputStream bis = new GZIPInputStream(new FileInputStream(allPairsFile))) {
        AllPairsPB.NPInstance instance = null;
        while((instance = AllPairsPB.NPInstance.parseDelimitedFrom(bis)) != null) {
          // The check runs before the increment, so the first progress line reports 0M and later
          // ones come every 10,000,000 instances.
          if(instanceCount % 10000000 == 0) {
            System.gc();
            long totalMemory =
                Runtime.getRuntime().totalMemory() / 1048576;
            long usedMemory = totalMemory -
                Runtime.getRuntime().freeMemory() / 1048576;
            log.info("Processed " + instanceCount / 1000000 + "M instances... "
                + "\t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
          }
          instanceCount++;
          String entity = instance.getNp();
          // Only pairs labeled in the KB train the model, and unlabeled ones are skipped before
          // feature extraction. The key must match the "arg1 || arg2" form built in
          // loadLabeledInstances.
          if(!posInstances.containsKey(entity) &&
              !negInstances.containsKey(entity)) {
            continue;
          }
          FeatureVector fv = contextFeatures(instance);

          // HashMultimap.get returns an empty collection for a missing key, so a pair with only
          // positive labels passes an empty negative set.
          model.labeledUpdate(fv, posInstances.get(entity),
              negInstances.get(entity));
        }

        System.gc();
        long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
        long usedMemory = totalMemory -
              Runtime.getRuntime().freeMemory() / 1048576;
        log.info("Processed " + instanceCount + " instances in total "
              + "\t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      }catch(Exception e) {throw new RuntimeException(
          "Caught exception at instance " + instanceCount, e);}

      log.info("Training pass " + pass + " took " + t2.getElapsedTimeFracHr());

      // Each pass writes its own dump into the working directory, so only dumps from this run are
      // present.
      model.parameterDump(workingDir, pass);
    }

    log.info("Completed training took " + t.getElapsedTimeFracHr());

    // The timer is restarted so the final log reports prediction time only.
    t.start();
    //-----------------------------
    // Let's extract!
    //-----------------------------

    allPairsFile = pathToAllPairsData + "rel_pairs.pb.gz";
    log.info("now making predictions on all-pairs data " + allPairsFile);

    // instance counting
    int instanceCount = 0;
    try (InputStream bis = new GZIPInputStream(new FileInputStream(allPairsFile))) {
      AllPairsPB.NPInstance instance = null;
      while((instance = AllPairsPB.NPInstance.parseDelimitedFrom(bis)) != null) {
        if(instanceCount % 10000000 == 0) {
          System.gc();
          long totalMemory =
              Runtime.getRuntime().totalMemory() / 1048576;
          long usedMemory = totalMemory -
              Runtime.getRuntime().freeMemory() / 1048576;
          log.info("Processed " + instanceCount / 1000000 + "M instances... "
              + "\t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        instanceCount++;
        String entity = instance.getNp();

        FeatureVector fv = contextFeatures(instance);
        // Pairs with at most one surviving feature, or with no word character at all, are never
        // scored.
        if(fv.numLocations() <= 1 || !entity.matches(".*\\w.*"))
          continue;

        double[] scores = model.classify(fv);
        for(int li=0; li<labelAlphabet.size(); li++) {
          // With filterDerogatoryScores set, scores of 0.5 or lower are dropped even when the KB
          // already lists the pair.
          if(scores[li] <= 0.5 && filterDerogatoryScores)
            continue;
          String rel = (String) labelAlphabet.lookupObject(li);
          // This splits on the same " || " separator used when loading labeled instances, so "a ||
          // b" gives ["a", "b"].
          String[] arguments = entity.split(" \\|\\| ");
          // if below minPosterior, only keep it when both arguments resolve
          // to KB entities and the pair is already a candidate of the relation
          if(scores[li] <= minPosterior) {
            RTWValue ent1 = KbUtility.getEntityHavingLiteral(arguments[0]);
            if(ent1 == null)
              continue;
            RTWValue ent2 = KbUtility.getEntityHavingLiteral(arguments[1]);
            if(ent2 == null)
              continue;
            if(!KbManipulation.getCandidateValues(ent1, rel).contains(ent2))
              continue;
          }
          // The provenance looks like "RelCPL:<relation>[<top patterns>]". The ranking itself
          // evicts low scores once candidateLimit is reached.
          kvrMap.get(rel).insertItem(scores[li], new Candidate(
              arguments[0], arguments[1], getName() + ":" + rel + "[" +
              model.provenance(fv, li, numPatternsAsProvenance) + "]"));
        }
      }
    } catch(Exception e) {throw new RuntimeException(
        "Caught exception at instance " + instanceCount, e);}

    System.gc();
    long totalMemory =
        Runtime.getRuntime().totalMemory() / 1048576;
    long usedMemory = totalMemory -
          Runtime.getRuntime().freeMemory() / 1048576;
    log.info("Processed " + instanceCount + " instances in total "
          + "\t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
    
    log.info("Writing Theo commands...");
    // Rankings are written in rank order. Each one is removed after writing, which frees its
    // candidates before the next relation. This is safe because the loop walks label indices, not
    // the map.
    for(int li=0; li<labelAlphabet.size(); li++) {
      String rel = (String) labelAlphabet.lookupObject(li);
      KeyValueRanking<Double, Candidate> kvr = kvrMap.get(rel);
      for(int i=0; i<kvr.size(); i++) {
        double score = kvr.getKey(i);
        Candidate candidate = kvr.getValue(i);
        theoKB.addRelationCandidate(rel, candidate.arg1, candidate.arg2, score,
            candidate.comment);
      }
      kvrMap.remove(rel);
    }
    
    System.gc();
    totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
    usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
    log.info("Done\t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

    log.info("Completed predicting took " + t.getElapsedTimeFracHr());
  }

  /** Gets all the learned patterns for each learned relation from the
   * knowledge base everytime called. */
  private void loadExtractionPatterns() {
    // The map is rebuilt on each call, so patterns do not accumulate across calls. Keys are
    // feature indices and values are label indices.
    featureLabelConstraints = HashMultimap.create();
    for(int li=0; li<labelAlphabet.size(); li++) {
      String rel = (String) labelAlphabet.lookupObject(li);
      for(RTWStringValue context :
          KbManipulation.getValue("allLearnedPatterns", rel).stringIter()) {
        int fi = contextAlphabet.lookupIndex(context.asString());
        // Patterns that failed the cutoffs are absent from the frozen contextAlphabet and get a
        // negative index, so they are skipped.
        if(fi >= 0)
          featureLabelConstraints.put(fi, li);}}
    log.info("number of labeled patterns: " + featureLabelConstraints.size() +
        " (" + featureLabelConstraints.keySet().size() + " relations)");
  }

  /** Builds the relation alphabet and the constraints among relations. */
  private void loadOntology() {
    // The label alphabet is frozen after building, so its indices stay 0..size-1 in the order the
    // relation set was iterated.
    Set<RTWValue> relations = KbUtility.getTokenRelations(true);

    String[] labels = new String[relations.size()];
    int i = 0;
    for(RTWValue relation : relations) labels[i++] = relation.asString();
    labelAlphabet = new Alphabet(labels);
    labelAlphabet.stopGrowth();
  
    parentConstraints = HashMultimap.create();
    childConstraints = HashMultimap.create();
    mutexConstraints = HashMultimap.create();
    for(RTWValue rel : relations) {
      int li = labelAlphabet.lookupIndex(rel.asString());
      Iterator<RTWValue> ait = KbUtility.getRelationAncestorIterator(rel);
      while(ait.hasNext()) {
        int pi = labelAlphabet.lookupIndex(ait.next().asString());
        // A relation is never recorded as its own parent. Each parent link is also stored reversed
        // as a child link.
        if(pi >= 0 && li != pi) {
          parentConstraints.put(li, pi);
          childConstraints.put(pi, li);}}
      for(RTWValue mutex :
          KbManipulation.getValue("mutexpredicates", rel).iter()) {
        int mi = labelAlphabet.lookupIndex(mutex.asString());
        // Mutex constraints are stored in both directions, so the relation is symmetric.
        if(mi >= 0) {
          mutexConstraints.put(li, mi);
          mutexConstraints.put(mi, li);}}}
  }

  /**
   * Returns the counts of context patterns for this instance as a
   * FeatureVector.
   */
  private FeatureVector contextFeatures(AllPairsPB.NPInstance instance) {
    List<Integer> features = new ArrayList<Integer>();
    List<Double> counts = new ArrayList<Double>();
    for(AllPairsPB.NPInstance.ContextCount cc1 : instance.getContextList()) {
      String pattern = cc1.getPattern();
      // Patterns outside the filtered vocabulary contribute nothing. Every pattern that passes has
      // an IDF entry, since both were added together.
      int fi = contextAlphabet.lookupIndex(pattern);
      if(fi < 0)
        continue;
      double count = cc1.getValue();
      features.add(contextAlphabet.lookupIndex(pattern));
      // IDFs
      counts.add(Math.log(1+count) / Math.log(1+contextIDFs.get(pattern)));
    }
    // indices and values must stay parallel. Position i in both lists describes the same pattern.
    assert(features.size() == counts.size());
    int[] indices = new int[features.size()];
    for(int i=0; i<indices.length; i++) indices[i] = features.get(i);
    double[] values = new double[counts.size()];
    for(int i=0; i<values.length; i++) values[i] = counts.get(i);
	return new FeatureVector(contextAlphabet, indices, values);
  }

  /**
   * Loads the labeled instances from the KB, keyed by the
   * "arg1 || arg2" literal pair.
   */
  private void loadLabeledInstances() {         
    // Keys are "arg1 || arg2", matching the NP string of the all-pairs records. HashMultimap drops
    // duplicate labels, and one pair may appear in both maps.
    Set<RTWValue> relations = KbUtility.getTokenRelations(true);    
          
    Iterator<RelationTrainingExample> relationIterator =
        KbUtility.getRelationTrainingDataIterator(relations, true, null);
    while (relationIterator.hasNext()) {
      RelationTrainingExample trainingInst = relationIterator.next();

      Collection<RTWValue> posRels = trainingInst.getPositiveRelations();
      Collection<RTWValue> negRels = trainingInst.getNegativeRelations();
      for(Pair<String, String> literal : trainingInst.getLiterals()) {
        String entity = literal.getLeft() + " || " + literal.getRight();
        for(RTWValue r : posRels) posInstances.put(entity, r);
        for(RTWValue r : negRels) negInstances.put(entity, r);
      }
    }
  }

  /**
   * Loads features, reads Frequency (count) and Uniqueness of features
   * from the Context objects, then applies filters.
   */
  private void loadContextFeatures() {
    // A pattern is kept only if its count is at least frequencyCutoff and its uniqueness at least
    // uniquenessCutoff. With 1000 and 50, count 999 or uniqueness 49.9 drops it.
    contextAlphabet = new Alphabet();
    String fileName = pathToAllPairsData + "rel_cont.pb.gz";
    double ct = 0;
    try (InputStream bis =
          new AsyncInputStream(new GZIPInputStream(new FileInputStream(
              fileName)))) {
      AllPairsPB.Context context = null;
      while((context = AllPairsPB.Context.parseDelimitedFrom(bis)) != null) {
        int frequency = context.getCount();
        double uniqueness = context.getUnique();
        if(frequency >= frequencyCutoff && uniqueness >= uniquenessCutoff) {
          // Adding the same pattern twice keeps its first index, while the IDF entry takes the
          // later uniqueness.
          contextAlphabet.lookupIndex(context.getPattern(), true);
          contextIDFs.put(context.getPattern(), uniqueness);
        }
        ct++;
      }
    } catch(Exception e) {throw new RuntimeException(
        "Caught exception reading " + fileName, e);}
    contextAlphabet.stopGrowth();
    // The alphabet and the IDF map must hold the same patterns, because contextFeatures looks up
    // an IDF for every known pattern.
    assert(contextAlphabet.size() == contextIDFs.keySet().size());
  }

  /** For TinkerToyServices */
  public String getName() {return "RelCPL";}
  /** For TinkerToyServices */
  public static void main(String args[]) throws Exception {
    TinkerToyServices.runTinkerToy(new LogRegRelationCPL(), args);
    // This exits explicitly so the process ends even if threads started during the run are still
    // alive.
    System.exit(0);
  }
}
