package edu.cmu.ml.rtw.shantytoy;

/**  Parallel to PredicateScorer but rescores a single stream of Instances
 *   covering any number of predicates.
 */
public interface InstanceScorer
{
	public void initializeScorer();
	/**
	 * ManyToOneScorer requires the returned output to fully consume its input.
	 */
	public Iterable<Instance> scoreInstances(Iterable<Instance> instances);
}
