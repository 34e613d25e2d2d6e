package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;

import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;

/**
 * Base class for dimensionality reductions. A subclass computes a transformation matrix and stores
 * it in transform, and the getters hand it out.
 */
public abstract class RepresentationTransform {
	
	// the stored/cached transformation matrix that can be applied to a vector of feature values (n X 1)
	//		to transform its space
	protected FlexCompRowMatrix transform = null;
	
	/**
	 * Required for all subclasses: perform the "transform" by manipulating/creating the
	 * protected "transformation" matrix.
	 * 
	 * @param desiredDimensions the desired numbers of "dimensions" to reduce the data down to.
	 * for certain methods, the dimensionality will be minimized up to a point (usage of all
	 * variance in the data) when this parameter has a value equal to the number of data points.
	 * @param expName the name to make sure the given data is associated with the experiment.
	 * @param targetSpace the name to make sure the given data is associated with a target space.
	 * @param iter the iteration count for the given data.
	 * @return the transformation matrix
	 */
	public abstract FlexCompRowMatrix reduceDataDimensionality(int desiredDimensions,
			String expName, Alphabet targetSpace, int iter);
	
	/**
	 * Returns the transformation matrix: if the protected
	 * FlexCompRowMatrix is null, the reduceDataDimensionality method must still be
	 * invoked.
	 */
	public FlexCompRowMatrix getTransformationMatrix() {
		// Until a subclass has set transform, both getters throw rather than returning null.
		if (transform == null)
			throw new IllegalStateException("[getTransformationMatrix] No transformation " +
					"matrix. Call reduceDataDimensionality() to generate a transformation matrix.");
		
		return transform;
	}

	/**
	 * Returns the transformation matrix: if the protected
	 * FlexCompRowMatrix is null, the reduceDataDimensionality method must still be
	 * invoked.
	 */
	public FlexCompRowMatrix getTransformationMatrix(int k) {
		if (transform == null)
			throw new IllegalStateException("[getTransformationMatrix] No transformation " +
					"matrix. Call reduceDataDimensionality() to generate a transformation matrix.");
		
		// Asking for at least as many dimensions as there are columns returns the whole matrix.
		// Example: a 100 x 20 matrix with k = 25 comes back unchanged.
		if (k >= transform.numColumns())
			return transform;
		
		// TODO: return a subset of the transformation matrix that involves only k representation
		//		dimensions, formed by taking the first k columns of "transform".
		return transform;
		
	}
}
