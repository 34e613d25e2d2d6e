package edu.cmu.ml.rtw.users.matt.entityresolution.training;

import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

import java.util.List;

/**
 * A TrainingExample (see TrainingExample) represented as a list of feature
 * vectors for jklol.
 */
public class TensorTrainingExample {
	
	// The feature vector of the given correct labeling.
	private final Tensor observed_features;
	
	// Collection of feature vectors for all possible labels.
	// One of these is assumed to be identical to observed_features.
	private final List<Tensor> feature_vectors;
	/**
	 * Parallel to feature_vectors: assignment i wraps feature vector i.
	 */
	private final List<Assignment> possible_assignments;
	
	public TensorTrainingExample(Tensor observed_features, List<Tensor> feature_vectors,
			List<Assignment> possible_assignments) {
		this.observed_features = observed_features;
		this.feature_vectors = feature_vectors;
		this.possible_assignments = possible_assignments;
	}
	
	public Tensor getObservedFeatures() {
		return observed_features;
	}
	
	public List<Assignment> getPossibleAssignments() {
		return possible_assignments;
	}
	
	/**
	 * Counts assignments, so feature_vectors must be at least this long.
	 */
	public int getNumPossible() {
		return possible_assignments.size();
	}
	
	public Tensor getFeatureVector(int i) {
		return feature_vectors.get(i);
	}
}
