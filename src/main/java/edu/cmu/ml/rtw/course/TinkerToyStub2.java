package edu.cmu.ml.rtw.course;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Sample code for using the KNOWLEDGE BASE API
 */
public class TinkerToyStub2 implements TinkerToy {
	private static Logger log = Logger.getLogger(TinkerToyStub2.class);

	/** Provides access to properties specified on the command line */
	protected static Properties properties;

	/** Provides access to the KB (of Theo) */
	protected TheoKB theoKB = new TheoKB();



	/**
	 * This is the main method.  Here we get the properties from the command line,
	 * and initialize Theo so we can use it.  Then we demonstrate some
	 * simple usage of the API.
	 * <p>
	 *
	 * The first section iterates over all instances of (generalization to) a
	 * chosen category, outputting literal strings for each instance,
	 * and determining whether each candidate generalization of the instance
	 * is currently promoted.
	 * <p>
	 *
	 * The second section iterates over all instances of (pairs of instances
	 * related by) a chosen relation, outputting some relevant information.
	 * <p>
	 */
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {

		// Extract properties from TinkerToyServices
		properties = tts.getProperties();

		// Initialize the theo KB connection
		theoKB.initializeTheo();

		// Provide access to TinkerToyServices, 
		// so TheoKB can output debugging information to 
		// the Tinkertoy output directory and log.
		theoKB.useTinkerToyServices(tts);
		
		/* Section for iterating over a subtree of the KB 'categories' graph */
		
		// In the KB ("Theo"), the name of the topmost category is 'everyPromotedThing'
		RTWValue rootCategory = KbManipulation.getValue("conceptCategory", "everyPromotedThing").needScalar();
		// Want every instance of the root category or any descendant category?  Use YES for second argument.
		Iterator<RTWValue> cit = KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
		// Loop over each instance of the root
		while (cit.hasNext()) {
			RTWValue entity = cit.next();
			// What literal strings (synonyms of the name) does Theo have for this entity?
			Collection<String> literals = KbUtility.getLiteralStrings(entity, null);
			// What categories does this instance belong in, according to Theo's promotion policy?
			RTWLocation promotedCategories = KbManipulation.getValue("generalizations", entity); 
			// What (proposed+promoted+rejected) candidate categories does Theo have for this instance?
			RTWLocation candidateCategories = KbManipulation.getCandidateValues(entity, "generalizations");
			// Loop over each candidate category 
			for (RTWValue category : candidateCategories.iter()) {
				// Determine whether Theo is currently promoting this candidate
				boolean isPromoted = promotedCategories.contains(category);
				// One line per candidate category, so an instance with no candidate
				// generalizations logs nothing.
				log.info(""+entity+" generalizations "+category+": promoted="+
						isPromoted+", literals="+literals.toString());
			}
		}

		/* Section for iterating over a subtree of the KB 'relations' graph */
		RTWValue rootRelation = KbManipulation.getValue("conceptRelation", "relatedTo").needScalar();
		// Walks every pair of entities linked by relatedTo or one of its descendant relations, in
		// the same way the category section walks descendant categories.
		RelationPairIterator rit = KbUtility.getRelationPairIterator(rootRelation, true, true, true);
		while (rit.hasNext()) {
			RTWLocation pair = rit.next();
			RTWValue entity = KbManipulation.gpe(pair.getPrimitiveEntity());
			// Each pair is a KB location: its first element is the subject entity and its last
			// slot is the relation, so both are recovered from it.
			RTWValue relation = KbManipulation.gpe(pair.lastAsSlot());
			Collection<String> arg1Literals = KbUtility.getLiteralStrings(entity, null); 
			// Promoted arguments only, while the candidate list also holds proposed and rejected
			// values; membership in this set decides promoted=true.
			RTWLocation promotedArg2s = KbManipulation.getValue(relation, entity); 
			RTWLocation candidateArg2s = KbManipulation.getCandidateValues(entity, relation);
			for (RTWValue arg2 : candidateArg2s.iter()) {
				// Unlike the subject, whose literals are looked up with null, the argument's
				// literals are looked up with the relation passed in.
				Collection<String> arg2Literals = KbUtility.getLiteralStrings(arg2, relation); 
				boolean isPromoted = promotedArg2s.contains(arg2);
				log.info(""+entity+" "+relation+" "+arg2+": promoted="+
						isPromoted+", arg1 literals="+arg1Literals.toString()+
						", arg2 literals="+arg2Literals.toString());
			}
		}

		// Exit gracefully
		theoKB.deinitializeTheo();
	}


	/**
	 * We call this to start your TinkerToy from the command line.
	 */
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new TinkerToyStub2(), args);
		// Ends the JVM with status 0 once runTinkerToy returns, whatever other threads are still
		// running.
		System.exit(0);
	}

}
