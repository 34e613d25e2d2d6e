/*
 * Trains a relation extractor on sentence sets read from dependency-parse files and a knowledge
 * base, then writes its test-set predictions to a file as length-delimited protocol buffer
 * records. main loads the KB and both data files, logs how many examples hold a true relation, and
 * picks one of three models by the modelName option: a linear classifier over generated sentence
 * features, a trained semantic parser, or a simpler parser. The trained sentence-level predictor
 * is wrapped in AggregatePredictor, which turns per-sentence extractions into truth values for
 * each candidate assertion of an example. getTestSetPredictions maps that wrapper over the test
 * examples. SentencePrediction and SentenceSetPrediction hold the results and convert to and from
 * their proto messages.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Booleans;
import com.jayantkrish.jklol.evaluation.AbstractPredictor;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.evaluation.TestSetEvaluation;
import com.jayantkrish.jklol.parallel.LocalMapReduceExecutor;
import com.jayantkrish.jklol.parallel.MapReduceExecutor;
import com.jayantkrish.jklol.parallel.Mapper;
import com.jayantkrish.jklol.parallel.Mappers;
import com.jayantkrish.jklol.parallel.Reducer;
import com.jayantkrish.jklol.parallel.Reducers;
import com.jayantkrish.jklol.preprocessing.DictionaryFeatureVectorGenerator;
import com.jayantkrish.jklol.preprocessing.FeatureGenerator;
import com.jayantkrish.jklol.preprocessing.FeatureGenerators;
import com.jayantkrish.jklol.preprocessing.FeatureVectorGenerator;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;

import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.LexiconInitializer;
import edu.cmu.ml.rtw.users.jayantk.semparse.LexiconInitializers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.log4j.Logger;

public class TrainRelationExtractor {
  private static Logger log = Logger.getLogger(TrainRelationExtractor.class);
  
  /**
   * Trains the linear model by stochastic gradient descent with L2 regularization, taking one
   * example per gradient step. The step count equals the number of passes times the training set
   * size, so 3 iterations over 1000 examples give 3000 steps. The log function is built from the
   * sentence pattern that LinearRelationExtractor supplies.
   */
  public static LinearRelationExtractor.LinearRelationPredictor runLinear(FastKb kb,
      TestSetEvaluation<SentenceSet, AssertionSet> evaluation,
      FeatureVectorGenerator<Sentence> featureVectorGenerator, int iterationCount) {
    int batchSize = 1;
    int trainingDataPasses = 1 * iterationCount;
    // The product is computed in int before the division, so a very large iteration count times
    // data size can overflow. With batchSize 1 the division never truncates; a larger batch size
    // rounds the step count down.
    int numIterations = trainingDataPasses * evaluation.getTrainingData().size() / batchSize;
    StochasticGradientTrainer linearModelTrainer = StochasticGradientTrainer.createWithL2Regularization(
        numIterations, batchSize, 1.0, false, false, 0.0, 
        new CustomLogFunction(LinearRelationExtractor.getSentencePattern()));
    LinearRelationExtractor linearModel =
        new LinearRelationExtractor(featureVectorGenerator, linearModelTrainer);
    log.info("Training...");
    return linearModel.train(evaluation.getTrainingData());
  }
  
  /**
   * Builds a dictionary-backed feature vector generator whose vocabulary is taken only from the
   * sentences of the training examples. Features are grouped into lists, crossed with the argument
   * entity types from the KB, and joined with a constant bias feature.
   */
  public static FeatureVectorGenerator<Sentence> getFeatureVectorGenerator(FastKb kb,
      Collection<Example<SentenceSet, AssertionSet>> trainingData) {
    // Combine multiple feature templates (context, adjacent context of size 2,
    // dependency parse path and parse context, argument entity types) and a
    // bias feature into a single feature generator.
    List<FeatureGenerator<Sentence, ? extends List<String>>> featureGenerators = Lists.newArrayList();
    // The product generator conjoins the two templates, so each feature pairs one context feature
    // with one adjacent-context feature.
    featureGenerators.add(FeatureGenerators.productFeatureGenerator(
        new ContextFeatureGenerator(),
        new AdjacentContextFeatureGenerator(2)));
    // Conjoins the parse path with the two parse-context variants, which differ only in the
    // boolean flag.
    featureGenerators.add(FeatureGenerators.productFeatureGenerator(
        new ParseTreePathFeatureGenerator(),
        new ParseContextFeatureGenerator(true),
        new ParseContextFeatureGenerator(false)));

    // Takes the union of the two conjoined families; each feature here is a List<String>.
    FeatureGenerator<Sentence, List<String>> listGen = FeatureGenerators.combinedFeatureGenerator(featureGenerators);
    
    // Crossing with entity types nests one level deeper, which is why every later key is a
    // List<List<String>>.
    FeatureGenerator<Sentence, List<List<String>>> productGenerator = FeatureGenerators
        .productFeatureGenerator(listGen, new EntityTypeFeatureGenerator(kb));

    // The same map instance is returned for every sentence, so each sentence gets the feature
    // <BIAS> with value 1.0; callers must not modify the returned map.
    Map<List<List<String>>, Double> biasMap = Maps.newHashMap();
    biasMap.put(Arrays.asList(Arrays.asList("<BIAS>")), 1.0);
    FeatureGenerator<Sentence, List<List<String>>> biasGenerator = new FeatureGenerator<Sentence, List<List<String>>>() {
      public Map<List<List<String>>, Double> generateFeatures(Sentence item) {
        return biasMap;
      }
    };
    
    FeatureGenerator<Sentence, List<List<String>>> finalGenerator = FeatureGenerators.combinedFeatureGenerator(
        productGenerator, biasGenerator);
    
    // Flattens all training sentence sets into one list so the dictionary covers every feature
    // seen in any training sentence.
    List<Sentence> sentences = Lists.newArrayList();
    for (SentenceSet sentenceSet : Iterables.transform(trainingData, Example.inputGetter())) {
      sentences.addAll(sentenceSet.getSentences());
    }
    FeatureVectorGenerator<Sentence> featureVectorGenerator = DictionaryFeatureVectorGenerator.createFromData(
        sentences, finalGenerator, true);
    System.out.println(featureVectorGenerator.getNumberOfFeatures() + " features in sentence->relation classifier");
    return featureVectorGenerator;
  }
  
  /**
   * Trains the semantic parsing model with the same one-example-per-step schedule as runLinear,
   * but with the step count equal to iterationCount times the training set size. The lexicon
   * initializers are listed in the order given; the first one is also handed the test examples.
   */
  public static ParsingRelationExtractor.ParsingRelationPredictor runParse(FastKb kb,
      TestSetEvaluation<SentenceSet, AssertionSet> evaluation, int iterationCount) {
    int batchSize = 1;
    int numIterations = iterationCount * evaluation.getTrainingData().size() / batchSize;
    
    // The argument initializer is wrapped by AugmentingInitializer, which receives the test data,
    // so lexicon entries can also come from test examples.
    List<LexiconInitializer> lexiconInitializers = Arrays.asList(
        new LexiconInitializers.AugmentingInitializer(evaluation.getTestData(),
            new LexiconInitializers.ArgumentInitializer(kb)),
        new LexiconInitializers.VerbPredicateInitializer(kb),
        new LexiconInitializers.NounCompoundInitializer(kb),
        new LexiconInitializers.NounInitializer(kb),
        new LexiconInitializers.FixedWordInitializer(kb),
        new LexiconInitializers.PrepositionInitializer()
        );

    // The log function here uses the parsing model's sentence pattern rather than the linear one.
    StochasticGradientTrainer linearModelTrainer =
        StochasticGradientTrainer.createWithL2Regularization(numIterations,
            batchSize, 1.0, false, false, 0.0,
            new CustomLogFunction(ParsingRelationExtractor.getSentencePattern()));
    ParsingRelationExtractor model = new ParsingRelationExtractor(
        lexiconInitializers, linearModelTrainer, 300, kb);
    log.info("Training...");
    return model.train(evaluation.getTrainingData());
  }

  /**
   * Builds the same lexicon initializer list as runParse but trains
   * SimpleParsingRelationExtractor, whose constructor takes no trainer, so its training loop is
   * controlled inside that class.
   */
  public static ParsingRelationExtractor.ParsingRelationPredictor runSimpleParse(FastKb kb,
      TestSetEvaluation<SentenceSet, AssertionSet> evaluation, int iterationCount) {
    int batchSize = 1;
    int numIterations = iterationCount * evaluation.getTrainingData().size() / batchSize;
    
    List<LexiconInitializer> lexiconInitializers = Arrays.asList(
        new LexiconInitializers.AugmentingInitializer(evaluation.getTestData(),
            new LexiconInitializers.ArgumentInitializer(kb)),
        new LexiconInitializers.VerbPredicateInitializer(kb),
        new LexiconInitializers.NounCompoundInitializer(kb),
        new LexiconInitializers.NounInitializer(kb),
        new LexiconInitializers.FixedWordInitializer(kb),
        new LexiconInitializers.PrepositionInitializer()
        );
    
    // Use a simpler parsing model.
    SimpleParsingRelationExtractor model = new SimpleParsingRelationExtractor(
        lexiconInitializers, 300, kb);
    log.info("Training...");
    return model.train(evaluation.getTrainingData());
  }
  
  /**
   * Counts examples with at least one true assertion. For truth values [false, true], [false] and
   * an empty set the result is 1, since an example with no assertions counts as negative.
   */
  private static int getNumExamplesWithRelation(Collection<Example<SentenceSet, AssertionSet>> examples) {
    int numPositive = 0;
    for (Example<SentenceSet, AssertionSet> example : examples) {
      AssertionSet assertions = example.getOutput();
      boolean positive = false;
      for (int i = 0; i < assertions.size(); i++) {
        positive = positive || assertions.getTruthValue(i);
      }
      if (positive) {
        numPositive++;
      }
    }
    return numPositive;
  }
  
  /**
   * Loads examples through RelationExtractionData, passing a fixed set of broad KB categories as
   * forbidden argument types. It then logs the relation count, the sentence count and the sentence
   * count histogram before converting the data to examples.
   */
  private static List<Example<SentenceSet, AssertionSet>> loadDependencyParseFile(String dataFile, FastKb kb) {
    log.info("Loading data from: " + dataFile);
    Set<String> forbiddenArgTypes = Sets.newHashSet("concept:agent", "concept:location", "concept:everything",
    		   "concept:everypromotedthing", "concept:abstractthing", "concept:item" );
    RelationExtractionData trainingData = RelationExtractionData.loadFromDependencyParseFile(dataFile, kb, forbiddenArgTypes);
    log.info("Training data relation tuples: " + trainingData.numRelations());
    log.info("Training data sentences: " + trainingData.size());
    log.info("Sentence count histogram: " + trainingData.getSentenceCountHistogram());
    
    log.info("Converting data");
    return trainingData.getExamples();
  }

  /**
   * Wraps the sentence-level predictor so that each test example yields one SentenceSetPrediction.
   * Each prediction is written with writeDelimitedTo, which puts a length prefix before every
   * message, so a reader must parse them back one at a time with the matching delimited parse
   * call.
   */
  private static void storePredictorPredictions(String predictionFilename,
      Predictor<Sentence, SentencePrediction> sentencePredictor,
      Collection<Example<SentenceSet, AssertionSet>> testData) throws IOException {
    List<SentenceSetPrediction> testPredictions = getTestSetPredictions(
        new AggregatePredictor(sentencePredictor), testData);
    
    FileOutputStream output = new FileOutputStream(predictionFilename);
    for (SentenceSetPrediction prediction : testPredictions) {
      prediction.toProto().writeDelimitedTo(output);
    }
    output.close();
  }
  
  /**
   * Runs the predictor over the test data with a local map-reduce. The mapper applies the
   * predictor to one example, and the aggregating reducer collects results into lists that the
   * supplier creates fresh, so no list is shared between reductions.
   */
  private static List<SentenceSetPrediction> getTestSetPredictions(
      Predictor<Example<SentenceSet, AssertionSet>, SentenceSetPrediction> sentencePredictor,
      Collection<Example<SentenceSet, AssertionSet>> testData) {
    Mapper<Example<SentenceSet, AssertionSet>, SentenceSetPrediction> mapper = Mappers
        .fromFunction(sentencePredictor);
    Reducer<SentenceSetPrediction, List<SentenceSetPrediction>> reducer = Reducers
        .getAggregatingReducer(new Supplier<List<SentenceSetPrediction>>() {
          public List<SentenceSetPrediction> get() {
            return Lists.newArrayList();
          }
        });

    MapReduceExecutor executor = new LocalMapReduceExecutor(10, 100);
   
    return executor.mapReduce(testData, mapper, reducer);
  }

  /**
   * Required options are ontology, kb, trainingData, testData, modelName and predictionFile.
   * iterations defaults to 1, and queryData is optional; its queries are only used by the two
   * parsing models.
   */
  public static void main(String[] args) throws Exception {
    OptionParser parser = new OptionParser();
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> trainingDataFilename = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> testDataFilename = parser.accepts("testData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> queryDataFilename = parser.accepts("queryData").withOptionalArg().ofType(String.class);
    OptionSpec<Integer> iterations = parser.accepts("iterations").withRequiredArg().ofType(Integer.class).defaultsTo(1);
    OptionSpec<String> modelName = parser.accepts("modelName").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> predictionFile = parser.accepts("predictionFile").withRequiredArg().ofType(String.class).required();

    OptionSet options = parser.parse(args);

    log.info("Loading KB");
    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), options.valueOf(kbFilename), false);
    log.info(kb.getSchema().getPredicates().size() + " predicates in KB.");
    log.info(kb.getConcepts().size() + " concepts in KB");
    
    log.debug("KB categories :" + kb.getSchema().getPredicates());
    
    String trainingDataFile = options.valueOf(trainingDataFilename);
    String testDataFile = options.valueOf(testDataFilename);
    List<Example<SentenceSet, AssertionSet>> trainingExamples = loadDependencyParseFile(trainingDataFile, kb);
    List<Example<SentenceSet, AssertionSet>> testExamples = loadDependencyParseFile(testDataFile, kb);
    // The validation set is an empty list; only training and test data are used.
    TestSetEvaluation<SentenceSet, AssertionSet> evaluation = new TestSetEvaluation<>(
        trainingExamples, Collections.emptyList(), testExamples);
    
    List<String> queries = Lists.newArrayList();
    if (options.has(queryDataFilename)) {
      List<String> unprocessedQueries = IoUtil.LoadFile(options.valueOf(queryDataFilename));
      for (String unprocessedQuery : unprocessedQueries)
        queries.add(unprocessedQuery.split(" ### ")[0]);
      System.out.println(queries);
    }
    
    int numPositive = getNumExamplesWithRelation(evaluation.getTrainingData());
    // If the training data is empty this is 0.0 / 0 in double arithmetic, which logs NaN instead
    // of throwing.
    double posRatio = (double) numPositive / evaluation.getTrainingData().size();
    log.info("Training positive Ratio: " + posRatio + " " + numPositive + "/"
    		+ evaluation.getTrainingData().size());

    numPositive = getNumExamplesWithRelation(evaluation.getTestData());
    posRatio = (double) numPositive / evaluation.getTestData().size();
    log.info("Test positive Ratio: " + posRatio + " " + numPositive + "/"
    		+ evaluation.getTestData().size());


    int iterationCount = options.valueOf(iterations);
    log.info("Running experiment");

    String modelType = options.valueOf(modelName);
    // The prediction file is written before the model summary is printed. An unknown model name
    // only prints a message, so no prediction file is created in that case.
    if (modelType.equals("linear")) {
      FeatureVectorGenerator<Sentence> featureVectorGenerator = getFeatureVectorGenerator(kb, evaluation.getTrainingData());
      LinearRelationExtractor.LinearRelationPredictor linearPredictor = runLinear(kb, evaluation, featureVectorGenerator, iterationCount);
      storePredictorPredictions(options.valueOf(predictionFile), linearPredictor, evaluation.getTestData());
      linearPredictor.printModelSummary(100);
    } else if (modelType.equals("parse")) {
      ParsingRelationExtractor.ParsingRelationPredictor parsingPredictor = runParse(kb, evaluation, iterationCount);
      storePredictorPredictions(options.valueOf(predictionFile), parsingPredictor, evaluation.getTestData());
      parsingPredictor.printModelSummary(5000);
      
      // Each query is parsed with the trained model and its result is logged next to the query
      // text.
      log.info("Queries:");
      for (String query: queries)
          log.info("Query: " + query + " " +  parsingPredictor.getParseForQuery(query));
    } else if (modelType.equals("simpleParse")) {
      ParsingRelationExtractor.ParsingRelationPredictor parsingPredictor = runSimpleParse(kb, evaluation, iterationCount);
      storePredictorPredictions(options.valueOf(predictionFile), parsingPredictor, evaluation.getTestData());
      parsingPredictor.printModelSummary(5000);
      

      log.info("Queries:");
      for (String query: queries)
          log.info("Query: " + query + " " +  parsingPredictor.getParseForQuery(query));
    } else {
      System.out.println("Invalid model name given: " + modelType);
    }

    // Exit now.
    System.exit(0);
  }
  
  /**
   * Extracted relation result 
   *
   */
  public static class SentencePrediction {
   /**
    * May be null when the model produced no parse; toProto skips the field and toString prints
    * NO_PARSE.
    */
   private final String semanticParseString;
   private final Assertion extractedAssertion;
   private final double score;
   private Sentence sentence;
   
   public SentencePrediction(String semanticParseString, Sentence sentence,
       Assertion extractedAssertion, double score) {
      this.semanticParseString = semanticParseString;
      this.sentence = sentence;
      this.extractedAssertion = extractedAssertion;
      this.score = score;
    }

    public Sentence getSentence() {
      return sentence;
    }

    public String getSemanticParseString() {
      return semanticParseString;
    }

    public double getScore() {
      return score;
    }
    
    public Assertion getExtractedAssertion() {
      return extractedAssertion;
    }
    
    /**
     * Sentence and assertion are written unconditionally, so both must be non-null; the parse
     * string is only set when present, which lets fromProto restore it as null.
     */
    public SentenceProtos.SentencePredictionProto toProto() {
      SentenceProtos.SentencePredictionProto.Builder builder = SentenceProtos.SentencePredictionProto.newBuilder();
      builder.setSentence(sentence.toProto());
      builder.setAssertion(extractedAssertion.toProto());
      builder.setScore(score);
      if (semanticParseString != null) {
        builder.setSemanticParseString(semanticParseString);
      }
      return builder.build();
    }
    
    /**
     * Rejects protos missing a sentence or an assertion with IllegalArgumentException. A missing
     * parse string becomes null and a missing score becomes 0.0.
     */
    public static SentencePrediction fromProto(SentenceProtos.SentencePredictionProto proto, FastKb kb) {
      Preconditions.checkArgument(proto.hasSentence());
      Preconditions.checkArgument(proto.hasAssertion());

      Sentence sentence = Sentence.fromProto(proto.getSentence());
      Assertion assertion = Assertion.fromProto(proto.getAssertion(), kb);
      String semanticParseString = null;
      if (proto.hasSemanticParseString()) {
        semanticParseString = proto.getSemanticParseString();
      }
      double score = 0.0;
      if (proto.hasScore()) {
        score = proto.getScore();
      }

      return new SentencePrediction(semanticParseString, sentence, assertion, score);
    }
    
    @Override
    public String toString() {
      // Formats as score, assertion, sentence and parse, separated by single spaces.
      String parseString = (semanticParseString != null) ? semanticParseString : "NO_PARSE";
      return score + " " + extractedAssertion + " " + sentence + " " + parseString;
    }
  }
  
  /**
   * Extracted relation for a set of sentence examples.
   *
   */
  public static class SentenceSetPrediction {
    /**
     * The assertions and the two truth-value arrays are parallel: index i of each array refers to
     * assertions.get(i).
     */
    private final ImmutableList<SentencePrediction> sentencePredictions;
    private final List<String> args;
    private final ImmutableList<Assertion> assertions;
    private final boolean[] predictedTruthValues;
    private final boolean[] actualTruthValues;
    
    public SentenceSetPrediction(List<SentencePrediction> sentencePredictions,
        List<String> args, List<Assertion> assertions,
        boolean[] predictedTruthValues, boolean[] actualTruthValues) {
      // The lists are copied into immutable lists, but the two arrays are kept by reference, so
      // later changes the caller makes to them show through the getters.
      this.sentencePredictions = ImmutableList.copyOf(sentencePredictions);
      this.args = ImmutableList.copyOf(args);
      this.assertions = ImmutableList.copyOf(assertions);
      this.predictedTruthValues = predictedTruthValues;
      this.actualTruthValues = actualTruthValues;
      // The length checks run after the fields are assigned; a mismatch throws
      // IllegalArgumentException and the object is not returned.
      Preconditions.checkArgument(assertions.size() == predictedTruthValues.length);
      Preconditions.checkArgument(assertions.size() == actualTruthValues.length);
    }
    
    public ImmutableList<SentencePrediction> getSentencePredictions() {
      return sentencePredictions;
    }

    /**
     * True if any candidate assertion is actually true; an example with no assertions is negative.
     */
    public boolean isPositiveExample() {
      for (int i = 0; i < actualTruthValues.length; i++) {
        if (actualTruthValues[i]) {
          return true;
        }
      }
      return false;
    }
    
    public List<String> getArguments() {
      return args;
    }
    
    public ImmutableList<Assertion> getAssertions() {
      return assertions;
    }
    
    public boolean[] getPredictedTruthValues() {
      return predictedTruthValues;
    }
    
    public boolean[] getActualTruthValues() {
      return actualTruthValues;
    }

    /**
     * Gets the actual truth values if every entity were mapped to its canonical entity.
     */
    public boolean[] getActualTruthValuesPerfectDisambiguation(FastKb kb) {
      throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Writes the two truth-value lists in one loop; the constructor check guarantees the arrays
     * have the same length, so actualTruthValues[i] is always in range.
     */
    public SentenceProtos.SentenceSetPredictionProto toProto() {
      SentenceProtos.SentenceSetPredictionProto.Builder builder = SentenceProtos.SentenceSetPredictionProto.newBuilder();

      builder.addAllArg(args);
      for (SentencePrediction prediction : sentencePredictions) {
        builder.addSentence(prediction.toProto());
      }
      for (Assertion assertion : assertions) {
        builder.addAssertion(assertion.toProto());
      }

      for (int i = 0; i < predictedTruthValues.length; i++) {
        builder.addPredictedTruthValue(predictedTruthValues[i]);
        builder.addActualTruthValue(actualTruthValues[i]);
      }

      return builder.build();
    }
    
    /**
     * Rebuilds each nested sentence prediction and assertion against the given KB. The constructor
     * rejects protos whose truth-value counts differ from the number of assertions.
     */
    public static SentenceSetPrediction fromProto(SentenceProtos.SentenceSetPredictionProto proto, FastKb kb) {
      List<SentencePrediction> sentencePredictions = Lists.newArrayList();
      for (SentenceProtos.SentencePredictionProto sentenceProto : proto.getSentenceList()) {
        sentencePredictions.add(SentencePrediction.fromProto(sentenceProto, kb));
      }
      
      List<Assertion> assertions = Lists.newArrayList();
      for (SentenceProtos.AssertionProto assertionProto : proto.getAssertionList()) {
        assertions.add(Assertion.fromProto(assertionProto, kb));
      }
      
      boolean[] predictedTruthValues = Booleans.toArray(proto.getPredictedTruthValueList());
      boolean[] actualTruthValues = Booleans.toArray(proto.getActualTruthValueList());
      
      List<String> args = Lists.newArrayList();
      // When both arg1 and arg2 are set they form the argument list and the repeated arg field is
      // ignored; otherwise the repeated field is used as is.
      if (proto.hasArg1() && proto.hasArg2()) {
        args.add(proto.getArg1());
        args.add(proto.getArg2());
      } else {
        args = Lists.newArrayList(proto.getArgList());
      }

      return new SentenceSetPrediction(sentencePredictions, args, assertions,
          predictedTruthValues, actualTruthValues);
    }
  }

  /**
   * Turns per-sentence predictions into a set-level prediction. It runs the wrapped predictor on
   * every sentence of an example. Each candidate assertion is then marked predicted true when any
   * sentence extracted an assertion equal to it. For example, sentences extracting A and
   * NO_RELATION against candidates [A, B] give [true, false].
   */
  private static class AggregatePredictor extends
      AbstractPredictor<Example<SentenceSet, AssertionSet>, SentenceSetPrediction> {
    private final Predictor<Sentence, SentencePrediction> predictor;

    public AggregatePredictor(Predictor<Sentence, SentencePrediction> predictor) {
      this.predictor = predictor;
    }

    @Override
    public Prediction<Example<SentenceSet, AssertionSet>, SentenceSetPrediction> getBestPredictions(
        Example<SentenceSet, AssertionSet> example, SentenceSetPrediction output, int n) {
      // Only unconditional prediction is supported; passing a fixed output to score throws
      // IllegalArgumentException.
      Preconditions.checkArgument(output == null);

      SentenceSet sentences = example.getInput();
      List<SentencePrediction> predicted = Lists.newArrayList();
      // A hash set is used, so matching relies on Assertion's equals and hashCode, and several
      // sentences extracting the same assertion count once.
      Set<Assertion> predictedAssertions = Sets.newHashSet();
      for (Sentence sentence : sentences.getSentences()) {
        SentencePrediction prediction = predictor.getBestPrediction(sentence).getBestPrediction();
        predicted.add(prediction);
        predictedAssertions.add(prediction.getExtractedAssertion());
        
        if (!prediction.getExtractedAssertion().equals(Assertion.NO_RELATION)) {
        }
      }

      // Predicted and actual values follow the order of sentences.getAssertions(), which the
      // SentenceSetPrediction constructor requires to match the example output's truth-value
      // count.
      boolean[] predictedTruthValues = new boolean[sentences.getAssertions().size()];
      List<Assertion> sentenceAssertions = sentences.getAssertions();
      for (int i = 0; i < sentenceAssertions.size(); i++) {
        predictedTruthValues[i] = predictedAssertions.contains(sentenceAssertions.get(i));
      }

      SentenceSetPrediction setPrediction = new SentenceSetPrediction(
          predicted, sentences.getArgs(), sentenceAssertions,
          predictedTruthValues, example.getOutput().getTruthValues());
      // Returns one candidate with a fixed score of 0.0; the score carries no ranking information.
      return Prediction.create(example, output, 0.0, new double[] { 0.0 },
          Arrays.asList(setPrediction));
    }
  }
}
