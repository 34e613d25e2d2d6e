package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.RTWValue;

/**  Batch-to-batch method for rescoring an entire predicate's worth of instances
 *   at a time.  May be inserted between a PredicateGenerator and a
 *   PredicateConsumer.
 */
public interface PredicateScorer
{
	public void initializeScorer();
	
	/**  Returns the instances of this predicate with their scores assigned. */
	public Iterable<Instance> scoreInstances(Iterable<Instance> instances, RTWValue predicate);
}
