/*
 * A TinkerToy entry point that starts a TheoKB knowledge base from the services handed to
 * tinkerToyRun, then registers the name of each token category returned by KbUtility in a MALLET
 * Alphabet and prints a matching Java statement for it. main runs it through
 * TinkerToyServices.runTinkerToy and exits the JVM afterwards.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class PlayWithKB implements TinkerToy{
	private static Logger log = Logger.getLogger(PlayWithKB.class);
	protected static Properties properties;
	protected TheoKB kb = new TheoKB(); 


	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		// properties is static, so every instance sees the properties of the most recent run.
		properties = tts.getProperties();
		// A fresh TheoKB replaces the one from the field initializer, and it is initialized before
		// it is given the services.
		kb =  new TheoKB();
		kb.initializeTheo();
		kb.useTinkerToyServices(tts);

		Alphabet lblAlph = new Alphabet();
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		for (RTWValue cat:categories) {
			String c = cat.asString();
			// Passing true adds the name if absent, so each distinct category gets the next index
			// in iteration order; the printed line repeats this exact call, so running the printed
			// lines in order rebuilds the same mapping.
			lblAlph.lookupIndex(c,true);
			System.out.println("lblAlph.lookupIndex(\""+c+"\", true);");
		}
		// Exits the JVM with status 0 once every category has been printed.
		System.exit(0);
		
		
		Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(categories,true,null);


		int numberOfCategoryTrainingExamples = 0;
		int numCatLiterals = 0;

		log.info("Got category training example iterator.");
		while (categoryIterator.hasNext()) {
			numberOfCategoryTrainingExamples++;
			CategoryTrainingExample trainingInst = categoryIterator.next();

			Collection<String> literals = trainingInst.getLiterals();
			numCatLiterals += literals.size();

			StringBuilder lits = new StringBuilder();
			lits.append("[");
			for (String l:literals) {
				lits.append(l+", ");
			}
			lits.append("]\t\tNEGS:{ ");

			for (RTWValue c:trainingInst.getNegativeCategories()) {
				lits.append(c.asString()+", ");
			}
			lits.append("}\n\n");
			log.info(lits.toString());
		}
		kb.deinitializeTheo();
	}

	@Override
	public String getName() {
		return "PlayWithKB";
	}


	/**
	 * Sets this class's logger to INFO, hands a new instance and the command-line arguments to
	 * TinkerToyServices.runTinkerToy, and forces a JVM exit with status 0 once that returns.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println("Starting PlayWithKB...");
		log.setLevel((Level) Priority.INFO);
		TinkerToyServices.runTinkerToy(new PlayWithKB(), args);
		System.out.println("...ending PlayWithKB: exit status 0.");
		System.exit(0);
	}

}
