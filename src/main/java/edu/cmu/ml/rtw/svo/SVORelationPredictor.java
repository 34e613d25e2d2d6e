/*
 * Runs as one TinkerToy step: tinkerToyRun stores the services and properties, then initialize
 * reads the skip flags. It then runs train and predict in that order unless a flag skips them, and
 * logs the elapsed time and memory. Training dumps the knowledge base from
 * concept:everycandidatething into a CSV in a working directory, then starts an external Perl
 * script. Prediction indexes token relations by domain and range. It pairs promoted instances and
 * builds an instance for each relation whose domain and range match the ancestor categories of the
 * two. Each instance is scored by makePrediction and handed to a TraditionalPredicateConsumer,
 * which writes its output once at the end.
 */
package edu.cmu.ml.rtw.svo;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.shantytoy.TraditionalPredicateConsumer;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.tools.DumpKB;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SVORelationPredictor extends ShantyToy implements TinkerToy {
  private final static Logger log = Logger.getLogger(SVORelationPredictor.class);
  protected TinkerToyServices tts;
  protected Properties properties;
  protected String workingDir;
  protected boolean skipTrain, skipPredict;
  /**
   * tts and properties must be assigned before initialize, because initialize reads properties and
   * predict passes tts to the consumer.
   */
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    this.tts = tts;
    this.properties = tts.getProperties();
    int iteration = tts.getIteration();
    Timer t = new Timer(); t.start();
    log.info("");
    log.info("---------------- " + tts.getTTName() + " ITERATION # " + iteration + " ----------------");
    log.info("");
    this.initialize();
    if (!skipTrain) {
      log.info("Performing training phase");
      this.train();
    }
    if (!skipPredict) {
      log.info("Performing prediction phase");
      this.predict();
    }
    long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576L;
    log.info(tts.getTTName() + " iteration " + tts.getIteration()  + " took " +
      t.getElapsedTimeFracHr() + " (JVM Total:" + totalMemory +
      "MB, Used:" + usedMemory + "MB)");
  }

  /**
   * Both flags default to false, so each phase runs unless its property is set; workingDir is a
   * relative path resolved against the process's current directory.
   */
  protected void initialize() {
    try {
      this.skipTrain = this.properties.getPropertyBooleanValue("skipTrain", false);
      this.skipPredict = this.properties.getPropertyBooleanValue("skipPredict", false);
      this.workingDir = "svoRelationPredictorWorkingDir";
    }
    catch (Exception e) { throw new RuntimeException("initialize()", e); }
  }

  protected void train() {
    try {
      File f = new File(this.workingDir);
      // mkdirs also creates missing parent directories, so the dump file below has somewhere to be
      // written.
      if (!f.exists()) f.mkdirs();
      String trainingDumpFile = this.workingDir + "/train.esv.csv";
      DumpKB dkb = new DumpKB();
      dkb.recursiveDump = true;
      // recursiveDump is set first so the dump starting at concept:everycandidatething is
      // recursive.
      dkb.DumpKBAsESVTSV(trainingDumpFile, KbManipulation.gpe("concept:everycandidatething"), null, null, null, false);
      // The Perl script is launched with only the --help argument, and its output goes to this
      // class's logger.
      QuickProcessExecutor.run(
        Lists.newArrayList("src/scripts/ontology/tsv_to_om_relation.pl", "--help"), log);
      // probably should check the return value somehow
    }
    catch (Exception e) { throw new RuntimeException("train()", e); }
  }

  protected void predict() {
    try {
      TraditionalPredicateConsumer tpc = new TraditionalPredicateConsumer();
      tpc.initializeConsumer(this.tts, this.properties);
      // Index token relations by domain, then by range
      Map<RTWValue, Map<RTWValue, List<RTWValue>>> relationMap =
        new HashMap<RTWValue, Map<RTWValue,List<RTWValue>>>();
      // Example: a relation with domain person and range city lands in relationMap[person][city];
      // relations sharing both domain and range share one list.
      for (RTWValue relation : KbUtility.getTokenRelations(true)) {
        RTWValue domain = KbManipulation.getValue("domain", relation).needScalar();
        RTWValue range = KbManipulation.getValue("range", relation).needScalar();
        Map<RTWValue, List<RTWValue>> rangeMap = relationMap.get(domain);
        if (rangeMap == null) {
          rangeMap = new HashMap<RTWValue, List<RTWValue>>();
          relationMap.put(domain, rangeMap);
        }
        List<RTWValue> relations = rangeMap.get(range);
        if (relations == null) {
          relations = new ArrayList<RTWValue>();
          rangeMap.put(range, relations);
        }
        relations.add(relation);
      }
      // The inner iterator is rebuilt for every outer instance, so N promoted instances give N*N
      // pairs, each instance also paired with itself.
      for (Iterator<RTWValue> arg1Iterator = KbUtility.getCategoryInstanceIterator(
             KbManipulation.gpe("everypromotedthing"), true, false, true);
           arg1Iterator.hasNext();) {
        RTWValue arg1 = arg1Iterator.next();
        for (Iterator<RTWValue> arg2Iterator = KbUtility.getCategoryInstanceIterator(
               KbManipulation.gpe("everypromotedthing"), true, false, true);
             arg2Iterator.hasNext();) {
          RTWValue arg2 = arg2Iterator.next();
          // A set keeps a category reached through several generalizations from being tried twice;
          // it is rebuilt for every pair.
          Set<RTWValue> arg1Cats = new HashSet<RTWValue>();
          for (RTWValue arg1Gen : KbManipulation.getValue("generalizations", arg1).iter()) {
            for (RTWValue arg1Cat : KbUtility.getAncestorCategories(arg1Gen)) {
              arg1Cats.add(arg1Cat);
            }
          }
          for (RTWValue arg1Cat : arg1Cats) {
            Map<RTWValue, List<RTWValue>> rangeMap = relationMap.get(arg1Cat);
            // Categories that are no relation's domain are skipped; arg2's categories are only
            // gathered once a domain matches.
            if (rangeMap == null) continue;
            Set<RTWValue> arg2Cats = new HashSet<RTWValue>();
            for (RTWValue arg2Gen : KbManipulation.getValue("generalizations", arg2).iter()) {
              for (RTWValue arg2Cat : KbUtility.getAncestorCategories(arg2Gen)) {
                arg2Cats.add(arg2Cat);
              }
            }
            for (RTWValue arg2Cat : arg2Cats) {
              List<RTWValue> relations = rangeMap.get(arg2Cat);
              if (relations == null) continue;
              for (RTWValue relation : relations) {
                // Every literal string of arg1 is crossed with every literal string of arg2. For
                // example, 2 and 3 strings give 6 instances per matching relation.
                for (String arg1Literal : KbUtility.getLiteralStrings(arg1, null)) {
                  for (String arg2Literal : KbUtility.getLiteralStrings(arg2, null)) {
                    SimpleInstance instance = new SimpleInstance();
                    instance.setArg1(arg1Literal);
                    instance.setArg2(arg2Literal);
                    instance.setPredicate(relation);
                    // makePrediction runs before consumeInstance, so the score and provenance are
                    // set when the consumer receives the instance.
                    this.makePrediction(instance);
                    tpc.consumeInstance(instance);
                  }
                }
              }
            }
          }
        }
      }
      // Output is written once, after every instance has been consumed.
      tpc.writeTCF();
   }
    catch (Exception e) { throw new RuntimeException("predict()", e); }
  }

  /**
   * Logs the pair and relation, then sets a fixed score and provenance text; any failure is
   * rethrown with the instance in the message.
   */
  protected void makePrediction(SimpleInstance instance) {
    try {
      log.info("Time to make a prediction for (" + instance.getArg1() + ", " +
        instance.getArg2() + ") for the " + instance.getPredicate().asString() + " relation");
      instance.setScore(0.12345);
      instance.setCompoundProvenance("Top and bottom 5-10 features or so from the dot product go here");
    }
    catch (Exception e) { throw new RuntimeException("makePrediction(" + instance + ")", e); }
  }

  public static void main(String[] args) throws Exception {
    TinkerToyServices.runTinkerToy(new SVORelationPredictor(), args);
    // System.exit(0) ends the JVM after the run returns, along with any threads still running; an
    // exception from runTinkerToy skips this line.
    System.exit(0);
  }
}
