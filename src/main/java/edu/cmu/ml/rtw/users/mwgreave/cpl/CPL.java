/*
 * Trains naive Bayes classifiers that give category or relation labels to entities from their
 * context features, then scores them on held-out pairs. The outer class reads and checks
 * properties, opens the KB and builds two CPLCore instances, one for categories and one for
 * relations. runCPL then calls each core in turn. Inside a core, getToTrainedState counts
 * instances, builds the context alphabet, IDF map and Evaluator, sets up and runs feature
 * selection, and trains the learner. extractAndDisplayPerformance then classifies the test pairs
 * and logs the results, and since each step reads fields the previous one filled, the order
 * matters.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.EntityIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Beam;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.stanford.nlp.util.Scored;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
 * CPL (Coupled Pattern Learner), run as a TinkerToy.
 * Learns categories and relations with a naive Bayes learner over context features.
 */
public class CPL implements TinkerToy {
  /**
   * KB handle, read through the enclosing instance by a core's makeDataStructures when correct
   * labels come from the KB. A constructor stores a given one, kbSetUp creates one if none was
   * set, and closeKBandCleanUP deinitializes it.
   */
  protected TheoKB kb;
  /**
   * Run configuration. parseVerifyUseProperties and the per-type parsers take it from
   * TinkerToyServices only when it is still null, so properties passed to a constructor take
   * precedence over the services' copy.
   */
  protected Properties properties;

  /**
   * Whole-run logger for parsing, KB and timing messages; each core writes to its own file loggers
   * created by setUpLoggers instead.
   */
  protected Logger genLog = Logger.getLogger(CPL.class);
  /**
   * Set when runCPL starts and passed to WSpace.endOfRunInfoDisplay for the end-of-run report.
   */
  protected Date cplStart;
  /**
   * Guards runCPL, which throws unless this is true. It is set once both cores exist, either by a
   * constructor that parses properties or copies a root, or by tinkerToyRun after parsing.
   */
  protected boolean cplReady2Run = false;
  /**
   * Keeps kbSetUp from creating a second TheoKB. Constructors that receive a KB set it first, and
   * kbSetUp sets it after creating one.
   */
  protected boolean initializedTheo = false;

  protected static DecimalFormat df = new DecimalFormat("0.0000");
  // CPLCore models
  protected CPLCore categoryCPL;
  /**
   * Both cores stay null until the category and relation properties are parsed or a root CPL is
   * copied. They must be set before runCPL or buildCPLCores, which call them directly.
   */
  protected CPLCore relationCPL;

  /**
   * Base working directory. Every core constructor reads it through CPL.this to create its own
   * directory beneath it, so it must be assigned before any CPLCore is built.
   */
  protected String workingDir;

  /**
   * Wraps a posterior in the Scored interface so it can be held in a Beam. extractInstances
   * inserts one per returned label posterior, and printOutPosteriorLabelHistory reads them back
   * through score().
   */
  protected class Real implements Scored {
    private double r;
    public Real(double r) { this.r = r; }
    public double score() { return r; }
  }

  // one learner for either categories or relations
  public class CPLCore implements Callable<String> {
    /**
     * Either cat or rel; it names the input all-pairs files, the log4j loggers and every output
     * file written to myWorkingDir.
     */
    protected String prefix;
    /**
     * True when correctDir is null, "none" or empty; makeDataStructures then builds the Evaluator
     * from the KB instead of from the directory.
     */
    protected boolean usingKB;
    /**
     * Set true at the end of makeDataStructures, or by the copy constructor, which inherits
     * structures that are already built.
     */
    protected boolean ready2Run;
    protected boolean need2InitCommon;
    protected boolean isCategory;

    /**
     * General log, written to <prefix>_cpl_output.txt. It is null until setUpLoggers runs, so
     * nothing may log before that.
     */
    protected Logger log;

    /**
     * Handed to the NaiveBayes learner built in learn(), so training messages go to
     * <prefix>_naivebayes_output.txt.
     */
    protected Logger nbLog;

    // evaluation information for classifiers
    protected Logger evalLog;
    // POS/NEG evidence logger
    protected Logger evidenceLog;

    /**
     * Writers behind the four file appenders, kept so that closeLogWriters can close them when
     * call() ends.
     */
    protected BufferedWriter logWtr;
    protected BufferedWriter nbWtr;
    protected BufferedWriter evalWtr;
    protected BufferedWriter evidenceWtr;

    /**
     * Run start time, set by call() and again by getToTrainedState, and read by
     * WSpace.endOfRunInfoDisplay.
     */
    protected Date start;

    protected CPL parentCPL;

    /**
     * Paths of the gzipped training and testing all-pairs files, built as directory plus
     * "<prefix>_pairs_np-idx.txt.gz". countAllPairs, feature selection, learn and extractInstances
     * each open a fresh AllPairsIterator over them.
     */
    protected String trainAllPairs;
    protected String testAllPairs;
    protected String correctDir;
    /**
     * Gzipped contexts-plus file whose tab-separated lines give a context, its frequency and its
     * uniqueness. addFromContextsPlus filters it into the context alphabet, and
     * contextProbabilities reads its second column as a count.
     */
    protected String allContxPlus;
    /**
     * This core's own directory under the enclosing CPL's workingDir; all log and output files of
     * the core are written here.
     */
    protected String myWorkingDir;

    /**
     * Labels from the KB minus WSpace.notUsingLabels. Growth is stopped after construction, so
     * indices 0 to lblNum-1 stay fixed and unknown names look up as -1.
     */
    protected Alphabet lblAlph;
    /**
     * Contexts that pass both thresholds; its index order is the feature index used in every
     * FeatureVector and in lblFeatPresCounts.
     */
    protected Alphabet contxAlph;
    protected int lblNum;
    protected int contxNum;
    /**
     * numTrain plus numTest. finalizeContextIDFs uses it as the number of documents, so
     * countAllPairs must run before makeDataStructures.
     */
    protected int entNum;
    protected int numTrain;
    protected int numTest;

    /**
     * Maps each label to its transitive KB ancestors, excluding itself. It is filled only when
     * correct labels come from a directory, and left empty otherwise.
     */
    protected Map<String,Set<String>> allAncestors;
    protected Map<String,Set<String>> mutexRelationships;
    /**
     * Context to IDF. It holds the summed uniqueness after addFromContextsPlus, and ln(entNum /
     * uniqueness) after finalizeContextIDFs.
     */
    protected Map<String,Double> contxIDFs;

    /**
     * A context is kept only when both its uniqueness and its frequency are strictly greater than
     * these values.
     */
    protected int uniquenessThreshold;
    protected int frequencyThreshold;

    /**
     * Integer code from WSpace.ppname2ppint telling AllPairsIterator how to weight feature values.
     */
    protected int preProcessingFunc;

    // feature selection
    protected FeatureSelection featureSelectionFunction = null;
    /**
     * Per-label feature budget handed to the feature selection function's ranking methods.
     */
    protected int featSelectCap;
    /**
     * Contingency counts indexed [label][context][feature present][label present]. For example,
     * [li][fi][1][0] counts training instances that contain context fi but do not have label li.
     */
    protected double[][][][] lblFeatPresCounts;
    /**
     * Maps a label index to two sets of context indices: [0] from the negative ranking and [1]
     * from the positive one. It is null when no feature selection is done.
     */
    protected Map<Integer,Set<Integer>[]> selContxByLabel;
    /**
     * Union of selected contexts over all labels, computed by the feature selection function;
     * learn restricts the training data to it.
     */
    protected Set<Integer> allSelectedContx;
    /**
     * Indices of labels with fewer than 50 member entities; performFeatureSelection replaces their
     * selected sets with empty ones.
     */
    protected Set<Integer> notEnoughExamplesForLabels;

    // mutex reasoning
    protected int numThreads;
    protected int maxStatesPerTree;
    protected int maxStatesOverall;
    protected double optiParam;
    protected double mutexParam;
    protected String mutexReasonType;
    protected String optimizationFunction;

    protected OptimizationFunction optiFunc = null;
    protected MutexReasoning mtexSys = null;

    // learning params
    protected String precompPriors;
    protected String precompLikelihoods;
    protected String precompLabelFeatureInfoTable;
    /**
     * Built and trained in learn(), then used by extractInstances to classify each test instance.
     */
    protected NaiveBayes learner = null;
    /**
     * When true, learn skips the KB prior counts and gives the learner empty maps.
     */
    protected boolean constantPriors;
    /**
     * Checked to lie in [0,1] when properties are parsed.
     */
    protected double alpha;
    protected int psuedoCount;
    /**
     * Posterior cutoff passed to NaiveBayes.classify for each test instance; checked to lie in
     * [0,1].
     */
    protected double minPosterior;

    // evaluation, printing, logging
    protected Evaluator eval;
    // coarse statistics during evaluation
    protected List<Beam<Real>> postHistByLabel;

    
    /**
     * Creates four log4j loggers named by type and prefix, each at INFO level with a FileAppender
     * writing to its own file in myWorkingDir, so myWorkingDir must be set first. log4j returns
     * the same Logger for the same name. A second core with the same prefix therefore adds another
     * appender to the same loggers, and their messages go to both cores' files.
     */
    protected void setUpLoggers(String prefix) {
      log = Logger.getLogger("CPLCore-"+prefix);
      FileAppender fa = new FileAppender();
      String writeLoc = myWorkingDir+prefix+"_cpl_output.txt";
      System.out.println("General logger @:\t"+writeLoc);
      logWtr = IO.writer(writeLoc);
      fa.setWriter(logWtr);
      fa.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
      log.addAppender(fa);
      // At the INFO threshold, debug messages from these loggers are dropped, while the warn and
      // fatal messages used elsewhere pass.
      log.setLevel((Level) Priority.INFO);
    
      nbLog = Logger.getLogger("NaiveBayes-"+prefix);
      fa = new FileAppender();
      writeLoc = myWorkingDir+prefix+"_naivebayes_output.txt";
      nbWtr = IO.writer(writeLoc);
      System.out.println("Naive Bayes logger @:\t"+writeLoc);
      fa.setWriter(nbWtr);
      fa.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
      nbLog.addAppender(fa);
      nbLog.setLevel((Level) Priority.INFO);
    
      evalLog = Logger.getLogger("Evaluator-"+prefix);
      fa = new FileAppender();
      writeLoc = myWorkingDir+prefix+"_evaluator_output.txt";
      evalWtr = IO.writer(writeLoc);
      System.out.println("Evaluation logger @:\t"+writeLoc);
      fa.setWriter(evalWtr);
      fa.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
      evalLog.addAppender(fa);
      evalLog.setLevel((Level) Priority.INFO);
    
      evidenceLog = Logger.getLogger("Evidence-"+prefix);
      fa = new FileAppender();
      writeLoc = myWorkingDir+prefix+"_evidence_output.txt";
      evidenceWtr = IO.writer(writeLoc);
      System.out.println("Evidence logger @:\t"+writeLoc);
      fa.setWriter(evidenceWtr);
      fa.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
      evidenceLog.addAppender(fa);
      evidenceLog.setLevel((Level) Priority.INFO);
    }

    /**
     * Fields are assigned by reference, so the alphabets, maps, feature sets, learner and mutex
     * system are shared with rootCPL, and a change made through one core is seen by the other. The
     * root must have run makeDataStructures, because its eval is read below. This core is marked
     * ready, building only its own posterior history.
     */
    public CPLCore (CPLCore rootCPL) {
      // copies the common data structures of an existing core into a new working directory
      prefix = rootCPL.prefix;
      isCategory = rootCPL.isCategory;
      usingKB = rootCPL.usingKB;

      parentCPL = rootCPL.parentCPL;
      // CPL.this is the CPL that creates this copy, so its workingDir, assigned before the copy
      // constructor runs, is the base for the new directory.
      myWorkingDir = WSpace.initializeWorkingDir(CPL.this.workingDir, CPL.this.genLog);

      // set up logger once the working directory is known
      setUpLoggers(prefix);
      
      allContxPlus = rootCPL.allContxPlus;
      trainAllPairs = rootCPL.trainAllPairs;
      testAllPairs = rootCPL.testAllPairs;
      correctDir = rootCPL.correctDir;
      numTrain = rootCPL.numTrain;
      numTest = rootCPL.numTest;
      // The same Alphabet objects are reused, so label and context indices mean the same thing in
      // both cores.
      lblAlph = rootCPL.lblAlph;
      contxAlph = rootCPL.contxAlph;
      lblNum = rootCPL.lblNum;
      contxNum = rootCPL.contxNum;
      entNum = rootCPL.entNum;
      contxIDFs = rootCPL.contxIDFs;
      allAncestors = rootCPL.allAncestors;
      mutexRelationships = rootCPL.mutexRelationships;
      uniquenessThreshold = rootCPL.uniquenessThreshold;
      frequencyThreshold = rootCPL.frequencyThreshold;
      preProcessingFunc = rootCPL.preProcessingFunc;

      featureSelectionFunction = rootCPL.featureSelectionFunction;
      featSelectCap = rootCPL.featSelectCap;
      selContxByLabel = rootCPL.selContxByLabel;
      allSelectedContx = rootCPL.allSelectedContx;
      notEnoughExamplesForLabels = rootCPL.notEnoughExamplesForLabels;

      numThreads = rootCPL.numThreads;
      maxStatesPerTree = rootCPL.maxStatesPerTree;
      maxStatesOverall = rootCPL.maxStatesOverall;
      mutexParam = rootCPL.mutexParam;
      optiParam = rootCPL.optiParam;
      mutexReasonType = rootCPL.mutexReasonType;
      optimizationFunction = rootCPL.optimizationFunction;
      optiFunc = rootCPL.optiFunc;
      mtexSys = rootCPL.mtexSys;

      // Reassigning a field in either core, as learn() does for learner, changes only that core's
      // reference. Only changes made inside a shared object are seen by both cores.
      learner = rootCPL.learner;
      precompPriors = rootCPL.precompPriors;
      precompLikelihoods = rootCPL.precompLikelihoods;
      precompLabelFeatureInfoTable = rootCPL.precompLabelFeatureInfoTable;
      constantPriors = rootCPL.constantPriors;
      alpha = rootCPL.alpha;
      psuedoCount = rootCPL.psuedoCount;
      minPosterior = rootCPL.minPosterior;
      start = rootCPL.start;

      // new evaluator built from the correct labels already gathered by the root core
      eval = new Evaluator(lblAlph, rootCPL.eval.ent2CorLbls);
      // its own posterior history, one Beam per label as makeDataStructures makes them
      postHistByLabel = new ArrayList<Beam<Real>>(lblNum);
      // A capacity of 50 matches the k used in makeDataStructures, and list position equals label
      // index.
      for (int li = 0; li < lblNum; li++) {
        postHistByLabel.add(new Beam<Real>(50));
      }

      // A copy is treated as ready without running makeDataStructures, so it can go straight to
      // learning or extraction.
      ready2Run = true;
      need2InitCommon = false;
    }

    /**
     * Stores configuration and builds the label alphabet, leaving contexts, IDFs and the Evaluator
     * to makeDataStructures. The working directory and log files are created here, so the
     * enclosing CPL's workingDir must already be set.
     */
    public CPLCore (String correctDir, boolean isCat,
                    String trainingDir, String testingDir,
                    String specialContxPlus,
                    String precompPriors, 
                    String precompLikelihoods, 
                    String precompFeatures, 
                    int frequencyThreshold,
                    int uniquenessThreshold,
                    int preprocessingFunc,
                    boolean constantPriors,
                    double alpha, // prior smoothing
                    int psuedoCount,   // likelihood smoothing (psuedo-observations)
                    double minPosterior,     // for classifier
                    FeatureSelection featureSelectionFunction,
                    int featSelectCap,
                    CPL parentCPL
                    )
    {
      this.parentCPL = parentCPL;
      this.correctDir = correctDir;
      // Any of null, "none" or an empty string selects the KB as the source of correct labels.
      this.usingKB = (correctDir == null || correctDir.equals("none") || correctDir.equals("")) ? true : false;
      this.isCategory = isCat;
      prefix = (isCategory?"cat":"rel");

      this.precompPriors = precompPriors;
      this.precompLikelihoods = precompLikelihoods;
      this.precompLabelFeatureInfoTable = precompFeatures;
      this.preProcessingFunc = preprocessingFunc;

      this.frequencyThreshold = frequencyThreshold;
      this.uniquenessThreshold = uniquenessThreshold;

      this.constantPriors = constantPriors;
      this.alpha = alpha;
      this.psuedoCount = psuedoCount;
      this.minPosterior = minPosterior;

      this.featureSelectionFunction = featureSelectionFunction;
      this.featSelectCap = featSelectCap;

      allContxPlus = specialContxPlus;

      myWorkingDir = WSpace.initializeWorkingDir(CPL.this.workingDir, CPL.this.genLog);

      // Loggers are set up only after myWorkingDir exists, and before the first log.info call
      // below, which would fail on a null log.
      setUpLoggers(prefix);

      // trainingDir and testingDir are joined directly to the file name, so they must already end
      // with a path separator.
      trainAllPairs = trainingDir + prefix + "_pairs_np-idx.txt.gz";
      testAllPairs = testingDir + prefix + "_pairs_np-idx.txt.gz";

      lblAlph = new Alphabet();

      // lookupIndex with true adds each new name and returns the existing index for a repeat, so
      // the first occurrence of a label fixes its index.
      for (RTWValue label : isCategory ? KbUtility.getTokenCategories(true) : KbUtility.getTokenRelations(true)) {
        // if we're not banning the label from the set being used...
        if (!WSpace.notUsingLabels.contains(label.asString())) {
          lblAlph.lookupIndex(label.asString(), true);
        }
      }
      // After this the alphabet no longer grows, and looking up an unknown name returns -1, a
      // value the precomputed-table loader tests for.
      lblAlph.stopGrowth();
      lblNum = lblAlph.size();
      log.info("Size of "+(isCategory?"category":"relation")+" alphabet:\t"+lblNum);
      // Created empty here so that makeDataStructures can add to it later.
      notEnoughExamplesForLabels = new HashSet<Integer>();      // filled in makeDataStructures()

      contxAlph = new Alphabet();   // size is not yet known
      contxIDFs = new HashMap<String, Double>();

      allAncestors = new HashMap<String, Set<String>>();
      mutexRelationships = new HashMap<String,Set<String>>();

      ready2Run = false;    // not ready to run until the data structures are made
    }

    /**
     * Counts instances in both all-pairs files and sums them into entNum. An IOException is logged
     * as fatal and rethrown as a RuntimeException, so an unreadable file stops the run.
     */
    public void countAllPairs() {
      log.info("Counting number of instances in (training and testing) all-pairs data.");

      try {
        numTrain = WSpace.countAllPairsInstances(trainAllPairs);
        numTest = WSpace.countAllPairsInstances(testAllPairs);
      }
      catch (IOException ioe) {
        String error = "[IOException encountered when counting all pairs data.]\n"+ioe.getMessage();
        ioe.printStackTrace();
        log.fatal(error);
        throw new RuntimeException(error);
      }

      entNum = numTrain + numTest;
    }

    /**
     * Builds the context alphabet and IDFs from the contexts-plus file, the Evaluator of correct
     * labels, and the posterior beams. It needs entNum from countAllPairs for the IDFs and, when
     * usingKB, the enclosing CPL's kb.
     */
    public void makeDataStructures() {
      log.info("Making data structures for:\t"+prefix);

      // Because the comparison below is strict, a label with 49 examples is excluded from feature
      // selection and one with exactly 50 is kept.
      int numExamplesPerLabel = 50;    // labels with fewer examples get no feature selection

      try {
        log.info("There are "+WSpace.pnum(entNum)+" entities in the "+prefix+" all-pairs data (training and testing).");
        log.info("		Training on:  "+WSpace.pnum(numTrain)+" instances.");
        log.info("		Testing on:   "+WSpace.pnum(numTest)+" instances.");

        // get context alphabet and context idf mapping

        log.info("	Making the context alphabet and the idf mapping...");
        // Fills contxAlph and stores each kept context's summed uniqueness in contxIDFs, returning
        // the total uniqueness of all kept lines.
        int uniqunessSum = addFromContextsPlus(contxAlph, 
                                               contxIDFs, 
                                               allContxPlus, 
                                               frequencyThreshold,
                                               uniquenessThreshold);
        // Turns each stored uniqueness u into ln(entNum / u). With entNum 1000 and u 10, the IDF
        // is ln(100), about 4.605.
        finalizeContextIDFs(contxAlph, 
                            contxIDFs, 
                            entNum, uniqunessSum);
        // Growth is stopped only after finalizeContextIDFs has done its lookups. contxNum is then
        // fixed for every array sized by it.
        contxAlph.stopGrowth();
        contxNum = contxAlph.size();

        // Checked only when the JVM runs with assertions enabled. It holds because
        // addFromContextsPlus adds every kept context to both the alphabet and the map.
        assert (contxNum == contxIDFs.keySet().size());

        log.info("		                                                 ...done.");
        log.info("Sum of context uniqunesses:\t"+WSpace.pnum(uniqunessSum));
        log.info("Size of context alphabet:\t"+WSpace.pnum(contxNum));
        log.info("Proportion of number of features to select versus size of context alphabet:\t"+
                 ((double)featSelectCap)/contxNum);

        // when enabled, writes the TF-IDF weighted training pairs to disk, then stops the run
        boolean writeTfidf = false;
        if (writeTfidf) {
        try {
          String w = WSpace.research()+"cat_pairs_np-idx--tfidf.txt.gz";
          log.info("Writing:\t"+w);
          BufferedWriter bw = IO.gzipWriter(w);
          StringBuilder sb = new StringBuilder();
          AllPairsIterator apitr = new AllPairsIterator(trainAllPairs, 
                                                        2,    // tf-idf weighting
                                                        contxAlph, contxIDFs, null);
          while (apitr.hasNext()) {
            Pair<String, FeatureVector> next = apitr.next();
            String entity = next.getLeft();
            FeatureVector fv = next.getRight();
            sb.append(entity);
            double[] values = fv.getValues();
            for (int i = 0; i < fv.numLocations(); i++) {
              String context = (String) contxAlph.lookupObject(fv.indexAtLocation(i));
              double val = values[i];
              sb.append("\t"+context+" -#- "+val);
            }
            sb.append("\n");
            bw.write(sb.toString());
            sb.setLength(0);
          }
          bw.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        log.info("EXITING have a nice day :)");
        System.exit(1);
        }
      }
      catch (IOException ioe) {
        String err = "[IOException occured in initalizing CPLCore]\n"+ioe.getMessage()+"\n";
        log.fatal(err);
        ioe.printStackTrace();
        throw new RuntimeException(err);
      }

      // correct labels come either from the KB or from the correct-labels directory
      if (usingKB) {
        // Correct labels are read from the enclosing CPL's kb, which must be set by this point.
        eval = new Evaluator(lblAlph,
                             kb,
                             isCategory,    // categories or relations?
                             evalLog);
      }
      else {
        // The directory-based Evaluator needs each label's ancestors, so they are built from the
        // KB only on this path.
        allAncestors = makeAllAncestors(isCategory, 
                                        lblAlph.iterator(), 
                                        log);
        eval = new Evaluator(lblAlph, correctDir, allAncestors, evalLog);
      }

      // Labels are judged by the evaluator's count of member entities, and labels absent from its
      // map are never marked.
      for (String label : eval.lbls2NumEntsBelong.keySet()) {
        int li = lblAlph.lookupIndex(label);
        int numExamples = eval.lbls2NumEntsBelong.get(label);

        if (numExamples < numExamplesPerLabel) {
          log.info("There are only "+numExamples+" examples for label "+label+
                   " (threshold = "+numExamplesPerLabel+"); not doing feature selection on this label.");
          notEnoughExamplesForLabels.add(li);
        }
      }
      log.info("Removed "+notEnoughExamplesForLabels.size()+" out of "+lblNum+" labels from feature selection later on.");

      // One Beam of capacity k per label, indexed like lblAlph, collects posteriors during
      // extractInstances.
      int k = 50;
      postHistByLabel = new ArrayList<Beam<Real>>(lblNum);
      for (int li = 0; li < lblNum; li++) {
        postHistByLabel.add(new Beam<Real>(k));
      }

      ready2Run = true;
      log.info("Finished making all data structures for CPLCore("+prefix+"): 100% ready to learn.");
      log.info("Memory Requirements (coarse) for CPLCore data structures:\n"+WSpace.memoryUseInfo(null));
    }

    /**
     * Fills lblFeatPresCounts, either by scanning the training data or by loading a table written
     * by an earlier scan, then hands it to featureSelectionFunction.instantiate. It needs eval
     * from makeDataStructures for correct labels. The array holds lblNum × contxNum × 4 doubles,
     * so 100 labels and 100,000 contexts take 40 million doubles, about 320 MB.
     */
    public void mutualInformationFeatureSelectionSetup() {
      log.info("Performing mutual information feature selection (in setup())...");
      
      log.info("precompLabelFeatureInfoTable:\t\t"+precompLabelFeatureInfoTable);
      lblFeatPresCounts = new double[lblNum][contxNum][2][2];
      if (precompLabelFeatureInfoTable.equals("none")) {
        log.info("Tabulating all observations of label,no label and feature,no feature in training data...");
        AllPairsIterator apitr = new AllPairsIterator(trainAllPairs, 
                                                      0,          // no preprocessing 
                                                      contxAlph, 
                                                      contxIDFs, 
                                                      null);
        while (apitr.hasNext()) {
          Pair<String, FeatureVector> instance = apitr.next();
          FeatureVector fv = instance.getRight();
          // Only the indices of each FeatureVector are used below, so feature values do not affect
          // the counts.
          int numFvLocations = fv.numLocations();
          int[] featVecIndicies = fv.getIndices();
          // set of the instance's feature indices for quick presence look-ups
          Set<Integer> fvIndicies = new HashSet<Integer>();
          for (int fvi = 0; fvi < numFvLocations; fvi++) {
            fvIndicies.add(featVecIndicies[fvi]);
          }

          // retrieve the correct labels of this instance
          String entity = instance.getLeft();
          // An entity whose correct-label collection is empty counts as label-absent for every
          // label.
          Collection<String> correctLabels4Entity = eval.correctLabels(entity);
          Set<Integer> correctLbls = new HashSet<Integer>();
          for (String lbl : correctLabels4Entity) {
            correctLbls.add(lblAlph.lookupIndex(lbl));
          }

          // count every (feature present?, label present?) combination
          for (int li = 0; li < lblNum; li++) {
            int lblPres = (correctLbls.contains(li)?1:0);   // either 0 or 1

            // Each instance adds exactly one to one of the four cells of each (label, context)
            // pair, so a pair's four cells sum to the number of instances read. An instance that
            // contains fi and has label li adds to [1][1]. The cost is instances × labels ×
            // contexts.
            for (int fi = 0; fi < contxNum; fi++) {
              int featPres = (fvIndicies.contains(fi)?1:0); // either 0 or 1
              lblFeatPresCounts[li][fi][featPres][lblPres] += 1;
            }
          }
        }
        log.info("...done tabulating.");
        boolean writing = true;
        if (writing) {
          log.info("Now, writing them to disk.");
          try {
            // Each line is a label and a tab, then "context==c00,c01,c10,c11" and a tab per
            // context, the format the precomputed-table branch parses. Smoothing is added in this
            // same pass, so the file holds smoothed counts and a later load does not add it again.
            BufferedWriter lblFeatPresCountsWTR = IO.writer(myWorkingDir+prefix+"_lblFeatCounts.txt");
            for (int li = 0; li < lblNum; li++) {
              lblFeatPresCountsWTR.write((String)lblAlph.lookupObject(li)+"\t");
              for (int fi = 0; fi < contxNum; fi++) {
                lblFeatPresCountsWTR.write((String)contxAlph.lookupObject(fi)+"==");
                lblFeatPresCounts[li][fi][0][0] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCounts[li][fi][0][1] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCounts[li][fi][1][0] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCounts[li][fi][1][1] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][0][0]+",");
                lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][0][1]+",");
                lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][1][0]+",");
                lblFeatPresCountsWTR.write(lblFeatPresCounts[li][fi][1][1]+"\t");
              }
              lblFeatPresCountsWTR.write("\n");
            }
            lblFeatPresCountsWTR.close();
          }
          catch (IOException ioe) {
            String error = "[IOException encountered when writing the label-feature (pos,neg) counts to disk.]\n"+
                           ioe.getLocalizedMessage();
            ioe.printStackTrace();
            log.fatal(error);
            throw new RuntimeException(error);
          }
          log.info("...done writing.");
        }
        else {
          for (int li = 0; li < lblNum; li++) {
            for (int fi = 0; fi < contxNum; fi++) {
              // so no zero probabilities can occur in information theoretic equations
                lblFeatPresCounts[li][fi][0][0] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCounts[li][fi][0][1] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCounts[li][fi][1][0] += WSpace.PREVENT_ZERO_COUNT;
                lblFeatPresCounts[li][fi][1][1] += WSpace.PREVENT_ZERO_COUNT;
            }
          }
        }
      }
      else {
        // labels and contexts missing from the alphabets are skipped
        log.info("Loading pre-computed table from:\n\t\t"+precompLabelFeatureInfoTable+"\n");
        try {
          BufferedReader br = IO.reader(precompLabelFeatureInfoTable);
          String line;
          while ((line = br.readLine()) != null) {
            // A line splits into the label and then one field per context. Contexts not in the
            // alphabet are skipped, and cells for contexts not listed stay 0, since no smoothing
            // is added on this path.
            String[] bits = line.split("\\t");
            String label = bits[0];
            int li = lblAlph.lookupIndex(label);
            if (li != -1) {
              log.info(label+" is in label alphabet");
              for (int i = 1; i < bits.length; i++) {
                String[] cbits = bits[i].split("==");
                String context = cbits[0];
                int fi = contxAlph.lookupIndex(context);
                if (fi != -1) {
                  cbits = cbits[1].split(",");
                  lblFeatPresCounts[li][fi][0][0] = Double.parseDouble(cbits[0]);
                  lblFeatPresCounts[li][fi][0][1] = Double.parseDouble(cbits[1]);
                  lblFeatPresCounts[li][fi][1][0] = Double.parseDouble(cbits[2]);
                  lblFeatPresCounts[li][fi][1][1] = Double.parseDouble(cbits[3]);
                }
              }
            }
            else {
              log.info(label+" is **not** in label alphabet");
            }
          }
          br.close();
        }
        catch (IOException ioe) {
          String err = "[IOException encountered in mutualInformationFeatureSelectionSetup]\n"+
                       "Error reading from:\t\t"+precompLabelFeatureInfoTable+"\n"+
                       ioe.getLocalizedMessage();
          log.fatal(err);
          ioe.printStackTrace();
          throw new RuntimeException(err);
        }
      }
      // initialize the mutual information function
      featureSelectionFunction.instantiate(lblAlph, contxAlph, lblFeatPresCounts, numTrain);
      log.info("..done setting up mutual information.");
    }

    /**
     * Trains a separate NaiveBayes over all contexts, with null prior maps, to get class
     * likelihoods. It combines them with each context's probability into a new ExpectedInformation
     * function, which replaces the one made during property parsing. It needs eval and the context
     * alphabet, so it runs after makeDataStructures.
     */
    public void expectedInformationFeatureSelectionSetup() {
      log.info("Setting up expected information feature selection...");
      // train model (quickly) in order to get class likelihoods for values

      NaiveBayes lrnr = new NaiveBayes(lblAlph, contxAlph, null, null, alpha, psuedoCount, constantPriors);
      AllPairsIterator trainingData = new AllPairsIterator(trainAllPairs,
                                                           preProcessingFunc,
                                                           contxAlph, contxIDFs, null);
      log.info("computing log-likelihoods for expected information FS...");
      lrnr.train(trainingData, eval);

      // also need the probability of each context
      log.info("computing probability of each context...");
      // Normalized probabilities from the contexts-plus counts, indexed like contxAlph.
      double[] logPrContx = contextProbabilities(contxAlph, allContxPlus, log);
      
      featureSelectionFunction = new FeatureSelection.ExpectedInformation(lblAlph, 
                                                                          contxAlph,
                                                                          lrnr.likelihoods,
                                                                          logPrContx);
    }

    /**
     * Ranks contexts for each label with featureSelectionFunction and writes them to
     * <prefix>_selContxByLabel.txt. It then forces empty sets for labels with too few examples and
     * computes the union. With the None function it returns at once, leaving selContxByLabel null
     * and allSelectedContx unassigned.
     */
    public void performFeatureSelection() {
      if (featureSelectionFunction instanceof FeatureSelection.None) {
        return;
      }
      log.info("Performing information based ("+featureSelectionFunction+") feature selection...");
      boolean manualSwitch = true;

      if (manualSwitch) {
        // ranks the features by hand so the top features of every label can be written out

        selContxByLabel = new HashMap<Integer,Set<Integer>[]>();
        // Each label maps to two ranked lists: [1] is written as POSITIVE and [0] as NEGATIVE.
        Map<Integer, List<FeatureSelection.ScoredFeature>[]> selContxRankedByLabel = 
          featureSelectionFunction.mostInformativeRankedByLabel(featSelectCap);

        StringBuilder sb = new StringBuilder();
        BufferedWriter selContxByLabelWTR = IO.writer(myWorkingDir+prefix+"_selContxByLabel.txt");
        try {
          for (Integer lblIdx : selContxRankedByLabel.keySet()) {
            String label = (String) lblAlph.lookupObject(lblIdx);

            // check if we should skip this label
            if (notEnoughExamplesForLabels.contains(lblIdx)) {
              // Skipped labels are written as placeholders but not added to selContxByLabel here;
              // the loop after the try block gives them empty sets.
              sb.append(label);
              selContxByLabelWTR.write(label);

              sb.append("\nPOSITIVE: [skipped because label did not have enough examples]");
              selContxByLabelWTR.write("\nPOSITIVE: [skipped because label did not have enough examples]");

              sb.append("\nNEGATIVE: [skipped because label did not have enough examples]\n");
              selContxByLabelWTR.write("\nNEGATIVE: [skipped because label did not have enough examples]\n");
              continue;
            }

            List<FeatureSelection.ScoredFeature>[] fsContx = selContxRankedByLabel.get(lblIdx);
            Set<Integer>[] sets = new HashSet[2];
            sets[0] = new HashSet<Integer>();
            sets[1] = new HashSet<Integer>();

            sb.append(label);
            selContxByLabelWTR.write(label);

            sb.append("\nPOSITIVE:");
            selContxByLabelWTR.write("\nPOSITIVE:");

            for (int i = 0; i < fsContx[1].size(); i++) {
              FeatureSelection.ScoredFeature scored = fsContx[1].get(i);
              sets[1].add(scored.featIndex);

              String message = "\t"+contxAlph.lookupObject(scored.featIndex)+":"+scored.score;
              // Every ranked feature goes into the set and the file, but only the first 12 go into
              // the log text. A list of 100 features yields 12 logged and 100 written.
              if (i < 12) {
                sb.append(message);
              }
              selContxByLabelWTR.write(message);
            }

            sb.append("\nNEGATIVE:");
            selContxByLabelWTR.write("\nNEGATIVE:");

            for (int i = 0; i < fsContx[0].size(); i++) {
              FeatureSelection.ScoredFeature scored = fsContx[0].get(i);
              sets[0].add(scored.featIndex);

              String message = "\t"+contxAlph.lookupObject(scored.featIndex)+":"+scored.score;
              if (i < 12) {
                sb.append(message);
              }
              selContxByLabelWTR.write(message);
            }
            sb.append("\n");
            selContxByLabelWTR.write("\n");

            selContxByLabel.put(lblIdx, sets);
          }
          selContxByLabelWTR.close();
          String output = sb.toString();
          log.info(output);
        }
        catch (IOException ioe) {
          String error = "[IOException encountered when writing the selected features to disk.]\n"+
                         ioe.getLocalizedMessage();
          ioe.printStackTrace();
          log.fatal(error);
          throw new RuntimeException(error);
        }
        log.info("WROTE SELECTED FEATURES TO DISK");
      }
      else {
        selContxByLabel = featureSelectionFunction.mostInformativeByLabel(featSelectCap);
      }

      // labels with too few examples get empty feature sets
      for (Integer li : notEnoughExamplesForLabels) {
        // Any ranking a low-example label received is discarded, and labels the function did not
        // return are added, so every such label ends up with two empty sets.
        selContxByLabel.remove(li);

        Set<Integer>[] emptySets = new Set[2];
        emptySets[0] = new TreeSet<Integer>();
        emptySets[1] = new TreeSet<Integer>();
        selContxByLabel.put(li, emptySets);
      }
      log.info("Removed (replaced with empty sets) low-appearing labels from selected feature sets.");

      // Computed from the final map, after the empty sets were put in.
      allSelectedContx = featureSelectionFunction.allInformativeFeatures(selContxByLabel);
      log.info("   ...selected features!");
    }

    /**
     * Trains a new NaiveBayes on training data limited to allSelectedContx, with correct labels
     * from eval. Prior counts come from the KB unless constantPriors is set. It must follow
     * performFeatureSelection, which sets allSelectedContx.
     */
    public void learn() {
      log.info("Learning: training model.");

      Iterator<?> lblItr = lblAlph.iterator();

      Set<String> labels = new HashSet<String>();
      Map<String, Double> negLabelCounts = new HashMap<String, Double>();
      Map<String, Double> posLabelCounts = new HashMap<String, Double>();

      Pair<Map<String,Double>,Map<String,Double>> labelCounts;
      if (!constantPriors) {
        // makePriorCounts returns negative counts on the left and positive counts on the right, so
        // the order of these two assignments matters.
        labelCounts = makePriorCounts(isCategory, lblAlph, log);
        negLabelCounts = labelCounts.getLeft();
        posLabelCounts = labelCounts.getRight();
      }
      else {
        log.info("Using constant priors for "+(isCategory?"category":"relation")+" learning.");
      }

      log.info("Learning the likelihoods from the training data....");

      // training data restricted to the selected contexts
      AllPairsIterator trainingData = new AllPairsIterator(trainAllPairs, 
                                                           preProcessingFunc,
                                                           contxAlph, contxIDFs, null,
                                                           allSelectedContx);

      learner = new NaiveBayes(lblAlph, contxAlph, 
                               negLabelCounts, posLabelCounts, 
                               alpha, psuedoCount, constantPriors,
                               nbLog);
      // The learner is replaced each time learn runs, and extractInstances uses whichever one was
      // trained last.
      learner.train(trainingData, eval);

      log.info("   ....learned likelihoods!");
      log.warn("Learned all information: 100% ready to classify unobserved instances.");
    }

    /**
     * Classifies every testing instance, with each label seeing only the union of its positive and
     * negative selected contexts. Each returned (label, posterior) is stored in that label's Beam.
     * It needs the learner from learn().
     */
    public void extractInstances() {
      log.info("Extracting instances from testing data...");

      // per label, the union of its positive and negative selected contexts
      Map<Integer,Set<Integer>> selectedContxByLabelFilter = null;
      // Without feature selection the filter stays null and is passed to classify as null. Labels
      // with too few examples get an empty filter set.
      if (selContxByLabel != null) {
        selectedContxByLabelFilter = new HashMap<Integer,Set<Integer>>(selContxByLabel.keySet().size());
        for (Integer li : selContxByLabel.keySet()) {
          Set<Integer> filteredFeatures = new HashSet<Integer>(selContxByLabel.get(li)[0]);
          filteredFeatures.addAll(selContxByLabel.get(li)[1]);
          selectedContxByLabelFilter.put(li, filteredFeatures);
        }
      }

      // set up testing data
      AllPairsIterator testingData = new AllPairsIterator(testAllPairs, 
                                                          preProcessingFunc,
                                                          contxAlph, contxIDFs, null);

      // count up classifications
      while (testingData.hasNext()) {
        Pair<String, FeatureVector> instance = testingData.next();
        Set<Pair<String, Double>> lblPosts =
          learner.classify(instance,
                           minPosterior,
                           selectedContxByLabelFilter,
                           eval);
        for (Pair<String, Double> lp : lblPosts) {
          String label = lp.getLeft();
          // The label index is also the Beam's list position, since postHistByLabel is built in
          // label-index order.
          int li = lblAlph.lookupIndex(label);
          postHistByLabel.get(li).insert(new Real(lp.getRight()));
        }
      }

      log.info("...done extracting instances from testing data.");
    }

    /**
     * verbosity 0 gives per-label evaluations, 1 the macro average, 2 the micro average, and 3 all
     * three. metrics selects summaries instead of raw evaluation text; for example, verbosity 2
     * with metrics false appends only eval.microEvaluation().
     */
    public void displayPerformance(boolean metrics, int verbosity) {
      String type = isCategory ? "relegories" : "relations";
      String labelType = isCategory ? "category" : "relation";

      StringBuilder sb = new StringBuilder();
      sb.append("Classifirelion performance for * "+type+" *\n");

      if (verbosity == 0 || verbosity == 3) {
        sb.append("** Evaluation Performance ** by "+labelType+":\n");
        for (Evaluator.Evaluation e : eval.getEvaluations()) {
          if (metrics) {
            sb.append(e.summarize());
          }
          else {
            sb.append(e);
          }
        }
        sb.append("\n\n\n");
      }
      if (verbosity == 1 || verbosity == 3) {
        sb.append("** Macro-Averaged Performance **\n");
        sb.append(eval.macroAveraged());
        sb.append("\n\n\n");
      }
      if (verbosity == 2 || verbosity == 3) {
        sb.append("** Micro-Averaged Performance **\n");
        if (metrics) {
          sb.append(eval.microAveraged());
        }
        else {
          sb.append(eval.microEvaluation());
        }
      }

      // Logged at FATAL, the highest log4j level, so the report passes the logger's INFO
      // threshold.
      log.fatal(sb.toString());
    }
    
    /**
     * The appenders stay attached to the closed writers, so this must be the core's last logging
     * step; call() runs it just before returning.
     */
    public void closeLogWriters() throws IOException {
      log.info("closing logger's writers");
      logWtr.close();
      nbWtr.close();
      evalWtr.close();
      evidenceWtr.close();
    }

    /**
     * Each label's Beam is sorted in descending order, and its posteriors are logged on one
     * comma-separated line under the label name.
     */
    public void printOutPosteriorLabelHistory() {
      log.info("Printing out posterior promotion history by label...");
      StringBuilder sb = new StringBuilder();
      sb.append("POSTERIOR HISTORY by LABEL\n\n");
      for (int li = 0; li < lblNum; li++) {
        Beam<Real> labelHistory = postHistByLabel.get(li);
        List<Real> lh = labelHistory.sortDescending();
        sb.append("label:\t"+lblAlph.lookupObject(li)+"\n");
        for (Real r : lh) {
          sb.append("\t"+r.score()+",");
        }
        sb.append("\n");
      }
      log.info(sb.toString());
    }

    /**
     * Runs the whole pipeline for this core: train, extract and report, then close the log
     * writers. An exception from any step propagates before closeLogWriters runs.
     */
    public String call() throws Exception {
      // start up time!
      start = new Date();
      log.info("Started at:\t"+start);

      getToTrainedState();

      String ret = extractAndDisplayPerformance();

      closeLogWriters();
      return ret;
    }

    /**
     * Runs the setup the chosen function needs before performFeatureSelection: mutual information
     * fills its count table, and expected information trains a temporary model. A ChiSquared
     * function matches none of these branches, so no setup runs for it here.
     */
    public void selectFeatureSelectionFunction() {
      if (featureSelectionFunction instanceof FeatureSelection.MutualInformation) {
        mutualInformationFeatureSelectionSetup();
      }
      else if (featureSelectionFunction instanceof FeatureSelection.ExpectedInformation) {
        expectedInformationFeatureSelectionSetup();
      }
      else if (featureSelectionFunction instanceof FeatureSelection.None) {
        selContxByLabel = null;
        log.info("Not doing any information-based feature selection (FS=NONE).");
      }
    }

    /**
     * Writes training data, weighted with preprocessing code 2 and limited to allSelectedContx, as
     * tab-separated (entity index, context index, value) lines, skipping zero values. It also
     * writes two files mapping indices back to entity and context names, then ends the JVM with
     * status 1. All indices are written 1-based: entity index 0 is written as 1, and context index
     * 4 as 5.
     */
    public void matlabExport() {
              Alphabet nps = new Alphabet();
              String writeAllPairs = WSpace.data()+"cat/matlab_cat_pairs_np-idx.txt";
              log.info("DETOUR: wrtiting TF-IDF weighted all-pairs to disk at:\t"+writeAllPairs);
              int pp = 2;
        AllPairsIterator trainingData = new AllPairsIterator(trainAllPairs, 
                                                             pp,
                                                             contxAlph, contxIDFs, null,
                                                             allSelectedContx);
              BufferedWriter bw = IO.writer(writeAllPairs);
              StringBuilder sb = new StringBuilder();
              boolean ok = false;
              int npindex = -1;
              while (trainingData.hasNext()) {
                Pair<String, FeatureVector> next = trainingData.next();
                String entity = next.getLeft();
                FeatureVector fv = next.getRight();
                for (int i = 0; i < fv.numLocations(); i++) {
                  double val = fv.value(i);
                  int contextID = fv.indexAtLocation(i)+1;
                  if (val != 0) {
                    if (!ok) {
                      log.info("entity: "+entity);
                      // An entity gets an index only when its first non-zero value is met, so
                      // entities with no non-zero value never appear in the mapping file.
                      npindex = nps.lookupIndex(entity)+1;
                      ok = true;
                    }
                    sb.append(npindex+"\t"+contextID+"\t"+val+"\n");
                  }
                }
                // Reset for each instance so that the next entity looks up its own index.
                ok = false;
                try {
                  bw.write(sb.toString());
                  sb.setLength(0);
                }
                catch (IOException e) {
                  e.printStackTrace();
                }

              }
              try {
                bw.close();
                bw = IO.writer(WSpace.data()+"cat/matlab_npmapping.txt");
                log.info("writing NP mapping...");
                Iterator<?> itr = nps.iterator();
                while (itr.hasNext()) {
                  String entity = (String)itr.next();
                  bw.write((nps.lookupIndex(entity)+1)+"\t"+entity+"\n");
                }
                bw.close();
                log.info("now writing context mapping...");
                bw = IO.writer(WSpace.data()+"cat/matlab_contextmapping.txt");
                itr = contxAlph.iterator();
                while (itr.hasNext()) {
                  String entity = (String)itr.next();
                  bw.write((contxAlph.lookupIndex(entity)+1)+"\t"+entity+"\n");
                }
                bw.close();
              }
              catch (IOException e) {
                e.printStackTrace();
              }
              log.info("wrote em, exiting now.");
              System.exit(1);
    }
    /**
     * Brings the core to a trained learner: it counts instances, builds data structures, sets up
     * and runs feature selection, and learns. Each step reads what the previous one set, so the
     * order cannot change.
     */
    public void getToTrainedState() {
      // start up time!
      start = new Date();
      log.info("Started at:\t"+start);

      countAllPairs();
      makeDataStructures();
    
      selectFeatureSelectionFunction();
      performFeatureSelection();
      learn();
    }

    /**
     * Classifies the test data and logs per-label, macro and micro results, first as raw
     * evaluations and then as metric summaries. It then logs timing and memory and prints the
     * posterior histories. It needs a trained learner.
     */
    public String extractAndDisplayPerformance() throws IOException {
      extractInstances();
      displayPerformance(false, 3);
      displayPerformance(true, 3);
      WSpace.endOfRunInfoDisplay(start, log);
      WSpace.memoryUseInfo(log);

      printOutPosteriorLabelHistory();
      return "Completed CPLCore-"+prefix;
    }
  }

  public CPLCore getCategoryCPLCore() {
    return categoryCPL;
  }

  public CPLCore getRelationCPLCore() {
    return relationCPL;
  }
  
  // constructors
  public CPL () {
    // cores are built later, once properties are parsed

    genLog.setLevel((Level) Priority.INFO);

    // Properties, workingDir and the KB are left unset. Because cplReady2Run is false,
    // tinkerToyRun parses properties and opens the KB before running.
    categoryCPL = null;
    relationCPL = null;

    cplReady2Run = false;
    initializedTheo = false;
  }

  public CPL (TinkerToyServices tts) {
    // Takes the properties from the services, then parses them and opens the KB at once.
    this(tts, tts.getProperties());
  }

  /**
   * Only stores the properties; parsing and KB setup wait for tinkerToyRun. Calling runCPL
   * directly would throw, because the instance is not ready.
   */
  public CPL (Properties useTheseProperties) {
    genLog.setLevel((Level) Priority.INFO);

    properties = useTheseProperties;

    cplReady2Run = false; 
    initializedTheo = false;
  }

  public CPL (TinkerToyServices tts,
              Properties useTheseProperties) {
    genLog.setLevel((Level) Priority.INFO);

    properties = useTheseProperties;

    parseVerifyUseProperties(tts);   // checks all directories and properties,
                                     // then creates both CPLCores
    kbSetUp(tts);
    // By now kbSetUp has run twice, the second time only logging, since a KB already existed;
    // runCPL may now run.
    cplReady2Run = true;
    initializedTheo = true;
  }

  public CPL (TheoKB kb,
              TinkerToyServices tts,
              Properties useTheseProperties) {
    genLog.setLevel((Level) Priority.INFO);

    properties = useTheseProperties;

    // The given KB is stored and flagged before parsing, so the kbSetUp call inside
    // parseVerifyUseProperties keeps it instead of creating a new one.
    this.kb = kb;
    initializedTheo = true;
    parseVerifyUseProperties(tts);   // checks all directories and properties,
                                     // then creates both CPLCores
    cplReady2Run = true;
    initializedTheo = true;
  }

  // uses the given KB; properties are parsed when the run starts
  public CPL (TheoKB kb,
              Properties useTheseProperties) {
    genLog.setLevel((Level) Priority.INFO);

    properties = useTheseProperties;
    this.kb = kb;

    // Not ready, so tinkerToyRun will parse properties; initializedTheo keeps the given KB from
    // being replaced.
    cplReady2Run = false;
    initializedTheo = true;
  }

  // copies the cores of an existing CPL into a new working directory
  public CPL(CPL rootCPL, 
             String rootWorkingDir) {
    genLog.setLevel((Level) Priority.INFO);

    this.kb = rootCPL.kb;    // shared with the root CPL
    
    // Must be set before the cores are copied, since each copy builds its own directory under this
    // CPL's workingDir.
    workingDir = WSpace.initializeWorkingDir(rootWorkingDir, genLog);

    // The root's cores must already have run makeDataStructures, because the copy constructor
    // reads their Evaluator. properties is not copied and stays null.
    categoryCPL = new CPLCore(rootCPL.categoryCPL);
    relationCPL = new CPLCore(rootCPL.relationCPL);

    cplReady2Run = true;
    initializedTheo = true;
  }

  /**
   * Only when no KB has been set does it create, initialize and connect a TheoKB to the services.
   * It then logs the greatest KB iteration recorded for agent MBL.
   */
  public void kbSetUp(TinkerToyServices tts) {
    if (!initializedTheo) {
      kb = new TheoKB();
      kb.initializeTheo();
      kb.useTinkerToyServices(tts);
      initializedTheo = true;
    }
    genLog.info("KB's greatest iteration:\t"+KbUtility.getGreatestIterationForAgent("MBL"));
  }

  /**
   * Releases the KB. tinkerToyRun calls it after runCPL returns, and the call is skipped if runCPL
   * throws.
   */
  public void closeKBandCleanUP() {
    kb.deinitializeTheo();
  }

  /**
   * Builds both cores' data structures without counting instances first. entNum therefore holds
   * whatever countAllPairs last stored, or zero if it never ran, when the IDFs are computed.
   */
  public void buildCPLCores() {
    categoryCPL.makeDataStructures();
    relationCPL.makeDataStructures();
  }
  
  // all props requisite for complete run of CPL
  public static void gimmeProperties(Map<String, String> givenProperties) {
    // Runs a fresh CPL through TinkerToyServices with the given property map and fixed run
    // arguments, sending output to /dev/null.
    TinkerToyServices.runTinkerToy(new CPL(), 420, 
                                  WSpace.kbs()+"blitz2.223.checkpoint_kb.tch", 
                                  "CPL",
                                  "gimmeProperties", "/dev/null", 
                                  givenProperties);
  }

  /**
   * TinkerToy entry point: it parses properties and opens the KB unless a constructor already did,
   * runs both cores, and closes the KB.
   */
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    if (!cplReady2Run) {
      parseVerifyUseProperties(tts);
      kbSetUp(tts);
    }
    cplReady2Run = true;
    runCPL();
    closeKBandCleanUP();
  }
  
  // master control program
  public String runCPL() throws Exception {
    // Refuses to run until both cores exist; the flag is set only by paths that create them.
    if (!cplReady2Run) {
      String err = "Terminal Error: CPL has not been properly initalized.";
      genLog.fatal(err);
      throw new RuntimeException(err);
    }
    // Fixed to false, so the sequential branch below is the one taken.
    final boolean multithread = false;
    cplStart = new Date();
    genLog.info("Started running complete CPL on: "+cplStart.toString());
    
    if (multithread) {
      genLog.info("Running Full Multithreaded CPL: Categories and Relations.");
      ExecutorService wPool = Executors.newFixedThreadPool(2);   // two threads
      List<Callable<String>> jobList = new ArrayList<Callable<String>>(2);
      jobList.add((Callable<String>)categoryCPL);
      jobList.add((Callable<String>)relationCPL);
      List<Future<String>> completedJobs = wPool.invokeAll(jobList);
      for (Future<String> comp : completedJobs) {
        try {
          String specializationMessage = comp.get();
          genLog.info(specializationMessage);
        }
        catch (NoSuchElementException nsee) {
          String error = "[runCPL] Failed getting the return value of a CPL specialization.\n"+
                         nsee.getLocalizedMessage();
          genLog.fatal(error);
          throw new RuntimeException(error);
        }
      }
    }
    else {
      // Categories are fully trained, evaluated and closed before relations start, and an
      // exception from the category core stops the run before relations.
      genLog.info("Running sequential CPL: Categories, then Relations.");
      genLog.info("categoryCPL.call()");
      categoryCPL.call();
      genLog.info("\n\n\n\n\n\n\n");
      genLog.info("relationCPL.call()");
      relationCPL.call();
    }

    // Timing and memory are reported once for the whole run, covering both cores.
    WSpace.endOfRunInfoDisplay(cplStart, genLog);
    WSpace.memoryUseInfo(genLog);
    
    return "Finished runCPL()";
  }

  // probability of each context in the alphabet, from its count in the contexts-plus file
  public static double[] contextProbabilities(Alphabet contextAlph, String gzippedContextPlus,
                                                Logger log) 
  {
      int j;
      // Sized by the alphabet, so contexts absent from the file keep probability 0.
      double[] contxProb = new double[contextAlph.size()];

      String line = "uninitialized";
      String context = "uninitialized";   // used in the error message
      
      // sum is an int, so the running total is truncated after each addition. Counts 3, 5 and 2
      // give sum 10 and probabilities 0.3, 0.5 and 0.2.
      int sum = 0;
      try {
        BufferedReader br = IO.gzipReader(gzippedContextPlus);
        while ((line = br.readLine()) != null) {
          String[] bits = line.split("\\t");

          context = bits[0];
          double count = Double.parseDouble(bits[1]);
          int ctxIdx = contextAlph.lookupIndex(context);

          // Lines for contexts outside the alphabet are skipped. A zero count is raised to 1, so
          // the context still gets a non-zero probability.
          if (ctxIdx > -1) {
            if (count == 0.0) {
              count = 1.0;
              log.warn("Context "+context+" has a zero-count in the contexts_plus file!");
            }

            contxProb[ctxIdx] = count;
            sum += count;         // sum it up
          }
        }
        br.close();
        for (j = 0; j < contxProb.length; j++) {
          contxProb[j] /= sum;     // normalize
        }
      } catch (IOException ioe) {
          String err = "[IOException encountered in loggedContextProbabilities when reading from "+
                       gzippedContextPlus+"]\n"+ioe.getMessage();
          log.fatal(err);
          ioe.printStackTrace();
          throw new RuntimeException(err);
      }
      catch (ArrayIndexOutOfBoundsException oobounds) {
          // Reached when bits[1] does not exist, that is, when a line has no tab-separated count
          // field.
          String err = "[ArrayIndexOutOfBoundsException encountered in loggedContextProbabilities."+
                       " Context "+context+" not in alphabet."+"\n"+oobounds.getMessage();
          log.fatal(err);
          oobounds.printStackTrace();
          throw new RuntimeException(err);
      }
      return contxProb;
  }

  /**
   * For each KB training example, every positive label gains the example's literal count in
   * posLabelCounts, and every negative label gains the same in negLabelCounts. An example with 3
   * literals, positive for A and negative for B, adds 3 to pos[A] and 3 to neg[B]. Both maps start
   * at 0.0 for every alphabet label, and the pair holds negative counts first.
   */
  public static Pair<Map<String,Double>,Map<String,Double>> makePriorCounts(boolean isCategory, Alphabet labelAlph, Logger log) {
    log.info("Learning prior probabilities of every "+(isCategory?"category":"relation")+" using the KB...");
    Map<String, Double> negLabelCounts = new HashMap<String, Double>();
    Map<String, Double> posLabelCounts = new HashMap<String, Double>();

    Set<RTWValue> labels = new HashSet<RTWValue>();
    Iterator<?> lblItr = labelAlph.iterator();
    int numLiterals = 0;
    while (lblItr.hasNext()) {
      String label = (String)lblItr.next();
      // The KB training-data iterator is limited to the alphabet's labels, converted with
      // KbManipulation.gpe.
      labels.add(KbManipulation.gpe(label));
      posLabelCounts.put(label, 0.0);
      negLabelCounts.put(label, 0.0);
    }

    if (isCategory) {
      Iterator<CategoryTrainingExample> itr = KbUtility.getCategoryTrainingDataIterator(labels, true, null);
      while (itr.hasNext()) {
        CategoryTrainingExample observed = itr.next();
        numLiterals = observed.getLiterals().size();

        for (RTWValue s : observed.getPositiveCategories()) {
          posLabelCounts.put(s.asString(), posLabelCounts.get(s.asString()) + numLiterals);
        }

        for (RTWValue s : observed.getNegativeCategories()) {
          negLabelCounts.put(s.asString(), negLabelCounts.get(s.asString()) + numLiterals);
        }
      }
    }
    else {
      Iterator<RelationTrainingExample> itr = KbUtility.getRelationTrainingDataIterator(labels, true, null);
      while (itr.hasNext()) {
        RelationTrainingExample observed = itr.next();
        numLiterals = observed.getLiterals().size();

        for (RTWValue s : observed.getPositiveRelations()) {
          posLabelCounts.put(s.asString(), posLabelCounts.get(s.asString()) + numLiterals);
        }

        for (RTWValue s : observed.getNegativeRelations()) {
          negLabelCounts.put(s.asString(), negLabelCounts.get(s.asString()) + numLiterals);
        }
      }
    }
    log.info("   ...learned priors!");
    return new Pair<Map<String,Double>,Map<String,Double>>(negLabelCounts, posLabelCounts);
  }

  /**
   * For p equal to 1.0, each stored value v becomes ln(numberOfDocuments / v); for any other p the
   * map is returned unchanged.
   */
  public static void finalizeIDFsRowNormSum(Map<String, Double> idfs, int numberOfDocuments, 
                                            Map<String, Double> featRowNormSums, 
                                            double p) {
    Set<String> contexts = idfs.keySet();
    if (p == 1.0) {
        for (String context : contexts) {
            idfs.put(context, Math.log((double) numberOfDocuments / idfs.get(context)));
        }
    }
  }

  /**
   * Reads tab-separated lines of context, frequency and uniqueness, and keeps a context only when
   * both values are strictly above their thresholds. With both thresholds at 5, a line with
   * frequency 6 and uniqueness 5 is dropped. The reader is closed even when a line fails to parse,
   * and the NumberFormatException or IOException reaches the caller.
   */
  public static int addFromContextsPlus(Alphabet contxAlphabet,
                                         Map<String,Double> idf,
                                         String contxPlus,
                                         int fqThresh,
                                         int uqThresh) 
                      throws IOException
                      
  {
      int uniqSum = 0;
      BufferedReader br = IO.gzipReader(contxPlus);
      try {
      String line;
      while ((line = br.readLine()) != null) {
        String[] bits = line.split("\\t");
        String context = bits[0];
        int freq = Integer.parseInt(bits[1]);
        int uniq = Integer.parseInt(bits[2]);
        if (uniq > uqThresh && freq > fqThresh) {
          // uniqSum counts each kept line, so a context listed twice adds both of its
          // uniquenesses.
          uniqSum += uniq;
          contxAlphabet.lookupIndex(context, true);
          // A repeated context accumulates: a stored 4.0 followed by a line with uniqueness 3
          // leaves 7.0.
          if (idf.keySet().contains(context)) {
            uniq += idf.get(context);
          }
          idf.put(context, (double)uniq);
        }
      }
      } finally {
        br.close();
      }
      return uniqSum;
  }

  /**
   * Replaces each value v with ln(numberOfDocuments / v). Putting to existing keys while iterating
   * keySet is not a structural change, so the loop is allowed. With non-negative thresholds, every
   * stored v is at least 1, so the denominator is never zero.
   */
  public static void finalizeContextIDFs(Map<String, Double> idf, double numberOfDocuments) {
      Set<String> contexts = idf.keySet();
      for (String context : contexts) {
          idf.put(context, Math.log(numberOfDocuments / idf.get(context))); 
      }
  }

  /**
   * Same transformation as the two-argument form. The alphabet lookup adds nothing, since
   * addFromContextsPlus already put every key of idf into the alphabet.
   */
  public static void finalizeContextIDFs(Alphabet contxAlph,
                                         Map<String, Double> idf, 
                                         double numberOfDocuments, 
                                         int sum) 
  {
      Set<String> contexts = idf.keySet();
      assert (contexts.size() == contxAlph.size());
      for (String context : contexts) {
          idf.put(context, Math.log(numberOfDocuments / idf.get(context))); 
          contxAlph.lookupIndex(context);
      }
  }

  /**
   * For each label, collects every KB ancestor reachable through repeated ancestor lookups,
   * leaving out the label itself and banned labels. The label is put into its own set before the
   * descent, so a path leading back to it stops there instead of recursing.
   */
  public static Map<String, Set<String>> makeAllAncestors(boolean isCategory, Iterator<Object> lblItr, Logger log) {
    Map<String, Set<String>> ancestors = new HashMap<String,Set<String>>();
    
    log.info("		Making all ancestors ("+(isCategory?"relegories":"relations")+")...");
    while (lblItr.hasNext()) {
      String label = (String)lblItr.next();
      if (!ancestors.containsKey(label)) {
        ancestors.put(label, new HashSet<String>());
      }
      // get the ancestors of this label, and descend into parent ancestors
      EntityIterator ancestorItr = isCategory ? KbUtility.getCategoryAncestorIterator(KbManipulation.gpe(label))
                                                      : KbUtility.getRelationAncestorIterator(KbManipulation.gpe(label));
      // the label itself is added during the descent, then removed again
      ancestors.get(label).add(label);
      ancestors.get(label).addAll(allAncestorsDescent(ancestorItr, isCategory, ancestors.get(label)));
      ancestors.get(label).remove(label);

      // drop labels from the banned set
      ancestors.get(label).removeAll(WSpace.notUsingLabels);
    }
    log.info("		                                     ...done.");
    return ancestors;
  }

  /**
   * Depth-first walk that uses ancestorsOf as both result and visited set. An ancestor already
   * present is skipped, so each one is expanded once and cycles end. The recursive call returns
   * that same set, so its addAll adds nothing new.
   */
  public static Set<String> allAncestorsDescent(EntityIterator ancestorItr, boolean isCategory, Set<String> ancestorsOf) {
    while (ancestorItr.hasNext()) {
      RTWValue ancestor = ancestorItr.next();
      if (ancestorsOf.contains(ancestor.asString())) { continue; }
      ancestorsOf.add(ancestor.asString());
      EntityIterator descentItr;
      if (isCategory) {
        descentItr = KbUtility.getCategoryAncestorIterator(ancestor);
      }
      else {
        descentItr = KbUtility.getRelationAncestorIterator(ancestor);
      }
      ancestorsOf.addAll(allAncestorsDescent(descentItr, isCategory, ancestorsOf));
    }
    return ancestorsOf;
  }

  /**
   * For each label, unions the values of the "mutexpredicates" slot of the label and of each of
   * its ancestors. ancestors needs an entry for every label the iterator yields, as
   * makeAllAncestors gives for the same labels.
   */
  public static Map<String, Set<String>> makeMutexSet(Iterator<?> lblItr, Map<String, Set<String>> ancestors, Logger log) {
    Map<String,Set<String>> mutex = new HashMap<String,Set<String>>();
    log.info("	Making the mutual exclusion by label mapping...");
    while (lblItr.hasNext()) {
      String label = (String)lblItr.next();
      if (!mutex.containsKey(label)) {
        mutex.put(label, new HashSet<String>());
      }
      Set<String> labelAndAncestors = new HashSet<String>(ancestors.get(label));
      labelAndAncestors.add(label);
      for (String predirele : labelAndAncestors) {
        for (RTWValue mutexRelation : KbManipulation.getValue("mutexpredicates", predirele).iter()) {
          mutex.get(label).add(mutexRelation.asString());
        }
      }
    }
    log.info("	                                            ...done.");
    return mutex;
  }

  /**
   * Loads properties if absent, sets workingDir and opens the KB, then builds the category and
   * relation cores in that order, because each core constructor needs workingDir. A validation
   * failure in either part throws a RuntimeException listing every problem found there.
   */
  public void parseVerifyUseProperties(TinkerToyServices tts) {
    genLog.info("Parsing properties from file.");
    if (properties == null) {
      properties = tts.getProperties();
    }
    workingDir = WSpace.initializeWorkingDir(properties.getProperty("workingDir"), genLog);
    kbSetUp(tts);

    parseVerifyUseCategoryProperties(tts);
    parseVerifyUseRelationProperties(tts);

    genLog.info("Verified all properties and used them to create CPLCore category,relation.");
  }

  // helper methods to parseVerifyUseProperties, but also usable on their own
  public void parseVerifyUseCategoryProperties(TinkerToyServices tts) {
    // Reads every category property and collects all validation problems, throwing if any were
    // found. Otherwise it logs a summary and builds categoryCPL.
    FeatureSelection catFeatureSelectionFunction = null;
    OptimizationFunction catOptiFunc = null;

    genLog.info("Parsing category properties.");

    if (properties == null) {
      properties = tts.getProperties();
    }

    // Filled only when not already set, so this method can run alone without overwriting a
    // directory chosen earlier.
    if (workingDir == null) {
      workingDir = WSpace.initializeWorkingDir(properties.getProperty("workingDir"), genLog);
    }

    if (!initializedTheo) {
      kbSetUp(tts);
    }

    String catSpecialContxPlus = properties.getProperty("catSpecialContxPlus");
    String catTrainDir = WSpace.formatDir(
                            properties.getProperty("catTrainDir"));
    String catTestDir = WSpace.formatDir(
                            properties.getProperty("catTestDir"));
    String catCorrectDir = WSpace.formatDir(
                            properties.getProperty("catCorrectDir", null));          // no exception thrown, just null
    int catFrequencyThreshold = properties.getPropertyIntegerValue("catFrequencyThreshold");
    int catUniquenessThreshold = properties.getPropertyIntegerValue("catUniquenessThreshold");
    String ppMethod = properties.getProperty("catPreprocessing");
    int catPreprocessing = WSpace.ppname2ppint(ppMethod);

    // A missing method defaults to an empty string, which matches no choice below and is reported
    // as unrecognized.
    String catFeatureSelectionMethod = properties.getProperty("catFeatSelectMethod", "");
    int catFeatSelectCap = properties.getPropertyIntegerValue("catFeatSelectCap");

    // When absent, the thread count defaults to 1, alpha to 1.0 and the pseudo-count to 0.
    int catNumThreads = properties.getPropertyIntegerValue("catNumThreads", 1);
    int catMaxStatesOverall = properties.getPropertyIntegerValue("catMaxStatesOverall");
    int catMaxStatesPerTree = properties.getPropertyIntegerValue("catMaxStatesPerTree");
    String catOptimizationFunction = properties.getProperty("catOptimizationFunction", null);
    double catOptiParam = properties.getPropertyDoubleValue("catOptiParam");
    String catMutexReasonName = properties.getProperty("catMutexReasonName", null);
    double catMutexParam = properties.getPropertyDoubleValue("catMutexParam");

    String catPrecompPriors = properties.getProperty("catPrecompPriors", null);
    String catPrecompLikelihoods = properties.getProperty("catPrecompLikelihoods", null);
    String catPrecompFeatures = properties.getProperty("catPrecompFeatures", null);
    boolean catConstantPriors = properties.getPropertyBooleanValue("catConstantPriors");
    double catAlpha = properties.getPropertyDoubleValue("catAlpha", 1.0);
    int catPsuedoCount = properties.getPropertyIntegerValue("catPsuedoCount", 0);
    double catMinPosterior = properties.getPropertyDoubleValue("catMinPosterior");
    

    // Problems are appended rather than thrown one by one, so a single run reports every bad
    // property.
    StringBuilder err = new StringBuilder();

    genLog.info("Verifying category properties...");
    if (!WSpace.fileExists(catSpecialContxPlus)) {
      err.append("Special contexts plus file for categories does not exist:\n"+
                 "\t"+catSpecialContxPlus+"\n");
    }
    if (!WSpace.directoryExists(catTrainDir)) {
      err.append("Directory for category training data does not exist:\n"+
                    "\t"+catTrainDir+"\n");
    }
    if (!WSpace.directoryExists(catTestDir)) {
      err.append("Directory for category testing data does not exist:\n"+
                    "\t"+catTestDir+"\n");
    }

    if (catPreprocessing == WSpace.INVALID_PP) {
      err.append("Unrecognized data pre-processing method:\t"+ppMethod+"\n");
    }

    // check for correct directory
    if (catCorrectDir == null) {
      // The source-of-labels notice is logged only when no problems have been found so far.
      if (err.length() == 0) {
        genLog.warn("Using KB as source for correct/incorrect membership to categories.");
      }
    }
    else {
      if (!WSpace.directoryExists(catCorrectDir)) {
        err.append("Directory for correct categories does not exist:\n"+
                      "\t"+catCorrectDir+"\n");
      }
      if (err.length() == 0) {
        genLog.warn("Using directories as source for correct/incorrect membership to categories.");
      }
    }

    // Zero is accepted; only negative thresholds are rejected.
    if (catFrequencyThreshold < 0) {
      err.append("Theshold on context frequency (catFrequencyThreshold) must be postivie. It is:\t"+
                 catFrequencyThreshold);
    }
    if (catUniquenessThreshold < 0) {
      err.append("Theshold on context uniquness (catUniqunessThreshold) must be postivie. It is:\t"+
                 catUniquenessThreshold);
    }

    // Each accepted name maps to a new FeatureSelection object; an expectedInformation one is
    // later replaced by expectedInformationFeatureSelectionSetup.
    if (catFeatureSelectionMethod.equals("mutualInformation")) {
      catFeatureSelectionFunction = new FeatureSelection.MutualInformation();
    }
    else if (catFeatureSelectionMethod.equals("chiSquared")) {
      catFeatureSelectionFunction = new FeatureSelection.ChiSquared();
    }
    else if (catFeatureSelectionMethod.equals("expectedInformation")) {
      catFeatureSelectionFunction = new FeatureSelection.ExpectedInformation();
    }
    else if (catFeatureSelectionMethod.equals("none")) {
      catFeatureSelectionFunction = new FeatureSelection.None();
    }
    else {
      err.append("Unrecognized feature selection method:\t"+catFeatureSelectionMethod+"\n");
    }

    // confirm mutex reasoning system
    HashSet<String> mutexTypes = new HashSet<String>();
    for (String s : MutexReasoning.TYPES) {
      mutexTypes.add(s);
    }
    // A missing name is null, which is not in the set and so is reported as unrecognized.
    if (!mutexTypes.contains(catMutexReasonName)) {
      err.append("Unrecognized mutex reasoning type:\t"+catMutexReasonName+"\n");
    }
    if (Double.isNaN(catMutexParam) || Double.isInfinite(catMutexParam)) {
      err.append("Mutex. param. iseither NaN or infinite! It is:\t"+catMutexParam+"\n");
    }
    if (catNumThreads < 0) {
      err.append("The number of threads for mutex. reasoning must be positive. It is:\t"+catNumThreads+"\n");
    }
    if (catMaxStatesOverall < 0) {
      err.append("The max number of states to explore must be positive. It is:\t"+catMaxStatesOverall+"\n");
    }
    if (catMaxStatesPerTree < 0) {
      err.append("The max number of states to explore per tree must be positive. It is:\t"+catMaxStatesPerTree+"\n");
    }
    if (Double.isNaN(catOptiParam) || Double.isInfinite(catOptiParam)) {
      err.append("Optimization function parameter is either NaN or infintie:\t"+catOptiParam);
    }
    if (catOptimizationFunction.equals("average")) {
      catOptiFunc = new OptimizationFunction.Average(catOptiParam);
    }
    else if (catOptimizationFunction.equals("averageSmooth")) {
      catOptiFunc = new OptimizationFunction.AverageSmooth(catOptiParam);
    }
    else if (catOptimizationFunction.equals("globalAverageSmooth")) {
      catOptiFunc = new OptimizationFunction.GlobalWeightedAverage(catOptiParam);
    }
    else if (catOptimizationFunction.equals("none")) {
      catOptiFunc = null;
    }
    else {
      err.append("Invalid optimization function:\t"+catOptimizationFunction);
    }

    // alpha and the posterior threshold must both lie in [0,1].
    if (!WSpace.isProbability(catAlpha)) {
      err.append("Prior smoothing variable must in [0,1]. It is not: "+catAlpha);
    }
    if (!WSpace.isProbability(catMinPosterior)) {
      err.append("The minimum posterior threshold (catMinPosterior) must be in [0,1]. It is not: "+catMinPosterior);
    }
    if (catPsuedoCount < 0) {
      err.append("Likelihood smoothing (catPsuedoCount) must be positive. It is not: "+catPsuedoCount);
    }


    // Past this point every checked value is valid, and the core can be built.
    if (err.length() > 0) {
      String errorMessage = err.toString();
      genLog.fatal(errorMessage);
      throw new RuntimeException(errorMessage);
    }

    String finalProps = "**VERIFIED**"+
             " Category Properties (CPL) information:\n"+
             "	Path to category training data:\t"+catTrainDir+"\n"+
             "	Path to category testing data:\t"+catTestDir+"\n"+
             "	Path to **SPECIAL** contexts plus:\t"+catSpecialContxPlus+"\n"+
             "	Working directory **base** location:\t"+workingDir+"\n";
    if (catCorrectDir != null) {
      finalProps += "	Path to correct categories directory:\t"+catCorrectDir+"\n";
    }
    else {
      finalProps += "	Using knolwedge base for correct categories.\n";
    }
    finalProps += "	Using constant priors?:\t"+catConstantPriors+"\n"+
             "	Prior smoothing with alpha:\t"+catAlpha+"\n"+
             "	Minimum posterior threshold for positive classification:\t"+catMinPosterior+"\n"+
             "	Minimum context frequency threshold:\t"+catFrequencyThreshold+"\n"+
             "	Minimum context uniqueness threshold:\t"+catUniquenessThreshold+"\n"+
             "	Data pre-processing method:\t"+ppMethod+"\n"+
             "	Maximum number of permitted contexts per label for feature selection:\t"+
                                                catFeatSelectCap+"\n"+
             "	Feature selection function:\t"+catFeatureSelectionFunction+"\n"+
             "	Mutual exclusion reasoning (mutex. search) type:\t"+catMutexReasonName+"\n"+
             "	Parameter for mutex. is:\t"+catMutexParam+"\n"+
             "	Maximum number of states to expand during the entire mutex. search:\t"+
                                                catMaxStatesOverall+"\n"+
             "	Maximum number of states to expand per tree during search:\t"+catMaxStatesPerTree+"\n"+
             "	Number of worker threads for mutex. search:\t"+catNumThreads+"\n"+
             "	Optimization function for mutex. serach is:\t"+catOptimizationFunction+"\n"+
             "	Parameter of optimization function is:\t"+catOptiParam+"\n";
    // If any one of the three precomputed paths equals "none", the summary says values are
    // computed from training data.
    if (catPrecompPriors.equals("none") || catPrecompLikelihoods.equals("none") ||
        catPrecompFeatures.equals("none")) {
      finalProps += "	Computing likelihoods and selecting features from training data.\n";
    }
    else {
      finalProps += "	Pre-computed priors located at:\t"+catPrecompPriors+"\n"+
                    "	Pre-computed likelihoods located at:\t"+catPrecompLikelihoods+"\n"+
                    "	Pre-computed features located at:\t"+catPrecompFeatures+"\n";
    }
    genLog.info(finalProps);

    categoryCPL = new CPLCore(
                              catCorrectDir,
                              true,     // isCategory
                              catTrainDir,
                              catTestDir,
                              catSpecialContxPlus,
                              catPrecompPriors,
                              catPrecompLikelihoods,
                              catPrecompFeatures,
                              catFrequencyThreshold,
                              catUniquenessThreshold,
                              catPreprocessing,
                              catConstantPriors,
                              catAlpha, catPsuedoCount,
                              catMinPosterior,
                              catFeatureSelectionFunction,
                              catFeatSelectCap,
                              this
                        );
    genLog.info("Initialized Category CPLCore.");
  }

  /**
   * Mirrors the category parser with rel-prefixed properties and builds relationCPL with
   * isCategory false. The two parsers share no local state, so either can run alone.
   */
  public void parseVerifyUseRelationProperties(TinkerToyServices tts) {
    FeatureSelection relFeatureSelectionFunction = null;
    OptimizationFunction relOptiFunc = null;

    genLog.info("Parsing relation properties.");

    if (properties == null) {
      properties = tts.getProperties();
    }

    if (workingDir == null) {
      workingDir = WSpace.initializeWorkingDir(properties.getProperty("workingDir"), genLog);
    }

    if (!initializedTheo) {
      kbSetUp(tts);
    }

    String relSpecialContxPlus = properties.getProperty("relSpecialContxPlus");
    String relTrainDir = WSpace.formatDir(
                            properties.getProperty("relTrainDir"));
    String relTestDir = WSpace.formatDir(
                            properties.getProperty("relTestDir"));
    String relCorrectDir = WSpace.formatDir(
                            properties.getProperty("relCorrectDir", null));          // no exception thrown, just null
    int relFrequencyThreshold = properties.getPropertyIntegerValue("relFrequencyThreshold");
    int relUniquenessThreshold = properties.getPropertyIntegerValue("relUniquenessThreshold");
    String ppMethod = properties.getProperty("relPreprocessing");
    int relPreprocessing = WSpace.ppname2ppint(ppMethod);

    // As for categories, an absent method becomes an empty string and is reported.
    String relFeatureSelectionMethod = properties.getProperty("relFeatSelectMethod", "");
    int relFeatSelectCap = properties.getPropertyIntegerValue("relFeatSelectCap");

    int relNumThreads = properties.getPropertyIntegerValue("relNumThreads", 1);
    int relMaxStatesOverall = properties.getPropertyIntegerValue("relMaxStatesOverall");
    int relMaxStatesPerTree = properties.getPropertyIntegerValue("relMaxStatesPerTree");
    String relOptimizationFunction = properties.getProperty("relOptimizationFunction", null);
    double relOptiParam = properties.getPropertyDoubleValue("relOptiParam");
    String relMutexReasonName = properties.getProperty("relMutexReasonName", null);
    double relMutexParam = properties.getPropertyDoubleValue("relMutexParam");

    String relPrecompPriors = properties.getProperty("relPrecompPriors", null);
    String relPrecompLikelihoods = properties.getProperty("relPrecompLikelihoods", null);
    String relPrecompFeatures = properties.getProperty("relPrecompFeatures", null);
    boolean relConstantPriors = properties.getPropertyBooleanValue("relConstantPriors");
    double relAlpha = properties.getPropertyDoubleValue("relAlpha", 1.0);
    int relPsuedoCount = properties.getPropertyIntegerValue("relPsuedoCount", 0);
    double relMinPosterior = properties.getPropertyDoubleValue("relMinPosterior");
    

    // Collects every relation problem before throwing once.
    StringBuilder err = new StringBuilder();

    genLog.info("Verifying relation properties...");
    if (!WSpace.fileExists(relSpecialContxPlus)) {
      err.append("Special contexts plus file for relations does not exist:\n"+
                 "\t"+relSpecialContxPlus+"\n");
    }
    if (!WSpace.directoryExists(relTrainDir)) {
      err.append("Directory for relation training data does not exist:\n"+
                    "\t"+relTrainDir+"\n");
    }
    if (!WSpace.directoryExists(relTestDir)) {
      err.append("Directory for relation testing data does not exist:\n"+
                    "\t"+relTestDir+"\n");
    }

    if (relPreprocessing == WSpace.INVALID_PP) {
      err.append("Unrecognized data pre-processing method:\t"+ppMethod+"\n");
    }

    // check for correct directory
    if (relCorrectDir == null) {
      if (err.length() == 0) {
        genLog.warn("Using KB as source for correct/incorrect membership to relations.");
      }
    }
    else {
      if (!WSpace.directoryExists(relCorrectDir)) {
        err.append("Directory for correct relations does not exist:\n"+
                      "\t"+relCorrectDir+"\n");
      }
      if (err.length() == 0) {
        genLog.warn("Using directories as source for correct/incorrect membership to relations.");
      }
    }

    if (relFrequencyThreshold < 0) {
      err.append("Theshold on context frequency (relFrequencyThreshold) must be postivie. It is:\t"+
                 relFrequencyThreshold);
    }
    if (relUniquenessThreshold < 0) {
      err.append("Theshold on context uniquness (relUniqunessThreshold) must be postivie. It is:\t"+
                 relUniquenessThreshold);
    }

    if (relFeatureSelectionMethod.equals("mutualInformation")) {
      relFeatureSelectionFunction = new FeatureSelection.MutualInformation();
    }
    else if (relFeatureSelectionMethod.equals("chiSquared")) {
      relFeatureSelectionFunction = new FeatureSelection.ChiSquared();
    }
    else if (relFeatureSelectionMethod.equals("expectedInformation")) {
      relFeatureSelectionFunction = new FeatureSelection.ExpectedInformation();
    }
    else if (relFeatureSelectionMethod.equals("none")) {
      relFeatureSelectionFunction = new FeatureSelection.None();
    }
    else {
      err.append("Unrecognized feature selection method:\t"+relFeatureSelectionMethod+"\n");
    }

    // confirm mutex reasoning system
    HashSet<String> mutexTypes = new HashSet<String>();
    for (String s : MutexReasoning.TYPES) {
      mutexTypes.add(s);
    }
    // A missing relMutexReasonName is null and is reported as unrecognized.
    if (!mutexTypes.contains(relMutexReasonName)) {
      err.append("Unrecognized mutex reasoning type:\t"+relMutexReasonName+"\n");
    }
    if (Double.isNaN(relMutexParam) || Double.isInfinite(relMutexParam)) {
      err.append("Mutex. param. iseither NaN or infinite! It is:\t"+relMutexParam+"\n");
    }
    if (relNumThreads < 0) {
      err.append("The number of threads for mutex. reasoning must be positive. It is:\t"+relNumThreads+"\n");
    }
    if (relMaxStatesOverall < 0) {
      err.append("The max number of states to explore must be positive. It is:\t"+relMaxStatesOverall+"\n");
    }
    if (relMaxStatesPerTree < 0) {
      err.append("The max number of states to explore per tree must be positive. It is:\t"+relMaxStatesPerTree+"\n");
    }
    if (Double.isNaN(relOptiParam) || Double.isInfinite(relOptiParam)) {
      err.append("Optimization function parameter is either NaN or infintie:\t"+relOptiParam);
    }
    if (relOptimizationFunction.equals("average")) {
      relOptiFunc = new OptimizationFunction.Average(relOptiParam);
    }
    else if (relOptimizationFunction.equals("averageSmooth")) {
      relOptiFunc = new OptimizationFunction.AverageSmooth(relOptiParam);
    }
    else if (relOptimizationFunction.equals("globalAverageSmooth")) {
      relOptiFunc = new OptimizationFunction.GlobalWeightedAverage(relOptiParam);
    }
    else if (relOptimizationFunction.equals("none")) {
      relOptiFunc = null;
    }
    else {
      err.append("Invalid optimization function:\t"+relOptimizationFunction);
    }

    if (!WSpace.isProbability(relAlpha)) {
      err.append("Prior smoothing variable must in [0,1]. It is not: "+relAlpha);
    }
    if (!WSpace.isProbability(relMinPosterior)) {
      err.append("The minimum posterior threshold (relMinPosterior) must be in [0,1]. It is not: "+relMinPosterior);
    }
    if (relPsuedoCount < 0) {
      err.append("Likelihood smoothing (relPsuedoCount) must be positive. It is not: "+relPsuedoCount);
    }


    // Throws with all relation problems; a categoryCPL built by an earlier call stays in place.
    if (err.length() > 0) {
      String errorMessage = err.toString();
      genLog.fatal(errorMessage);
      throw new RuntimeException(errorMessage);
    }

    String finalProps = "**VERIFIED**"+
             " Relation Properties (CPL) information:\n"+
             "	Path to relation training data:\t"+relTrainDir+"\n"+
             "	Path to relation testing data:\t"+relTestDir+"\n"+
             "	Path to **SPECIAL** contexts plus:\t"+relSpecialContxPlus+"\n"+
             "	Working directory **base** lorelion:\t"+workingDir+"\n";
    if (relCorrectDir != null) {
      finalProps += "	Path to correct relations directory:\t"+relCorrectDir+"\n";
    }
    else {
      finalProps += "	Using knolwedge base for correct relations.\n";
    }
    finalProps += "	Using constant priors?:\t"+relConstantPriors+"\n"+
             "	Prior smoothing with alpha:\t"+relAlpha+"\n" +
             "	Minimum posterior threshold for positive classifirelion:\t"+relMinPosterior+"\n"+
             "	Minimum context frequency threshold:\t"+relFrequencyThreshold+"\n"+
             "	Minimum context uniqueness threshold:\t"+relUniquenessThreshold+"\n"+
             "	Data pre-processing method:\t"+ppMethod+"\n"+
             "	Maximum number of permitted contexts per label for feature selection:\t"+
                                                relFeatSelectCap+"\n"+
             "	Feature selection function:\t"+relFeatureSelectionFunction+"\n"+
             "	Mutual exclusion reasoning (mutex. search) type:\t"+relMutexReasonName+"\n"+
             "	Parameter for mutex. is:\t"+relMutexParam+"\n"+
             "	Maximum number of states to expand during the entire mutex. search:\t"+
                                                relMaxStatesOverall+"\n"+
             "	Maximum number of states to expand per tree during search:\t"+relMaxStatesPerTree+"\n"+
             "	Number of worker threads for mutex. search:\t"+relNumThreads+"\n"+
             "	Optimization function for mutex. serach is:\t"+relOptimizationFunction+"\n"+
             "	Parameter of optimization function is:\t"+relOptiParam+"\n";
    if (relPrecompPriors.equals("none") || relPrecompLikelihoods.equals("none") ||
        relPrecompFeatures.equals("none")) {
      finalProps += "	Computing likelihoods and selecting features from training data.\n";
    }
    else {
      finalProps += "	Pre-computed priors loreled at:\t"+relPrecompPriors+"\n"+
                    "	Pre-computed likelihoods loreled at:\t"+relPrecompLikelihoods+"\n"+
                    "	Pre-computed features loreled at:\t"+relPrecompFeatures+"\n";
    }
    genLog.info(finalProps);
    // Built last, after the summary is logged; like the category core, it creates its directory
    // under the enclosing CPL's workingDir.
    relationCPL = new CPLCore(
                              relCorrectDir,
                              false,     // isCategory
                              relTrainDir,
                              relTestDir,
                              relSpecialContxPlus,
                              relPrecompPriors,
                              relPrecompLikelihoods,
                              relPrecompFeatures,
                              relFrequencyThreshold,
                              relUniquenessThreshold,
                              relPreprocessing,
                              relConstantPriors,
                              relAlpha, relPsuedoCount,
                              relMinPosterior,
                              relFeatureSelectionFunction,
                              relFeatSelectCap,
                              this
                        );
    genLog.info("Initialized Relation CPLCore.");
  }


  /**
   * Runs a fresh, unconfigured CPL through TinkerToyServices with the command-line arguments, so
   * tinkerToyRun parses properties and opens the KB; the JVM then exits with status 0.
   */
  public static void main (String[] args) throws Exception
  {
    System.out.println("[CPL.main] Starting CPL as a Tinker Toy with command line arguments.");
    TinkerToyServices.runTinkerToy(new CPL(), args);
    System.out.println("[CPL.main] Finished CPL run.");
    System.exit(0);
  } 
} /* CPL */
