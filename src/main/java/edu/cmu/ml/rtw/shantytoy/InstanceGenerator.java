package edu.cmu.ml.rtw.shantytoy;

/**  Parallel to PredicateGenerator but produces a single stream of Instances
 *   covering any number of predicates.
 */
public interface InstanceGenerator
{
	public void initializeGenerator();
	/**
	 * ShantyToy calls initializeGenerator once before this.
	 */
	public Iterable<Instance> generateInstances();
}
