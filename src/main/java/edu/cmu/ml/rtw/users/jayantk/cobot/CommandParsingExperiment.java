/*
 * Command-line experiment that loads a knowledge base and annotated commands, and labels each
 * command with the counts of its parse predicates. It holds out part of the data, trains a
 * CommandParserTrainer, and measures exact-match accuracy of the predicted counts. It then prints
 * the best semantic parse for each held-out command and the final accuracy.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.LossFunction;
import com.jayantkrish.jklol.evaluation.LossFunctions;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.evaluation.TestSetEvaluation;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;

import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.List;

import org.apache.log4j.Logger;

public class CommandParsingExperiment {

  private static Logger log = Logger.getLogger(CommandParsingExperiment.class);

  /**
   * Each predicate name is looked up in the KB schema and counted in a multiset, so repeated
   * predicates keep their multiplicity and must all be matched by a prediction.
   */
  public static List<Example<CommandString, ParseFeatures>> getTrainingData(FastKb kb, List<CommandString> commands) {
    List<Example<CommandString, ParseFeatures>> examples = Lists.newArrayList();
    for (CommandString command : commands) {
      Multiset<Type> relations = HashMultiset.create();
      for (String predicate : command.getParsePredicates()) {
        relations.add(kb.getSchema().getPredicateByName(predicate));
      }
      examples.add(Example.create(command, new ParseFeatures(relations)));
    }
    return examples;
  }

  public static CommandParserTrainer getParserTrainer(FastKb kb,
      TestSetEvaluation<CommandString, ParseFeatures> evaluation, int trainingDataPasses) {

    // With batch size 1, iterations equal passes times training examples; for example 5 passes
    // over 200 examples gives 1000 steps, using integer division.
    int semanticParserBeamSize = 100;
    int batchSize = 1;
    int numIterations = trainingDataPasses * evaluation.getTrainingData().size() / batchSize;
    StochasticGradientTrainer parserTrainer = StochasticGradientTrainer.createWithL2Regularization(
        numIterations, batchSize, 1.0, true, false, 0.5, new DefaultLogFunction());

    return new CommandParserTrainer(parserTrainer, kb, semanticParserBeamSize);
  }

  public static void main(String[] args) {
    // A wrong argument count prints usage and exits with status 0.
    if (args.length != 4) {
      System.out.println("Usage: ./src/scripts/invoke.pl CommandParsingExperiment <ontology file> <fast kb file> <command data> <number of iterations>");
      System.exit(0);
    }

    log.info("Loading KB");
    FastKb kb = FastKb.fromFiles(args[0], args[1], false);

    List<CommandString> commands = CommandString.fromCollection(IoUtil.LoadFile(args[2]));
    List<Example<CommandString, ParseFeatures>> trainingExamples = getTrainingData(kb, commands);

    TestSetEvaluation<CommandString, ParseFeatures> evaluation =
        TestSetEvaluation.createHoldOutEvaluation(trainingExamples, 0.1, 0.1);

    CommandParserTrainer predictorTrainer = getParserTrainer(kb, evaluation, Integer.parseInt(args[3]));
    List<LossFunction<CommandString, ParseFeatures>> losses = Lists.newArrayList();
    LossFunctions.Accuracy<CommandString, ParseFeatures> accuracy = LossFunctions.newAccuracy();
    losses.add(accuracy);
    // Must come before getSemanticParsePredictor, which throws IllegalStateException unless train
    // has already stored parameters.
    evaluation.evaluateLoss(predictorTrainer, losses);

    System.out.println("Test set parses:");
    Predictor<CommandString, SemanticParse> semanticParser = predictorTrainer.getSemanticParsePredictor();
    for (Example<CommandString, ParseFeatures> example : evaluation.getTestData()) {
      CommandString command = example.getInput();
      // The first call returns the prediction for the command, and the second extracts its
      // top-scoring parse.
      SemanticParse parse = semanticParser.getBestPrediction(command).getBestPrediction();

      System.out.println("Input Sentence: " + command.getTokens());
      System.out.println("Correct predicates: " + example.getOutput());
      System.out.println("Parse: " + parse);
      System.out.println("----");
    }

    // The accuracy object was filled in by evaluateLoss above.
    System.out.println("Test set accuracy: " + accuracy.getAccuracy());
    System.exit(0);
  }
}
