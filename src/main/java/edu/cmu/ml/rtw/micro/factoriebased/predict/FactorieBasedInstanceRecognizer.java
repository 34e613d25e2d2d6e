/*
 * Adapts the static MicroNell entry points to the InstanceRecognizer interface: init forwards the
 * properties to MicroNell.init, and read passes the document list to MicroNell.readDocuments and
 * returns its results unchanged.
 */
package edu.cmu.ml.rtw.micro.factoriebased.predict;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.main.InstanceRecognizer;
import edu.cmu.ml.rtw.micro.main.MicroNell;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.util.Properties;

import java.util.List;

public class FactorieBasedInstanceRecognizer implements InstanceRecognizer {

	public FactorieBasedInstanceRecognizer() {};

	public void init(Properties props) {
		MicroNell.init(props);
	}

	public List<MicroReaderResult> read(List<Document> docs) {
		return MicroNell.readDocuments(docs);
	}

}
