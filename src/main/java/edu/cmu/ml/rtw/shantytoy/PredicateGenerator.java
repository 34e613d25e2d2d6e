package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.RTWValue;

/**  Generates the instances of a single predicate at a time.
 *   <p>
 *   Related interfaces:
 *   <ul>
 *     <li> InstanceGenerator
 *     <li> InstanceConsumer
 *     <li> InstanceScorer
 *     <li> PredicateGenerator
 *     <li> PredicateConsumer
 *     <li> PredicateScorer
 *   </ul>
 */
public interface PredicateGenerator
{
	public void initializeGenerator();
	
	/**
	 * Called once per predicate, possibly lazily while a caller walks the predicate list.
	 */
	public Iterable<Instance> generateInstances(RTWValue predicate);
}
