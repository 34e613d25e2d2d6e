package edu.cmu.ml.rtw.users.matt.entityresolution.training;

import com.jayantkrish.jklol.models.LinearClassifierFactor;
import com.jayantkrish.jklol.models.loglinear.ConditionalLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.models.parametric.TensorSufficientStatistics;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.util.Assignment;

import java.util.ArrayList;
import java.util.List;

/**
 * oracle for the maximum conditional loglikelihood objective function.
 */
public class ConstrainedOutputLoglikelihoodOracle implements
		GradientOracle<LinearClassifierFactor, TensorTrainingExample> {
	
	private final ConditionalLogLinearFactor family;

	public ConstrainedOutputLoglikelihoodOracle(ConditionalLogLinearFactor family) {
		this.family = family;
	}
	
	public SufficientStatistics initializeGradient() {
		return family.getNewSufficientStatistics();
	}

	public LinearClassifierFactor instantiateModel(SufficientStatistics parameters) {
		return (LinearClassifierFactor) family.getModelFromParameters(parameters);
	}

	/**
	 * Adds to the gradient the observed features minus the expected features. The expectation runs
	 * only over the example's candidate assignments.
	 */
	public double accumulateGradient(SufficientStatistics gradient,
			SufficientStatistics currentModelParameters,
			LinearClassifierFactor model,
			TensorTrainingExample example,
			LogFunction log) {
		TensorSufficientStatistics parameters = (TensorSufficientStatistics) gradient;
		
		// Compute the sufficient statistics corresponding to the observed input data.
		log.startTimer("update_gradient/input_marginal");
		Tensor observed_counts = example.getObservedFeatures();
		log.stopTimer("update_gradient/input_marginal");
		
		// Compute the sufficient statistics according to the predicted output data.
		log.startTimer("update_gradient/output_marginal");
		List<Double> probabilities = new ArrayList<Double>();
		double marginal = 0.0;
		for (Assignment assignment : example.getPossibleAssignments()) {
			// Unnormalized, so the candidates' sum below acts as the partition function over just
			// these outcomes.
			double prob = model.getUnnormalizedProbability(assignment);
			marginal += prob;
			probabilities.add(prob);
		}
		log.stopTimer("update_gradient/output_marginal");
		// A zero or NaN sum would make the division and the log below undefined, so the example
		// adds nothing to the gradient.
		if (marginal == 0.0 || Double.isNaN(marginal)) {
			return 0.0;
		}
		
		log.startTimer("update_gradient/increment_gradient");
		// Gradient is the difference between the statistics for
		// the input and output distributions.
		parameters.increment(observed_counts, 1.0);
		for (int i = 0; i < example.getNumPossible(); i++) {
			Tensor features = example.getFeatureVector(i);
			// probabilities and feature vectors share the same index i because both follow the
			// candidate order.
			parameters.increment(features, -1.0 * probabilities.get(i) / marginal);
		}
		
		// Note that we expect this partition function to be non-zero.
		log.stopTimer("update_gradient/increment_gradient");
		// The observed candidate's log score minus the log of the candidate partition function.
		double observedLogScore =
				((TensorSufficientStatistics) currentModelParameters).get().innerProduct(observed_counts);
		return observedLogScore - Math.log(marginal);
	}
}
