/*
 * Runs a batch of classification experiments in parallel, all set up from one properties file.
 * run() first calls parseProperties, which reads parallel arrays with one entry per experiment
 * (the count comes from writeLocation) and checks them. It also resolves relative paths against
 * workspace roots, rebuilds the thread pool if the thread count changed, and loads the
 * entity-to-correct-labels map. run then builds one Properties per experiment index, wraps each in
 * a RunableExperiment, and submits them all with invokeAll. Every task reads the same ent2CorLbls
 * map, so that map must be loaded before any task runs.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.cpl.ResultOutputter;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements TinkerToy so the TinkerToy framework can start it through tinkerToyRun, which hands
 * its properties to run.
 */
public class Experiment implements TinkerToy {
  public Random r = new Random();
  /**
   * Logged after each experiment's write message to separate experiments in the log output.
   */
  public static final String EXPERIMENT_STDOUT_SEPERATOR =  "--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==";
  private static Logger log = Logger.getLogger(Experiment.class);
  
  /**
   * Non-static inner class, so call() reads the enclosing Experiment's ent2CorLbls; the map is set
   * in parseProperties before any task is submitted. There is one instance per experiment index.
   */
  public class RunableExperiment implements Callable<ResultOutputter> {
    public TrainerAndClassifier trainNclass = new TrainerAndClassifier();
    public Properties props;
    public String writeLocation;
    
    public RunableExperiment(Properties p, String writeLocation) {
      props = p;
      this.writeLocation = writeLocation;
    }
    public ResultOutputter call() throws Exception {
      // An exception thrown here ends the task and is rethrown as an ExecutionException when run
      // calls get() on the matching Future.
      ResultOutputter ro = trainNclass.run(props, ent2CorLbls);
      // A failed write is only logged, and the result is still returned, so run can print it even
      // when the results file could not be written.
      try {      
        ro.write(writeLocation);
        log.info("finished an experiment and wrote results to:   " + writeLocation + "\n\n\n" + EXPERIMENT_STDOUT_SEPERATOR + "\n\n\n");
      } catch (Exception e) { 
        log.fatal("Exception encountered when attempting to write results. Printing stack trace and attempting to move along....");
        e.printStackTrace();
        }
      return ro;
    }
  }
  
  /**
   * One Properties per experiment, in index order; rebuilt on each call to run.
   */
  public List<Properties> expSettings;
  String experimentNotes, correctLabelDir;
  /**
   * numExp equals writeLocation.length, and every per-experiment array below must have exactly
   * that many entries.
   */
  int numExp, numThreads;
  /**
   * Parallel arrays: entry i of each describes experiment i. Path entries are turned into absolute
   * paths during parsing.
   */
  String[] allpairs, contextsPlus, classifierType, classMode, classWriteLoc, writeLocation;
  int[] numFolds, hashBins, mutualInformation, numThreadsPer, blockSize;
  double[] posClassThresh, frequencyThresh, uniquenessThresh;
    
  /**
   * Fixed-size pool; parseProperties replaces it with a new pool when the numThreads property
   * differs from the constructor value.
   */
  public ExecutorService wpool; 
  
  public Experiment() {
    // Defaults to a single worker thread.
    this(1);
  }
  public Experiment(int numThreads) {
    log.setLevel(Level.DEBUG);
    this.numThreads = numThreads;
    expSettings = new ArrayList<Properties>();
    // Created once; each call to run appends its new tasks to this list.
    experiments = new ArrayList<RunableExperiment>();
    wpool = Executors.newFixedThreadPool(numThreads);
  }
  
  public void run(Properties props) throws IOException, InterruptedException, ExecutionException {
    parseProperties(props);
    // The capacity hint only sizes the list; entries are added in the loop below.
    expSettings = new ArrayList<Properties>(numExp);
    
    for (int i = 0; i < numExp; i++) {
      Properties p = new Properties();
      // Numbers are turned into strings by concatenating with "" because Properties stores only
      // strings.
      p.setProperty("numThreadsPer", "" + numThreadsPer[i]);
      p.setProperty("allPairsPath", allpairs[i]);
      p.setProperty("contextsPlus", contextsPlus[i]);
      // correctLabelDir and experimentNotes are shared by every experiment; all other settings
      // come from index i.
      p.setProperty("correctLabelDir", correctLabelDir);
      p.setProperty("numFolds", "" + numFolds[i]);
      p.setProperty("classifierType", "" + classifierType[i]);
      p.setProperty("posClassThresh", "" + posClassThresh[i]);
      p.setProperty("frequencyThresh", "" + frequencyThresh[i]);
      p.setProperty("uniquenessThresh", "" + uniquenessThresh[i]);
      p.setProperty("hashBins", "" + hashBins[i]);
      p.setProperty("mutualInformation", "" + mutualInformation[i]);
      p.setProperty("blockSize", "" + blockSize[i]);
      p.setProperty("classMode", classMode[i]);
      p.setProperty("experimentNotes", experimentNotes);
      p.setProperty("classWriteLoc", classWriteLoc[i]);
      expSettings.add(p);
    }
    // Pairs each settings object with the write location at the same index.
    for (int i = 0; i < numExp; i++) {
      Properties p = expSettings.get(i);
      experiments.add(new RunableExperiment(p, writeLocation[i]));
    }
    // invokeAll blocks until every task has finished and returns the futures in the same order as
    // the experiments list.
    results = wpool.invokeAll(experiments);
    for (int i = 0; i < results.size(); i++) {
      // If a task threw, get() throws ExecutionException here, which ends the loop and propagates
      // out of run; later results are then not printed.
      ResultOutputter ro = results.get(i).get();
      log.info("Results for experiment " + i);
      ro.output();
    }
    log.info("Experimenter: FINISHED RUNNING ALL EXPERIMENTS.");
  }
  
  /**
   * Fills the per-experiment fields from props. Any validation error or parsing exception ends the
   * JVM with System.exit(1) rather than returning to the caller.
   */
  private void parseProperties(Properties props) {
    // Kept so the pool is rebuilt only when the configured thread count actually changes.
    int numOldThreads = numThreads;
    try { 
      // Falls back to the current numThreads (from the constructor) when the property is absent.
      numThreads = props.getPropertyIntegerValue("numThreads", numThreads);
              
      numThreadsPer = props.getPropertyIntegerValueArray("numThreadsPer");
      allpairs = props.getPropertyValueArray("allPairsPath");
      contextsPlus = props.getPropertyValueArray("contextsPlus");
      correctLabelDir = props.getProperty("correctLabelDir");
      numFolds = props.getPropertyIntegerValueArray("numFolds");
      classifierType = props.getPropertyValueArray("classifierType");
      posClassThresh = props.getPropertyDoubleValueArray("posClassThresh");
      frequencyThresh = props.getPropertyDoubleValueArray("frequencyThresh");
      uniquenessThresh = props.getPropertyDoubleValueArray("uniquenessThresh");
      hashBins = props.getPropertyIntegerValueArray("hashBins");
      mutualInformation = props.getPropertyIntegerValueArray("mutualInformation");
      blockSize = props.getPropertyIntegerValueArray("blockSize");
      classMode = props.getPropertyValueArray("classMode");
      writeLocation = props.getPropertyValueArray("writeLocation");
      classWriteLoc = props.getPropertyValueArray("classWriteLoc");
      experimentNotes = props.getProperty("experimentNotes", "<No experiment notes given.>");
      // writeLocation defines how many experiments there are; every other array is checked against
      // this count.
      numExp = writeLocation.length;
      
      // Collects every problem found, so all of them are reported together before exiting.
      StringBuilder err = new StringBuilder();
      if (allpairs.length == contextsPlus.length &&
          classifierType.length == allpairs.length &&
          numExp != allpairs.length){
      }
      // Each array must hold numExp entries. If any length differs, only a length report is
      // produced, and the per-item checks below are skipped because they index every array up to
      // numExp.
      if (!(contextsPlus.length     == numExp &&
          allpairs.length          == numExp &&
          numThreadsPer.length     == numExp &&
          classifierType.length    == numExp &&
          classMode.length         == numExp &&
          classWriteLoc.length     == numExp &&
          writeLocation.length     == numExp &&
          numFolds.length          == numExp &&
          hashBins.length          == numExp &&
          mutualInformation.length == numExp &&
          blockSize.length         == numExp &&
          posClassThresh.length    == numExp &&
          frequencyThresh.length   == numExp &&
          uniquenessThresh.length  == numExp
          )) {
        err.append("ERROR: Lengths of input arguments arrays do NOT agree (allpairs.length = " + numExp + ").");
        err.append("contextsPlus = " + contextsPlus.length + "\n");
        err.append("allpairs = " + allpairs.length + "\n");
        err.append("numThreadsPer = " + numThreadsPer.length + "\n");
        err.append("classifierType = " + classifierType.length + "\n");
        err.append("classMode = " + classMode.length + "\n");
        err.append("classWriteLoc = " + classWriteLoc.length + "\n");
        err.append("writeLocation = " + writeLocation.length + "\n");
        err.append("numFolds = " + numFolds.length + "\n");
        err.append("hashBins = " + hashBins.length + "\n");
        err.append("mutualInformation = " + mutualInformation.length + "\n");
        err.append("posClassThresh = " + posClassThresh.length + "\n");
        err.append("frequencyThresh = " + frequencyThresh.length + "\n");
        err.append("uniquenessThresh = " + uniquenessThresh.length + "\n");
        err.append("\n\n");
      } else {
        // After formatDir, a path whose first character is not '/' counts as relative and is
        // prefixed with WSpace.rtw(). An empty string makes charAt(0) throw, which goes to the
        // catch block below.
        correctLabelDir = WSpace.formatDir(correctLabelDir);
        correctLabelDir = correctLabelDir.charAt(0) == '/' ? correctLabelDir : WSpace.rtw() + correctLabelDir;
        if (!WSpace.directoryExists(correctLabelDir)) {
          err.append("ERROR: Correct labeling directory does not exist (must be @rtw):\n" + correctLabelDir + "\n\n");       
        }
        for (int i = 0; i < numExp; i++) {
          // Relative input data paths resolve against WSpace.data(), while the label directory and
          // both write locations resolve against WSpace.rtw(). Each input file must already exist.
          allpairs[i] = allpairs[i].charAt(0)                 == '/' ? allpairs[i]           : WSpace.data() + allpairs[i];
          if (!WSpace.fileExists(allpairs[i])) {
            err.append("ERROR: All-Pairs file does not exist (must be @all-pairs):\n" + allpairs[i] + "\n\n");
          }
          contextsPlus[i] = contextsPlus[i].charAt(0)         == '/' ? contextsPlus[i]       : WSpace.data() + contextsPlus[i];
          if (!WSpace.fileExists(contextsPlus[i])) {
            err.append("ERROR: Contexts-Plus file does not exist (must be @all-pairs):\n" + contextsPlus[i] + "\n\n");
          }

          if (!(numFolds[i] >= 1)) { 
            err.append("ERROR: Number of folds(" + numFolds[i] + ") must be more than 1.\n\n"); 
          }
          
          // Uppercased in place, so a value such as "svm" passes the check and reaches the
          // experiment as "SVM".
          classifierType[i] = classifierType[i].toUpperCase();
          if (!(classifierType[i].equals("SVM") || classifierType[i].equals("NAIVEBAYES") || classifierType[i].equals("MAXENT"))) {
            err.append("ERROR: Unknown classifier type (" + classifierType[i] + "). Must be " +
                                "SVM, NAIVEBAYES, or MAXENT.\n\n");
          }
          // Thresholds are only rejected when negative; zero is accepted.
          if (posClassThresh[i] < 0) { 
            err.append("ERROR: Positive classification threshold cannot be negative (" + posClassThresh[i] + ").\n\n" ); 
          }
          if (frequencyThresh[i] < 0) { 
            err.append("ERROR: Context frequency threshold cannot be negative (" + frequencyThresh[i] + ").\n\n" ); 
          }
          if (uniquenessThresh[i] < 0) { 
            err.append("ERROR: Context uniqueness threshold cannot be negative (" + uniquenessThresh[i] + ").\n\n" ); 
          }
          
          // Zero is allowed here and, per the message, means hashing is not used.
          if (!(hashBins[i] >= 0)) { 
            err.append("ERROR: Hash bins (" + hashBins[i] + ") must be positive, or zero to indicate not using.\n\n" ); 
          }
          if (!(mutualInformation[i] >= 0)) {
            err.append("ERROR: Number of contexts to select per label for mutual information (" + mutualInformation[i] + ")" +
                                " must be non-negative. \n\n");
          }
          // Stored uppercase; only MAX and NORMAL are accepted, so "max" becomes "MAX" and "avg"
          // is reported as an error.
          classMode[i] = classMode[i].toUpperCase();
          if (classMode[i].equals("MAX")) {
            classMode[i] = "MAX";
          } else if (classMode[i].equals("NORMAL")) {
            classMode[i] = "NORMAL";
          } else {
            err.append("ERROR: Class mode (" + classMode[i] + ") is unrecognized.\n\n");
          }
          // Output paths are only resolved to absolute form, not checked for existence; they are
          // logged below for manual checking.
          writeLocation[i] = writeLocation[i].charAt(0)       == '/' ? writeLocation[i]      : WSpace.rtw() + writeLocation[i];
          classWriteLoc[i] = classWriteLoc[i].charAt(0)       == '/' ? classWriteLoc[i]      : WSpace.rtw() + classWriteLoc[i];
        }
      }
      // Any collected error logs the full report and exits with status 1.
      if (err.length() != 0) { 
        log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
        log.fatal(err.toString());
        log.fatal("\n\nTerminating immedately.");
        System.exit(1);
      }
      
    } catch (Exception e) {
      // Reached for exceptions raised while reading or checking properties, for example an absent
      // array property. The null checks that follow log which fields were never assigned, which
      // points to the property that failed.
      log.fatal("Error in parsing properties.\n\tProperties file should look like this (WITH ARRAYS) (with values, of course :). Note, do not fill in full path, program will do this properly:\n\n" +
                             "numThreads =             \n" +
                             "allPairsPath =           \n" +
                             "contextsPlus =           \n" +
                             "correctLabelDir =        \n" +
                             "numFolds =               \n" +
                             "classifierType =         \n" +
                             "posClassThresh =         \n" +
                             "experimentNotes =        \n" +
                             "frequencyThresh =        \n" +
                             "uniquenessThresh =       \n" +
                             "hashBins =               \n" +
                             "mutualInformation =      \n" +
                             "classMode =              \n" +
                             "classWriteLoc =          \n\n" +
                             "\t(experiment notes are optional, but helpful)\n" +
                             "Terminating IMMEDIATELY.");
      if (allpairs == null) {
        log.info("allpairs is null");
      }
      if (contextsPlus == null) {
        log.info("contextsPlus is null");
      }
      if (correctLabelDir == null) {
        log.info("correctLabelDir is null");
      }
        if (numFolds == null) {
          log.info("numFolds is null");
        }
        if (classifierType == null) {
          log.info("classifierType is null");
        }
        if (posClassThresh == null) {
          log.info("posClassThresh is null");
        }
        if (frequencyThresh == null) {
          log.info("frequencyThresh is null");
        }
        if (uniquenessThresh == null) {
          log.info("uniquenessThresh is null");
        }
        if (hashBins == null) {
          log.info("hashBins is null");
        }
        if (mutualInformation == null) {
          log.info("mutualInformation is null");
        }
        if (contextsPlus == null) {
          log.info("contextsPlus is null");
        }
        if (classMode == null) {
          log.info("classMode is null");
        }
        if (writeLocation == null) {
          log.info("writeLocation is null");
        }
        if (classWriteLoc == null) {
          log.info("classWriteLoc is null");
        }
        if (experimentNotes == null) {
          log.info("experimentNotes is null");
        }
      e.printStackTrace();
      System.exit(1);
    }
    // Reached only when every check passed, so each writeLocation entry is already absolute.
    log.info("VERIFY THESE WRITE LOCATIONS: EXPERIMENT RESULTS WILL BE WRITTEN HERE.\n\t\t MAKE SURE THEY ARE *COMPLETELY* VALID!!");
    for (int i = 0; i < numExp; i++) {log.info("EXPERIMENT:  " + i + "\n\t" + writeLocation[i]);}

    log.debug("Number of old threads:  " + numOldThreads + "\tNumber of new threads:  " + numThreads);
    // The constructor's pool is reused unless the properties asked for a different thread count.
    if (numOldThreads != numThreads) {
      wpool = Executors.newFixedThreadPool(numThreads);
    }
    // Map from each entity (by literal) to its correct labels; loaded from the serialized copy if present
    ent2CorLbls = null;
    // The cached map file sits next to the label directory and is named by appending
    // ".serializedHashMap" to its resolved path.
    String serializedLabelMappingLoc = correctLabelDir + ".serializedHashMap";
    try { 
      // The cached copy is tried first. On any failure the map is rebuilt from the label directory
      // with the category alphabet and ancestors, then written back so later runs can load it. A
      // failed write is only logged, and the rebuilt map is still used.
      ent2CorLbls = Evaluator.deserializeCorrectLabeling(serializedLabelMappingLoc);
      log.info("Loaded mapping from disk!");
    } catch (Exception e) {
      log.fatal("ERROR: could not load a deserialized map.\n" + e.getLocalizedMessage());
      log.fatal("ATTEMPTING TO LOAD MAP FROM DIRECTORY:  " + correctLabelDir);
      log.fatal("\n\nNOTE: USING *** CATEGORY *** ALPHABET");
      Evaluator eval = new Evaluator(WSpace.categoryAlphabet(), correctLabelDir, WSpace.categoryAncestors());            
      ent2CorLbls = eval.ent2CorLbls;
      try {
        Evaluator.serializeCorrectLabeling(ent2CorLbls, serializedLabelMappingLoc);
        log.info("Serialized the map.");
      } catch (IOException ioe) {
        ioe.printStackTrace();
        log.fatal("ERROR: Could not serialize map. Contiuing...");
      }
    }
    
    log.fatal("Finished parsing properties.");
  }

    /**
     * Tasks gathered by run and passed to invokeAll.
     */
    public List<RunableExperiment> experiments;
    /**
     * Futures from the latest invokeAll, in the same order as experiments.
     */
    public List<Future<ResultOutputter>> results;
    /**
     * Entity-to-correct-labels map shared by every RunableExperiment.call; filled at the end of
     * parseProperties.
     */
    public Multimap<String, String> ent2CorLbls;
    
    /**
     * Exits explicitly after run because the fixed pool's worker threads are non-daemon and would
     * otherwise keep the JVM alive.
     */
    public void tinkerToyRun(TinkerToyServices tts) throws Exception {
      run(tts.getProperties());
      log.info("Ran experiment, exiting with status 0.");
      System.exit(0);
    }
    
  public static void main(String[] args) { 
     // Starts with two threads; a numThreads property can change this during parsing.
     TinkerToyServices.runTinkerToy(new Experiment(2), args);
  }
}
