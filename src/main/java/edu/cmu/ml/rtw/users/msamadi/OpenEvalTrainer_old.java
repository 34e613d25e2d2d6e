/*
 * Runs as a TinkerToy that only logs the KB's training data: for each token category it logs an
 * entity's positive and negative categories and its literal strings, then for each token relation
 * it logs an argument pair's positive and negative relations and its literal string pairs. Theo is
 * initialized and bound to the services first and deinitialized after both loops, and nothing is
 * written to the KB.
 */
package edu.cmu.ml.rtw.users.msamadi;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class OpenEvalTrainer_old implements TinkerToy {
	/**
	 * The logger is fetched for OpenEvalTrainer, so messages here appear under that class's name
	 * and share its level.
	 */
	private static Logger log = Logger.getLogger(OpenEvalTrainer.class);
	 
	protected static Properties properties;
	protected TheoKB theoKB = new TheoKB();
 
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		properties = tts.getProperties();
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);
		 
		// Category set taken from KbUtility; the same boolean argument is passed to the relation
		// lookup below.
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator
																	(categories, true, null);
		
		while (categoryIterator.hasNext()) {
			   CategoryTrainingExample trainingInst = categoryIterator.next();
			   Collection<String> literals = trainingInst.getLiterals();
			   RTWValue entity = trainingInst.getEntity();
			   Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
			   log.info(entity + " is positive for categories " + posCats);
			   Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
			   log.info(entity + " is negative for categories " + negCats);
			   StringBuilder sb = new StringBuilder();
			   // Each literal is quoted and followed by a space, so "a b" and "c" log as "a b" "c"
			   // with a trailing space.
			   for (String literal : literals) {
			       sb.append("\"" + literal + "\" ");
			   }
			   log.info(entity + " has literalStrings " + sb);
			}
		 
		// Relation pass runs only after the category iterator is exhausted.
		Set<RTWValue> relations = KbUtility.getTokenRelations(true);
		Iterator<RelationTrainingExample> relationIterator = KbUtility.getRelationTrainingDataIterator
																	   (relations, true, null);
		while (relationIterator.hasNext()) {
		    RelationTrainingExample trainingInst = relationIterator.next();
		    Collection<Pair<String,String>> literals = trainingInst.getLiterals();
		    RTWValue arg1 = trainingInst.getArg1();
		    RTWValue arg2 = trainingInst.getArg2();
		    Collection<RTWValue> posRels = trainingInst.getPositiveRelations();
		    log.info("(" + arg1 + ", " + arg2 + ") is positive for relations " + posRels);
		    Collection<RTWValue> negRels = trainingInst.getNegativeRelations();
		    log.info("(" + arg1 + ", " + arg2 + ") is negative for relations " + negRels);
		    StringBuilder sb = new StringBuilder();
		    // Each pair logs as ("left", "right") followed by a space.
		    for (Pair<String, String> literal : literals) {
		        sb.append("(\"" + literal.getLeft() + "\", \"" + literal.getRight() + "\") ");
		    }
		    log.info("(" + arg1 + ", " + arg2 + " has literalString pairs " + sb);
		} 
		
		               
		theoKB.deinitializeTheo();
		      
		 
	 }
	 
 
	 public static void main(String[] args) throws Exception {
		   // Sets the threshold to WARN, above the info level every message in tinkerToyRun uses,
		   // so those messages are dropped.
		   log.setLevel((Level) Priority.WARN);
		   TinkerToyServices.runTinkerToy(new OpenEvalTrainer_old(), args);
		   System.exit(0);
	 }
}
