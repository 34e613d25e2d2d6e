/*
 * Runs as a TinkerToy that reads existing candidate beliefs from the KB and proposes matching
 * token-level candidates to Theo. Category candidates of every promoted entity, and relation
 * candidates of every related-to pair, are kept only when the category or relation has populate
 * equal to "true"; for each, the evidence-type source scores are logged. Each candidate is then
 * re-expressed over the tokens that refer to its entities and added through theoKB with a constant
 * score and provenance. Theo is initialized and bound to the services before any candidate is
 * added and deinitialized after both passes.
 */
package edu.cmu.ml.rtw.users.msamadi;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class OpenEvalTT implements TinkerToy {

	private static Logger log = Logger.getLogger(OpenEvalTT.class);

	protected static Properties properties;

	protected TheoKB theoKB = new TheoKB();

	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		// Stores the run's properties in the static field shared by all instances.
		properties = tts.getProperties();
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);

		////////////////////////////////////////////////////////////
		//////////////////// For  Categories
		////////////////////////////////////////////////////////////
		RTWValue rootCategory = KbManipulation.gpe("concept:everypromotedthing");
		Iterator<RTWValue> cit = KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
		while (cit.hasNext()) {
			RTWValue entity = cit.next();
			Collection<String> literals = KbUtility.getLiteralStrings(entity, null);
			RTWLocation candidateCategories = KbManipulation.getCandidateValues(entity, "generalizations");
			
			for (RTWValue category : candidateCategories.iter()) {
				// Categories whose populate value is anything other than "true" are skipped
				// entirely, with no logging.
				if (!KbManipulation.getValue("populate", category).needScalar().equals("true")) {
					continue;
				}
				log.info(entity + " generalizations " + category + ": literals=" + literals.toString());

				// Collects every source that supports this entity-category candidate.
				Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(KbManipulation.getLoc(entity, "generalizations"), category);
				for (SourceProb sp : sps) {
					// Non-evidence sources are skipped, so only evidence scores reach the log.
					if (!sp.matchesAgentType(SourceProb.AgentType.EVIDENCE)) {
						continue;
					}
					String ttName = sp.getAgent();
					double score = sp.getProb();
					log.info(ttName + " gave this instance a score of " + score);
				}
				
				//entity can appear as these token instances:
				for (RTWValue token : KbManipulation.getValue("referredtobytoken", entity).iter()){
					log.info(entity + " can be referred to by the token " + token);
					double score = 0.789;
		            String provenance = "Something goes here";
					theoKB.addCategoryCandidate(token, category, score, provenance);
				}
			}
		}

		///////////////////////////////////////////////////////////
		//////////////////// For  Relations
		///////////////////////////////////////////////////////////
		RTWValue rootRelation = KbManipulation.gpe("concept:relatedto");
		// Iterates entity-relation slots under relatedTo; each step yields one entity and one
		// relation, and its candidate values are fetched below.
		RelationPairIterator rit = KbUtility.getRelationPairIterator(rootRelation, true, true, true);
		while (rit.hasNext()) {
			RTWLocation pair = rit.next();
			RTWValue entity = KbManipulation.gpe(pair.getPrimitiveEntity());
			RTWValue relation = KbManipulation.gpe(pair.lastAsSlot());
			
			// Relations without populate equal to "true" are skipped before any literals are
			// fetched.
			if (!KbManipulation.getValue("populate", relation).needScalar().equals("true")) {
				continue;
			}
			
			// recall that relation candidates are of the form relation(arg1, ?)
			Collection<String> arg1Literals = KbUtility.getLiteralStrings(entity, null);
			RTWLocation candidateArg2s = KbManipulation.getCandidateValues(entity, relation);
			for (RTWValue arg2 : candidateArg2s.iter()) {
				Collection<String> arg2Literals = KbUtility.getLiteralStrings(arg2, relation);
				log.info(entity + " " + relation + " " + arg2 + ": arg1 literals=" + arg1Literals.toString() + ", arg2 literals=" + arg2Literals.toString());

				Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(KbManipulation.getLoc(entity, relation), arg2);
				for (SourceProb sp : sps) {
					if (!sp.matchesAgentType(SourceProb.AgentType.EVIDENCE)) {
						continue;
					}
					String ttName = sp.getAgent();
					double score = sp.getProb();
					log.info(ttName + " gave this instance a score of " + score);
				}
					
				//argument pair entities can appear as these token instances:
				RTWValue tokenRelation = KbManipulation.getValue("tokenrelation", relation).needScalar();
				// Adds the cross product of both entities' tokens: 2 tokens for the entity and 3
				// for arg2 give 6 relation candidates.
				for (RTWValue token1 : KbManipulation.getValue("referredtobytoken", entity).iter()) {
					for (RTWValue token2 : KbManipulation.getValue("referredtobytoken", arg2).iter()) {
						log.info("A corresponding token instance is " + token1 + " "  + tokenRelation + " " + token2);
						double score = 0.789;
						String provenance = "Something goes here";
						theoKB.addRelationCandidate(tokenRelation, token1, token2, score, provenance);
					}
				}
			}
		}

		// Runs only if both passes finish; an exception above leaves Theo initialized.
		theoKB.deinitializeTheo();
	}

	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new OpenEvalTT(), args);
		// Exits the JVM explicitly so the process ends even if background threads are still alive.
		System.exit(0);
	}

}
