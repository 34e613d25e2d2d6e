/*
 * Draws a random sample of concept entities for evaluation. Every instance of the
 * "everypromotedthing" concept category is gathered into a list, the list is shuffled, and the
 * first 100 entries are logged along with their referring tokens. That sample is then serialized
 * as an ArrayList of Strings to eval_concepts.list. The run happens through TinkerToyServices, so
 * Theo must be set up before any KB query is made.
 */
package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class GeneratePredicateData implements TinkerToy {


	private static Logger log = Logger.getLogger(GeneratePredicateData.class);

	private Properties properties;

	TheoKB theoKB = new TheoKB();


	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		// Theo has to be initialized and given the services before the iterator below reads the
		// KB.
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);
		
		log.debug("Running NpParser.");
	
		int numSamples=100;
		String outFilename="eval_concepts.list";

		Iterator<RTWValue> conceptIterator= KbUtility.getCategoryInstanceIterator(KbManipulation.getValue("conceptCategory","everypromotedthing").needScalar(), true,false,true);

		List<String> concepts= new ArrayList<String>();
		
		int count=0;
		while(conceptIterator.hasNext()) {
			concepts.add(conceptIterator.next().asString());
			// The check runs before count is incremented, so progress is logged at 0, 10000, 20000
			// and so on.
			if (count % 10000==0){
				log.info(count);
			}
			count=count+1;
		}
		
		// Shuffling makes the first numSamples entries a uniform random sample. This requires at
		// least numSamples concepts, or get(i) throws.
		Collections.shuffle(concepts);
		
		for (int i=0;i<numSamples;i++) {
			log.info(i + ". "+concepts.get(i)+" "+KbUtility.valueAsList(KbManipulation.getValue("referredToByToken",concepts.get(i))));
		}
		
		ObjectOutputStream outputStream;
		
		outputStream =  new ObjectOutputStream(new FileOutputStream(outFilename));
		
		try {
			// subList is a view of the shuffled list, so it is copied into an ArrayList to get a
			// serializable standalone list.
			outputStream.writeObject(new ArrayList<String>(concepts.subList(0,numSamples)));
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}finally {
			outputStream.close();
		}
		


	}

	public static void main(String[] args) throws Exception
	{

		TinkerToyServices.runTinkerToy(new GeneratePredicateData(), args);
		System.exit(0);
	}
}
