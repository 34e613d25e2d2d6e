// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cli;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import com.google.common.collect.Sets;
import com.jayantkrish.jklol.parallel.LocalMapReduceExecutor;
import com.jayantkrish.jklol.parallel.MapReduceConfiguration;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.GradientOptimizer;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;

/**
 * Base of command-line programs: subclasses declare their options in initializeOptions and do
 * their work in run(OptionSet). The common option groups each subclass asks for are added too.
 */
public abstract class AbstractCli {
  /** Groups of options shared by several programs. */
  public enum CommonOptions { STOCHASTIC_GRADIENT, MAP_REDUCE, PARAMETRIC_CCG_PARSER }

  private final Set<CommonOptions> opts;

  protected OptionSpec<Void> helpOpt;
  // STOCHASTIC_GRADIENT
  protected OptionSpec<Integer> sgdIterations;
  protected OptionSpec<Integer> sgdBatchSize;
  protected OptionSpec<Double> sgdInitialStep;
  protected OptionSpec<Void> sgdNoDecayStepSize;
  protected OptionSpec<Void> sgdAverageParameters;
  protected OptionSpec<Double> sgdL2;
  protected OptionSpec<Double> sgdL2Frequency;
  protected OptionSpec<Integer> sgdLogInterval;
  // MAP_REDUCE
  protected OptionSpec<Integer> mrMaxThreads;
  protected OptionSpec<Integer> mrMaxBatchesPerThread;
  // PARAMETRIC_CCG_PARSER
  protected OptionSpec<String> ccgLexicon;
  protected OptionSpec<String> ccgRules;

  protected OptionSet parsedOptions;

  public AbstractCli(CommonOptions... opts) { this.opts = Sets.newHashSet(opts); }

  /** Declares the program's own options. */
  public abstract void initializeOptions(OptionParser parser);

  /** Runs the program with the parsed options. */
  public abstract void run(OptionSet options);

  /** Parses the arguments (printing usage on --help or an error), applies the common options and runs. */
  public void run(String[] args) {
    OptionParser parser = new OptionParser();
    helpOpt = parser.acceptsAll(Arrays.asList("help", "h"), "Print this help message.").forHelp();
    initializeCommonOptions(parser);
    initializeOptions(parser);
    try {
      parsedOptions = parser.parse(args);
    } catch (OptionException e) {
      System.err.println(e.getMessage());
      printHelp(parser);
      System.exit(1);
      return;
    }
    if (parsedOptions.has(helpOpt)) {
      printHelp(parser);
      return;
    }
    processCommonOptions(parsedOptions);
    run(parsedOptions);
  }

  private static void printHelp(OptionParser parser) {
    try {
      parser.printHelpOn(System.err);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void initializeCommonOptions(OptionParser parser) {
    if (opts.contains(CommonOptions.STOCHASTIC_GRADIENT)) {
      sgdIterations = parser.accepts("iterations", "Number of gradient steps.").withRequiredArg().ofType(Integer.class).defaultsTo(10);
      sgdBatchSize = parser.accepts("batchSize", "Examples per gradient step.").withRequiredArg().ofType(Integer.class).defaultsTo(1);
      sgdInitialStep = parser.accepts("initialStepSize", "Initial step size.").withRequiredArg().ofType(Double.class).defaultsTo(1.0);
      sgdNoDecayStepSize = parser.accepts("noDecayStepSize", "Keep the step size constant.");
      sgdAverageParameters = parser.accepts("averageParameters", "Return the average of the parameters over all steps.");
      sgdL2 = parser.accepts("l2Regularization", "L2 penalty.").withRequiredArg().ofType(Double.class).defaultsTo(0.1);
      sgdL2Frequency = parser.accepts("l2RegularizationFrequency", "Fraction of steps that apply the L2 penalty.")
          .withRequiredArg().ofType(Double.class).defaultsTo(1.0);
      sgdLogInterval = parser.accepts("logInterval", "Steps between log messages.").withRequiredArg().ofType(Integer.class).defaultsTo(1);
    }
    if (opts.contains(CommonOptions.MAP_REDUCE)) {
      mrMaxThreads = parser.accepts("mrMaxThreads", "Maximum number of worker threads.").withRequiredArg()
          .ofType(Integer.class).defaultsTo(Runtime.getRuntime().availableProcessors());
      mrMaxBatchesPerThread = parser.accepts("mrMaxBatchesPerThread", "Batches of work per thread.").withRequiredArg()
          .ofType(Integer.class).defaultsTo(20);
    }
    if (opts.contains(CommonOptions.PARAMETRIC_CCG_PARSER)) {
      ccgLexicon = parser.accepts("lexicon", "CCG lexicon file.").withRequiredArg().ofType(String.class).required();
      ccgRules = parser.accepts("rules", "CCG binary and unary rules file.").withRequiredArg().ofType(String.class);
    }
  }

  private void processCommonOptions(OptionSet options) {
    if (opts.contains(CommonOptions.MAP_REDUCE)) {
      MapReduceConfiguration.setMapReduceExecutor(new LocalMapReduceExecutor(options.valueOf(mrMaxThreads),
          options.valueOf(mrMaxBatchesPerThread)));
    }
  }

  /** A gradient optimizer configured by the STOCHASTIC_GRADIENT options; iterations are passes over the data. */
  protected GradientOptimizer createGradientOptimizer(int numExamples) {
    int batchSize = parsedOptions.valueOf(sgdBatchSize);
    long iterations = (long) Math.ceil(parsedOptions.valueOf(sgdIterations) * numExamples / (double) batchSize);
    return StochasticGradientTrainer.createWithStochasticL2Regularization(iterations, batchSize,
        parsedOptions.valueOf(sgdInitialStep), !parsedOptions.has(sgdNoDecayStepSize),
        parsedOptions.has(sgdAverageParameters), parsedOptions.valueOf(sgdL2), parsedOptions.valueOf(sgdL2Frequency),
        new DefaultLogFunction(parsedOptions.valueOf(sgdLogInterval), false));
  }
}
