/*
 * Decides, for one iteration, which candidate category and relation beliefs in the knowledge base
 * to promote, re-score, depromote or delete, and writes those outcomes as KB commands. integrate
 * runs the category pass and then the relation pass. Each pass walks every entity or (arg1,
 * relation) pair, applies constraint checks, scores survivors with the shared ScoringFunction, and
 * asks shouldForget about the source list. New promotions are queued in per-category or
 * per-relation KeyValueRanking lists capped by a promotion limit and written only after the full
 * scan. Deletes collected on one stream are emitted as a single batch ahead of everything else.
 * integrate assigns scoringFunction, so the integrate* methods depend on it having run first.
 */
package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.KBPermutation;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Configuration flags are read once in the constructor. The promotion-limit properties are looked
 * up from the kept Properties object on each limit computation instead.
 */
public class ErrorBasedIntegrator implements Integrator {
	static private final Logger log = Logger.getLogger(ErrorBasedIntegrator.class);

	protected Properties properties;

	/**
	 * Enables the mutex check for categories. For relations it takes effect only when
	 * useTypeChecking is also on.
	 */
	protected boolean	   filterUsingNegatives;
	protected boolean	   filterUsingInstanceType;
	/**
	 * Turns on the domain and range candidate checks that open the relation constraint sequence.
	 */
	protected boolean	   useTypeChecking;
	/**
	 * When set, each relation promotion also proposes the relation's domain and range categories
	 * as candidate generalizations of arg1 and arg2.
	 */
	protected boolean	   proposePromotedRelationArguments;
	/**
	 * Null means the promotion probability is used unchanged for those proposals; otherwise the
	 * two are averaged.
	 */
	protected Double       proposePromotedRelationArgumentMean;
	/**
	 * With this off, an already promoted instance is depromoted only when shouldForget says so,
	 * not merely because it failed constraints or scoring.
	 */
	protected boolean      allowDepromotion;
	protected boolean      forceTokenMutexChecks;
	/**
	 * This field and minimumUpdateIteration default to -1, which disables that threshold in
	 * passesMinimumIterations.
	 */
	protected int          minimumCandidateIteration;
	protected int          minimumUpdateIteration;
	/**
	 * Chooses token rather than concept categories and relations. It also keeps the roots as raw
	 * entities instead of mapping them through conceptCategory or conceptRelation.
	 */
	protected boolean      runOverTokens;
	/**
	 * Makes already promoted items go through the ranking lists like new ones. In the single-value
	 * relation path this makes them count against the promotion limit instead of being rewritten
	 * as revisions.
	 */
	protected boolean	   forceKVR;

	/**
	 * Assigned at the start of each integrate call; it is null before the first call.
	 */
	protected ScoringFunction scoringFunction;

	/**
	 * Payload of a relation ranking entry. source carries decision.comment into the command
	 * comment. alreadyPromoted selects between novel and revision output and guards the
	 * single-value tie rule.
	 */
	protected static class RInstance {
		public RTWValue arg1;
		public RTWValue arg2;
    	public String source;
    	public boolean alreadyPromoted;
    	public RInstance(RTWValue arg1, RTWValue arg2, String source, boolean alreadyPromoted) {
    		this.arg1 = arg1;
    		this.arg2 = arg2;
    		this.source = source;
    		this.alreadyPromoted = alreadyPromoted;
    	}
	}

	/**
	 * Category ranking payload; it has no second argument because the category is the key of the
	 * ranking map.
	 */
	protected static class CInstance {
		public RTWValue instance;
    	public String source;
    	public CInstance(RTWValue instance, String source) {
    		this.instance = instance;
    		this.source = source;
    	}
	}

	/******************************************************************************************/

	public ErrorBasedIntegrator(Properties p) {
		// Kept for the promotion-limit lookups that getRelationPromotionLimit and
		// getCategoryPromotionLimit perform on every call.
		this.properties = p;

		// This flag and useTypeChecking are read with no default, unlike every other flag here.
		this.filterUsingNegatives =
				p.getPropertyBooleanValue("filterUsingNegatives");
		this.filterUsingInstanceType =
				p.getPropertyBooleanValue("filterUsingInstanceType", false);
		this.useTypeChecking =
				p.getPropertyBooleanValue("useTypeChecking");
		this.proposePromotedRelationArguments =
				p.getPropertyBooleanValue("proposePromotedRelationArguments", false);
		this.proposePromotedRelationArgumentMean =
				p.getPropertyDoubleValue("proposePromotedRelationArgumentMean", null);
		this.allowDepromotion =
				p.getPropertyBooleanValue("allowDepromotion", false);
		this.forceTokenMutexChecks =
				p.getPropertyBooleanValue("forceTokenMutexChecks", false);
		this.minimumCandidateIteration =
				p.getPropertyIntegerValue("minimumCandidateIteration", -1);
		this.minimumUpdateIteration =
				p.getPropertyIntegerValue("minimumUpdateIteration", -1);
		this.runOverTokens =
				p.getPropertyBooleanValue("runOverTokens", false);
		this.forceKVR =
				p.getPropertyBooleanValue("forceKVR", false);
	}

	/******************************************************************************************/

	/**
	 * This is the driver function.  It scans through all of the candidates and
	 * makes the appropriate promotions or depromotions.
	 */
	public void integrate(TheoCommandOutputStream out, int iteration, String dateString) {
		// Any failure is rethrown as a RuntimeException that carries the iteration and date
		// string.
		try {
			// Fetched on each call, and stored in the field that shouldForget's callers and both
			// integrate* methods use.
			scoringFunction = ScoringFunctionFactory.getScoringFunction();

			// postdelOut gathers puts and auto-deletes, while predelOut gathers deletes. Nothing
			// reaches out until both passes have finished.
			TheoCommandCollectionWriter postdelOut = new TheoCommandCollectionWriter();
			TheoCommandCollectionWriter predelOut  = new TheoCommandCollectionWriter();
			KbManipulation.giveLargeAccessHint();

			log.info("Integrating concept categories with ErrorBasedIntegrator...");
			List<RTWValue> categories = new ArrayList<RTWValue>();
			if (this.runOverTokens)
				categories.addAll(KbUtility.getTokenCategories(false));
			else
				categories.addAll(KbUtility.getConceptCategories(false));
			// Sorting fixes the order of the per-category summary logs and of the final promotion
			// writes.
			Collections.sort(categories);

			// For concepts, the root entity is mapped through conceptCategory to its concept-level
			// category; tokens use it as is.
			RTWValue rootCategory = KbManipulation.gpe("everypromotedthing");
			if (!this.runOverTokens)
				rootCategory =
					KbManipulation.getValue("conceptCategory", rootCategory).needScalar();

			integrateCategories(rootCategory, categories, iteration, dateString,
					postdelOut, predelOut);

			log.info("Integrating concept relations with ErrorBasedIntegrator...");
			List<RTWValue> relations = new ArrayList<RTWValue>();
			if (this.runOverTokens)
				relations.addAll(KbUtility.getTokenRelations(true));
			else
				relations.addAll(KbUtility.getConceptRelations(true));

			// These relations are added explicitly when present
			RTWValue latlongRel =
				KbManipulation.getValue("conceptRelation", "latitudelongitude").intoScalar();
			if (!latlongRel.isNull())
				relations.add(latlongRel);
			RTWValue wikipediaRel =
				KbManipulation.getValue("conceptRelation", "haswikipediaurl").intoScalar();
			if (!wikipediaRel.isNull())
				relations.add(wikipediaRel);
			Collections.sort(relations);

			RTWValue rootRelation = KbManipulation.gpe("relatedto");
			if (!this.runOverTokens)
				rootRelation =
					KbManipulation.getValue("conceptRelation", rootRelation).needScalar();

			integrateRelations(rootRelation, relations, iteration, dateString,
					postdelOut, predelOut);

			// All collected deletes go out as one delete command ahead of the put stream, so
			// removals are applied before the new promotions and revisions.
			out.write(new RTWDeleteCommand(predelOut.getInputStream()));
			out.write(postdelOut.getInputStream());
		} catch (Exception e) {
			throw new RuntimeException("integrate(<output>, " + iteration +
					", \"" + dateString + "\")", e);
		}
	} // integrate()

	/******************************************************************************************/

	protected boolean passesMinimumIterations(Collection<SourceProb> sps) {
		// With both thresholds negative, every instance passes. Example: minimumCandidateIteration
		// 5 and evidence at iterations 3 and 6 passes at 6.
		if (this.minimumCandidateIteration < 0 && this.minimumUpdateIteration < 0)
			return true;

		// Only EVIDENCE sources are checked. An instance with no evidence source fails whenever
		// either threshold is set.
		for (SourceProb sp :
				KbManipulation.getSourceProbs(sps, SourceProb.AgentType.EVIDENCE)) {
			if (this.minimumCandidateIteration >= 0 &&
					sp.getIteration() >= this.minimumCandidateIteration)
				return true;

			if (this.minimumUpdateIteration >= 0 &&
					sp.getUpdateIteration() >= this.minimumUpdateIteration)
				return true;
		}

		return false;
	} // passesMinimumIterations()

	/******************************************************************************************/

	protected boolean shouldForget(ScoringFunction.Decision decision, RTWValue arg1, RTWValue slot, RTWValue arg2,
			Collection<SourceProb> sps) {
		// An instance is kept if any learner is confident in it, or if it has evidence,
		// promoter or tag support; otherwise it is forgotten.
		try {
			// A learner at exactly 0.5 keeps the instance. An instance whose sources are only
			// bootstrap plus a learner at 0.4 is forgotten.
			for (SourceProb sp : sps) {
				SourceProb.AgentType t = sp.getAgentType();
				if (t.matches(SourceProb.AgentType.LEARNER)) {
					if (sp.getProb() >= 0.5)
						return false;
				}
				else
				if (t.matches(SourceProb.AgentType.EVIDENCE)) {
					return false;
				}
				else
				if (t.matches(SourceProb.AgentType.PROMOTER)) {
					return false;
				}
				else
				if (t.matches(SourceProb.AgentType.TAG)) {
					return false;
				}
				else
				if (t.matches(SourceProb.AgentType.BOOTSTRAP)) {
					// bootstrap sources are ignored
				}
				else
				{
					// Any agent type outside the five handled kinds aborts the whole pass through
					// the catch below.
					throw new RuntimeException("Unrecognized AgentType " + t);
				}
			}

			// Reached when every source is bootstrap or a learner below 0.5, and also for an empty
			// collection. Both callers skip empty collections before calling this.
			return true;
		} catch (Exception e) {
			throw new RuntimeException("shouldForget(" + decision + ", " + arg1 + ", " + slot +
				", " + arg2 + ", " + sps + ")", e);
		}
	} // shouldForget(decision, arg1, slot, arg2, sps)

	/******************************************************************************************/

	protected int getRelationPromotionLimit(RTWValue relation, Map<RTWValue, Integer> promotionCounts) {
		// Both properties are read on every call, and either may be absent.
		Integer relationInstancePromotionLimit =
			properties.getPropertyIntegerValue("relationInstancePromotionLimit", null);
		Double maxRelationInstancePromotionLimitPercent =
			properties.getPropertyDoubleValue("maxRelationInstancePromotionLimitPercent", null);

		// With neither property set the limit is 100% of the current count. With only the absolute
		// limit set, the percentage term drops to 0 and the absolute limit governs.
		if (maxRelationInstancePromotionLimitPercent == null) {
			if (relationInstancePromotionLimit == null)
				maxRelationInstancePromotionLimitPercent = 100.0;
			else
				maxRelationInstancePromotionLimitPercent = 0.0;
		}

		// A relation missing from promotionCounts is treated as having zero promoted instances.
		Integer count = promotionCounts.get(relation);
		if (count == null) count = 0;

		double numPromoteds = count;
		// Example: 7 promoted at 50% gives 3.5, truncated to 3.
		int keepByPercent =
				(int)(numPromoteds * maxRelationInstancePromotionLimitPercent / 100.0);  // round down

		// Returns the larger of the two figures. Limit 5 at 50% of 20 gives 10; limit 5 at 50% of
		// 4 gives 2, so 5 is returned. With neither property set and a count of 0, the result is
		// 0.
		if (relationInstancePromotionLimit == null || relationInstancePromotionLimit <= keepByPercent)
			return keepByPercent;
		else
			return relationInstancePromotionLimit;
	}

	/******************************************************************************************/

	private void promoteRelation(RTWValue arg1, RTWValue relation, RTWValue arg2,
			double probability, String sourceString, int iteration, String dateString, boolean novel,
			TheoCommandOutputStream outputWriter) {
		// The promotion is written first. The same command object is then altered and rewritten
		// for each argument proposal.
		RTWPutValueCommand c = writeRelationCmd(arg1, relation, arg2, probability, sourceString,
				SourceProb.AgentType.PROMOTER, iteration, dateString, novel, outputWriter);
		if (this.proposePromotedRelationArguments) {
			// Example: 0.8 averaged with a mean of 0.5 gives 0.65, which is above 0.6, so
			// proposals are written. A result of exactly 0.6 writes none.
			double newProbability = c.getProbability();
			if (this.proposePromotedRelationArgumentMean != null)
				newProbability = (newProbability + this.proposePromotedRelationArgumentMean) / 2.0;
			if (newProbability > 0.6) {
				c.setProbability(newProbability);
				// Changing the slot and agent type turns the promoter put into a learner candidate
				// for the argument's generalizations.
				c.setSlot("candidateValues");
				c.setComment("<token=>-Promotion of " + arg1.asString() + " " + relation.asString() +
						" " + arg2.asString());
				c.setAgentType(SourceProb.AgentType.LEARNER);
				c.setCommandComment("blind relation promotion");

				RTWValue category = KbManipulation.getValue("domain", relation).needScalar();
				// The domain category is proposed for arg1 only when its populate value equals
				// "true". The range case below does the same for arg2.
				if (KbManipulation.getValue("populate", category).intoScalar().equals("true")) {
					c.setEntity(KbManipulation.getLoc(arg1, "generalizations"));
					c.setValue(category);
					outputWriter.write(c);
				}

				category = KbManipulation.getValue("range", relation).needScalar();
				if (KbManipulation.getValue("populate", category).intoScalar().equals("true")) {
					c.setEntity(KbManipulation.getLoc(arg2, "generalizations"));
					c.setValue(category);
					outputWriter.write(c);
				}
			}
		}
	}

	/******************************************************************************************/

	private RTWPutValueCommand
	writeRelationCmd(RTWValue arg1, RTWValue relation, RTWValue arg2, double probability,
			String sourceString, SourceProb.AgentType agentType,
			int iteration, String dateString,
			boolean novel, TheoCommandOutputStream outputWriter) {

		// Builds a put of arg2 into arg1's slot named by the relation, under source MBL. It
		// returns the command so promoteRelation can reuse it.
		String comment = "From ErrorBasedIntegrator (" + sourceString + ")";
		RTWPutValueCommand c = new RTWPutValueCommand(relation.asString(),
				KbManipulation.getLoc(arg1),
				arg2,
				probability,
				"MBL",
				agentType,
				dateString,
				iteration,
				comment);
		c.setEntityIsLiteral(false);
		c.setValueIsLiteral(false);
		// novel marks a first promotion and revision marks a re-scored existing one; the write-out
		// phases choose between them.
		if (novel)
			c.setCommandComment("novel");
		else
			c.setCommandComment("revision");
		outputWriter.write(c);

		return c;
	}

	/******************************************************************************************/

	protected void checkConstraints(ScoringFunction.Decision decision, RTWValue arg1, RTWValue relation, RTWValue arg2, Collection<SourceProb> sps) {
		// The decision is first set to a rejection with probability NaN. Every early return below
		// therefore leaves promoted false with the reason in comment, and only passing every check
		// sets it true.
		try {
			decision.comment = "constraint failure";
			decision.probability = Double.NaN;
			decision.promoted = false;

			String msg;
			// needScalar is applied to domain and range for every relation, even when both type
			// filters are off.
			RTWValue relationDomain = KbManipulation.getValue("domain", relation).needScalar();
			RTWValue relationRange  = KbManipulation.getValue("range", relation).needScalar();
			if (this.useTypeChecking) {
				if (!KbUtility.isValueCandidateInDomain(arg1, relationDomain)) {
					decision.comment = "out-of-domain";
					return;
				}

				if (!KbUtility.isValueCandidateInRange(arg2, relationRange)) {
					decision.comment = "out-of-range";
					return;
				}
			}

			if (this.filterUsingInstanceType) {
				msg = KbUtility.entitySatisfiesInstanceType(arg1, relationDomain, null);
				if (msg != null) {
					decision.comment = "Rejecting due to instanceType failure for domain " +
							relationDomain + ": " + arg1 + " " + relation + " " + arg2 + ": "
							+ msg;
					log.debug(decision.comment);
					return;
				}

				// The range check passes the relation itself, while the domain check passes null.
				msg = KbUtility.entitySatisfiesInstanceType(arg2, relationRange, relation);
				if (msg != null) {
					decision.comment = "Rejecting due to instanceType failure for range " +
							relationRange + ": " + arg1 + " " + relation + " " + arg2 + ": " +
							msg;
					log.debug(decision.comment);
					return;
				}
			}

			msg = KbUtility.checkMiscRelationConstraints(arg1, relation, arg2);
			if (msg != null) {
				decision.comment = msg;
				log.debug(msg);
				return;
			}

			// The mutex check needs both flags, whereas the known-negatives check that follows
			// always runs.
			if (this.filterUsingNegatives && useTypeChecking) {
				msg = KbUtility.checkRelationInstanceForMutex(arg1, relation, arg2, false, this.forceTokenMutexChecks);
				if (msg != null) {
					decision.comment = msg;
					log.debug(msg);
					return;
				}
			}

			msg = KbUtility.checkRelationInstanceWithKnownNegatives(relation, arg1, arg2, true, false, false);
			if (msg != null) {
				decision.comment = msg;
				log.debug(msg);
				return;
			}

			decision.promoted = true;
			return;
		} catch (Exception e) {
			throw new RuntimeException("checkConstraints(<Decision>, " + arg1 + ", " +
					relation + ", " + arg2 + ", <sps>)",
					e);
		}
	}

	/******************************************************************************************/

	protected void
	integrateRelations(RTWValue rootRelation,
					   Collection<RTWValue> relationsToPromote,
			           int iteration, String dateString, TheoCommandOutputStream theoOut,
			           TheoCommandOutputStream predelOut) {
		// The first pass totals the promoted instances of each relation across all arg1s. These
		// totals feed getRelationPromotionLimit.
		Map<RTWValue, Integer> promotionCounts =
			new HashMap<RTWValue, Integer>();
		log.info("Counting promoted relations...");
		{
			RelationPairIterator rpit =
				KbUtility.getRelationPairIterator(rootRelation, true, false, true);
			while (rpit.hasNext()) {
				RTWLocation slot = rpit.next();
				int numInstances = KbManipulation.getValue(slot).getNumValues();

				RTWValue relation = KbManipulation.gpe(slot.lastAsSlot());
				Integer count = promotionCounts.get(relation);
				if (count == null)
					promotionCounts.put(relation, numInstances);
				else
					promotionCounts.put(relation, count + numInstances);
			}
		}
		log.info("Done counting promoted relations.");

		// Relations whose nrOfValues is any use a capped ranking list plus an update list. Every
		// other relation keeps one best arg2 per arg1 in arg1RankingMap.
		Map<RTWValue, KeyValueRanking<Double, RInstance>> rankingListMap =
				new HashMap<RTWValue, KeyValueRanking<Double, RInstance>>();
		Map<RTWValue, List<Pair<Double, RInstance>>> updateListMap =
				new HashMap<RTWValue, List<Pair<Double, RInstance>>>();
		Map<RTWValue, Map<RTWValue, KeyValueRanking<Double, RInstance>>> arg1RankingMap =
				new HashMap<RTWValue, Map<RTWValue, KeyValueRanking<Double, RInstance>>>();
		Map<RTWValue, Integer> assessedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> alreadyPromotedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> promotableMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> depromotedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> forgottenMap = new HashMap<RTWValue, Integer>();

		for (RTWValue relation : relationsToPromote) {
			RTWValue numValues = KbManipulation.getValue("nrOfValues", relation).needScalar();
			if (!numValues.equals("any"))
				arg1RankingMap.put(relation, new HashMap<RTWValue, KeyValueRanking<Double, RInstance>>());
			else {
				rankingListMap.put(relation, new KeyValueRanking<Double, RInstance>
				(getRelationPromotionLimit(relation, promotionCounts), KeyValueRanking.Ordering.DESCENDING));
				updateListMap.put(relation, new ArrayList<Pair<Double, RInstance>>());
			}
			// Counters start at zero so the later get()+1 updates never unbox null. This relies on
			// the contains check that filters out relations not in relationsToPromote.
			alreadyPromotedMap.put(relation, 0);
			promotableMap.put(relation, 0);
			assessedMap.put(relation, 0);
			depromotedMap.put(relation, 0);
			forgottenMap.put(relation, 0);
		}

		/***
		 * Now go through all candidates and promote, update, depromote or forget them.
		 */
		ScoringFunction.Decision decision = new ScoringFunction.Decision();
		log.info("Assessing all candiate and promoted relation instances...");
		int relationCount = 0;
		RelationPairIterator rpit = KbUtility.getRelationPairIterator(rootRelation, true, true, true);
		while (rpit.hasNext()) {
			// Every 100000 pairs, including the very first, a collection is forced and memory use
			// is logged.
			if (relationCount % 100000 == 0) {
				System.gc();
				final int MB = 1024 * 1024;
				long totalMemory = Runtime.getRuntime().totalMemory() / MB;
				long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / MB);

				log.info("Assessed " + (relationCount / 1000) +
						"k (arg1, relation) pairs... \t(JVM Total:" +
						totalMemory + "MB, Used:" + usedMemory + "MB)");
			}

			relationCount++;

			RTWLocation ploc = rpit.next();
			RTWValue relation = KbManipulation.gpe(ploc.lastAsSlot());
			if (!relationsToPromote.contains(relation))
				continue;

			RTWValue arg1 = KbManipulation.gpe(ploc.getPrimitiveEntity());
			// These are the candidate values for the same arg1 and relation as the promoted
			// location ploc.
			RTWLocation cloc = KbManipulation.getCandidateValues(ploc);
			for (RTWValue arg2 : cloc.iter()) {
				String name = arg1 + " " + relation + " " + arg2;

				// A category used as arg2 is removed as a candidate. So is the same relation
				// between every token pair that refers to arg1 and arg2 and holds that candidate.
				// Such cases are not counted as assessed.
				if (KbUtility.isCategory(arg2)) {
					log.info("Deleting arg2 that is actually a category predicate: " + name);
					predelOut.write(new RTWDeleteCommand("decandidateRel",
								arg2,
								arg1,
								relation));
					for (RTWValue tokenArg1 : KBPermutation.get(arg1, "referredToByToken").iter())
						for (RTWValue tokenArg2 : KBPermutation.get(arg2, "referredToByToken").iter())
							if (KbManipulation.getCandidateValues(tokenArg1, relation).contains(tokenArg2))
								predelOut.write(new RTWDeleteCommand("decandidateRel",
										tokenArg2, tokenArg1, relation));
					continue;
				}

				// promotedSP is non-null only when the instance is already promoted.
				Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(ploc, arg2);

				SourceProb promotedSP = KbManipulation.getPromoterSourceProb(sps);
				// A sourceless candidate is deleted and skipped, so it is not counted as assessed.
				if (sps.isEmpty()) {
					log.debug("Removing " + name + " because we find it to be sourceless");
					RTWDeleteCommand cmd = new RTWDeleteCommand("decandidateRel",
							arg2, arg1, relation);
					predelOut.write(cmd);
					continue;
				}

				boolean forget = false;

				// Scoring runs only if the constraints passed. shouldForget runs either way, and a
				// forgotten instance is never queued below.
				checkConstraints(decision, arg1, relation, arg2, sps);
				if (decision.promoted)
					scoringFunction.getDecision(decision, arg1, relation, arg2, sps);
				forget = shouldForget(decision, arg1, relation, arg2, sps);

				if (promotedSP != null) {
					alreadyPromotedMap.put(relation,
							alreadyPromotedMap.get(relation) + 1);
					// Example: with allowDepromotion off, a promoted instance that fails scoring
					// but has evidence stays promoted. It is then neither queued nor updated.
					if (((!decision.promoted) && this.allowDepromotion) || forget) {
						log.debug("Depromoting " + name + ": " + decision);
						RTWDeleteCommand cmd = new RTWDeleteCommand("depromoteRel",
								arg2, arg1, relation);
						predelOut.write(cmd);
						depromotedMap.put(relation,
								depromotedMap.get(relation) + 1);
					}
				}

				if (forget) {
					// A forget whose decision comment mentions LatLong is left out of the
					// forgotten count. Apart from that count and the log, forgetting produces no
					// further command here.
					if (!decision.comment.contains("LatLong")) {
						log.debug("Want to forget " + name + ": " + decision);
						forgottenMap.put(relation,
							forgottenMap.get(relation) + 1);
					}
				} else if (decision.promoted) {
					Map<RTWValue, KeyValueRanking<Double, RInstance>> arg1Map =
						arg1RankingMap.get(relation);
					if (arg1Map != null) {
						// Already promoted instances compete regardless of the iteration
						// thresholds, while new ones must pass them first.
						if (promotedSP != null || passesMinimumIterations(sps)) {
							KeyValueRanking<Double, RInstance> kvr = arg1Map.get(arg1);
							if (kvr == null) {
								// Keep only the best-scoring arg2 for each arg1
								kvr = new KeyValueRanking<Double, RInstance>(1,
									KeyValueRanking.Ordering.DESCENDING);
								arg1Map.put(arg1, kvr);
							}
							boolean skipThis = false;
							// An arg2 already kept and already promoted is displaced only by a
							// rival that scores more than 1e-6 higher. With kept 0.8 and a new 0.9
							// the new one is inserted; a tie or a new 0.7 is skipped.
							if (kvr.size() > 0) {
								double score = kvr.getKey(0);
								RInstance payload = kvr.getValue(0);
								skipThis = payload.alreadyPromoted &&
									score > decision.probability - 0.000001;
							}
							if (!skipThis)
								kvr.insertItem(decision.probability,
									new RInstance(arg1, arg2,
										decision.comment, promotedSP != null));
						}
					} else {
						// An instance already implied by a descendant relation is neither queued
						// nor updated.
						boolean promotedByImplication = KbUtility.hasDescendantRelation(arg1, relation, arg2);
						if (!promotedByImplication) {
							// promotable is counted even when the minimum-iteration test keeps the
							// instance out of the ranking list.
							if (this.forceKVR || promotedSP == null) {
								// if this guy passes the minimum, push him in the list for
								// this relation
								if (passesMinimumIterations(sps))
									rankingListMap.get(relation).insertItem(decision.probability,
										new RInstance(arg1, arg2, decision.comment, false));
								promotableMap.put(relation, promotableMap.get(relation) + 1);
							} else if (Math.abs(promotedSP.getProb() - decision.probability) > 0.000001) {
								// here, we're updating promotions, and this instance has a new score
								updateListMap.get(relation).add
								(new Pair<Double, RInstance>(decision.probability,
									new RInstance(arg1, arg2, decision.comment, true)));
							}
						}
					}
				} else {
					// Diagnostic only, and no command results. For a rejected GOLD-backed
					// candidate, it looks through tokens for a concept pair that already has the
					// relation promoted.
					if (promotedSP == null) {
						boolean foundGold = false;
						for (SourceProb sp : sps)
							if (sp.getAgentType().matches(SourceProb.AgentType.GOLD)) {
								foundGold = true;
								break;
							}
						if (foundGold) {
							boolean foundPromoted = false;
							RTWLocation token1s = KbManipulation.getValue("referredtobytoken", arg1);
							RTWLocation token2s = KbManipulation.getValue("referredtobytoken", arg2);
							for (RTWValue token1 : token1s.iter()) {
								for (RTWValue concept1 : KbManipulation.getValue("referstoconcept", token1).iter()) {
									RTWLocation l = KbManipulation.getValue(relation, concept1);
									for (RTWValue token2 : token2s.iter()) {
										for (RTWValue concept2 : KbManipulation.getValue("referstoconcept", token2).iter()) {
											if (l.contains(concept2)) {
												foundPromoted = true;
												log.debug("Detected promoted GOLD-supported instance for unpromoted instance " + name + " between " + concept1 + " and " + concept2);
												break;
											}
										}
										if (foundPromoted) break;
									}
									if (foundPromoted) break;
								}
								if (foundPromoted) break;
							}
							if (!foundPromoted)
								log.debug("Unpromoted GOLD-supported instance " + name + ": " + decision);
						}
					}
				}

				// Counts every candidate that was neither sourceless nor a category-valued arg2.
				assessedMap.put(relation, assessedMap.get(relation) + 1);
			} // foreach candidate value

			// A promoted value with no matching candidate is depromoted through theoOut, so it
			// leaves within the post stream rather than the leading delete batch.
			for (RTWValue arg2 : ploc.iter())
				if (!cloc.contains(arg2)) {
					log.info("Auto-deleting promoted relation instance that has no corresponding candidateValue: " +
							arg1 + " " + relation + " " + arg2);
					RTWDeleteCommand cmd = new RTWDeleteCommand("depromoteRel", arg2, arg1, relation);
					theoOut.write(cmd);
				}
		} // foreach relation instance

		{
			System.gc();
			final int MB = 1024 * 1024;
			long totalMemory = Runtime.getRuntime().totalMemory() / MB;
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / MB);

			log.info("Assessed " + relationCount +
					" (arg1, relation) pairs in total \t(JVM Total:" +
					totalMemory + "MB, Used:" + usedMemory + "MB)");
		}

		int totalAssessed = 0;
		int totalPromoted = 0;
		int totalAlreadyPromoted = 0;
		int totalPromotable = 0;
		int totalUpdated = 0;
		int totalDepromoted = 0;
		int totalForgotten = 0;

		// Write-out phase, run only after every candidate has been assessed, so each ranking list
		// holds its final contents.
		for (RTWValue relation : relationsToPromote) {
			KeyValueRanking<Double, RInstance> rankingList = rankingListMap.get(relation);
			List<Pair<Double, RInstance>> updateList = updateListMap.get(relation);

			int promoted = 0;
			int promotable = 0;
			int updated = 0;

			Map<RTWValue, KeyValueRanking<Double, RInstance>> arg1Map = arg1RankingMap.get(relation);
			// In the multi-valued path, revisions are written first and then the ranking list
			// entries as novel promotions; promoted equals the list size.
			if (arg1Map == null) {
				promotable = promotableMap.get(relation);
				for (Pair<Double, RInstance> p : updateList) {
					Double newProb = p.getLeft();
					RInstance payload = p.getRight();
					promoteRelation(payload.arg1, relation,
							payload.arg2, newProb, payload.source, iteration, dateString, false, theoOut);
					updated++;
				}

				for (int i = 0; i < rankingList.size(); i++) {
					Double newProb = rankingList.getKey(i);
					RInstance payload = rankingList.getValue(i);
					promoteRelation(payload.arg1, relation,
							payload.arg2, newProb, payload.source, iteration, dateString, true, theoOut);
					promoted++;
				}
			} else {
				// promotable starts as the number of arg1s and loses one for each already promoted
				// winner, leaving the count of arg1s whose winner is new.
				promotable = arg1Map.keySet().size();
				int relationInstancePromotionLimit =
					getRelationPromotionLimit(relation, promotionCounts);
				for (RTWValue arg1 : arg1Map.keySet()) {
					KeyValueRanking<Double, RInstance> kvr = arg1Map.get(arg1);
					// Each ranking is filled by the insert made right after it is created, which
					// is what makes index 0 readable here.
					double probability = kvr.getKey(0);
					RInstance payload = kvr.getValue(0);

					if (this.forceKVR || !payload.alreadyPromoted) {
						// New winners stop once the limit is reached, in HashMap key order rather
						// than score order. Example: with limit 3 and 5 new winners, 3 are
						// written.
						if (promoted < relationInstancePromotionLimit) {
							promoteRelation(payload.arg1, relation, payload.arg2,
									probability, payload.source, iteration, dateString, true, theoOut);
							promoted++;
						}
					}
					else {
						// Already promoted winners are rewritten as revisions without consuming
						// the limit, even if their score did not change.
						promoteRelation(payload.arg1, relation, payload.arg2,
								probability, payload.source, iteration, dateString, false, theoOut);
						updated++;
						promotable--;
					}
				}
			}

			String assessed = assessedMap.get(relation).toString();

			// Pads the count to six characters so the columns of the log line up.
			while (assessed.length() < 6)
				assessed += " ";  // for pretty-printing purposes
			log.info("Assessed: " + assessed +
					"\talready promoted: " + alreadyPromotedMap.get(relation) +
					"\tpromoted: " + promoted +
					"\tpromotable: " + promotable +
					"\tupdated: " + updated +
					"\tdepromoted: " + depromotedMap.get(relation) +
					"\twant to forget: " + forgottenMap.get(relation) +
					"\tinstances of " + relation);

			totalAssessed += assessedMap.get(relation);
			totalAlreadyPromoted += alreadyPromotedMap.get(relation);
			totalPromoted += promoted;
			totalPromotable += promotable;
			totalUpdated += updated;
			totalDepromoted += depromotedMap.get(relation);
			totalForgotten += forgottenMap.get(relation);
		} // foreach relation

		log.info("Grand total Assessed: " + totalAssessed +
				"\talready promoted: " + totalAlreadyPromoted +
				"\tpromoted: " + totalPromoted +
				"\tpromotable: " + totalPromotable +
				"\tupdated: " + totalUpdated +
				"\tdepromoted: " + totalDepromoted +
				"\twant to forget: " + totalForgotten);
		log.info("Finished integrating relations");
	}

	/******************************************************************************************/

	protected int getCategoryPromotionLimit(RTWValue category) {
		// Same rule as getRelationPromotionLimit, except the base count is the number of values in
		// the category's specializations slot. Example: 40 specializations at 25% gives 10, and an
		// absolute limit of 12 raises that to 12.
		Integer categoryInstancePromotionLimit =
			properties.getPropertyIntegerValue("categoryInstancePromotionLimit", null);
		Double maxCategoryInstancePromotionLimitPercent =
			properties.getPropertyDoubleValue("maxCategoryInstancePromotionLimitPercent", null);

		if (maxCategoryInstancePromotionLimitPercent == null) {
			if (categoryInstancePromotionLimit == null)
				maxCategoryInstancePromotionLimitPercent = 100.0;
			else
				maxCategoryInstancePromotionLimitPercent = 0.0;
		}

		double numPromoteds = KbManipulation.getValue("specializations", category).getNumValues();
		int keepByPercent =
				(int)(numPromoteds * maxCategoryInstancePromotionLimitPercent / 100.0);  // round down

		if (categoryInstancePromotionLimit == null || categoryInstancePromotionLimit <= keepByPercent)
			return keepByPercent;
		else
			return categoryInstancePromotionLimit;
	}

	/******************************************************************************************/

	private RTWPutValueCommand writeCategoryCmd(RTWValue arg1, RTWValue category, double probability,
			String sourceString, SourceProb.AgentType agentType,
			int iteration, String dateString,
			boolean novel, TheoCommandOutputStream outputWriter) {
		// Puts the category into arg1's generalizations under source MBL. It is used for both
		// novel and revision writes.
		String comment = "From ErrorBasedIntegrator (" + sourceString + ")";
		RTWPutValueCommand c = new RTWPutValueCommand(
				"generalizations",
				KbManipulation.getLoc(arg1),
				category,
				probability,
				"MBL",
				agentType,
				dateString,
				iteration,
				comment);
		c.setEntityIsLiteral(false);
		c.setValueIsLiteral(false);
		if (novel)
			c.setCommandComment("novel");
		else
			c.setCommandComment("revision");
		outputWriter.write(c);

		return c;
	}

	/******************************************************************************************/

	protected void checkConstraints(ScoringFunction.Decision decision, RTWValue instance, RTWValue category, Collection<SourceProb> sps) {
		// Checks run in order: mutex (only when filterUsingNegatives is set), known negatives,
		// then instance type. The first failure's message becomes the decision comment.
		try {
			decision.comment = "constraint failure";
			decision.probability = Double.NaN;
			decision.promoted = false;

			String msg;

			if (this.filterUsingNegatives) {
				msg = KbUtility.checkCategoryInstanceForMutex(instance, category, false, this.forceTokenMutexChecks);
				if (msg != null) {
					decision.comment = msg;
					log.debug(msg);
					return;
				}
			}

			msg = KbUtility.checkCategoryInstanceWithKnownNegatives(instance, category, true, false, false);
			if (msg != null) {
				decision.comment = msg;
				log.debug(msg);
				return;
			}

			if (this.filterUsingInstanceType) {
				msg = KbUtility.entitySatisfiesInstanceType(instance, category, null);
				if (msg != null) {
					decision.comment = "Rejecting due to instanceType failure: " + msg;
					log.debug(decision.comment);
					return;
				}
			}

			decision.promoted = true;
			return;
		} catch (Exception e) {
			throw new RuntimeException("checkConstraints(<Decision>, " + category + ", " +
					instance + ", <sps>)",
					e);
		}
	}

	/******************************************************************************************/

	protected void
	integrateCategories(RTWValue rootCategory, Collection<RTWValue> categoriesToPromote,
			           int iteration, String dateString, TheoCommandOutputStream theoOut,
			           TheoCommandOutputStream predelOut) {
		// Unlike relations, categories keep no update list: re-scored promoted instances are
		// written immediately during the scan.
		Map<RTWValue, KeyValueRanking<Double, CInstance>> rankingListMap =
				new HashMap<RTWValue, KeyValueRanking<Double, CInstance>>();
		Map<RTWValue, Integer> assessedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> alreadyPromotedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> promotableMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> updatedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> depromotedMap = new HashMap<RTWValue, Integer>();
		Map<RTWValue, Integer> forgottenMap = new HashMap<RTWValue, Integer>();

		for (RTWValue category : categoriesToPromote) {
			// The capacity of each category's ranking is its promotion limit, computed before the
			// scan starts.
			rankingListMap.put(category, new KeyValueRanking<Double, CInstance>
				(getCategoryPromotionLimit(category), KeyValueRanking.Ordering.DESCENDING));
			assessedMap.put(category, 0);
			alreadyPromotedMap.put(category, 0);
			promotableMap.put(category, 0);
			updatedMap.put(category, 0);
			depromotedMap.put(category, 0);
			forgottenMap.put(category, 0);
		}

		/***
		 * Now go through all candidates and promote, update, depromote or forget them.
		 */
		ScoringFunction.Decision decision = new ScoringFunction.Decision();
		log.info("Assessing all candiate and promoted category instances...");
		int categoryCount = 0;
		Iterator<RTWValue> cit =
			KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
		while (cit.hasNext()) {
			// Logs memory every 500000 entities, starting with the first.
			if (categoryCount % 500000 == 0) {
				System.gc();
				final int MB = 1024 * 1024;
				long totalMemory = Runtime.getRuntime().totalMemory() / MB;
				long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / MB);

				log.info("Assessed " + (categoryCount / 1000) +
						"k entities... \t(JVM Total:" +
						totalMemory + "MB, Used:" + usedMemory + "MB)");
			}

			categoryCount++;

			RTWValue arg1 = cit.next();

			// ploc holds arg1's promoted generalizations and cloc its candidate generalizations.
			RTWLocation ploc = KbManipulation.getLoc(arg1, "generalizations");
			RTWLocation cloc =
				KbManipulation.getCandidateValues(arg1, "generalizations");
			for (RTWValue category : cloc.iter()) {
				// Skipping categories outside the list also keeps every map lookup below non-null.
				if (!categoriesToPromote.contains(category))
					continue;

				String name = arg1 + " generalizations " + category;
				Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(ploc, category);

				SourceProb promotedSP = KbManipulation.getPromoterSourceProb(sps);
				if (sps.isEmpty()) {
					log.debug("Removing " + name + " because we find it to be sourceless");
					RTWDeleteCommand cmd = new RTWDeleteCommand("decandidateCat", arg1, category, null);
					predelOut.write(cmd);
					continue;
				}

				boolean forget = false;
				checkConstraints(decision, arg1, category, sps);
				// Scoring and forgetting receive the generalizations entity in the slot position,
				// so the same interface serves categories and relations.
				if (decision.promoted)
					scoringFunction.getDecision(decision, arg1,
						KbManipulation.gpe("generalizations"), category, sps);
				forget = shouldForget(decision, arg1,
					KbManipulation.gpe("generalizations"), category, sps);

				if (promotedSP != null) {
					alreadyPromotedMap.put(category, alreadyPromotedMap.get(category) + 1);
					if (((!decision.promoted) && this.allowDepromotion) || forget) {
						log.debug("Depromoting " + name + ": " + decision);
						RTWDeleteCommand cmd = new RTWDeleteCommand("depromoteCat", arg1, category, null);
						predelOut.write(cmd);
						depromotedMap.put(category, depromotedMap.get(category) + 1);
					}
				}

				if (forget) {
					log.debug("Want to forget " + name + ": " + decision);
					forgottenMap.put(category, forgottenMap.get(category) + 1);
				} else {
					boolean promotedByImplication = false;
					// An unpromoted candidate is not queued when isAncestor reports the category
					// as an ancestor of arg1.
					if (promotedSP == null) {
						if (KbManipulation.isAncestor(category, arg1))
							promotedByImplication = true;
					}

					if (!promotedByImplication) {
						if (decision.promoted) {
							if (this.forceKVR || promotedSP == null) {
								// promotable is counted whether or not the minimum-iteration test
								// admits the instance.
								if (passesMinimumIterations(sps))
									rankingListMap.get(category).insertItem(decision.probability,
										new CInstance(arg1, decision.comment));
								else
									log.debug(name + " failed minimumIterations: " + sps);
								promotableMap.put(category, promotableMap.get(category) + 1);
							} else if (Math.abs(promotedSP.getProb() - decision.probability) > 0.000001) {
								// The revision is written straight to theoOut during the scan,
								// rather than queued.
								writeCategoryCmd(arg1, category,
										decision.probability, decision.comment, SourceProb.AgentType.PROMOTER,
										iteration, dateString, false, theoOut);
								updatedMap.put(category, updatedMap.get(category) + 1);
							}
						} else if (promotedSP == null) {
							boolean foundGold = false;
							for (SourceProb sp : sps)
								if (sp.getAgentType().matches(SourceProb.AgentType.GOLD)) {
									foundGold = true;
									break;
								}
							if (foundGold) {
								boolean foundPromoted = false;
								RTWLocation token1s = KbManipulation.getValue("referredtobytoken", arg1);
								for (RTWValue token1 : token1s.iter()) {
									for (RTWValue concept1 : KbManipulation.getValue("referstoconcept", token1).iter()) {
										if (KbManipulation.getValue("generalizations", concept1).contains(category)) {
											foundPromoted = true;
											log.debug("Detected promoted GOLD-supported instance for unpromoted instance " + name + " attached to " + concept1);
											break;
										}
									}
									if (foundPromoted) break;
								}
								if (!foundPromoted)
									log.debug("Unpromoted GOLD-supported instance " + name + ": " + decision);
							}
						}
					}
				}

				assessedMap.put(category, assessedMap.get(category) + 1);
			} // foreach candidate value

			// Promoted generalizations without a candidate are deleted only when the value is a
			// category.
			for (RTWValue arg2 : ploc.iter())
				if (!cloc.contains(arg2) &&
					KbUtility.isCategory(arg2)) {
					log.info("Auto-deleting promoted category instance that has no corresponding candidateValue: " +
							arg1 +
							" generalizations " + arg2);
					theoOut.write(new RTWDeleteCommand("depromoteCat", arg1, arg2, null));
				}
		} // foreach entity

		{
			System.gc();
			final int MB = 1024 * 1024;
			long totalMemory = Runtime.getRuntime().totalMemory() / MB;
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / MB);

			log.info("Assessed " + categoryCount +
					" entities in total \t(JVM Total:" +
					totalMemory + "MB, Used:" + usedMemory + "MB)");
		}

		int totalAssessed = 0;
		int totalAlreadyPromoted = 0;
		int totalPromoted = 0;
		int totalPromotable = 0;
		int totalUpdated = 0;
		int totalDepromoted = 0;
		int totalForgotten = 0;

		// Logs the summary and then writes the ranking entries as novel promotions; the promoted
		// total is the ranking list size.
		for (RTWValue category : categoriesToPromote) {
			KeyValueRanking<Double, CInstance> rankingList = rankingListMap.get(category);

			String assessed = assessedMap.get(category).toString();

			while (assessed.length() < 6)
				assessed += " ";  // for pretty-printing purposes
			log.info("Assessed: " + assessed +
					"\talready promoted: " + alreadyPromotedMap.get(category) +
					"\tpromoted: " + rankingList.size() +
					"\tpromotable: " + promotableMap.get(category) +
					"\tupdated: " + updatedMap.get(category) +
					"\tdepromoted: " + depromotedMap.get(category) +
					"\twant to forget: " + forgottenMap.get(category) +
					"\tinstances of " + category);

			totalAssessed += assessedMap.get(category);
			totalAlreadyPromoted += alreadyPromotedMap.get(category);
			totalPromoted += rankingList.size();
			totalPromotable += promotableMap.get(category);
			totalUpdated += updatedMap.get(category);
			totalDepromoted += depromotedMap.get(category);
			totalForgotten += forgottenMap.get(category);

			for (int i = 0; i < rankingList.size(); i++) {
				Double newProb = rankingList.getKey(i);
				CInstance payload = rankingList.getValue(i);
				writeCategoryCmd(payload.instance, category, newProb, payload.source, SourceProb.AgentType.PROMOTER,
						iteration, dateString, true, theoOut);
			}
		} // foreach category

		log.info("Grand total Assessed: " + totalAssessed +
				"\talready promoted: " + totalAlreadyPromoted +
				"\tpromoted: " + totalPromoted +
				"\tpromotable: " + totalPromotable +
				"\tupdated: " + totalUpdated +
				"\tdepromoted: " + totalDepromoted +
				"\twant to forget: " + totalForgotten);
		log.info("Finished integrating categories");
	}

	/******************************************************************************************/

	public static void main(String args[]) throws Exception {
		// Always logs a fatal error and exits with status 2; the class is meant to be driven
		// through integrate.
		try {
			throw new RuntimeException("Use MBLCore instead (all it does is call this class)");
		} catch (Exception e) {
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}
	}
}
