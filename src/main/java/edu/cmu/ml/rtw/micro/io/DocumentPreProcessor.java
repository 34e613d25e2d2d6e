/*
 * Turns one input string into a Document; init supplies configuration first.
 */
package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.util.Properties;

public interface DocumentPreProcessor {
	public void init(Properties p);
	
	public Document preProcess(String doc);
}
