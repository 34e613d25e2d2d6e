package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.util.Properties;

/**
 * Creates a Document object from a line from a file containing one document (and its annotations) 
 * per line (in the Stanford XML format provided in the input).
 */
public class StanfordXMLDocReader implements DocumentPreProcessor {

	@Override
	public void init(Properties p) {
		// Do nothing.
	}
	
	public Document preProcess(String docStr) {
		Document doc = null;
		try {
			doc = Document.fromStanfordXMLString(docStr, "\t", true);
		} catch (Exception e) {
			System.err.println("Error pre-processing doc: " + docStr);
			e.printStackTrace();
		}
		return doc;
	}	
	
}
