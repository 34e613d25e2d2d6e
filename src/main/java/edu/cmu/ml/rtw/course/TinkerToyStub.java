package edu.cmu.ml.rtw.course;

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

public class TinkerToyStub implements TinkerToy {
	private static Logger log = Logger.getLogger(TinkerToyStub.class);
	
	/**
	 * Static, so every instance in the process sees the properties of the most recent run.
	 */
	protected static Properties properties;
	
	protected TheoKB theoKB = new TheoKB();
	
	// Replace this with an actual run method that does something
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		
		// keep a reference to the tts properties
		properties = tts.getProperties();
		// Must come before useTinkerToyServices. That method initializes Theo itself if needed,
		// and this call would then throw.
		theoKB.initializeTheo(); // needs to be done once per process
		theoKB.useTinkerToyServices(tts); // needs to be done once per process in which tinkertoy stuff is used
		
		// Some example tasks:
		
		// Dump all of the training data
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		// Counts every category training example. The per-example detail is logged only at INFO.
		Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(categories, true, null);
		int numberOfCategoryTrainingExamples = 0;
		int numCatLiterals = 0;
		while (categoryIterator.hasNext()) {
			numberOfCategoryTrainingExamples++;
			CategoryTrainingExample trainingInst = categoryIterator.next();
			Collection<String> literals = trainingInst.getLiterals();
			
			numCatLiterals += literals.size();
			
			// This logging code is inside an if block to prevent most of the overhead from occurring when the log level excludes this message.
			if(log.isEnabledFor(Priority.INFO)) {
				RTWValue entity = trainingInst.getEntity();
				Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
				log.info(entity+" is positive for categories "+posCats);
				Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
				log.info(entity+" is negative for categories "+negCats);
				StringBuilder sb = new StringBuilder();
				for(String literal:literals) sb.append("\""+literal+"\" ");
				log.info(entity+" has literalStrings "+sb);
				}
			}
		
		Set<RTWValue> relations = KbUtility.getTokenRelations(true);
		// Same pass for relations. Here literals are pairs of strings, one pair per mention.
		Iterator<RelationTrainingExample> relationIterator = KbUtility.getRelationTrainingDataIterator(relations, true, null);
		int numberOfRelationTrainingExamples = 0;
		int numRelLiterals = 0;
		while(relationIterator.hasNext())
			{
			numberOfRelationTrainingExamples++;
			RelationTrainingExample trainingInst = relationIterator.next();
			Collection<Pair<String, String> > literals = trainingInst.getLiterals();
			
			numRelLiterals += literals.size();
			
			if(log.isEnabledFor(Priority.INFO)) {
				RTWValue arg1 = trainingInst.getArg1();
				RTWValue arg2 = trainingInst.getArg2();
				Collection<RTWValue> posRels = trainingInst.getPositiveRelations();
				log.info("("+arg1+", "+arg2+") is positive for relations "+posRels);
				Collection<RTWValue> negRels = trainingInst.getNegativeRelations();
				log.info("("+arg1+", "+arg2+") is negative for relations "+negRels);
				StringBuilder sb = new StringBuilder();
				for(Pair<String,String> literal:literals) sb.append("(\""+literal.getLeft()+"\", \""+literal.getRight()+"\") ");
				log.info("("+arg1+", "+arg2+" has literalString pairs "+sb);
				}
			}
		
		// Print the number of category and relation training examples to confirm completion
		log.info("************************************************************");
		log.info("Number of category training examples in the KB:\t"+numberOfCategoryTrainingExamples+"\n\tWith "+numCatLiterals+" literals.");
		log.info("Number of relation training examples in the KB:\t"+numberOfRelationTrainingExamples+"\n\tWith "+numRelLiterals+" literal pairs.");
		
		// Add sample candidates to the KB:
		theoKB.addCategoryCandidate("New Candidate", "categoryName", 0.9, "http://oracle.sample.example/thecategory");
		theoKB.addRelationCandidate("hasSkinColor", "poppa_smurf", "blue", 0.9, "TV:WPIX-1988-10-13_8:30_AM_EDT");

		// Blocks until the consumer has drained the queue, then releases the services and clears
		// the once-per-process flag.
		theoKB.deinitializeTheo();
		}
	
	/**
	 * @param args command-line arguments passed on to TinkerToyServices.
	 */
	public static void main(String[] args) throws Exception {
		// change threshold to INFO or DEBUG to tell log4j to log more detail
		log.setLevel((Level)Priority.WARN);
		
		// At the WARN level set above, the per-example INFO blocks in tinkerToyRun are skipped.
		TinkerToyServices.runTinkerToy(new TinkerToyStub(), args);
		// Ends the process even if non-daemon threads, such as a consumer thread, are still alive.
		System.exit(0);
		}
}
