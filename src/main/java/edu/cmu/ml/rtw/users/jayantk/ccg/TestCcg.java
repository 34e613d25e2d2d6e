/*
 * Loads a serialized mention-aware CCG parser and runs one mode, chosen by which option is
 * present: CCGbank syntactic loss, logical-form accuracy on an annotated test or query file,
 * relation extraction over weakly supervised examples, batch annotation of KBP documents, an
 * interactive console loop, or one HTML rendering of the non-option arguments. run builds the
 * parser once, optionally prunes relation-expressing binary rules, and may wrap it in a pipelined
 * or supertagging parser before it dispatches through an if/else chain. The interactive and web
 * paths share the same steps: split the word and POS input, tag mentions, optionally multitag, add
 * a supertag chart cost, then run beam search or an exact parse. The KBP path keeps a bounded
 * number of submitted documents pending and writes their results in submission order.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.jayantkrish.jklol.ccg.CcgBinaryRule;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgSearchMove;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.cli.TrainCcg;
import com.jayantkrish.jklol.ccg.data.CcgExampleFormat;
import com.jayantkrish.jklol.ccg.data.CcgbankSyntaxTreeFormat;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import com.jayantkrish.jklol.ccg.lambda.ForAllExpression;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.cli.ParseCcg;
import com.jayantkrish.jklol.data.DataFormat;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.parallel.LocalMapReduceExecutor;
import com.jayantkrish.jklol.parallel.MapReduceConfiguration;
import com.jayantkrish.jklol.parallel.MapReduceExecutor;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.training.NullLogFunction;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.IoUtils;
import com.jayantkrish.jklol.util.MapUtils;
import com.jayantkrish.jklol.util.Pair;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kod.JSON0Prediction;
import edu.cmu.ml.rtw.kod.JSON0Querier;
import edu.cmu.ml.rtw.kod.JSON0QuerierFactory;
import edu.cmu.ml.rtw.kod.JSON0Result;
import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.extract.TrainCcgWeakSup;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Command-line entry point built on AbstractCli with the map-reduce option set, which is where the
 * mrMaxThreads value read in run comes from; every OptionSpec field below is assigned in
 * initializeOptions and only read in run.
 */
public class TestCcg extends AbstractCli {

  /**
   * Path of the serialized MentionCcgParser; marked required, so option parsing fails without it.
   */
  private OptionSpec<String> model;

  // Test a pipelined parser rather than the joint CCG+mention parser.
  private OptionSpec<String> runPipelined;

  /**
   * The test-file options select the mode. When several are given, run checks ccgTestFile, then
   * testFile, ieTestFile, kbpTestFile and queryTestFile, and uses only the first one present.
   */
  private OptionSpec<String> testFile;
  private OptionSpec<String> ieTestFile;
  private OptionSpec<String> queryTestFile;

  private OptionSpec<String> ccgTestFile;

  /**
   * The KBP document file and entity file are read line by line in lockstep and paired by
   * position; run demands both, plus kbpOutput, through state checks.
   */
  private OptionSpec<String> kbpTestFile;
  private OptionSpec<String> kbpEntityFile;

  private OptionSpec<String> kbpOutput;
  /**
   * Only read in ccgTestFile mode, where it is handed to TrainCcg.readSyntaxMap to build the
   * CCGbank tree reader.
   */
  private OptionSpec<String> syntaxMap;

  /**
   * A value of zero or below makes the interactive and web paths use an exact parse instead of
   * beam search.
   */
  private OptionSpec<Integer> beamSize;
  private OptionSpec<Integer> numParses;
  /**
   * Given in seconds and multiplied by 1000 before it reaches any parser or mapper, so the default
   * of -1 is passed on as -1000.
   */
  private OptionSpec<Long> maxParseTime;
  private OptionSpec<Integer> maxChartSize;
  /**
   * Only consumed by the KBP document mapper.
   */
  private OptionSpec<Integer> maxSentenceLength;

  /**
   * In testFile mode, keeps only entity mentions whose concept name occurs as a constant in that
   * sentence's logical forms.
   */
  private OptionSpec<Void> goldEntityLinks;
  private OptionSpec<Void> outputHtml;

  /**
   * A supertagger requires multitagThreshold. The full threshold list goes to the supertagging
   * parser, while the IE, KBP, interactive and web paths use only the first value.
   */
  private OptionSpec<String> supertagger;
  private OptionSpec<Double> multitagThreshold;

  private OptionSpec<Void> pruneNounCompoundRules;
  private OptionSpec<Double> minMentionScore;
  private OptionSpec<Void> useNer;

  /**
   * Makes the interactive loop get mentions from the knowledge-on-demand querier instead of
   * reading a second console line.
   */
  private OptionSpec<Void> knowledgeOnDemand;

  // Parse the non-option arguments and print the result as HTML.
  private OptionSpec<Void> runWeb;
  // Query only knowledge base methods when tagging mentions.
  private OptionSpec<Void> webKbOnly;

  private OptionSpec<Void> useKm2011Constraint;

  private OptionSpec<Void> noEntityMentions;

  private OptionSpec<Void> useGoldDerivations;

  private OptionSpec<String> mentions;

  // Shared across interactive passes so that input buffered ahead is not lost between sentences.
  private final BufferedReader stdinReader = new BufferedReader(new InputStreamReader(System.in));

  /**
   * Paired by index with VARIABLE_COLORS; both hold nine entries, so colorizeExpression restyles
   * at most nine bound variables.
   */
  private static final String[] VARIABLE_NAMES = new String[] { "a", "b", "c", "d", "e", "f", "g",
      "h", "i", };
  private static final String[] VARIABLE_COLORS = new String[] { "red", "blue", "green", "orange",
    "pink", "yellow", "purple", "aqua", "darkgoldenrod" };

  /**
   * Upper bound on KBP documents submitted to the thread pool but not yet written; it caps memory
   * use while keeping output in input order.
   */
  private static final int MAX_KBP_WRITE_QUEUE_SIZE = 25;

  public TestCcg() {
    // Requests the map-reduce option group, which supplies the thread-count option and configures
    // the executor returned by MapReduceConfiguration.
    super(CommonOptions.MAP_REDUCE);
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    model = parser.accepts("model", "File containing serialized CCG parser.").withRequiredArg()
        .ofType(String.class).required();

    runPipelined = parser.accepts("runPipelined", "File containing serialized syntactic CCG parser.")
        .withRequiredArg().ofType(String.class);

    testFile = parser.accepts("testFile").withRequiredArg().ofType(String.class);
    ieTestFile = parser.accepts("ieTestFile").withRequiredArg().ofType(String.class);
    queryTestFile = parser.accepts("queryTestFile").withRequiredArg().ofType(String.class);

    ccgTestFile = parser.accepts("ccgTestFile").withRequiredArg().ofType(String.class);

    kbpTestFile = parser.accepts("kbpTestFile").withRequiredArg().ofType(String.class);
    kbpEntityFile = parser.accepts("kbpEntityFile").withRequiredArg().ofType(String.class);
    kbpOutput = parser.accepts("kbpOutput").withRequiredArg().ofType(String.class);
    syntaxMap = parser.accepts("syntaxMap").withRequiredArg().ofType(String.class);

    beamSize = parser.accepts("beamSize").withRequiredArg().ofType(Integer.class).defaultsTo(100);
    numParses = parser.accepts("numParses").withRequiredArg().ofType(Integer.class).defaultsTo(1);
    maxParseTime = parser.accepts("maxParseTime", "Maximum parse time, in seconds.").withRequiredArg()
        .ofType(Long.class).defaultsTo(-1L);
    maxChartSize = parser.accepts("maxChartSize", "Maximum number of chart entries").withRequiredArg()
        .ofType(Integer.class).defaultsTo(Integer.MAX_VALUE);
    maxSentenceLength = parser.accepts("maxSentenceLength", "Maximum sentence length (in tokens).")
        .withRequiredArg().ofType(Integer.class).defaultsTo(100000);

    goldEntityLinks = parser.accepts("goldEntityLinks");
    outputHtml = parser.accepts("outputHtml");

    supertagger = parser.accepts("supertagger").withRequiredArg().ofType(String.class);
    // Accepts a comma-separated list, so "0.01,0.001" becomes two thresholds, and run uses 0.01 as
    // the single threshold.
    multitagThreshold = parser.accepts("multitagThreshold").withRequiredArg().ofType(Double.class)
        .withValuesSeparatedBy(',');

    useGoldDerivations = parser.accepts("useGoldDerivations");

    pruneNounCompoundRules = parser.accepts("pruneNounCompoundRules");

    minMentionScore = parser.accepts("minMentionScore").withRequiredArg().ofType(Double.class)
        .defaultsTo(0.0);

    useNer = parser.accepts("useNer");

    knowledgeOnDemand = parser.accepts("knowledgeOnDemand");

    runWeb = parser.accepts("runWeb");
    webKbOnly = parser.accepts("webKbOnly");

    useKm2011Constraint = parser.accepts("useKm2011Constraint");

    noEntityMentions = parser.accepts("noEntityMentions");

    mentions = parser.accepts("mentions").withRequiredArg().ofType(String.class).withValuesSeparatedBy(',');

  }

  @Override
  public void run(OptionSet options) {
    // Defaults used when no supertagger is given: a null model, an empty threshold array and a
    // single threshold of -1.0; the later paths check the model for null before multitagging.
    Supertagger supertaggerModel = null;
    double[] supertaggerThresholds = new double[0];
    double supertaggerThreshold = -1.0;
    if (options.has(supertagger)) {
      // Throws IllegalStateException when a supertagger is given without thresholds, because
      // supertaggerThresholds[0] below would otherwise fail.
      Preconditions.checkState(options.has(multitagThreshold));
      supertaggerModel = IoUtils.readSerializedObject(options.valueOf(supertagger),
          Supertagger.class);
      supertaggerThresholds = Doubles.toArray(options.valuesOf(multitagThreshold));
      supertaggerThreshold = supertaggerThresholds[0];
    }

    System.out.println("Reading in parser...");
    MentionCcgParser semanticParser = IoUtils.readSerializedObject(options.valueOf(model),
        MentionCcgParser.class);
    // Pruning happens before any wrapping, so the pipelined parser built below also works with the
    // pruned semantic parser.
    if (options.has(pruneNounCompoundRules)) {
      semanticParser = pruneNounCompoundRules(semanticParser);
    }
    // Unless runPipelined is set, the semantic parser itself serves as the interface used by the
    // IE, KBP, interactive and web modes.
    MentionCcgParserInterface ccgParser = semanticParser;
    if (options.has(runPipelined)) {
      CcgParser syntacticParser = IoUtils.readSerializedObject(options.valueOf(runPipelined),
          CcgParser.class);
      // The syntactic parser is read from the runPipelined file, and the semantic parser is
      // combined with it; times are converted from seconds to milliseconds.
      ccgParser = new PipelinedMentionCcgParser(syntacticParser, semanticParser,
          options.valueOf(maxParseTime) * 1000, options.valueOf(maxChartSize));
    }

    // Starts as null and is passed unchanged to every mode; only the interactive and web paths
    // combine it with a supertag cost.
    ChartCost semanticChartFilter = null;
    // Used by the ccgTestFile, testFile and queryTestFile modes, which call it on whole examples;
    // the other modes take ccgParser and do their own supertagging and filtering.
    SupertaggingMentionCcgParser supertaggingParser = new SupertaggingMentionCcgParser(ccgParser,
        options.valueOf(beamSize), options.valueOf(maxParseTime) * 1000,
        options.valueOf(maxChartSize), options.has(useKm2011Constraint), semanticChartFilter,
        supertaggerModel, supertaggerThresholds);
    System.out.println("Done reading parser.");

    if (options.has(ccgTestFile)) {
      DataFormat<CcgSyntaxTree> syntaxTreeReader = new CcgbankSyntaxTreeFormat(
          TrainCcg.readSyntaxMap(options.valueOf(syntaxMap)),
          CcgbankSyntaxTreeFormat.DEFAULT_CATEGORIES_TO_STRIP);
      // Test examples are read from CCGbank-style trees through the syntax-map reader; the boolean
      // flags are passed as literals and not driven by options.
      EntityLinkedCcgExampleFormat format = new EntityLinkedCcgExampleFormat(false, false,
          new CcgExampleFormat(syntaxTreeReader, false));

      List<EntityLinkedCcgExample> testExamples = format.parseFromFile(options
          .valueOf(ccgTestFile));
      System.out.println(testExamples.size() + " test examples");

      CcgbankEvalMapper mapper = new CcgbankEvalMapper(supertaggingParser, false,
          options.has(noEntityMentions));
      ParseCcg.CcgLossReducer reducer = new ParseCcg.CcgLossReducer();

      // Maps each test example through the evaluation mapper and combines the per-example losses
      // with the reducer, using whatever executor the map-reduce options configured.
      ParseCcg.CcgLoss loss = MapReduceConfiguration.getMapReduceExecutor().mapReduce(
          testExamples, mapper, reducer);

      System.out.println("TOTAL LOSS:");
      System.out.println(loss);
    } else if (options.has(testFile)) {
      List<CcgSemanticExample> testExamples = readTestFile(options.valueOf(testFile),
          options.has(goldEntityLinks));
      evaluateSemanticLoss(testExamples, supertaggingParser);
    } else if (options.has(ieTestFile)) {
      runIeEvaluation(options.valueOf(ieTestFile), ccgParser, semanticChartFilter, supertaggerModel,
          supertaggerThreshold, options.valueOf(maxParseTime), options.valueOf(maxChartSize),
          options.has(useKm2011Constraint));
    } else if (options.has(kbpTestFile)) {
      // KBP mode fails fast with IllegalStateException unless both companion files are named.
      Preconditions.checkState(options.has(kbpEntityFile));
      Preconditions.checkState(options.has(kbpOutput));

      runKbpFile(options.valueOf(kbpTestFile), options.valueOf(kbpEntityFile), ccgParser,
          semanticChartFilter, options.valueOf(beamSize), supertaggerModel, supertaggerThreshold,
          options.valueOf(kbpOutput), options.valueOf(mrMaxThreads), options.valueOf(maxParseTime),
          options.valueOf(maxChartSize), options.valueOf(maxSentenceLength),
          options.valueOf(minMentionScore), options.has(useNer));
    } else if (options.has(queryTestFile)) {
      List<CcgSemanticExample> testExamples = readQueryFile(options.valueOf(queryTestFile));
      evaluateSemanticLoss(testExamples, supertaggingParser);
    } else if (!options.has(runWeb)) {
      System.out.println("Starting interactive mode (Ctrl+C to quit):");
      // Each pass parses one sentence. EOFException, thrown when stdin ends, is the only way out
      // of the loop; any other exception is printed and the loop continues, so one bad input does
      // not end the session.
      while (true) {
        try {
          runInteractive(ccgParser, semanticChartFilter, options.valueOf(beamSize),
              options.valueOf(numParses), options.has(outputHtml), supertaggerModel,
              supertaggerThreshold, options.has(knowledgeOnDemand), options.has(webKbOnly));
        } catch (EOFException e) {
          break;
        } catch (Exception e) {
          System.out.println(e);
          e.printStackTrace(System.out);
        }
      }
    } else {
      try {
        // All non-option arguments are joined with single spaces into one input string, which
        // runWeb splits again on whitespace.
        runWeb(ccgParser, semanticChartFilter, options.valueOf(beamSize),
            options.valueOf(numParses), supertaggerModel,
            supertaggerThreshold, options.has(webKbOnly), Joiner.on(" ").join(options.nonOptionArguments()),
            System.out);
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
    }
  }

  /**
   * Reads one POS-tagged line, and one mention line unless knowledgeOnDemand is set, from the
   * shared stdin reader, then parses it and prints up to numParses parses. Throws EOFException
   * when the first read hits end of input.
   */
  private void runInteractive(MentionCcgParserInterface ccgParser, ChartCost semanticChartFilter,
      int beamSize, int numParses, boolean outputHtml, Supertagger supertagger,
      double supertaggerThreshold, boolean knowledgeOnDemand, boolean kodKbOnly) throws IOException, RemoteException {
    // Local copy so that adding the supertag cost for this sentence does not change what later
    // passes receive.
    ChartCost filter = semanticChartFilter;

    // Read input sentences interactively from the console prompt.
    System.out.println("Input POS-tagged Sentence:");
    // readLine returns null only at end of stream; turning that into EOFException is what lets
    // run's loop stop.
    String inputLine = stdinReader.readLine();
    if (inputLine == null) {
      throw new EOFException();
    }
    List<String> input = Lists.newArrayList(inputLine.split("\\s+"));

    List<String> sentenceToParse = Lists.newArrayList();
    List<String> posTags = Lists.newArrayList();
    // Splits the tokens into the two parallel output lists, which must start empty because they
    // are filled in place.
    ParseCcg.parsePosTaggedInput(input, sentenceToParse, posTags);

    List<TypedMention> typedMentions = null;

    if (knowledgeOnDemand) {
    	typedMentions = tagMentionsInSentenceUsingKod(sentenceToParse, posTags, kodKbOnly);
    } else {
      System.out.println("Input Mentions:");
      typedMentions = Lists.newArrayList();
      // Each whitespace-separated token on the second line is parsed as one TypedMention.
      for (String mentionString : stdinReader.readLine().split("\\s+")) {
        typedMentions.add(TypedMention.parseFrom(mentionString));
      }
    }
    System.out.println(typedMentions);

    // Starts with no supertags; if a supertagger is present, its multitag output replaces this
    // sentence and carries supertags whose probability passes the single threshold.
    SupertaggedSentence supertaggedSentence = ListSupertaggedSentence
        .createWithUnobservedSupertags(sentenceToParse, posTags);
    if (supertagger != null) {
      supertaggedSentence = supertagger.multitag(supertaggedSentence.getWordsAndPosTags(),
          supertaggerThreshold);
      System.out.println("Supertags: ");
      System.out.println(supertaggedSentence.getSupertags());
    }
    System.out.println("Parsing...");

    // No dependency parse is available for console input, so null is passed in that position.
    MentionTaggedSentence sentence = new MentionTaggedSentence(supertaggedSentence, null,
        typedMentions);

    // A supertag cost is added only when supertags exist, and it is summed with the incoming
    // filter rather than replacing it.
    if (sentence.getSupertags() != null) {
      filter = SumChartCost.create(new ChartCost[] { filter,
          new SupertagChartCost(sentence.getSupertags()) });
    }

    List<CcgParse> parses = null;
    // With a positive beam, beamSearch returns a ranked list. Otherwise parse returns one result,
    // which is wrapped in a list; the -1 and Integer.MAX_VALUE arguments are the time and
    // chart-size limits, matching the option defaults.
    if (beamSize > 0) {
      parses = ccgParser.beamSearch(sentence, beamSize, filter, new NullLogFunction());
    } else {
      parses = Lists.newArrayList(ccgParser.parse(sentence, true, filter, new NullLogFunction(), -1,
          Integer.MAX_VALUE, 1));
    }

    // Prints at most numParses results; with the default of 1, only the top parse is shown even
    // when the beam returns many.
    for (int i = 0; i < parses.size() && i < numParses; i++) {
      System.out.println("SYNTAX: " + parses.get(i));
      System.out.println("DEPS: " + parses.get(i).getAllDependencies());
      Expression lf = parses.get(i).getLogicalForm();

      if (lf != null) {
        System.out.println("WHOLE LF: " + lf.simplify());
      }

      List<CcgParse.SpannedExpression> logicalForms = parses.get(i).getSpannedLogicalForms(true);

      for (CcgParse.SpannedExpression logicalForm : logicalForms) {
        System.out.println("LF: " + logicalForm);
      }
    }
    // printHtml renders only the first parse, whatever numParses is.
    if (outputHtml) {
      printHtml(sentence, parses, System.out);
    }
    if (parses.size() == 0) {
      System.out.println("No parse.");
    }
  }
  
  /**
   * Single-shot version of the interactive path for one input string. Mentions always come from
   * the knowledge-on-demand querier, and the HTML goes to outputStream, while "No parse." still
   * goes to System.out.
   */
  public static void runWeb(MentionCcgParserInterface ccgParser, ChartCost semanticChartFilter,
      int beamSize, int numParses, Supertagger supertagger,
      double supertaggerThreshold, boolean kbOnly, String inputString, 
      PrintStream outputStream) throws IOException, RemoteException {
    ChartCost filter = semanticChartFilter;

    List<String> input = Lists.newArrayList(inputString.split("\\s+"));

    List<String> sentenceToParse = Lists.newArrayList();
    List<String> posTags = Lists.newArrayList();
    ParseCcg.parsePosTaggedInput(input, sentenceToParse, posTags);

    // kbOnly narrows the methods the querier consults when typing the noun phrases.
    List<TypedMention> typedMentions = tagMentionsInSentenceUsingKod(sentenceToParse, posTags, kbOnly);

    SupertaggedSentence taggedSentence = ListSupertaggedSentence
        .createWithUnobservedSupertags(sentenceToParse, posTags);
    if (supertagger != null) {
      taggedSentence = supertagger.multitag(taggedSentence.getWordsAndPosTags(),
          supertaggerThreshold);
    }

    MentionTaggedSentence sentence = new MentionTaggedSentence(taggedSentence, null,
        typedMentions);

    if (sentence.getSupertags() != null) {
      filter = SumChartCost.create(new ChartCost[] { filter,
          new SupertagChartCost(sentence.getSupertags()) });
    }

    List<CcgParse> parses = null;
    if (beamSize > 0) {
      parses = ccgParser.beamSearch(sentence, beamSize, filter, new NullLogFunction());
    } else {
      parses = Lists.newArrayList(ccgParser.parse(sentence, true, filter, new NullLogFunction(), -1,
          Integer.MAX_VALUE, 1));
    }
    printHtml(sentence, parses, outputStream);

    if (parses.size() == 0) {
      System.out.println("No parse.");
    }
  }

  /**
   * Finds base noun phrases with a dependency-parse filter, asks the querier for categories of
   * each phrase ending in a noun tag, and returns a mention for each phrase with at least one
   * category scored above 0.9 by the KI source. The list may be empty.
   */
  public static List<TypedMention> tagMentionsInSentenceUsingKod(List<String> words, List<String> posTags, boolean kbOnly) throws RemoteException {
    JSON0Querier querier = JSON0QuerierFactory.getJSON0Querier();
    // The two method lists differ only in OCMC, which is dropped when kbOnly is set.
    String methodsString = kbOnly ? "KI,CKB,UNMAP" : "KI,CKB,OCMC,UNMAP";

    Set<Mention> nps = DependencyParseConceptFilter.getBaseNps(words, posTags, false);
    System.out.println("nps: " + nps);

    List<TypedMention> mentions = Lists.newArrayList();
    for (Mention np : nps) {
      // Mention indices are 1-based with an inclusive end, the convention printHtml relies on with
      // subList(start - 1, end), so end - 1 is the 0-based position of the phrase's last token.
      // Phrases not ending in an NN* tag are skipped.
      if (!posTags.get(np.getEnd() - 1).startsWith("NN")) {
        continue;
      }

      // A wildcard predicate asks for every category the querier associates with the phrase
      // string.
      RTWValue predicate = KbManipulation.gpe("*");
      JSON0Prediction query = new JSON0Prediction(np.getArgumentString(), predicate);
      JSON0Result result = querier.getJSON0(query, methodsString, null);

      List<String> categories = Lists.newArrayList();
      List<List<String>> justifications = Lists.newArrayList();
      List<Double> categoryScores = Lists.newArrayList();
      for (JSON0Prediction item : result.predictions) {
        String category = item.getPredicate().asString();
        // A category's score comes only from a source whose agent is "KI"; the remaining agents
        // become its justifications. With no KI source, the score stays negative infinity and
        // fails the threshold below.
        double score = Double.NEGATIVE_INFINITY;
        List<String> justificationList = Lists.newArrayList();
        for (SourceProb justification : item.getSourceProbs()) {
          if (justification.getAgent().equals("KI")) {
            score = justification.getProb();
          } else {
            justificationList.add(justification.getAgent());
          }
        }

        // A fixed cutoff: for example, a KI probability of 0.95 keeps the category, and 0.9
        // exactly drops it. Kept names get a "concept:" prefix, and the three lists stay
        // index-aligned.
        if (score > 0.9) {
          categories.add("concept:" + category);
          justifications.add(justificationList);
          categoryScores.add(score);
        }
      }

      // Phrases with no surviving category yield no mention at all.
      if (categories.size() > 0) {
        mentions.add(new TypedMention(np.getArgumentString(), categories, Doubles
            .toArray(categoryScores), justifications, np.getStart(), np.getEnd()));
      }
    }
    return mentions;
  }

  /**
   * Writes an "HTML:" marker line, then one outer div with the sentence, a table of candidate
   * mentions and their categories sorted by score, and, only when there is a parse, the first
   * parse's logical form, entailed instances, tree and dependencies. The stream is flushed at the
   * end.
   */
  public static void printHtml(MentionTaggedSentence sentence, List<CcgParse> parses, PrintStream outputStream) {
    outputStream.println("HTML:");
    outputStream.println("<div class=\"outputDiv\">");
    outputStream.println("<div class=\"sentence\">");
    outputStream.println("<h3>Sentence</h3>");
    outputStream.println(sentence.toHtmlString());

    outputStream.println("<h4>Candidate Mentions</h4>");
    outputStream.println("<table>");
    List<String> words = sentence.getWords();
    for (TypedMention mention : sentence.getMentions()) {
      String mentionString = Joiner.on(" ").join(
          words.subList(mention.getStartIndex() - 1, mention.getEndIndex()));
      outputStream.println("<tr><td>");
      outputStream.println(mentionString);
      outputStream.println("</td><td>");
      // Reversing the value-sorted map lists the categories from highest score to lowest, assuming
      // sortByValue orders them ascending.
      Map<String, Double> sortedMentionCategories = MapUtils.reverse(MapUtils.sortByValue(mention
          .getCategoryScoreMap()));

      outputStream.println("<ul>");
      for (Map.Entry<String, Double> entry : sortedMentionCategories.entrySet()) {
        outputStream.println("<li>");
        outputStream.println("<span class=\"pred\">");
        outputStream.println(entry.getKey());
        outputStream.println("</span> ");

        outputStream.println("<span class=\"mentionScore\">");
        outputStream.println("(" + entry.getValue() + ")");
        outputStream.println("</span> ");

        outputStream.println("<span class=\"justifications\">");
        outputStream.println(Joiner.on(", ").join(mention.getJustifications(entry.getKey())));
        outputStream.println("</span> ");
        outputStream.println("</li>");
      }
      outputStream.println("</ul>");
      outputStream.println("</td></tr>\n");
    }
    outputStream.println("</table>");
    outputStream.println("</div>");
    if (parses.size() > 0) {
      // Only the highest-ranked parse is rendered; any further parses in the list are ignored
      // here.
      CcgParse parse = parses.get(0);

      // Print the logical form, if there is one.
      outputStream.println("<div class=\"lf\">");
      outputStream.println("<h4>Logical Form</h4>");
      Expression lf = parse.getLogicalForm();
      if (lf != null) {
        // The simplified form is colorized so that bound variables, predicates and mentions get
        // distinct HTML styling.
        outputStream.println("<p>" + colorizeExpression(lf.simplify()) + "</p>");
      } else {
        outputStream.println("<p>No logical form.</p><p>(There may be logical forms for "
            + "portions of the phrase. See the parse tree below.)</p>");
      }
      outputStream.println("</div>");
      
      // Report any category instances or relation instances entailed by the logical form.
      outputStream.println("<div class=\"extractions\">");
      outputStream.println("<h4>Entailed Instances</h4>");
      // The entailed instances are computed from the whole-sentence logical form, which may be
      // null when the parse has no complete form.
      Set<CcgParseUtils.MentionRelationInstance> relationInstances = CcgParseUtils.getEntailedRelationInstances(lf);
      if (relationInstances.size() > 0) {
        for (CcgParseUtils.MentionRelationInstance instance : relationInstances) {
          outputStream.println("<p><span class=\"pred\">" + instance.getRelationName() + "</span>(<span class=\"arg\">"
              + Joiner.on("</span>, <span class=\"arg\">").join(instance.getMentionArguments())
              + "</span>)</p>");
        }
      } else {
        outputStream.println("<p>No entailed category or relation instances.</p>");  
      }
      outputStream.println("</div>");

      // Print the CCG parse tree.
      outputStream.println("<div id=\"syntax\" class=\"hideLf\">");
      outputStream.println("<h4>Syntactic Tree</h4>");
      // The checkbox calls a toggleLf script that the embedding page must provide; this method
      // writes no script.
      outputStream.println("<p class=\"lfopt\"><input type=\"checkbox\" "
          + "id=\"showLf\" onclick=\"toggleLf()\"/>Show logical form derivation</p>");
      outputStream.println("<div class=\"treeDiv\">");

      outputStream.println(parse.toHtmlString());
      outputStream.println("</div>");
      outputStream.println("<p class=\"syntaxClear\"></p>");
      outputStream.println("</div>");

      // Print the syntactic dependencies in this parse.
      outputStream.println("<div class=\"dependencies\">");
      outputStream.println("<h4>Dependencies</h4>");
      outputStream.println("<table>");
      // Each row gives the head, its word index, the argument slot, the object and the object's
      // word index.
      for (DependencyStructure dep : parse.getAllDependencies()) {
        outputStream.println("<tr><td class=\"depHead\">" + dep.getHead() + "</td><td class=\"wordInd\">"
            + dep.getHeadWordIndex() + "</td><td class=\"argInd\">" + dep.getArgIndex()
            + "</td><td class=\"depObj\">" + dep.getObject() + "</td><td class=\"wordInd\">"
            + dep.getObjectWordIndex() + "</td></tr>");
      }
      outputStream.println("</table>");
      outputStream.println("</div>");
    }

    outputStream.println("</div>");
    outputStream.flush();
  }

  /**
   * For each example with at least one annotated span, takes the supertagging parser's single best
   * parse and scores two things. Span accuracy counts one trial per annotated span.
   * Relation-instance precision and recall are micro-averaged over all parsed sentences. Ratios
   * with a zero denominator print as NaN through double division.
   */
  public void evaluateSemanticLoss(Collection<CcgSemanticExample> testExamples,
      SupertaggingMentionCcgParser ccgParser) {
    int numCorrect = 0;
    int numExamples = 0;

    int numSentences = 0;
    int numParsed = 0;
    int instanceTp = 0;
    int instanceFp = 0;
    int instanceFn = 0;

    for (CcgSemanticExample example : testExamples) {
      // Examples without annotated logical forms are skipped entirely and count toward neither the
      // sentence totals nor the span totals.
      if (example.getLogicalForms().size() == 0) {
        continue;
      }
      numSentences++;

      // A null result means the sentence did not parse; an empty list then drives the "unparsed"
      // branches below.
      CcgParse bestParse = ccgParser.parse(example.getSentence());

      List<CcgParse> parses = Lists.newArrayList();
      if (bestParse != null) {
        parses.add(bestParse);
      }

      System.out.println(example.getSentence().getWords());
      System.out.println(example.getSentence().getPosTags());
      for (TypedMention mention : example.getSentence().getMentions()) {
        System.out.println("  " + mention);
      }
      List<Expression> expectedLfs = example.getLogicalForms();
      int[] spanStarts = example.getSpanStarts();
      int[] spanEnds = example.getSpanEnds();
      for (int i=0; i < expectedLfs.size(); i++) {
        System.out.println(" " + spanStarts[i] + "," + spanEnds[i] + " : " + expectedLfs.get(i));
      }

      // At most one parse exists here, so this prints the single best parse if there is one.
      int numToPrint = Math.min(parses.size(), 1);
      for (int i = 0; i < numToPrint; i++) {
        CcgParse parse = parses.get(i);
        System.out.println("SYNTAX: " + parse);
        System.out.println("HEADS: " + parse.getSemanticHeads());
        System.out.println("PROB: " + parse.getSubtreeProbability());
        System.out.println("DEPS: " + parse.getAllDependencies());

        for (CcgParse.SpannedExpression expression : parse.getSpannedLogicalForms(true)) {
          System.out.println(" " + expression);
          System.out.println(" " + CcgParseUtils.getEntailedRelationInstances(expression.getExpression()));
        }
        System.out.println("");
      }

      if (parses.size() > 0) {
        numParsed++;
      }

      // Compare the predicted logical form of each annotated span with the expected one.
      for (int i = 0; i < expectedLfs.size(); i++) {
        Expression expectedLf = expectedLfs.get(i);

        boolean isCorrect = false;
        if (parses.size() > 0) {
          bestParse = parses.get(0);
          // Span ends are stored exclusive, while this lookup takes an inclusive end, hence the -
          // 1; a query span of {0, 5} looks up tokens 0 through 4.
          CcgParse.SpannedExpression biggestExp = bestParse.getLogicalFormForSpan(spanStarts[i],
              spanEnds[i] - 1);

          if (biggestExp != null) {
            isCorrect = expressionIsCorrect(expectedLf, biggestExp.getExpression());
            System.out.println("RESULT LF: " + isCorrect + " "
                + biggestExp.getExpression().simplify());
          }
        }
        System.out.println("TRUE LF: " + (expectedLf == null ? "<none>" : expectedLf.simplify()));

        numCorrect += isCorrect ? 1 : 0;
        numExamples++;
      }

      // Instance scoring only runs for parsed sentences, so unparsed sentences add no false
      // negatives to the overall totals.
      if (parses.size() > 0) {
        bestParse = parses.get(0);
        // Evaluate the predicted relation predicates.
        Set<CcgParseUtils.MentionRelationInstance> entailedInstances = Sets.newHashSet();
        for (CcgParse.SpannedExpression expression : bestParse.getSpannedLogicalForms(true)) {
          entailedInstances.addAll(CcgParseUtils.getEntailedRelationInstances(expression.getExpression()));
        }
        System.out.println("ENTAILED INSTANCES: " + entailedInstances);

        Set<CcgParseUtils.MentionRelationInstance> goldInstances = Sets.newHashSet();
        for (Expression expectedLf : expectedLfs) {
          goldInstances.addAll(CcgParseUtils.getEntailedRelationInstances(expectedLf));
        }
        System.out.println("TRUE INSTANCES: " + goldInstances);

        // For example, entailed {A, B} and gold {B, C} give tp = 1, fp = 1 and fn = 1, so
        // precision and recall are both 0.5.
        Set<CcgParseUtils.MentionRelationInstance> intersection = Sets.newHashSet(entailedInstances);
        intersection.retainAll(goldInstances);
        int tp = intersection.size();
        int fp = entailedInstances.size() - intersection.size();
        int fn = goldInstances.size() - intersection.size();

        double precision = (double) tp / (tp + fp);
        double recall = (double) tp / (tp + fn);
        System.out.println("   Precision: " + precision + " Recall: " + recall);
        instanceTp += tp;
        instanceFp += fp;
        instanceFn += fn;
      }
    }

    // Accuracy is per span, not per sentence, while the parsed percentage is per counted sentence.
    double accuracy = (double) numCorrect / numExamples;
    double precision = (double) instanceTp / (instanceTp + instanceFp);
    double recall = (double) instanceTp / (instanceTp + instanceFn);
    double parsedPct = (double) numParsed / numSentences;

    System.out.println("Overall Accuracy: " + accuracy + " (" + numCorrect + "/" + numExamples
        + ")");
    System.out.println("Overall Precision (micro avg): " + precision);
    System.out.println("Overall Recall (micro avg): " + recall);
    System.out.println("% parsed: " + parsedPct + " (" + numParsed + " / " + numSentences + ")");
  }

  /**
   * A null expected form means the span should entail no relation instances. Otherwise both forms
   * are simplified, and a top-level universal quantifier on either side is expanded before the
   * functional-equality test; quantifiers nested deeper are left as they are.
   */
  private static boolean expressionIsCorrect(Expression expected, Expression actual) {
    if (expected == null) {
      return CcgParseUtils.getEntailedRelationInstances(actual).size() == 0;
    } else {
      Expression simplifiedExpected = expected.simplify();
      Expression simplifiedActual = actual.simplify();
      if (simplifiedExpected instanceof ForAllExpression) {
        simplifiedExpected = ((ForAllExpression) simplifiedExpected).expandQuantifier();
      }
      if (simplifiedActual instanceof ForAllExpression) {
        simplifiedActual = ((ForAllExpression) simplifiedActual).expandQuantifier();
      }

      return simplifiedExpected.functionallyEquals(simplifiedActual);
    }
  }

  /**
   * Each line holds a POS-tagged sentence and a lambda-calculus logical form separated by "###".
   * Each sentence becomes an example with no mentions and one span covering all tokens, from 0 to
   * the token count, with the end exclusive.
   */
  private static List<CcgSemanticExample> readQueryFile(String filename) {
    List<CcgSemanticExample> examples = Lists.newArrayList();

    ExpressionParser<Expression> parser = ExpressionParser.lambdaCalculus();
    for (String line : IoUtils.readLines(filename)) {
      String[] parts = line.split("###");
      List<String> input = Lists.newArrayList(parts[0].split("\\s+"));

      List<String> sentenceToParse = Lists.newArrayList();
      List<String> posTags = Lists.newArrayList();
      ParseCcg.parsePosTaggedInput(input, sentenceToParse, posTags);

      MentionTaggedSentence sentence = new MentionTaggedSentence(ListSupertaggedSentence
          .createWithUnobservedSupertags(sentenceToParse, posTags), null, Lists.newArrayList());

      List<Expression> expressions = Lists.newArrayList();
      expressions.add(parser.parseSingleExpression(parts[1]));
      int[] spanStarts = { 0 };
      int[] spanEnds = { sentenceToParse.size() };

      examples.add(new CcgSemanticExample(sentence, expressions, spanStarts, spanEnds));
    }
    return examples;
  }

  /**
   * Reads a block format in which a SENTENCE line opens a block. The block has a PARSE line,
   * entity lines between ENTITIES and INSTANCES, and PORTION and LF lines in matching order. Each
   * completed block that had a PARSE line becomes one example.
   */
  private static List<CcgSemanticExample> readTestFile(String filename, boolean useGoldEntityLinks) {
    String prevParse = null;
    List<String> prevEntityLines = Lists.newArrayList();
    List<String> portions = Lists.newArrayList();
    List<Expression> logicalForms = Lists.newArrayList();

    boolean inEntities = false;
    ExpressionParser<Expression> parser = ExpressionParser.lambdaCalculus();

    List<CcgSemanticExample> examples = Lists.newArrayList();
    for (String line : IoUtils.readLines(filename)) {
      // The prefix checks run in this order, so each line is handled by the first matching branch.
      // A new SENTENCE flushes the previous block, and blocks without a PARSE line are dropped.
      if (line.startsWith("SENTENCE")) {
        if (prevParse != null) {
          examples.add(buildExample(prevParse, prevEntityLines, portions, logicalForms,
              useGoldEntityLinks));
        }

        prevParse = null;
        prevEntityLines = Lists.newArrayList();
        portions = Lists.newArrayList();
        logicalForms = Lists.newArrayList();
      } else if (line.startsWith("PARSE:")) {
        // Keeps everything after the first colon, trimmed, as the serialized dependency parse.
        prevParse = line.substring(line.indexOf(":") + 1).trim();
      } else if (line.startsWith("ENTITIES")) {
        // The flag is not reset by SENTENCE; only an INSTANCES line clears it.
        inEntities = true;
      } else if (line.startsWith("INSTANCES")) {
        inEntities = false;
      } else if (line.startsWith("PORTION")) {
        // The portion text is kept untrimmed; getPortionSpan trims it when locating the span.
        String portion = line.substring(line.indexOf(":") + 1);
        portions.add(portion);
      } else if (line.startsWith("LF")) {
        String lfString = line.substring(line.indexOf(":") + 1);
        System.err.println(lfString);
        logicalForms.add(parser.parseSingleExpression(lfString));
      } else {
        // Lines not matching any prefix are kept only while inside an entities section and are
        // ignored otherwise.
        if (inEntities) {
          prevEntityLines.add(line);
        }
      }
    }
    // The final block has no following SENTENCE line, so it is flushed here.
    if (prevParse != null) {
      examples.add(buildExample(prevParse, prevEntityLines, portions, logicalForms,
          useGoldEntityLinks));
    }
    return examples;
  }

  /**
   * Turns one test block into an example: builds the sentence from the dependency-parse string,
   * types each entity line, locates each portion as a word span, and attaches the parse. With
   * useGoldEntityLinks set, it keeps only mentions whose concept name occurs among the logical
   * forms' constants.
   */
  private static CcgSemanticExample buildExample(String parse, List<String> entityLines,
      List<String> portions, List<Expression> logicalForms, boolean useGoldEntityLinks) {

    // Both free and bound constant names are collected, so a concept counts as referenced wherever
    // it appears in any logical form of the block.
    Set<String> possibleMentions = Sets.newHashSet();
    for (Expression logicalForm : logicalForms) {
      for (ConstantExpression constant : logicalForm.getFreeVariables()) {
        possibleMentions.add(constant.getName());
      }
      for (ConstantExpression constant : logicalForm.getBoundVariables()) {
        possibleMentions.add(constant.getName());
      }
    }

    // Portions and logical forms are paired by index, so their counts must match, or
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(portions.size() == logicalForms.size());
    Sentence sentence = new Sentence(parse, Lists.<Mention> newArrayList());
    // The words and tags exclude the root token, so the span indices computed below refer to this
    // root-free word list.
    List<String> words = Arrays.asList(sentence.getWordsNoRoot());
    List<String> pos = Arrays.asList(sentence.getPosNoRoot());

    List<TypedMention> mentions = Lists.newArrayList();
    for (String entityLine : entityLines) {
      entityLine = entityLine.trim();
      int tabInd = entityLine.indexOf("\t");
      // An entity line is a mention string, a tab and whitespace-separated type names; the line is
      // trimmed first, so leading whitespace does not shift the tab position.
      Mention mention = Mention.parseString(entityLine.substring(0, tabInd));
      String[] types = entityLine.substring(tabInd + 1).trim().split("\\s+");

      TypedMention typedMention = new TypedMention(mention.getConcept(), Sets.newHashSet(Arrays
          .asList(types)), mention.getStart(), mention.getEnd());
      if (useGoldEntityLinks) {
        if (possibleMentions.contains(mention.getConcept())) {
          System.err.println("possible mention: " + mention);
          mentions.add(typedMention);
        }
      } else {
        mentions.add(typedMention);
      }
    }

    int[] spanStarts = new int[portions.size()];
    int[] spanEnds = new int[portions.size()];
    int index = 0;
    for (String portion : portions) {
      Pair<Integer, Integer> span = getPortionSpan(portion, words);
      spanStarts[index] = span.getLeft();
      spanEnds[index] = span.getRight();
      index++;
    }

    MentionTaggedSentence taggedSentence = new MentionTaggedSentence(
        ListSupertaggedSentence.createWithUnobservedSupertags(words, pos),
        sentence.getDependencyParse(), mentions);

    return new CcgSemanticExample(taggedSentence, logicalForms, spanStarts, spanEnds);
  }

  /**
   * Finds the first occurrence of the trimmed portion in the space-joined sentence, then converts
   * the character offset to word indices. For words [the, big, dog, ran] and portion "dog ran",
   * the match starts at character 8, the prefix "the big " splits into 2 words, and the result is
   * (2, 4), with the end exclusive.
   */
  private static Pair<Integer, Integer> getPortionSpan(String portion, List<String> words) {
    String sentence = Joiner.on(" ").join(words).trim();
    int startCharInd = sentence.indexOf(portion.trim());
    int endCharInd = startCharInd + portion.trim().length();

    int startWordInd = 0;
    if (startCharInd != 0) {
      // String.split drops the trailing empty string produced by the final space, so the prefix
      // word count equals the number of words before the match.
      startWordInd = sentence.substring(0, startCharInd).split(" ").length;
    }
    // The end index adds the portion's word count, so a portion that starts or ends in the middle
    // of a word still spans whole word positions.
    int endWordInd = startWordInd + portion.trim().split(" ").length;

    System.err.println("PORTION: " + portion + " " + words);
    System.err.println("inds: " + startWordInd + " " + endWordInd);

    return Pair.of(startWordInd, endWordInd);
  }

  /**
   * Reads one weakly supervised example per line, supertags them with the single threshold, and
   * flattens them into sentences. It parses the sentences in parallel through the map-reduce
   * executor and prints one tab-separated line for each minimal spanned logical form that entails
   * a relation instance. Finally it reports how many sentences parsed and how many yielded at
   * least one such form.
   */
  private static void runIeEvaluation(String exampleFilename, MentionCcgParserInterface parser,
      ChartCost chartFilter, Supertagger supertagger, double multitagThreshold,
      long maxParseTimeSeconds, int maxChartSize, boolean useKm2011Constraint) {
    List<EntityLinkedWeakSupExample> weakSupExamples = Lists.newArrayList();
    for (String line : IoUtils.readLines(exampleFilename)) {
      EntityLinkedWeakSupExample example = EntityLinkedWeakSupExample.parseFrom(line);
      weakSupExamples.add(example);
    }

    weakSupExamples = TrainCcgWeakSup.supertagExamples(weakSupExamples, supertagger,
        multitagThreshold);

    List<EntityLinkedSentence> sentences = Lists.newArrayList();
    for (EntityLinkedWeakSupExample example : weakSupExamples) {
      sentences.addAll(example.getSentences());
    }

    // Seconds are converted to milliseconds for the mapper.
    IeParsingMapper mapper = new IeParsingMapper(parser, chartFilter, maxParseTimeSeconds * 1000,
        maxChartSize, useKm2011Constraint);
    MapReduceExecutor executor = MapReduceConfiguration.getMapReduceExecutor();
    List<IeParsingMapper.IeCcgOutput> outputs = executor.map(sentences, mapper);

    int numSentencesParsed = 0;
    int numSentencesExtractingRelation = 0;
    for (IeParsingMapper.IeCcgOutput output : outputs) {
      if (output.getPredictedParse() != null) {
        numSentencesParsed++;
        CcgParse parse = output.getPredictedParse().getParse();

        boolean extractsRelation = false;
        // Each minimal span with instances prints the probability of its subtree, the expression,
        // the spanned words and the full sentence.
        for (CcgParse.SpannedExpression expression : CcgParseUtils.getMinimalSpannedLogicalForms(parse)) {
          Set<CcgParseUtils.MentionRelationInstance> instances = CcgParseUtils
              .getEntailedRelationInstances(expression.getExpression());
          if (instances.size() != 0) {
            CcgParse spanningParse = parse.getParseForSpan(expression.getSpanStart(),
                expression.getSpanEnd());
            System.out.println(spanningParse.getSubtreeProbability() + "\t" + expression.getExpression()
                + "\t" + spanningParse.getSyntacticParse().getAllSpannedWords() + "\t" + parse.getSentenceWords());
            extractsRelation = true;
          }
        }
        
        // A sentence is counted once, however many of its spans extract relations.
        if (extractsRelation) {
          numSentencesExtractingRelation++;
        } 
      }
    }

    System.out.println("Parsed " + numSentencesParsed + " of " + sentences.size()
        + " total sentences");
    System.out.println("Extracted relations from " + numSentencesExtractingRelation + " sentences.");
  }

  /**
   * Streams paired lines from the document and entity files into a fixed thread pool and writes
   * each annotated document as "id   annotation". The bounded queue of futures keeps output lines
   * in input order while up to numThreads documents parse at once.
   */
  private static void runKbpFile(String filename, String entityFilename,
      MentionCcgParserInterface parser, ChartCost chartFilter, int beamSize,
      Supertagger supertagger, double supertaggerThreshold, String kbpOutputFile, int numThreads,
      long maxParseTimeSecs, int maxChartSize, int maxSentenceLength, double minMentionScore,
      boolean useNer) {
    Iterator<String> fileIter = FileLineIterable.fromFilename(filename).iterator();
    Iterator<String> entityFileIter = FileLineIterable.fromFilename(entityFilename).iterator();

    System.out.println("Parsing KBP documents...");
    KbpDocumentMapper mapper = new KbpDocumentMapper(parser, chartFilter, beamSize, supertagger,
        supertaggerThreshold, maxParseTimeSecs * 1000, maxChartSize, maxSentenceLength,
        minMentionScore, useNer);
    // The pool size comes from the map-reduce thread option; shutdownNow in finally stops the
    // workers even when writing or a task fails.
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    try {

      Queue<Future<KbpDocumentMapper.AnnotatedKbpDocument>> docsToWrite = new LinkedBlockingQueue<Future<KbpDocumentMapper.AnnotatedKbpDocument>>();
      // The initial fill submits up to MAX_KBP_WRITE_QUEUE_SIZE documents before anything is
      // written.
      fillDocumentQueue(fileIter, entityFileIter, docsToWrite, mapper, executor);

      Writer out = new BufferedWriter(new FileWriter(kbpOutputFile));
      while (!docsToWrite.isEmpty()) {
        // Taking the head of the queue and blocking on get writes documents in submission order,
        // even if later ones finish first.
        Future<KbpDocumentMapper.AnnotatedKbpDocument> docFuture = docsToWrite.poll();
        KbpDocumentMapper.AnnotatedKbpDocument doc = docFuture.get();

        out.write(doc.getDocumentId());
        out.write("   ");
        out.write(doc.getAnnotationString());
        out.write("\n");
        // Flushing after each document makes every output line reach the file as soon as it is
        // produced.
        out.flush();

        // Each written document frees one slot, so refilling here keeps the pool busy until the
        // input runs out and the queue drains.
        fillDocumentQueue(fileIter, entityFileIter, docsToWrite, mapper, executor);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    } finally {
      executor.shutdownNow();
    }
  }

  /**
   * Submits new documents until either input iterator runs out or the queue holds
   * MAX_KBP_WRITE_QUEUE_SIZE futures. A malformed pair is consumed without submitting anything,
   * and the loop moves on to the next pair.
   */
  private static void fillDocumentQueue(Iterator<String> stanfordXmlIter,
      Iterator<String> entityIter, Queue<Future<KbpDocumentMapper.AnnotatedKbpDocument>> queue,
      KbpDocumentMapper mapper, ExecutorService executor) {
    while (stanfordXmlIter.hasNext() && entityIter.hasNext()
        && queue.size() < MAX_KBP_WRITE_QUEUE_SIZE) {
      KbpDocumentMapper.UnprocessedKbpDocument doc = readNextDocument(stanfordXmlIter, entityIter);
      if (doc != null) {
        queue.add(executor.submit(new LocalMapReduceExecutor.MapBatch(doc, mapper)));
      }
    }
  }

  /**
   * Consumes exactly one line from each iterator and splits each at its first whitespace into an
   * id and the rest; "D1 payload" gives ["D1", "payload"]. Returns null if either line lacks a
   * remainder. The entity line's id is only printed, so the two files are paired purely by line
   * position.
   */
  public static KbpDocumentMapper.UnprocessedKbpDocument readNextDocument(Iterator<String> stanfordXmlIter,
      Iterator<String> entityIter) {
    String line = stanfordXmlIter.next();
    String[] parts = line.split("\\s", 2);

    String entityLine = entityIter.next();
    String[] entityParts = entityLine.split("\\s", 2);

    System.out.println(parts[0] + " " + entityParts[0] + " " + parts.length + " "
        + entityParts.length);
    if (parts.length == 2 && entityParts.length == 2) {
      return new KbpDocumentMapper.UnprocessedKbpDocument(parts[0], parts[1], entityParts[1]);
    } else {
      return null;
    }
  }

  /**
   * Returns a copy of the expression for HTML display. Each of the first nine bound variables is
   * renamed to a colored letter, from a in red to i in darkgoldenrod, and any bound variables past
   * the ninth keep their names. Free constants starting with "concept:" become predicate spans,
   * and those starting with a double quote become mention spans.
   */
  private static Expression colorizeExpression(Expression expression) {
    List<ConstantExpression> boundVariables = Lists.newArrayList(expression.getBoundVariables());
    List<ConstantExpression> freeVariables = Lists.newArrayList(expression.getFreeVariables());

    Expression result = expression;
    for (int i = 0; i < boundVariables.size() && i < VARIABLE_NAMES.length; i++) {
      ConstantExpression colorizedVar = new ConstantExpression("<span class=\"var\" "
          + "style=\"color: " + VARIABLE_COLORS[i] + "\">" + VARIABLE_NAMES[i] + "</span>");
      // Renaming goes through the expression's own renameVariable on the current result, so each
      // step builds on the renames made before it.
      result = result.renameVariable(boundVariables.get(i), colorizedVar);
    }

    for (int i = 0; i < freeVariables.size(); i++) {
      String varName = freeVariables.get(i).getName();

      ConstantExpression renamedPredicate = freeVariables.get(i); 
      if (varName.startsWith("concept:")) {
        renamedPredicate = new ConstantExpression("<span class=\"pred\">" + varName + "</span>");
      } else if (varName.startsWith("\"")) {
        renamedPredicate = new ConstantExpression("<span class=\"mention\">" + varName + "</span>");
      }

      // Free constants matching neither prefix are renamed to themselves, which leaves them
      // unchanged.
      result = result.renameVariable(freeVariables.get(i), renamedPredicate);
    }

    return result;
  }

  /**
   * Rebuilds the base parser's syntax distribution without relation-expressing binary moves,
   * meaning those with any semantic-dependency subject, unless the move's binary rule weight is
   * above 1.0. Zero-probability outcomes are dropped too. All other weights are copied unchanged.
   */
  private static MentionCcgParser pruneNounCompoundRules(MentionCcgParser parser) {
    DiscreteFactor syntaxFactor = parser.getBaseParser().getSyntaxDistribution();
    Tensor binaryRuleTensor = parser.getBaseParser().getBinaryRuleDistribution().getWeights();
    TableFactorBuilder newSyntaxFactor = new TableFactorBuilder(syntaxFactor.getVars(),
        SparseTensorBuilder.getFactory());
    // Copy all nonzero parse actions, except relation-expressing rules whose binary rule weight is at most 1.
    Iterator<DiscreteFactor.Outcome> syntaxMoveIter = syntaxFactor.outcomeIterator();
    while (syntaxMoveIter.hasNext()) {
      DiscreteFactor.Outcome outcome = syntaxMoveIter.next();
      Assignment assignment = outcome.getAssignment();
      if (outcome.getProbability() != 0.0) {
        // The third value of each syntax assignment is cast to a search move, so this relies on
        // the distribution's variable order.
        CcgSearchMove move = (CcgSearchMove) outcome.getAssignment().getValues().get(2);

        // Determine whether the move is a noun compound.
        boolean expressesRelation = false;
        CcgBinaryRule rule = move.getBinaryCombinator().getBinaryRule();
        if (rule != null) {
          String[] subjects = rule.getSubjects();
          for (int i = 0; i < subjects.length; i++) {
            String subject = subjects[i];
            if (CcgParseUtils.isSemanticDependency(subject)) {
              expressesRelation = true;
            }
          }
        }

        // Relation-expressing moves survive only with a rule weight strictly above 1.0. A weight
        // of 1.0 is pruned, while 2.5 is kept and logged as an allowed rule.
        if (expressesRelation && !(binaryRuleTensor.get(move.getBinaryCombinatorKeyNum()) > 1.0)) {
          continue;
        }
        newSyntaxFactor.setWeight(assignment, outcome.getProbability());
        if (expressesRelation) {
          System.out.println("allowed nc rule: " + assignment);
        }
      }
    }

    // The base lexicon is reused unchanged; only the syntax distribution is replaced.
    CcgParser newBaseParser = parser.getBaseParser().replaceSyntaxDistribution(
        newSyntaxFactor.build());
    return parser.replaceBaseParser(newBaseParser, parser.getBaseLexicon());
  }

  public static void main(String[] args) {
    // Hands the raw arguments to the inherited run(String[]), which processes the options declared
    // above.
    new TestCcg().run(args);
  }
}
