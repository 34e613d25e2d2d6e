package edu.cmu.ml.rtw.micro.main;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.util.Properties;

import java.util.List;

public interface InstanceRecognizer {
	
	public void init(Properties p);
	
	/**
	 * Reads the given Documents and returns the results.
	 * 
	 * @param docs list of Documents to process
	 */
	public List<MicroReaderResult> read(List<Document> docs);
}
