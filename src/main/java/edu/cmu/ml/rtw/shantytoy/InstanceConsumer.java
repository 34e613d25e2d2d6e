package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

/**  Parallel to PredicateConsumer but consumes a single stream of Instance
 *   objects rather than a batch of Instances per predicate.
 */
public interface InstanceConsumer
{
	public void initializeConsumer(TinkerToyServices tts, Properties p);
	/**
	 * Receives the whole stream in one call, after initializeConsumer.
	 */
	public void consumeInstances(Iterable<Instance> instances);
}
