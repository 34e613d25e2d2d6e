/*
 * Trains a mention-aware CCG semantic parser from command-line options, mixing fully supervised
 * CCGbank-style examples with weakly supervised examples that carry only relation instances. run
 * reads the full-supervision data first, because its POS tags and binary rules shape the parser
 * family. It then reads the weak data, builds the parser family, and wraps the full-supervision
 * examples in the weak-supervision type. Next it shuffles the examples, optionally supertags them,
 * parses them with a separate syntactic parser and filters them by the relation constraint.
 * Finally it trains through a CcgOrConstraintOracle and serializes the resulting MentionCcgParser.
 * The static helpers and the three nested classes do the per-example mapping and filtering on a
 * map-reduce executor.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.CcgFeatureFactory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgParserUtils;
import com.jayantkrish.jklol.ccg.CcgRuleSchema;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.DefaultCcgFeatureFactory;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.chart.SyntacticChartCost;
import com.jayantkrish.jklol.ccg.cli.TrainCcg;
import com.jayantkrish.jklol.ccg.data.CcgExampleFormat;
import com.jayantkrish.jklol.ccg.data.CcgbankSyntaxTreeFormat;
import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.data.DataFormat;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.parallel.LocalMapReduceExecutor;
import com.jayantkrish.jklol.parallel.MapReduceConfiguration;
import com.jayantkrish.jklol.parallel.MapReduceExecutor;
import com.jayantkrish.jklol.parallel.Mapper;
import com.jayantkrish.jklol.training.GradientOptimizer;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.training.NullLogFunction;
import com.jayantkrish.jklol.util.IoUtils;
import com.jayantkrish.jklol.util.Pseudorandom;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgSemanticFeatureFactory;
import edu.cmu.ml.rtw.users.jayantk.ccg.EntityLinkedCcgExample;
import edu.cmu.ml.rtw.users.jayantk.ccg.EntityLinkedCcgExampleFormat;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionTaggedSentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.ParametricMentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Train a CCG parser on a mixture of fully supervised and weakly supervised data.
 */
public class TrainCcgWeakSup extends AbstractCli {

  // Output parameters.
  private OptionSpec<String> modelOutput;

  // Lexicon parameters.
  private OptionSpec<String> ontology;
  /**
   * Path to the entity lexicon, read line by line in createMentionCcgParser.
   */
  private OptionSpec<String> entityLexicon;
  private OptionSpec<String> semanticLexicon;
  /**
   * Optional; when absent, createMentionCcgParser passes an empty list of type-category lines.
   */
  private OptionSpec<String> typeCategoryMap;

  // Training data input.
  private OptionSpec<String> weakSupData;
  /**
   * Optional CCGbank-format file; without it the POS tag set starts empty and no full-supervision
   * examples exist.
   */
  private OptionSpec<String> fullSupData;
  /**
   * When set, the shuffled full-supervision examples are also placed once more at the front of the
   * training list.
   */
  private OptionSpec<Void> initialFullSupPass;
  private OptionSpec<String> syntaxMap;

  // Constraint parameters.
  private OptionSpec<String> supertagger;
  private OptionSpec<String> syntacticParser;
  /**
   * Selects pipelined mode: parse missing trees with syntacticParser and mark examples to use
   * those trees as input; incompatible with useSyntacticSupervision.
   */
  private OptionSpec<Void> trainPipelined;
  private OptionSpec<Void> useSyntacticSupervision;
  private OptionSpec<Void> filterWeakSupExamples;
  /**
   * Required whenever supertagger is given, enforced by a checkState in run.
   */
  private OptionSpec<Double> multitagThreshold;
  /**
   * Makes readWeakSupData call pruneSentenceSpans on each weak example before the length filter.
   */
  private OptionSpec<Void> trainOnMinimumSpan;
  private OptionSpec<Void> useDependencyParseConstraint;

  // Parsing/training parameters.
  private OptionSpec<Integer> maxSentenceLength;
  private OptionSpec<Integer> beamSize;
  /**
   * Given in seconds; run multiplies it by 1000, so the default -1 reaches the parsers as -1000
   * milliseconds.
   */
  private OptionSpec<Long> maxParseTime;
  /**
   * Defaults to Integer.MAX_VALUE, so chart size is effectively unbounded unless set.
   */
  private OptionSpec<Integer> maxChartSize;
  private OptionSpec<Integer> parserThreads;
  private OptionSpec<Void> onlyObservedBinaryRules;
  private OptionSpec<Void> disallowPredicateWordDependencies;
  private OptionSpec<Void> noCcgbankMentions;
  private OptionSpec<Void> noBackoffFeatures;
  private OptionSpec<Void> noFullSupData;
  private OptionSpec<Void> wordSkipping;
  private OptionSpec<Void> useKm2011Constraint;
  
  /**
   * Enables the shared option groups for stochastic gradient training, map-reduce execution and
   * the parametric CCG parser; createGradientOptimizer and the ccgLexicon and ccgRules options
   * used below rely on them.
   */
  public TrainCcgWeakSup() {
    super(CommonOptions.STOCHASTIC_GRADIENT, CommonOptions.MAP_REDUCE, 
        CommonOptions.PARAMETRIC_CCG_PARSER);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initializeOptions(OptionParser parser) {
    // output, ontology, entityLexicon and semanticLexicon are required, so option parsing fails
    // before run if any is missing.
    modelOutput = parser.accepts("output").withRequiredArg().ofType(String.class).required();

    ontology = parser.accepts("ontology").withRequiredArg().ofType(String.class).required();
    entityLexicon = parser.accepts("entityLexicon").withRequiredArg().ofType(String.class).required();
    semanticLexicon = parser.accepts("semanticLexicon").withRequiredArg().ofType(String.class).required();
    typeCategoryMap = parser.accepts("typeCategoryMap").withRequiredArg().ofType(String.class);

    weakSupData = parser.accepts("weakSupData").withRequiredArg().ofType(String.class);
    fullSupData = parser.accepts("fullSupData").withRequiredArg().ofType(String.class);
    initialFullSupPass = parser.accepts("initialFullSupPass");
    syntaxMap = parser.accepts("syntaxMap").withRequiredArg().ofType(String.class);

    supertagger = parser.accepts("supertagger").withRequiredArg().ofType(String.class);
    syntacticParser = parser.accepts("syntacticParser").withRequiredArg().ofType(String.class);
    trainPipelined = parser.accepts("trainPipelined");
    filterWeakSupExamples = parser.accepts("filterWeakSupExamples");
    useSyntacticSupervision = parser.accepts("useSyntacticSupervision");
    multitagThreshold = parser.accepts("multitagThreshold").withRequiredArg().ofType(Double.class);
    trainOnMinimumSpan = parser.accepts("trainOnMinimumSpan");
    useDependencyParseConstraint = parser.accepts("useDependencyParseConstraint");

    // Flags registered with accepts alone take no argument and are only tested with options.has.
    maxSentenceLength = parser.accepts("maxSentenceLength").withRequiredArg().ofType(Integer.class).defaultsTo(-1);
    beamSize = parser.accepts("beamSize").withRequiredArg().ofType(Integer.class).defaultsTo(100);
    maxParseTime = parser.accepts("maxParseTime", "Maximum parse time, in seconds.").withRequiredArg()
        .ofType(Long.class).defaultsTo(-1L);
    maxChartSize = parser.accepts("maxChartSize").withRequiredArg().ofType(Integer.class)
        .defaultsTo(Integer.MAX_VALUE);
    parserThreads = parser.accepts("parserThreads").withRequiredArg().ofType(Integer.class)
        .defaultsTo(1);
    onlyObservedBinaryRules = parser.accepts("onlyObservedBinaryRules");
    disallowPredicateWordDependencies = parser.accepts("disallowPredicateWordDependencies");
    noCcgbankMentions = parser.accepts("noCcgbankMentions");
    noBackoffFeatures = parser.accepts("noBackoffFeatures");
    noFullSupData = parser.accepts("noFullSupData");
    wordSkipping = parser.accepts("wordSkipping");
    useKm2011Constraint = parser.accepts("useKm2011Constraint");
  }

  /**
   * The order of steps matters: POS tags must be collected from both data sets before the parser
   * family is built, and supertagging must happen before parsing, because CcgParsingMapper turns
   * supertags into a chart cost.
   */
  @Override
  public void run(OptionSet options) {
    // Load the full supervision training examples - we need to collect relevant statistics from
    // them first.
    List<EntityLinkedCcgExample> unfilteredFullSupExamples = Lists.newArrayList();
    // With no full-supervision file the list stays empty, so posTagSet starts empty and
    // observedRules, if requested, becomes an empty set.
    if (options.has(fullSupData)) {
      System.out.println("Reading full supervision examples...");
      DataFormat<CcgSyntaxTree> syntaxTreeReader = new CcgbankSyntaxTreeFormat(
          TrainCcg.readSyntaxMap(options.valueOf(syntaxMap)),
          CcgbankSyntaxTreeFormat.DEFAULT_CATEGORIES_TO_STRIP);
      EntityLinkedCcgExampleFormat format = new EntityLinkedCcgExampleFormat(false, false,
          new CcgExampleFormat(syntaxTreeReader, true));
      // Examples are parsed in full here; filtering against the parser happens later, once the
      // parser exists.
      unfilteredFullSupExamples = format.parseFromFile(options.valueOf(fullSupData));
    }
    Set<String> posTagSet = CcgExample.getPosTagVocabulary(unfilteredFullSupExamples);

    // Stays null unless onlyObservedBinaryRules is set; it then holds the union of binary rules
    // seen in every full-supervision parse.
    Set<CcgRuleSchema> observedRules = null;
    if (options.has(onlyObservedBinaryRules)) {
      observedRules = Sets.newHashSet();
      for (EntityLinkedCcgExample example : unfilteredFullSupExamples) {
        observedRules.addAll(example.getSyntacticParse().getObservedBinaryRules());
      }
    }

    // Load the weak supervision training examples.
    List<EntityLinkedWeakSupExample> weakSupExamples = Lists.newArrayList();
    if (options.has(weakSupData)) {
      System.out.println("Reading weak supervision examples...");
      // readWeakSupData adds each kept sentence's POS tags into posTagSet, so the tag set passed
      // to the parser family covers both data sets.
      weakSupExamples = readWeakSupData(options.valueOf(weakSupData),
          options.valueOf(maxSentenceLength), options.has(trainOnMinimumSpan), posTagSet);
    }
    
    KbSchema schema = KbSchema.fromKbDump(IoUtils.readLines(options.valueOf(ontology)));
    // Without the flag, the default factory's features put no type check on dependencies.
    CcgFeatureFactory featureFactory = new DefaultCcgFeatureFactory();
    if (options.has(disallowPredicateWordDependencies)) {
      // Backoff features are on unless noBackoffFeatures is given; the schema is passed to the
      // factory.
      featureFactory = new CcgSemanticFeatureFactory(schema, !options.has(noBackoffFeatures));
    }

    ParametricMentionCcgParser family = createMentionCcgParser(posTagSet, observedRules, featureFactory, schema, options);
    // Builds a model from freshly created sufficient statistics. It serves only to provide the
    // base parser for filtering and the predicate dependency map; training starts from the
    // oracle's own initial gradient.
    MentionCcgParser mentionParser = family.getModelFromParameters(family.getNewSufficientStatistics());

    CcgParser parser = mentionParser.getBaseParser();

    List<EntityLinkedWeakSupExample> fullSupExamples = Lists.newArrayList();
    if (!options.has(noFullSupData)) {
      // filterExampleCollection drops full-supervision examples the base parser cannot handle, and
      // the count of those is reported below.
      for (EntityLinkedCcgExample filteredExample : CcgParserUtils.filterExampleCollection(parser,
          unfilteredFullSupExamples)) {
        EntityLinkedSentence sentence = filteredExample.getEntityLinkedSentence();
        List<EntityLinkedSentence> sentences = Arrays.asList(sentence);
        List<CcgSyntaxTree> trees = Arrays.asList(filteredExample.getSyntacticParse());

        // Each example becomes a one-sentence weak example with enforceExtractionConstraint and
        // useSyntacticTreesAsInput both false, so ConstraintFilter always keeps it.
        EntityLinkedWeakSupExample example = new EntityLinkedWeakSupExample(sentences, trees, false, 
            false, sentence.getRelationInstances(), sentence.getConceptNames(), sentence.getConceptCategories());
        fullSupExamples.add(example);
      }

      // For example, 120 read and 100 kept prints "100 full supervision training examples. (20
      // discarded)".
      int discarded = unfilteredFullSupExamples.size() - fullSupExamples.size();
      System.out.println(fullSupExamples.size() + " full supervision training examples. ("
          + discarded + " discarded)");
    }

    // Assemble the final training set.
    List<EntityLinkedWeakSupExample> trainingExamples = Lists.newArrayList();
    trainingExamples.addAll(weakSupExamples);
    trainingExamples.addAll(fullSupExamples);

    // Shuffling uses the shared Pseudorandom source, so the order is repeatable only as far as
    // that source is seeded.
    Collections.shuffle(trainingExamples, Pseudorandom.get());

    // With 10 full and 90 weak examples, the list grows to 110: the first 10 are full-supervision,
    // followed by all 100 in shuffled order, so each full example appears twice.
    if (options.has(initialFullSupPass)) {
      List<EntityLinkedWeakSupExample> newTrainingExamples = Lists.newArrayList();
      newTrainingExamples.addAll(fullSupExamples);
      Collections.shuffle(newTrainingExamples, Pseudorandom.get());
      newTrainingExamples.addAll(trainingExamples);
      trainingExamples = newTrainingExamples;
    }

    // Annotate training examples with supertags, if necessary.
    if (options.has(supertagger)) {
      // Fails fast with IllegalStateException if a supertagger is given without multitagThreshold.
      Preconditions.checkState(options.has(multitagThreshold));
      Supertagger supertaggerModel = IoUtils.readSerializedObject(options.valueOf(supertagger),
          Supertagger.class);
      trainingExamples = supertagExamples(trainingExamples, supertaggerModel,
          options.valueOf(multitagThreshold));
    }

    // Load the supervised parser, if required. 
    CcgParser syntacticCcgParser = null;
    // If trainPipelined or useSyntacticSupervision is used without this option, the parser stays
    // null and the CcgParsingMapper constructor throws NullPointerException.
    if (options.has(syntacticParser)) {
      syntacticCcgParser = IoUtils.readSerializedObject(options.valueOf(syntacticParser), 
          CcgParser.class);
    }

    // Parse all examples using the supervised parser, if requested.
    if (options.has(trainPipelined)) {
      // Train in "pipeline" mode, where all conditional training examples have their
      // syntactic parse trees computed by a syntactic CCG parser, and then the Gamma_R
      // constraint is imposed upon the syntactic parse tree.
      Preconditions.checkState(!options.has(useSyntacticSupervision));

      // There are weak supervision examples and a syntactic CCG
      // parser class loaded, so parse and prune all the examples.
      System.out.println("Running system in pipelined mode. Parsing training examples...");
      // true marks every output example to use its syntactic trees as input; the time limit is
      // converted from seconds to milliseconds.
      trainingExamples = parseWeakSupExamples(trainingExamples, syntacticCcgParser, true,
          options.valueOf(maxParseTime) * 1000, options.valueOf(maxChartSize));
      System.out.println(trainingExamples.size() + " examples after parsing");
    } else if (options.has(useSyntacticSupervision)) {
      // Train in "semi-supervised" mode, where the Gamma_R constraint is
      // intersected with syntactic supervision.
      System.out.println("Running system with syntactic supervision. Parsing training examples...");
      // false keeps the parsed trees as supervision to intersect with the relation constraint
      // rather than fixing them as input.
      trainingExamples = parseWeakSupExamples(trainingExamples, syntacticCcgParser, false,
          options.valueOf(maxParseTime) * 1000, options.valueOf(maxChartSize));
      System.out.println(trainingExamples.size() + " examples after parsing");
    }

    // The same map is shared by the constraint filter and the training oracle.
    Multimap<String, String> predicateDependencyMap = mentionParser.buildPredicateDependencyMap();
    if (options.has(filterWeakSupExamples)) {
      // Filtering needs a syntactic tree for every sentence, because ConstraintFilter builds an
      // agreement cost from each tree; only the two parsing modes guarantee that.
      Preconditions.checkArgument(options.has(trainPipelined)
          || options.has(useSyntacticSupervision));
      // Uses a fresh model with beam 1000, time limit -1 and unbounded chart size, run on a
      // single-threaded local executor.
      trainingExamples = filterExamplesUsingConstrainedSemantics(trainingExamples, family.getModelFromParameters(family.getNewSufficientStatistics()), predicateDependencyMap, "special:equals");
      System.out.println(trainingExamples.size() + " after filtering examples using relation constraint");
    }

    // Passed as null to the oracle, so no semantic chart filter is applied during training.
    ChartCost semanticChartFilter = null;

    // The oracle uses the same equality predicate and dependency map as the filter, with the time
    // limit again converted to milliseconds.
    CcgOrConstraintOracle oracle = new CcgOrConstraintOracle(family, options.valueOf(beamSize),
        "special:equals", schema, semanticChartFilter, predicateDependencyMap, 
        options.valueOf(maxParseTime) * 1000, options.valueOf(maxChartSize), 
        options.valueOf(parserThreads), options.has(useDependencyParseConstraint),
        options.has(useKm2011Constraint));

    // Train the model.
    GradientOptimizer trainer = createGradientOptimizer(trainingExamples.size());

    // The starting parameters come from the oracle, not from the zero statistics used for the
    // filtering model above.
    SufficientStatistics initialParameters = oracle.initializeGradient();
    SufficientStatistics parameters = trainer.train(oracle, initialParameters, trainingExamples);

    // The serialized parser is rebuilt from the trained parameters through the same family used in
    // training.
    MentionCcgParser ccgParser = family.getModelFromParameters(parameters);

    System.out.println("Serializing trained model...");
    IoUtils.serializeObjectToFile(ccgParser, options.valueOf(modelOutput));

    System.out.println("Trained parameters:");
    System.out.println(family.getParameterDescription(parameters));
  }

  /**
   * Reads every lexicon file and builds the parametric parser family. Optional rule and
   * type-category files fall back to empty lists, and the KB schema supplies the generalization
   * and argument-type maps used by the parser.
   */
  private ParametricMentionCcgParser createMentionCcgParser(Set<String> posTagSet, Set<CcgRuleSchema> rules,
      CcgFeatureFactory featureFactory, KbSchema schema, OptionSet parsedOptions) {
    List<String> lexiconEntries = IoUtils.readLines(parsedOptions.valueOf(ccgLexicon));
    List<String> entityLexiconEntries = IoUtils.readLines(parsedOptions.valueOf(entityLexicon));
    List<String> semanticLexiconEntries = IoUtils.readLines(parsedOptions.valueOf(semanticLexicon));

    // A missing ccgRules option yields an immutable empty list rather than an error.
    List<String> ruleEntries = parsedOptions.has(ccgRules) ? IoUtils.readLines(parsedOptions.valueOf(ccgRules))
        : Collections.<String> emptyList();

    List<String> typeCategoryLines = Lists.<String>newArrayList();
    if (parsedOptions.has(typeCategoryMap)) {
      typeCategoryLines = IoUtils.readLines(parsedOptions.valueOf(typeCategoryMap));
    }

    Multimap<String, String> generalizationMap = schema.getGeneralizationMap();
    Multimap<String, String> argTypeMap = schema.getArgTypeMap();

    return ParametricMentionCcgParser.parseFromLexicons(lexiconEntries, entityLexiconEntries, 
        semanticLexiconEntries, typeCategoryLines, ruleEntries,
        featureFactory, posTagSet, true, rules, parsedOptions.has(wordSkipping), true, 
        generalizationMap, argTypeMap);
  }
  
  /**
   * Reads one weak example per line. It applies span pruning and then the length filter, and
   * discards examples left with no sentences. POS tags of kept sentences are added into the
   * caller's posTagSet. For example, a line with 3 sentences where 2 exceed the length limit is
   * kept with 1 sentence; it adds 3 to the initial count and 1 to the kept count.
   */
  public static List<EntityLinkedWeakSupExample> readWeakSupData(String weakSupDataFile,
      int maxSentenceLength, boolean trainOnMinimumSpan, Set<String> posTagSet) {
    int discardedExamples = 0;
    int numSentences = 0;
    int numInitialSentences = 0;
    List<EntityLinkedWeakSupExample> weakSupExamples = Lists.newArrayList();
    for (String line : IoUtils.readLines(weakSupDataFile)) {
      EntityLinkedWeakSupExample example = EntityLinkedWeakSupExample.parseFrom(line);
      // Counted before pruning and length filtering, so the difference printed below is the number
      // of sentences removed by both steps.
      numInitialSentences += example.getSentences().size();
      if (trainOnMinimumSpan) {
        example = example.pruneSentenceSpans();
      }

      // Applied after pruning, so the length test sees the pruned sentences.
      if (maxSentenceLength > -1) {
        example = example.filterSentences(maxSentenceLength);
      }
      
      if (example.getSentences().size() > 0) {
        weakSupExamples.add(example);
        numSentences += example.getSentences().size();
        for (Sentence sentence : example.getSentences()) {
          // Mutates the caller's set; getPosNoRoot leaves out the root token's tag.
          posTagSet.addAll(Arrays.asList(sentence.getPosNoRoot()));
        }
      } else {
        discardedExamples++;
      }
    }
    System.out.println(weakSupExamples.size() + " weak supervision training examples ("
        + discardedExamples + ") discarded");
    System.out.println(numSentences + " weak supervision sentences ("
        + (numInitialSentences - numSentences) + " discarded)");
    return weakSupExamples;
  }

  /**
   * Pre-parses all conditional training examples which have no syntactic parse included. This
   * method also eliminates all conditional training examples for which the parser was unable to
   * find a parse.
   */
  public static List<EntityLinkedWeakSupExample> parseWeakSupExamples(Collection<EntityLinkedWeakSupExample> examples,
      CcgParser parser, boolean useSyntacticTreesAsInput, long maxParseTimeMillis, int maxChartSize) {
    // Parse using the given parser.
    CcgParsingMapper mapper = new CcgParsingMapper(parser, useSyntacticTreesAsInput, maxParseTimeMillis,
        maxChartSize, 1, new NullLogFunction());
    // Runs on the globally configured executor; each mapped example keeps only the sentences that
    // already had a tree or that parsed successfully.
    List<EntityLinkedWeakSupExample> newExamples = MapReduceConfiguration.getMapReduceExecutor()
        .map(examples, mapper);

    List<EntityLinkedWeakSupExample> finalNewExamples = Lists
        .newArrayListWithCapacity(newExamples.size());
    // An example whose sentences all failed to parse comes back empty and is dropped here.
    for (EntityLinkedWeakSupExample example : newExamples) {
      if (example.getSentences().size() > 0) {
        finalNewExamples.add(example);
      }
    }

    return finalNewExamples;
  }

  /**
   * Returns a new list in which each sentence carries multitag supertags and scores; syntax trees
   * and constraint flags are carried over unchanged.
   */
  public static List<EntityLinkedWeakSupExample> supertagExamples(List<EntityLinkedWeakSupExample> examples,
      Supertagger supertagger, double multitagThreshold) {
    System.out.println("Supertagging examples...");
    MapReduceExecutor executor = MapReduceConfiguration.getMapReduceExecutor();
    List<EntityLinkedWeakSupExample> newExamples = executor.map(examples, 
        new SupertaggerMapper(supertagger, multitagThreshold));
    System.out.println("Done supertagging.");
    return newExamples;
  }

  /**
   * Keeps only examples for which ConstraintFilter finds at least one constrained parse, or that
   * have no constraint to check. It runs single-threaded on a local executor, since the filter
   * prints diagnostics for each sentence.
   */
  public static List<EntityLinkedWeakSupExample> filterExamplesUsingConstrainedSemantics(
      List<EntityLinkedWeakSupExample> examples,
      MentionCcgParser parser,
      Multimap<String, String> relationDependencyMap,
      String equalityPredicate) {
    ConstraintFilter filter = new ConstraintFilter(parser, 
        relationDependencyMap, equalityPredicate, 1000, -1, Integer.MAX_VALUE);
    MapReduceExecutor executor = new LocalMapReduceExecutor(1, 1);
    return executor.filter(examples, filter);
  }
  
  public static void main(String[] args) {
    // AbstractCli.run(String[]) parses the arguments and then calls run(OptionSet).
    new TrainCcgWeakSup().run(args);
  }

  /**
   * Replaces each sentence's supertags with the supertagger's multitag output. When a gold syntax
   * tree is present, it adds that tree's category for each token, so parsing with the supertag
   * cost can still reach the gold parse.
   */
  private static class SupertaggerMapper extends Mapper<EntityLinkedWeakSupExample, EntityLinkedWeakSupExample> {
    private final Supertagger supertagger;
    private final double multitagThreshold;
    
    public SupertaggerMapper(Supertagger supertagger, double multitagThreshold) {
      this.supertagger = supertagger;
      this.multitagThreshold = multitagThreshold;
    }

    @Override
    public EntityLinkedWeakSupExample map(EntityLinkedWeakSupExample example) {
      List<EntityLinkedSentence> newSentences = Lists.newArrayList();
      List<CcgSyntaxTree> syntaxTrees = example.getSyntacticTrees();
      List<EntityLinkedSentence> sentences = example.getSentences();
      for (int i = 0; i < sentences.size(); i++) {
        EntityLinkedSentence sentence = sentences.get(i);
        // Words and POS tags are taken without the root token, so positions line up one-to-one
        // with the tree's spanned categories.
        List<WordAndPos> sentenceWords = WordAndPos.createExample(
            Arrays.asList(sentence.getWordsNoRoot()), Arrays.asList(sentence.getPosNoRoot()));
        SupertaggedSentence supertaggedSentence = supertagger.multitag(sentenceWords, multitagThreshold);
        
        // Convert supertagged sentence back into CCG example format.
        List<List<HeadedSyntacticCategory>> supertags = Lists.newArrayList();
        // The supertagger's lists are copied into mutable lists so gold categories and scores can
        // be appended below.
        for (List<HeadedSyntacticCategory> tokenTags : supertaggedSentence.getSupertags()) {
          supertags.add(Lists.newArrayList(tokenTags));
        }
        List<List<Double>> supertagScores = Lists.newArrayList();
        for (List<Double> tokenScores : supertaggedSentence.getSupertagScores()) {
          supertagScores.add(Lists.newArrayList(tokenScores));
        }
        
        // Ensure that the supertags include the categories of any given syntax tree.
        CcgSyntaxTree syntaxTree = syntaxTrees.get(i);
        if (syntaxTree != null) {
          List<HeadedSyntacticCategory> trueSyntacticCategories = syntaxTree.getAllSpannedHeadedSyntacticCategories();
          // The gold tree must supply exactly one category per token, or an IllegalStateException
          // aborts the mapping.
          Preconditions.checkState(trueSyntacticCategories.size() == supertags.size());
          for (int j = 0; j < supertags.size(); j++) {
            supertags.get(j).add(trueSyntacticCategories.get(j));
            // Each added true category gets a score of 0.
            supertagScores.get(j).add(0.0);
          }
        }
        
        newSentences.add(sentence.addSupertags(supertags, supertagScores));
      }
      // Only the sentences change; trees, flags, relation instances and concept maps come from the
      // input example.
      return new EntityLinkedWeakSupExample(newSentences, example.getSyntacticTrees(),
          example.enforceExtractionConstraint(), example.useSyntacticTreesAsInput(),
          example.getRelationInstances(), example.getConceptNameMap(), 
          example.getConceptCategoryMap());
    }
  }

  /**
   * Fills in a syntax tree for each sentence that lacks one, using the given parser. It drops
   * sentences that fail to parse and keeps sentence and tree lists aligned. The
   * useSyntacticTreesAsInput value of every output example comes from the mapper, not from the
   * input example.
   */
  private static class CcgParsingMapper extends Mapper<EntityLinkedWeakSupExample, EntityLinkedWeakSupExample> {
    private final CcgParser parser;
    private final boolean useSyntacticTreesAsInput;
    private final long maxParseTimeMillis;
    private final int maxChartSize;
    private final LogFunction log;

    public CcgParsingMapper(CcgParser parser,
        boolean useSyntacticTreesAsInput,
        long maxParseTimeMillis, int maxChartSize, int numThreads, 
        LogFunction log) {
      // A null parser or log fails here, at construction, not during mapping.
      this.parser = Preconditions.checkNotNull(parser);
      this.useSyntacticTreesAsInput = useSyntacticTreesAsInput;
      this.maxParseTimeMillis = maxParseTimeMillis;
      this.maxChartSize = maxChartSize;
      this.log = Preconditions.checkNotNull(log);
    }

    @Override
    public EntityLinkedWeakSupExample map(EntityLinkedWeakSupExample example) {
      List<EntityLinkedSentence> oldSentences = example.getSentences();
      List<CcgSyntaxTree> oldSyntacticTrees = example.getSyntacticTrees();
      // Sentences and trees are paired by index, so unequal lengths are rejected up front.
      Preconditions.checkArgument(oldSentences.size() == oldSyntacticTrees.size());

      List<EntityLinkedSentence> newSentences = Lists.newArrayList();
      List<CcgSyntaxTree> newSyntacticTrees = Lists.newArrayList();
      for (int i = 0; i < oldSentences.size(); i++) {
        EntityLinkedSentence sentence = oldSentences.get(i);
        CcgSyntaxTree syntaxTree = oldSyntacticTrees.get(i);
        // Existing trees, such as those from full-supervision data, are kept as they are and never
        // reparsed.
        if (syntaxTree != null) {
          newSentences.add(sentence);
          newSyntacticTrees.add(syntaxTree);
        } else {
          ChartCost supertagCost = null;
          // Without supertags, parsing runs with no chart cost.
          if (sentence.getSupertags() != null) {
            supertagCost = new SupertagChartCost(sentence.getSupertags());
          } 
          CcgParse parse = parser.parse(sentence.getSupertaggedSentence(),
                  supertagCost, log, maxParseTimeMillis, maxChartSize, 1);

          // A sentence with no parse is dropped together with its slot, so index i in both new
          // lists still refers to the same sentence.
          if (parse != null) {
            newSentences.add(sentence);
            newSyntacticTrees.add(parse.getSyntacticParse());
          }
        }
      }

      // The result may have fewer sentences than the input, or none, which parseWeakSupExamples
      // then discards.
      return new EntityLinkedWeakSupExample(newSentences, newSyntacticTrees,
          example.enforceExtractionConstraint(), useSyntacticTreesAsInput, example.getRelationInstances(),
          example.getConceptNameMap(), example.getConceptCategoryMap());
    }
  }

  /**
   * Predicate that keeps a weak example if any of its sentences can be parsed so that the parse
   * satisfies the example's relation instances. The parse is restricted to the sentence's
   * supertags and its existing syntax tree.
   */
  private static class ConstraintFilter implements Predicate<EntityLinkedWeakSupExample> {
    private final MentionCcgParser parser;
    private final Multimap<String, String> relationDependencyMap;
    private final String equalityPredicate;
    private final LogFunction log;
    private final int beamSize;
    private final long maxParseTimeMillis;
    private final int maxChartSize;
    
    public ConstraintFilter(MentionCcgParser parser,
        Multimap<String, String> relationDependencyMap, String equalityPredicate, int beamSize,
        long maxParseTimeMillis, int maxChartSize) {
      this.parser = Preconditions.checkNotNull(parser);
      this.relationDependencyMap = Preconditions.checkNotNull(relationDependencyMap);
      this.equalityPredicate = Preconditions.checkNotNull(equalityPredicate);
      // Diagnostics from the conditional parser are discarded; this class prints its own
      // per-sentence output instead.
      this.log = new NullLogFunction();
      this.beamSize = beamSize;
      this.maxParseTimeMillis = maxParseTimeMillis;
      this.maxChartSize = maxChartSize;
    }
    
    @Override
    public boolean apply(EntityLinkedWeakSupExample example) {
      // Examples without the extraction constraint, such as the wrapped full-supervision ones, or
      // with no relation instances always pass.
      if (!example.enforceExtractionConstraint() || example.getRelationInstances().size() == 0) {
        // No constraint to apply.
        return true;
      }
      
      List<EntityLinkedSentence> sentences = example.getSentences();
      List<CcgSyntaxTree> trees = example.getSyntacticTrees();
      boolean isPossibleExample = false; 
      for (int i = 0; i < sentences.size(); i++) {
        EntityLinkedSentence sentence = sentences.get(i);
        // The tagged sentence bundles supertags, dependency parse and typed mentions, which the
        // conditional parse needs.
        MentionTaggedSentence taggedSentence = new MentionTaggedSentence(
            sentence.getSupertaggedSentence(),
            sentence.getDependencyParse(),
            sentence.getAllTypedMentions());
        CcgSyntaxTree expectedSyntaxTree = trees.get(i);
        // The summed cost restricts the chart to the sentence's supertags and to agreement with
        // its expected syntax tree, so every tree must be non-null here.
        ChartCost cost = SumChartCost.create(new ChartCost[] {
            new SupertagChartCost(sentence.getSupertags()),
            SyntacticChartCost.createAgreementCost(expectedSyntaxTree)
            });
        // Searches for parses whose semantics contain the example's relation instances, linking
        // relations to dependencies through the map and using the equality predicate.
        List<CcgParse> parses = CcgOrConstraintMapper.parseSentenceConditional(parser, 
            taggedSentence,    
            sentence.getTypedArgumentsInSentenceOrder(),
            sentence.getRelationInstances(),
            relationDependencyMap,
            equalityPredicate,
            cost,
            beamSize,
            maxParseTimeMillis,
            maxChartSize,
            1,
            log);

        // There is no early exit: every sentence is parsed and logged, and one success is enough
        // to keep the example.
        if (parses.size() > 0) {
          isPossibleExample = true;
          System.out.println("Can extract: " + example.getRelationInstances());
          System.out.println("SENT: " + Arrays.asList(sentence.getWordsNoRoot()));
          System.out.println("PARSE: " + parses.get(0).getSyntacticParse());
          System.out.println("DEPS: " + parses.get(0).getAllDependencies());
        } else {
          System.out.println("Could not extract: " + example.getRelationInstances());
          System.out.println("SENT: " + Arrays.asList(sentence.getWordsNoRoot()));
          System.out.println("PARSE: " + expectedSyntaxTree);
        }
      }
      // False only if no sentence of a constrained example produced a parse.
      return isPossibleExample;
    }
  }
}
