/*
 * Trains a location parser from command-line options and measures its test accuracy. Training and
 * test grounding data are loaded, a trainer is built and trained, and each test example is scored
 * by comparing the name of its single most likely grounding with the gold output name. One line is
 * printed per example, then the overall accuracy. Examples with no parse, or without exactly one
 * top assignment, count as wrong but stay in the denominator.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.log4j.Logger;

/**
 * Simple experiment which determines location groundings given a 
 * natural language description. Use this class as a main method.
 */
public class LocationParsingExperiment {
	private static Logger log = Logger.getLogger(LocationParsingExperiment.class);

	public static void main(String[] args) {
		OptionParser parser = new OptionParser();
    // The five valued options are marked required, so parsing fails if any is absent;
    // enablePerWordClusters is a bare flag whose presence alone is passed on.
    OptionSpec<String> trainingDataFile = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
    OptionSpec<String> testDataFile = parser.accepts("testData").withRequiredArg().ofType(String.class).required();
		OptionSpec<Integer> trainingIterations = parser.accepts("trainingIterations").withRequiredArg().ofType(Integer.class).required();
		OptionSpec<Integer> numCategoryClusters = parser.accepts("categoryClusters").withRequiredArg().ofType(Integer.class).required();
		OptionSpec<Integer> numRelationClusters = parser.accepts("relationClusters").withRequiredArg().ofType(Integer.class).required();
		parser.accepts("enablePerWordClusters");

		OptionSet options = parser.parse(args);

		GroundingData trainingData  = GroundingData.fromTextFileSLU(options.valueOf(trainingDataFile));
    GroundingData testData  = GroundingData.fromTextFileSLU(options.valueOf(testDataFile));

		System.out.println("...loaded dataset");
		
	  // The last three arguments are fixed; in the position order LocationParsingTest uses, 0.01
	  // is the step size and 0.1 the regularization.
	  LocationParserTrainer predictorTrainer = LocationParserTrainer.getTrainer(trainingData, options.valueOf(trainingIterations), 
	      options.valueOf(numCategoryClusters), options.valueOf(numRelationClusters), options.has("enablePerWordClusters"), false,
	      0.01, 0.1);
	  LocationParserTrainer.LocationParser locationParser = predictorTrainer.train(trainingData);
	  System.out.println(locationParser);

		int numCorrect = 0;
		// Every test example counts toward the total, so an empty test set gives 0/0, which is NaN
		// in the double division below.
		int total = testData.size();
		for (GroundingExample example : testData) {
			GroundedSemanticParse parse = locationParser.getBestPrediction(example.getInput()).getBestPrediction();
			if (parse != null) {
				List<Assignment> bestGroundings = parse.getGroundingDistribution().getMostLikelyAssignments(1);
				// Only a list of exactly one assignment counts as a prediction; an empty list goes
				// to the NO_PREDICTION branch.
				if (bestGroundings.size() == 1) {
					
					int correct = 0;
					// The cast assumes the grounding variable's values are strings.
					String predictedGroundingName = (String) bestGroundings.get(0).getOnlyValue();
					if (predictedGroundingName.equals(example.getOutput().name())) { 
					  numCorrect += 1;
					  correct = 1;
					}
					System.out.println(correct + " predicted: " + predictedGroundingName + " actual: " + example.getOutput().name() + " input: " + example.getInput());
				} else {
					System.out.println("0 NO_PREDICTION actual: " + example.getOutput().name() + " input: " + example.getInput());
				}
			} else {
				System.out.println("0 NO_PREDICTION actual: " + example.getOutput().name() + " input: " + example.getInput());
			}
		}
		// Casting before dividing avoids integer division, so 3 of 4 correct gives 0.75 instead of
		// 0.
		double accuracy = (double) numCorrect / total;
		
		System.out.println("Test accuracy: " + accuracy + "(" + numCorrect + " / " + total + ")");
		System.exit(0);
	}
}
