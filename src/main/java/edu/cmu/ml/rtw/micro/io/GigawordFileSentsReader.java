package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.util.GigawordFileProcessor;

import org.apache.log4j.Logger;

/**
 * input is the name of a gigaword corpus file; the text of its first document
 * is split into sentences
 */
public class GigawordFileSentsReader extends OpenNLPMaltPreProcessor {
	Logger log = Logger.getLogger(GigawordFileSentsReader.class);
	PlainTxtSentsReader ptsr = new PlainTxtSentsReader(); // do the actual sentence extraction we trust to somebody else

	@Override
	public Document getDocument(String doc) {
		GigawordFileProcessor gfp = new GigawordFileProcessor();
		// The argument is a file path, not document text.
		gfp.init(doc); // treat input param as filename
		// Only the first document in the file is read; a file with no document yields null.
		GigawordFileProcessor.GigawordDoc d = gfp.getNextDoc();
		gfp.close();
		if (d != null) { // assume one doc per file
			log.debug("doc id: " + d.getId());
		  return ptsr.getDocument(d.getText());
		} else
			return null;
	}

	public static void main(String[] args) throws Exception {
		OpenNLPMaltPreProcessor.main(args, new GigawordFileSentsReader());
	}
}
