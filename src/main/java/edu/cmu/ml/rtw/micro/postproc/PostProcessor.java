/*
 * Contract for a post-processing step: init receives properties and an NLP processor, and
 * postProcess then works on a reader result.
 */
package edu.cmu.ml.rtw.micro.postproc;

import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.Properties;

public interface PostProcessor {
	public void postProcess(MicroReaderResult result);
	public void init(Properties props, OpenNLPProcessor nlp);
}
