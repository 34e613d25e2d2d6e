package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.KBPermutation;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandDiskBuffer;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Tinker toy that walks every concept under the promoted root category and brings its relation and
 * generalization candidates in line with the token level. It removes concept sources the tokens no
 * longer support and copies up token candidates the concept lacks.
 */
public class ConceptRelationUpdator implements TinkerToy {

	private static Logger log = Logger.getLogger(ConceptRelationUpdator.class);	
	
	/** Whether to delete values that are out of domain (disabled by default currently). */
	protected boolean deleteOOD = false;
	
	/**
	 * Delete the candidates of the given concept relation that have sources that are no longer 
	 * supported by the associated token sources.  Write the Theo commands to delete these sources
	 * to the given output stream. 
	 * 
	 * Also, optionally delete the candidates of the given relation that are out of domain (disabled
	 * by default)
	 */
	protected void deleteSpuriousConceptSources(RTWValue concept, RTWValue conceptSlot,
															RTWValue tokenSlot,
															TheoCommandOutputStream theoOut, 
															TheoCommandOutputStream delBatch) { 
		try {
                        // It's not meaningful to consider sources unless there exists a candidate.
                        if (KbManipulation.getCandidateValues(concept, conceptSlot).isEmpty())
                                return;

                        // The domain is read before the loop even when deleteOOD is false; it is
                        // only used inside the out-of-domain branch.
                        RTWValue conceptSlotDomain =
				KbManipulation.getValue("domain", conceptSlot).intoScalar();

			RTWLocation cvslot = KbManipulation.getCandidateValues(concept, conceptSlot);
			for (RTWValue conceptCandidate : cvslot.iter()) {

				// If it's out of domain, delete the candidate
				// except if this is a generalization which can be out of domain.

				if (deleteOOD &&
					!conceptSlot.equals("generalizations") &&
					!KbUtility.isValueCandidateInDomain(conceptCandidate, conceptSlotDomain)) {

					log.debug("Deleting candidate " +concept+ " " +conceptSlot+ " " +
								conceptCandidate+ ": not a candidate of domain " +conceptSlotDomain);

					// Out-of-domain removals go to delBatch, not theoOut, so updateAllConcepts
					// writes them as one batched delete ahead of the regular commands. The
					// continue skips the source checks because the whole candidate is going away.
					RTWDeleteCommand cmd = new RTWDeleteCommand("decandidateRel",
							conceptCandidate, concept, conceptSlot);
					delBatch.write(cmd);
					continue;
				}

				// We now delete sources for which there are no corresponding
				// sources at the token level.

				for (SourceProb sp :
					KbManipulation.getSourceProbs(
						cvslot.parent(), conceptCandidate, SourceProb.AgentType.EVIDENCE)) {
					String conceptSource = sp.getComment();
					boolean deleteIt;
					String name =
						"candidate " +concept+ " " +conceptSlot+ " " +conceptCandidate+ " " +conceptSource;

					Pair<String, String> p =
						KbManipulation.getTokensFromConceptSource(sp.getComment());
					// A null result means the source comment cannot be split into tokens. Such a
					// source is always deleted.
					if (p == null) {
						log.debug("Deleting " +name+ ": Pre-mid-November-2010 candidate source "
							  + "information is no longer valid to use, and should be automatically "
							  + "re-added in the correct format as appropriate.");
						deleteIt = true;
					} else {
						String tokenArg1 = p.getLeft();
						// A source with no left token has nothing at the token level to compare
						// against, so it is kept.
						if (tokenArg1 == null)
							deleteIt = false;
						else {
							RTWValue tokenArg2 = KbManipulation.gpe(p.getRight());

							RTWLocation tcvslot = KbManipulation.getCandidateValues(
								KbManipulation.gpe(tokenArg1), tokenSlot);
							// The source survives only if the token-level candidate exists and one
							// of its evidence sources matches sp according to isSameAsTokenSP.
							// Otherwise it is deleted.
							if (tcvslot.contains(tokenArg2)) {
                        					deleteIt = true;
								for (SourceProb tsp : KbManipulation.getSourceProbs(tcvslot.parent(), tokenArg2,
									SourceProb.AgentType.EVIDENCE)) {
                                					if (KbManipulation.isSameAsTokenSP(sp, tsp)) {
                                	        					deleteIt = false;
						                                break;
                        					        }
		                        		}
							} else
								deleteIt = true;
						}					
					}
                                        if (deleteIt) {
                                                // Removes only this source from the candidate's
                                                // candidateValues entry. The candidate itself is not
                                                // decandidated here.
                                                RTWDeleteCommand cmd = new RTWDeleteCommand("candsp",
                                                        new RTWStringValue(sp.getCompoundSource()),
                                                        KbManipulation.getLoc(concept, conceptSlot,
                                                        "candidateValues", conceptCandidate), null);
                                                theoOut.write(cmd);
                                        }
				}
			}
		} catch (Exception e) {
                        // Any failure stops the run, with the arguments attached for context.
                        throw new RuntimeException(
				"deleteSpuriousSources(" +concept+ ", " +conceptSlot+ ", " +tokenSlot+ ")",
				e);
                }
	}

	/**
	 * Add candidates to this concept that we have stored for it at the token level but not yet
	 * at the concept level.
	 */
	protected void copyMissingTokenSources(RTWValue concept, RTWValue conceptSlot, RTWValue token, 
			RTWValue tokenSlot, TheoCommandOutputStream theoOut, TheoCommandOutputStream delBatch){ 
		
		try {
			// With deleteOOD on, a concept outside the slot's domain gets nothing copied.
			// Generalizations are exempt because they may be out of domain.
			if (deleteOOD && !conceptSlot.equals("generalizations")) {
				RTWValue conceptSlotDomain =
					KbManipulation.getValue("domain", conceptSlot).needScalar();
				if (!KbUtility.isValueCandidateInDomain(concept, conceptSlotDomain))
					return;
			}

			// For generalizations, true is passed as dontAddNewCandidates to
			// addTokenCandidateToConcept.
			boolean dontAddNewCandidates = conceptSlot.equals("generalizations");

			for (RTWValue tokenCandidate :
				KbManipulation.getCandidateValues(token, tokenSlot).iter()) {

				KbUtility.addTokenCandidateToConcept(theoOut, concept, token, tokenSlot, tokenCandidate,
					dontAddNewCandidates);

			}
		} catch (Exception e) {
			throw new RuntimeException(
				"copyMissingTokenSources(" +concept+ ", " +conceptSlot+ ", " +token+ ", " 
					+tokenSlot+ ")",
				e);
		}
	}

	/**
	 * Order per concept: prune unsupported relation sources, copy token relation candidates, then
	 * do the same two steps for generalizations. delBatch receives only out-of-domain decandidate
	 * commands.
	 */
	protected void updateConcept(RTWValue concept, TheoCommandOutputStream theoOut, TheoCommandOutputStream delBatch) { 

		// Add new token/concept candidate matches from the token level to the
		// concept level.

		// For each candidate concept relation, delete concept sources no longer supported
		// at the token level.
			for (String candidateConceptRelation : KbManipulation.getSubSlots(concept)) {
				RTWValue conceptRelation =
					KbManipulation.getValue("candidatepredicateof", candidateConceptRelation).intoScalar();
			
			// Possible candidate is null, so don't just gpe it.
			// For instance: -1_ConceptCandidate_0,CandidatePredicateOf,_
			if (conceptRelation.isNull())
				continue;
			
			// Subslots that are not concept relations are skipped.
			if (!KbUtility.isConceptRelation(conceptRelation))
				continue;

			RTWValue tokenRelation =
				KbManipulation.getValue("tokenRelation", conceptRelation).needScalar();
			deleteSpuriousConceptSources(concept, conceptRelation, tokenRelation, theoOut, delBatch);
		}

			for (RTWValue token :
				KBPermutation.get(concept, "referredtobytoken").iter()) {
				for (String candidateTokenRelation :
					KbManipulation.getSubSlots(KbManipulation.getLoc(token))) {
					RTWValue tokenRelation =
						KbManipulation.getValue("candidatepredicateof", candidateTokenRelation).intoScalar();

			// Possible candidate is null, so don't just gpe it.
			// For instance:  _ConceptAsToken_0,CandidatePredicateOf,_
			if (tokenRelation.isNull())
				continue;

			// Only token relations are copied, each into its mapped concept relation.
			if (!KbUtility.isTokenRelation(tokenRelation))
				continue;
			RTWValue conceptRelation =
				KbManipulation.getValue("conceptRelation", tokenRelation).needScalar();				
				copyMissingTokenSources(concept, conceptRelation, token, tokenRelation, theoOut, delBatch);
			}

		}

		// Remove generalization candidates that no longer have supporting token-level candidates
		deleteSpuriousConceptSources(
			concept, KbManipulation.gpe("generalizations"), KbManipulation.gpe("generalizations"), 
			theoOut, delBatch);
		
		// Add any missing generalization sources 
		// (again, no out-of-domain because we can be out of domain for generalizations)
		for (RTWValue token : KBPermutation.get(concept, "referredtobytoken").iter()) {
			copyMissingTokenSources(
				concept, KbManipulation.gpe("generalizations"), token, 
				KbManipulation.gpe("generalizations"), theoOut, delBatch);
		}
	}

	protected void updateAllConcepts(
		RTWValue rootConceptCategory, TheoCommandOutputStream theoOut) {

		// Commands are spooled to disk rather than held in memory.
		TheoCommandDiskBuffer batchQ = new TheoCommandDiskBuffer();
		TheoCommandDiskBuffer regularQ = new TheoCommandDiskBuffer();
		
		int instanceCount = 0;
		Iterator<RTWValue> it = KbUtility.getExhaustiveCategoryInstanceIterator(rootConceptCategory, true);
		while (it.hasNext()) {
			// Logs on the first concept and then every 100000, forcing a GC first so the
			// used-memory figure means more.
			if (instanceCount % 100000 == 0) {
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
				long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
				log.info("Updated " +(instanceCount/1000)+ "k concepts... \t(JVM Total:" 
					+totalMemory+ "MB, Used:" +usedMemory+ "MB)");
			}
			instanceCount++;
			
			RTWValue concept = it.next();
			updateConcept(concept, regularQ, batchQ);
		}

		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
		log.info("Updated " + instanceCount + " concepts in total \t(JVM Total:" 
			+totalMemory+ "MB, Used:" +usedMemory+ "MB)"); 

		log.info("Writing spooled Theo commands...");		
		
		// The batched deletes are written before the regular commands, so decandidate commands
		// precede the source deletes and additions queued while scanning.
		theoOut.write(new RTWDeleteCommand(batchQ.getInputStream()));
		theoOut.write(regularQ.getInputStream());
		// Dropping the buffer references before the final GC lets their memory be reclaimed.
		batchQ = null;
		regularQ = null;
		System.gc();
	}
	
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		// Only instances reachable from the concept category of this root are updated.
		String rootCategory = "everypromotedthing";
		RTWValue rootConceptCategory =
			KbManipulation.getValue("conceptCategory", rootCategory).needScalar();
		updateAllConcepts(rootConceptCategory, tts.getTheoCommandOutputStream());
	}

	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new ConceptRelationUpdator(), args);
		// Exits explicitly so the process ends even if non-daemon threads remain.
		System.exit(0);
	}
}
