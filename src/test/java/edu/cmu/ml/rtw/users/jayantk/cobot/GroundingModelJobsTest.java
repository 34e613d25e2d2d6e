/*
 * Runs each grounding experiment's main on small feature and data files, then checks the printed
 * output with patterns that often accept several predicted values. The location experiment is
 * expected to fail, and the test checks the stack trace it prints. Two tests skip the jobs
 * entirely: one builds a GroundedSemanticParse directly, and one builds the command training data
 * through CommandParsingExperiment.getTrainingData.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import static edu.cmu.ml.rtw.users.jayantk.Jobs.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;

import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.users.jayantk.Jobs;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The grounding experiments: each trains its factor graph on a few location descriptions and
 * prints a prediction for every test row. The command experiment parses commands with the KB's names.
 */
public class GroundingModelJobsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void simpleGroundingModelPredictsAPathPerTestRow() throws Exception {
    // The run's output comes back as a string. The pattern accepts near or past as the predicted
    // path, while the gold path must be near.
    String out = Jobs.runInJvm(SimpleGroundingModel.class, "--landmarkFeatures", data("cobot/landmarks.csv"),
        "--pathFeatures", data("cobot/paths.csv"), "--wordFeatures", data("cobot/words.csv"),
        "--trainingData", data("cobot/train4.txt"), "--testData", data("cobot/test4.txt"),
        "--categoryClusters", "2", "--relationClusters", "2", "--trainingIterations", "10");
    // Input words, gold path and predicted path of each test row.
    assertTrue(out, out.matches("(?s).*=to, \\d+=kitchen\\} \\{\\d+=near\\} \\{\\d+=(near|past)\\}.*"));
  }

  @Test
  public void simplerGroundingModelPredictsALandmarkPerTestRow() throws Exception {
    // This run uses only landmark and word features: there is no path feature file and no relation
    // cluster count.
    String out = Jobs.runInJvm(SimplerGroundingModel.class, "--landmarkFeatures", data("cobot/landmarks.csv"),
        "--wordFeatures", data("cobot/words.csv"), "--trainingData", data("cobot/train2.txt"),
        "--testData", data("cobot/test2.txt"), "--categoryClusters", "3", "--trainingIterations", "10");
    // The predicted landmark may be kitchen, lab or office, but the gold landmark must be lab.
    assertTrue(out, out.matches("(?s).*=computer\\} \\{\\d+=lab\\} \\{\\d+=(kitchen|lab|office)\\}.*"));
  }

  @Test
  public void adjNounGroundingModelGroundsEachPhrase() throws Exception {
    String out = Jobs.runInJvm(AdjNounGroundingModel.class, "--landmarkFeatures", data("cobot/landmarks.csv"),
        "--wordFeatures", data("cobot/wordsAdj.csv"), "--trainingData", data("cobot/trainAdj.txt"),
        "--testData", data("cobot/testAdj.txt"), "--categoryClusters", "2", "--trainingIterations", "5");
    // This is an exact substring, so any change in how phrases or groundings are printed breaks
    // the test.
    assertTrue(out, out.contains("{1=big} {}, {1=lab} {}]} {0=lab}"));
  }

  @Test
  public void simpleSetGroundingModelReportsAccuracy() throws Exception {
    // This model takes its candidates under --groundingFeatures instead of --landmarkFeatures,
    // read from the same landmarks file.
    String out = Jobs.runInJvm(SimpleSetGroundingModel.class, "--groundingFeatures", data("cobot/landmarks.csv"),
        "--wordFeatures", data("cobot/words.csv"), "--trainingData", data("cobot/trainSet.txt"),
        "--testData", data("cobot/testSet.txt"), "--categoryClusters", "2", "--trainingIterations", "10");
    // Any of three accuracy values passes, so the test checks only that an accuracy line is
    // printed in this form.
    assertTrue(out, out.matches("(?s).*accuracy: (0\\.0|0\\.5|1\\.0).*"));
  }

  @Test
  public void partitionFunctionIsTheTotalGroundingWeight() {
    // A single discrete variable with two values, lab and office.
    VariableNumMap grounding = VariableNumMap.singleton(0, "grounding",
        new DiscreteVariable("groundings", Arrays.asList("lab", "office")));
    TableFactorBuilder weights = new TableFactorBuilder(grounding);
    weights.setWeight(1.0, "lab");
    weights.setWeight(3.0, "office");
    RelationType category = RelationType.createWithNewAtomicType("cat-0", Arrays.asList(new AtomicType("location")));
    // Summing the weight of each grounding gives 1 + 3 = 4.
    assertEquals(4.0, new GroundedSemanticParse(category, weights.build()).getPartitionFunction(), 1e-9);
  }

  @Test
  public void locationParsingExperimentStopsWithTheGroundingFactorsOwnFailure() throws Exception {
    File data = tmp.newFile();
    // The same two lines serve as both training and test data. Each line is a run of word/tag
    // tokens, and the last token carries a +size:value feature.
    Files.write(data.toPath(), Arrays.asList("the/dt kitchen/nn+size:1.0", "the/dt big/jj lab/nn+size:2.0"));
    // ParametricGroundingFactor builds its GroundingFactor without a range factor.
    String out = UsersJobs.runInJvm(new File("."), 1, Collections.<String>emptyList(), LocationParsingExperiment.class,
        "--trainingData", data.getPath(), "--testData", data.getPath(), "--trainingIterations", "1",
        "--categoryClusters", "2", "--relationClusters", "2");
    // The test passes only if the output shows an IllegalArgumentException thrown from a
    // checkArgument call inside GroundingFactor.constructJointDistribution.
    assertTrue(out, out.matches("(?s).*IllegalArgumentException\\s+at [^\\n]*checkArgument[^\\n]*\\s+"
        + "at edu.cmu.ml.rtw.users.jayantk.cobot.GroundingFactor.constructJointDistribution.*"));
  }

  @Test
  public void commandParsingExperimentParsesTheHeldOutCommand() throws Exception {
    // The positional arguments are the ontology, the KB, the command file and the number 2, passed
    // exactly as given.
    String out = Jobs.runInJvm(CommandParsingExperiment.class, data("ontology.txt"), data("kb.txt"),
        data("cobot/commands.txt"), "2");
    // Every command names "new york" or "red sox"; the parse of the held-out one covers both words.
    assertTrue(out, out.matches("(?s).*Parse: \\(<N,concept:(city|sportsteam)> .*\\[(new, york|red, sox)\\]\\).*"));
    // Accuracy is exactly 1.0 only if the held-out command is parsed correctly.
    assertTrue(out, out.contains("Test set accuracy: 1.0"));
  }

  @Test
  public void commandTrainingDataHoldsTheParsePredicates() throws Exception {
    // Loads the same ontology and KB files that the command experiment uses.
    FastKb kb = FastKb.fromFiles(data("ontology.txt"), data("kb.txt"), false);
    // The command string has three fields separated by " ### ": the words joined by '|', one label
    // per word, and the predicate. getOutput of the first example holds that predicate.
    ParseFeatures gold = CommandParsingExperiment.getTrainingData(kb, CommandString.fromCollection(
        Arrays.asList("visit|new|york ### action|location|location ### concept:city"))).get(0).getOutput();
    assertEquals("[concept:city]", gold.toString());
  }
}
