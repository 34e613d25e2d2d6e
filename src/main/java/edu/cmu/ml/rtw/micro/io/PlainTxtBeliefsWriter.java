/*
 * Writes the document text, then one line per category belief and one line per relation belief,
 * with each belief's " ::: " separators turned into tabs.
 */
package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.util.Properties;

import java.util.List;

/**
 * Outputs the document and the beliefs of a MicroReaderResult as plain text
 */
public class PlainTxtBeliefsWriter implements BeliefsWriter {
	boolean verbose;

	public void init(Properties p) {
		// The key is "PlainTxtBeliefsWriter.verbose"; its value is passed to every Belief.toString
		// call.
		verbose = p.getPropertyBooleanValue(PlainTxtBeliefsWriter.class.getSimpleName()+".verbose");
	}
	    
	public String writeBeliefs(MicroReaderResult mrr) {	    
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(mrr.doc.toString() + "\n");
			
			for (List<Belief> l : mrr.categoryBeliefs.values()) 
				for (Belief b : l) 
					sb.append(b.toString(verbose).replace(" ::: ", "\t")+"\n");
			
			for (List<Belief> l : mrr.relationBeliefs.values()) 
				for (Belief b : l) 
					sb.append(b.toString(verbose).replace(" ::: ", "\t")+"\n");

		} catch (Exception e) {
				// Any failure while rendering is rethrown unchecked, so no partial text is
				// returned.
				throw new RuntimeException(e); 
		}

		return sb.toString();
	}
}
