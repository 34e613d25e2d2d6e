// Stand-in for the jklol library class of the same name (not on any registry): readSyntaxMap, and a main
// that trains a syntactic CCG parser from CCGbank trees (the parser SemparseTrainerTinkerToy reads).
package com.jayantkrish.jklol.ccg.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import com.jayantkrish.jklol.ccg.CcgBinaryRule;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgUnaryRule;
import com.jayantkrish.jklol.ccg.DefaultCcgFeatureFactory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.ParametricCcgParser;
import com.jayantkrish.jklol.ccg.chart.SyntacticChartCost;
import com.jayantkrish.jklol.ccg.data.CcgExampleFormat;
import com.jayantkrish.jklol.ccg.data.CcgbankSyntaxTreeFormat;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.NullLogFunction;
import com.jayantkrish.jklol.util.IoUtils;

public class TrainCcg {
  /** Reads lines "ccgbankCategory headedCategory" (whitespace-separated) into a map. */
  public static Map<String, String> readSyntaxMap(String filename) {
    Map<String, String> map = new HashMap<String, String>();
    for (String line : IoUtils.readLines(filename)) {
      String[] parts = line.trim().split("\\s+");
      if (parts.length >= 2) { map.put(parts[0], parts[1]); }
    }
    return map;
  }

  /**
   * Trains a CcgParser over {@code --lexicon} and {@code --rules} from the CCGbank trees of
   * {@code --trainingData} (categories mapped by {@code --syntaxMap}) with the perceptron: where the
   * best parse's tree differs from the tree, the features of the parse agreeing with the tree gain
   * and those of the best parse lose. Serializes the parser to {@code --output}.
   */
  public static void main(String[] args) {
    new AbstractCli(AbstractCli.CommonOptions.PARAMETRIC_CCG_PARSER) {
      private OptionSpec<String> trainingData;
      private OptionSpec<String> syntaxMap;
      private OptionSpec<String> output;
      private OptionSpec<Integer> iterations;

      public void initializeOptions(OptionParser parser) {
        trainingData = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
        syntaxMap = parser.accepts("syntaxMap").withRequiredArg().ofType(String.class).required();
        output = parser.accepts("output").withRequiredArg().ofType(String.class).required();
        iterations = parser.accepts("iterations").withRequiredArg().ofType(Integer.class).defaultsTo(5);
      }

      public void run(OptionSet options) {
        List<CcgExample> examples = new CcgExampleFormat(new CcgbankSyntaxTreeFormat(readSyntaxMap(
            options.valueOf(syntaxMap)), CcgbankSyntaxTreeFormat.DEFAULT_CATEGORIES_TO_STRIP), true)
            .parseFromFile(options.valueOf(trainingData));
        List<CcgBinaryRule> binaryRules = new ArrayList<CcgBinaryRule>();
        List<CcgUnaryRule> unaryRules = new ArrayList<CcgUnaryRule>();
        CcgBinaryRule.parseBinaryAndUnaryRules(options.has(ccgRules) ? IoUtils.readLines(options.valueOf(ccgRules))
            : Collections.<String>emptyList(), binaryRules, unaryRules);
        ParametricCcgParser family = ParametricCcgParser.parseFromLexicon(
            LexiconEntry.parseLexiconEntries(IoUtils.readLines(options.valueOf(ccgLexicon))), binaryRules, unaryRules,
            new DefaultCcgFeatureFactory(), CcgExample.getPosTagVocabulary(examples), true, null, false, true);
        SufficientStatistics parameters = family.getNewSufficientStatistics();
        System.out.println("Training on " + examples.size() + " examples");
        for (int i = 0; i < options.valueOf(iterations); i++) {
          int errors = 0;
          for (CcgExample example : examples) {
            CcgParser parser = family.getModelFromParameters(parameters);
            CcgParse predicted = parser.parse(example.getSentence(), null, new NullLogFunction(), -1, Integer.MAX_VALUE, 1);
            CcgParse gold = parser.parse(example.getSentence(), SyntacticChartCost.createAgreementCost(
                example.getSyntacticParse()), new NullLogFunction(), -1, Integer.MAX_VALUE, 1);
            if (gold != null && (predicted == null
                || !predicted.getSyntacticParse().toString().equals(gold.getSyntacticParse().toString()))) {
              errors++;
              increment(family, parameters, gold, 1.0);
              if (predicted != null) { increment(family, parameters, predicted, -1.0); }
            }
          }
          System.out.println("iteration " + i + ": " + errors + " examples mis-parsed");
        }
        IoUtils.serializeObjectToFile(family.getModelFromParameters(parameters), options.valueOf(output));
      }
    }.run(args);
  }

  private static void increment(ParametricCcgParser family, SufficientStatistics parameters, CcgParse parse, double count) {
    List<String> posTags = parse.getSentencePosTags();
    SufficientStatistics gradient = family.getNewSufficientStatistics();
    family.incrementDependencySufficientStatistics(gradient, parameters, posTags, parse.getAllDependencies(), count);
    family.incrementSyntaxSufficientStatistics(gradient, parameters, parse, posTags, count);
    family.incrementRootSyntaxSufficientStatistics(gradient, parameters, parse.getHeadedSyntacticCategory(),
        parse.getSemanticHeads(), posTags, count);
    parameters.increment(gradient, 1.0);
  }
}
