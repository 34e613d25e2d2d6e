/*
 * Chooses a Gaussian prior variance for a Mallet MaxEnt classifier by a multiplicative line search
 * over a random 75/25 train/validation split, then retrains on all labeled data with the winning
 * variance. train drives the search, each candidate is built by trainClassifier, and
 * accuracyEstimate scores it by the summed log-probability of the true labels on the validation
 * part. System.out and System.err are redirected to an in-memory buffer during training and
 * restored before returning.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.classify.Trial;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.types.Alphabet;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.util.Randoms;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class LineSearchTrainer {
	private static Logger log = Logger.getLogger(LineSearchTrainer.class);

	private int maxIterations = 50;
	private double startingPriorVariance = 1.0;
	private double initialStepSize = 2.0;
	private double stepRefinement = 2.0;
	private double smallestStepSize = 0.001;
	
	
	public MaxEnt train(InstanceList labeledInstances) {
		// The third fraction is 0.0, so only the first two lists, training and validation, are
		// used.
		InstanceList[] instanceLists = labeledInstances.split(new Randoms(),
				new double []{0.75, 0.25, 0.0});
		InstanceList training = instanceLists[0];
		InstanceList validation = instanceLists[1];
		
		// Discard everything printed to stdout/stderr during training
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bOut);
		PrintStream curOut = System.out;
		PrintStream curErr = System.err;
		System.setOut(ps);
		System.setErr(ps);
		
		double stepSize = initialStepSize;
		
		double bestPrior = startingPriorVariance;
		MaxEnt bestClassifier = trainClassifier(training, bestPrior);
		double bestAcc = accuracyEstimate(bestClassifier, validation);
		
		int numIterations = 0;
		
		// With step 2, refinement 2 and floor 0.001, the step can halve at most 11 times (2/2^11 ≈
		// 0.00098) before the loop ends, and maxIterations caps the rounds at 50 regardless.
		while (stepSize > smallestStepSize && numIterations < maxIterations) {
			// Try a smaller and a larger prior variance; shrink the step if neither helps
			
			MaxEnt leftClassifier = trainClassifier(training, bestPrior / stepSize);
			double leftAcc = accuracyEstimate(leftClassifier, validation);
			
			MaxEnt rightClassifier = trainClassifier(training, bestPrior * stepSize);
			double rightAcc = accuracyEstimate(rightClassifier, validation);
						
			// Ties favor the smaller variance because of >=, while the larger variance must
			// strictly improve. For example, from variance 1 with step 2 the candidates are 0.5
			// and 2.
			if (leftAcc >= bestAcc) {
				bestClassifier = leftClassifier;
				bestAcc = leftAcc;
				bestPrior = bestPrior / stepSize;
			} else if (rightAcc > bestAcc) {
				bestClassifier = rightClassifier;
				bestAcc = rightAcc;
				bestPrior = bestPrior * stepSize;
			} else {
				stepSize /= stepRefinement;
			}
			numIterations++;
		}
		
		// These metrics are only logged, since selection used the log-likelihood; precision and
		// recall are for the target label whose entry is 1.
		Trial bestTrial = new Trial(bestClassifier, instanceLists[1]);
		log.info("Best: Prior variance: " + bestPrior + " Accuracy: " + bestTrial.getAccuracy() +
				" Precision: " + bestTrial.getPrecision(labeledInstances.getTargetAlphabet().lookupIndex(1)) +
				" Recall: " + bestTrial.getRecall(labeledInstances.getTargetAlphabet().lookupIndex(1)));
				
		// The returned model is retrained on all labeled instances, so it is not the
		// bestClassifier that was scored.
		MaxEnt returnClassifier = trainClassifier(labeledInstances, bestPrior);
		
		System.setOut(curOut);
		System.setErr(curErr);
		ps.close();
		
		return returnClassifier;
	}

	/* Decide how good a classifier is: log-likelihood of the true labels */
	private double accuracyEstimate(MaxEnt classifier, InstanceList testInstances) {
		double loglikelihood = 0.0;
		// Sized for two labels, because getClassificationScores fills one score per label.
		double[] scores = {0.0, 0.0};
		Alphabet targetAlphabet = testInstances.getTargetAlphabet();
		for (Instance instance : testInstances) {
			classifier.getClassificationScores(instance, scores);
			// MaxEnt scores are probabilities, so each term is at most 0 and a better classifier
			// gives a total closer to zero.
			loglikelihood += Math.log(scores[targetAlphabet.lookupIndex(
					instance.getLabeling().getBestLabel().getEntry())]);
		}
		return loglikelihood;
	}
	
	private MaxEnt trainClassifier(InstanceList trainingInstances, double priorVariance) {
		MaxEntTrainer trainer = new MaxEntTrainer(priorVariance);
		MaxEnt classifier = null;
		// Mallet's own iteration limit reuses the search's maxIterations, 50 by default.
		int curMaxIterations = maxIterations;
		try {
			classifier = trainer.train(trainingInstances, curMaxIterations);
		} catch (OptimizationException e) {
			// If optimization fails, the classifier as trained so far is kept instead of aborting
			// the search.
			classifier = trainer.getClassifier();
		}
		return classifier;
	}
}
