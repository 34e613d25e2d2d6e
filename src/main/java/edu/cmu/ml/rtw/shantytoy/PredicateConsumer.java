package edu.cmu.ml.rtw.shantytoy;

import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

/**  Consumes the output from a Generator or Scorer one predicate at a time.
 */
public interface PredicateConsumer
{
	public void initializeConsumer(TinkerToyServices tts, Properties p);
	/**
	 * Called once per predicate, with the instances belonging to that predicate.
	 */
	public void consumeInstances(Iterable<Instance> instances, RTWValue predicate);
}
