package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.Set;

/**
 * This abstract class represents an optimization function which is used to rank
 * subsets of {@link Prediction Predictions}s from the set of all such 
 * predictions available; see, for example, {@link MutexReasoning}.
 * @see Average
 * @see AverageSmooth
 * @see GlobalWeightedAverage
 */
public abstract class OptimizationFunction {
	/**
	 * Shared tuning value read by subclasses; NaN means no value was supplied.
	 */
	protected double parameter;

	public OptimizationFunction() {
		parameter = Double.NaN;
	}
	
	public OptimizationFunction(double parameter) {
		this.parameter = parameter;
	}
	
	/**
	 * The returned ScoreSet holds the same set instance that was scored.
	 */
	public ScoreSet evaluate(Set<Prediction<String>> canidateSet) {
		return new ScoreSet(evaluate4score(canidateSet), canidateSet);
	}

	/**
	 * Takes a set of predictions and assigns it a value through some scoring function
	 * @param a set of predictions
	 * @return a score
	 */
	public abstract double evaluate4score(Set<Prediction<String>> canidateSet);

	public String toString() {
		return "This is an optimization function. Its input is a set of " +
				"predictions with posterior probabilities and its output is a " +
				"score based upon these posteriors.";
	}

	/**
	 * Computes the average of the posteriors for a set of predictions
	 */
	public static class Average extends OptimizationFunction {

		/**
		 * The argument is ignored. Parameter stays NaN because the no-argument super constructor
		 * runs.
		 */
		public Average(double discard) {
		}

		/**
		 * Computes the average of the posteriors for a set of predictions
		 */
		public double evaluate4score(Set<Prediction<String>> canidateSet) {
			double avg = 0d;
			double numLookedAt = 0d;
			for (Prediction<String> pred : canidateSet) {
				avg += pred.posterior;
				numLookedAt++;
			}
			// An empty set gives 0/0, which is NaN.
			return avg/numLookedAt;
		}

		public String toString() {
			return "The average of the posteriors for a set of predictions.";
		}

	}

	/**
	 * Computes the average of the posteriors for a:=set of predictions with a smoothing factor that
	 * divides the finial result such that a "penalty" is given to large numbers of predictions 
	 * and/or incentive is given to smaller number of useful predictions
	 */
	public static class AverageSmooth extends OptimizationFunction {
		public AverageSmooth(double smooth) {
			super(smooth);
		}

		/**
		 * Computes the average of the posteriors for a set of predictions; penalizes large #s
		 */
		public double evaluate4score(Set<Prediction<String>> canidateSet) {
			double avg = 0d;
			double numLookedAt = 0d;
			for (Prediction<String> pred : canidateSet) {
				avg += pred.posterior;
				numLookedAt++;
			}

			// Example: posteriors 0.9 and 0.7 with smooth 1 give 1.6/3 ≈ 0.533 instead of the
			// plain 0.8. An empty set gives 0 for a nonzero smooth and NaN for zero.
			return avg/(numLookedAt+parameter);
		}

		public String toString() {
			return "optimization function: sum(posteriors) / (|posteriors|+smooth=" + parameter + ")";
		}

	}

	/**
	 * Computes the average of canidate's posteriors multiplied by the canidates number. This method
	 * incentivizes large canidate sets while still considering the average
	 */
	public static class GlobalWeightedAverage extends OptimizationFunction {

		public GlobalWeightedAverage(double optiParam) {
			super(optiParam);
		}

		/**
		 * Computes the average of the posteriors for a set of predictions; incentivizes large #s
		 */
		public double evaluate4score(Set<Prediction<String>> canidateSet){
			double average = 0d;
			double numCanidates = canidateSet.size();

			for (Prediction<String> pred : canidateSet) {
				average += pred.posterior;
			}
			// Dividing and then multiplying by the size leaves the posterior sum times parameter.
			// For example, 0.9 and 0.7 with parameter 2 give 3.2. An empty set yields NaN.
			average /= numCanidates;
			average *= numCanidates*parameter;
			return average;
		}

		public String toString() {
			return "computes average(canidate's posteriors) * (number of canidates * param=\t" + parameter + ")";
		}
	}	
}
