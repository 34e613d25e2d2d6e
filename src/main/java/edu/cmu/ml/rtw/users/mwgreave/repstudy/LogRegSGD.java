package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;

import com.aliasi.classify.Classification;
import com.aliasi.classify.Classified;
import com.aliasi.classify.ConditionalClassifierEvaluator;
import com.aliasi.classify.LogisticRegressionClassifier;
import com.aliasi.classify.PrecisionRecallEvaluation;
import com.aliasi.corpus.ObjectHandler;
import com.aliasi.corpus.XValidatingObjectCorpus;
import com.aliasi.io.LogLevel;
import com.aliasi.io.Reporter;
import com.aliasi.io.Reporters;
import com.aliasi.stats.AnnealingSchedule;
import com.aliasi.stats.RegressionPrior;
import com.aliasi.symbol.MapSymbolTable;
import com.aliasi.util.FeatureExtractor;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Train logistic regression, with stochasic gradient descent.
 * Handles corpus input, n-fold cross validation, training and evaluation,
 * common configuration settings, and outputting performance metrics
 * (precision, recall, MRR).
 * Relies on the SGD Log Reg implementation in LingPipe.
 */
public class LogRegSGD {
  static private Logger log = Logger.getLogger(LogRegSGD.class);

  public MapSymbolTable      labelSymTable;
  public MapSymbolTable      featureSymTable;
  public String[]            labels;
  public int                 numLabels;

  public Multimap<String, String>   ent2CorLbls;

  public int                 minFeatureCount;
  public int                 blockSize;
  public int                 minEpochs, maxEpochs, rollingAverageSize;
  public double              priorVariance, minImprovement;
  public boolean             addInterceptFeature, noninformativeIntercept;
  public RegressionPrior     prior;
  public AnnealingSchedule   annealingSchedule;
  public LogisticRegressionClassifier<String> hotStart;
  public ObjectHandler<LogisticRegressionClassifier<String>> classifierHandler;

  public TrainedLogRegSGD trainedState;
  public List<ConditionalClassifierEvaluator<String>> performance;

  /**
   * Create a new LogRegSGD instance.
   *
   * @param labelSymTable
   * - a symbol table (i.e. Bijection) of labels to IDs for integer (consecutive)
   * IDs that correspond to the ordered position of the label in an entry
   * of {@link #labels}.
   *
   * @param featureSymTable
   * - a symbol table of features.
   *
   * @param ent2CorLbls
   * - an entity index, of entities to their known labels (presumed correct
   * labels). see {@link Evaluator} for help creating such an index.
   */
  public LogRegSGD(MapSymbolTable labelSymTable, MapSymbolTable featureSymTable, Multimap<String, String> ent2CorLbls) {
    // This sets the level on the static logger that every instance shares. Each construction
    // therefore resets it to INFO and replaces any level set earlier, including the DEBUG level
    // set in main.
    log.setLevel(Level.INFO);

    // Set the symbol tables
    this.labelSymTable = labelSymTable;
    this.featureSymTable = featureSymTable;

    // Set the labels up
    numLabels = labelSymTable.numSymbols();
    // Entry i holds the symbol with ID i. This only covers every label if the label IDs run
    // consecutively from 0 to numLabels-1. The evaluators in classify rely on this array as their
    // category list.
    labels = new String[numLabels];
    for (int i = 0; i < this.numLabels; i++) {
      labels[i] = labelSymTable.idToSymbol(i);
      log.info("label: " + labels[i]);
    }

    // Set the entity 2 correct labels index.
    this.ent2CorLbls = ent2CorLbls;

    // SET DEFAULT PARAMETERS FOR reasonable #-o-epochs & avg windows etc
    this.minFeatureCount = 1;
    this.minEpochs = 1;
    this.maxEpochs = 5;
    this.rollingAverageSize = 10;
    this.priorVariance = 10.0;
    this.minImprovement = 0.0001;
    this.addInterceptFeature = true;
    this.noninformativeIntercept = true;
    // The prior is built once, here, with variance priorVariance. Changing priorVariance or
    // noninformativeIntercept afterwards does not change prior; prior must be reassigned.
    this.prior = RegressionPrior.gaussian(priorVariance,noninformativeIntercept);
    // The learning rate starts at 1.0 and is multiplied by 0.999 per epoch, so at epoch 4 it is
    // about 0.996.
    this.annealingSchedule = AnnealingSchedule.exponential(1.0, 0.999);

    // SET CURRENT MODEL STATE FIELDS TO EMPTY / NULL
    this.classifierHandler = null;
    this.trainedState = null;
  }

  /**
   * Train Logisitic Regression over an all pairs file, one model per fold.
   *
   * @param allpairsFile
   * - GZIP of lines that look like:
   * entity TAB feature -#- value TAB feature -#- value ...
   *
   * @param numFolds
   * @return
   * @throws IOException
   */
  public TrainedLogRegSGD train(String allpairsFile, int numFolds) throws IOException {
    // how often / verbose / where to output stats
    Reporter reporter = Reporters.writer(new PrintWriter(System.out));
    reporter.setLevel(LogLevel.INFO);

    // store the classifier from each fold of the corpus here, set up corpus
    List<LogisticRegressionClassifier<String>> foldTrainedClassifiers = new ArrayList<LogisticRegressionClassifier<String>>(numFolds);
    // The corpus is never permuted here, so which fold an instance lands in depends on the order
    // of lines in the file.
    XValidatingObjectCorpus<Classified<String>> corpus = new XValidatingObjectCorpus<Classified<String>>(numFolds);
    BufferedReader br = IO.gzipReader(allpairsFile);

    // read % split & features in
    log.info("Reading data from:   " + allpairsFile);
    String line; int firstTab;
    String entity, featureValues; Classification c; Classified<String> classified;
    try {
    while ((line = br.readLine()) != null) {
      // A line with no tab gives -1 here, and the substring call below then throws
      // StringIndexOutOfBoundsException.
      firstTab = line.indexOf("\t");
      entity = line.substring(0,firstTab);
      featureValues = line.substring(firstTab + 1);

      // create / load the Classified instance
      for (String label : this.ent2CorLbls.get(entity)) {
        c = new Classification(label);
        classified = new Classified<String>(featureValues, c);

        // add & compile the instance into the corpus
        corpus.handle(classified);
      }
    }
    } finally {
      br.close();
    }

    // blockSize: number of training instances used in each estimation batch.
    this.blockSize = 1;

    log.info("Num instances:     "       + corpus.size());

    // iterate over leave each out folds, train a model, debug some stats to stdout
    for (int fold = 0; fold < numFolds; ++fold) {
      // The chosen fold is held out as test data, and the model trains on the rest.
      // featureSymTable is not passed, so the features come only from AllPairsExtractor output.
      corpus.setFold(fold);

      // train
      LogisticRegressionClassifier<String> classifier = LogisticRegressionClassifier.train(corpus, new AllPairsExtractor(),
          this.minFeatureCount, this.addInterceptFeature, this.prior, this.blockSize, this.hotStart, this.annealingSchedule,
          this.minImprovement, this.rollingAverageSize, this.minEpochs, this.maxEpochs, this.classifierHandler, reporter);

      // add model to list of trained folds models
      foldTrainedClassifiers.add(classifier);

      // The guard skips building the model's string form, which covers every feature, unless debug
      // output is enabled.
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug("\nFOLD: " + fold + "\tTRAINED CLASSIFIER & FEATURES:\n");
        log.debug(classifier.toString());
      }
    }

    // store the trained classifier & corpus state
    this.trainedState = new TrainedLogRegSGD(corpus, foldTrainedClassifiers);
    return this.trainedState;
  }

  /**
   * Classify trained instance, of current state.
   * @return performance, from most recent trained classifier on the corpus
   */
  public List<ConditionalClassifierEvaluator<String>> classify() {
    // Before train has run, trainedState is null, and this throws IllegalArgumentException.
    return classify(this.trainedState);
  }

  /**
   * Classify over trained instance.
   * Apply a trained classifier to the test partition of the corpus it was trained upon.
   * @param trained
   * - a previously trained classifier for each fold in a cross validated corpus
   * @return
   * - performance metrics for each of the folds of the trained model, run over
   * their respective test partitions.
   */
  public List<ConditionalClassifierEvaluator<String>> classify(TrainedLogRegSGD trained) {
    if (trained != null && trained.corpus != null && trained.foldTrainedClassifiers != null) {
      boolean storeInputs = false;
      int numFolds = trained.foldTrainedClassifiers.size();
      List<ConditionalClassifierEvaluator<String>> foldEvaluators = new ArrayList<ConditionalClassifierEvaluator<String>>(numFolds);

      for (int i = 0; i < numFolds; ++i) {
        LogisticRegressionClassifier<String> classifier = trained.foldTrainedClassifiers.get(i);
        // The fold is set before visitTest so that classifier i is scored only on the partition it
        // did not train on. This relies on the list order matching the fold order used in train.
        trained.corpus.setFold(i);

        // With storeInputs false, the evaluator keeps only scores and not the inputs for each
        // case.
        ConditionalClassifierEvaluator<String> evaluator = new ConditionalClassifierEvaluator<String>(classifier,labels,storeInputs);

        trained.corpus.visitTest(evaluator);
        foldEvaluators.add(evaluator);
        log.info("FIRST:  " + evaluator.confusionMatrix().microAverage().precision());
      }
      // Each call overwrites the results of the previous call.
      this.performance = foldEvaluators;
    } else {
      throw new IllegalArgumentException("Trained cannot be null! Must have a corpus and list of classifiers.");
    }
    return this.performance;
  }

  /**
   * This is an inner class, so creating one requires an enclosing LogRegSGD instance.
   */
  public class TrainedLogRegSGD {
    public List<LogisticRegressionClassifier<String>> foldTrainedClassifiers;
    public XValidatingObjectCorpus<Classified<String>> corpus;

    public TrainedLogRegSGD(XValidatingObjectCorpus<Classified<String>> corpus,
                            List<LogisticRegressionClassifier<String>> foldTrainedClassifier) {
      this.corpus = corpus;
      this.foldTrainedClassifiers = foldTrainedClassifier;
    }
  }

  public class Perforamnce {
    public List<ConditionalClassifierEvaluator<String>> foldEvaluators;
    public Perforamnce(List<ConditionalClassifierEvaluator<String>> evaluators) {
      this.foldEvaluators =  evaluators;
    }
  }

  /**
   * Parses tab separated "feature -#- value" pairs into a feature vector.
   */
  public class AllPairsExtractor implements FeatureExtractor<String> {
    public Map<String,Double> features(String input) {
      Map<String,Double> featureVector = new HashMap<String,Double>();
      // The input is the part of a line after the entity, for example "f1 -#- 0.5\tf2 -#- 2".
      String[] bits = input.split("\\t");

      String[] fbit; String feature; double value;
      for (int i = 0; i < bits.length; i++) {
        // A segment without " -#- " throws ArrayIndexOutOfBoundsException at fbit[1], and that
        // includes empty input. A non-numeric value throws NumberFormatException. For a repeated
        // feature, the last value wins.
        fbit = bits[i].split(" -#- ");
        feature = fbit[0];
        value = Double.parseDouble(fbit[1]);
        featureVector.put(feature, value);
      }
      return featureVector;
    }
  }
  /**
   * Run a test for training LR & eval'ing to stdout
   * @param args - none, uses static data over config / local files.
   * @throws IOException
   */
  public static void main(final String[] args) throws IOException {
    // The LogRegSGD constructor later resets this logger to INFO.
    log.setLevel(Level.DEBUG);

    // build label sym tab for categories
    Evaluator eval = new Evaluator(WSpace.categoryAlphabet(), WSpace.rtw() + "FREEBASE_knowledge/1k_labels/", WSpace.categoryAncestors());
    MapSymbolTable labelSymbolTable = new MapSymbolTable();
    for (String s : WSpace.categories1K)
      labelSymbolTable.getOrAddSymbol(s);
    // If "product" is already among the categories, it keeps its existing ID. Otherwise it takes
    // the next ID.
    labelSymbolTable.getOrAddSymbol("product");


    // Load a feature alphabet from disk
    Alphabet features = WSpace.contextAlphabet(WSpace.data() + "cat/freebase_eval_1000/cat_contexts_plus--fq4_uq3.txt.gz",0,0);
    MapSymbolTable featureSymbolTable = new MapSymbolTable();
    Iterator<?> featitr = features.iterator();
    boolean addInterceptFeature = true;
    // The intercept symbol is added before any context feature, so it receives the first ID.
    if (addInterceptFeature) featureSymbolTable.getOrAddSymbol("*&^INTERCEPT%$^&**");
    while (featitr.hasNext()) {
      String feature = (String) featitr.next();
      featureSymbolTable.getOrAddSymbol(feature);
    }


    // create the LR instance, 2 folds
    LogRegSGD lr = new LogRegSGD(labelSymbolTable, featureSymbolTable, eval.ent2CorLbls);
    String unittestAllPairs = WSpace.data() + "cat/freebase_eval_1000/processed/cat_pairs_np-idx--base_fq4_uq3.txt.gz";
    // With 2 folds, each model trains on half the instances and is tested on the other half.
    int numFolds = 2;

    try {

      // train it
      lr.train(unittestAllPairs, numFolds);

      // eval its performance
      List<ConditionalClassifierEvaluator<String>> performance = lr.classify();
      int i = 0;
      // The list is in fold order, so i matches the fold index.
      for (ConditionalClassifierEvaluator<String> p : performance) {
        double mrr = p.meanReciprocalRank();
        PrecisionRecallEvaluation microAvg = p.confusionMatrix().microAverage();
        double precision = microAvg.precision();
        double recall = microAvg.recall();
        log.info("Fold: " + i + "\nPrecision: " + precision + "\nRecall:    " + recall + "\nMRR:       " + mrr + "\n");
        ++i;
      }
    } catch (IOException e) {
      log.fatal("Error: " + e.getLocalizedMessage());
      e.printStackTrace();
    }

  }

}
