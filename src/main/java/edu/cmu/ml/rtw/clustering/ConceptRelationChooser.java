package edu.cmu.ml.rtw.clustering;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ConceptRelationChooser implements TinkerToy {

	/**
	 * One candidate (arg1, arg2) pair for a concept relation, with the provenance its score came
	 * from. Equality is null-safe over all three fields.
	 */
	protected class Possibility {
		public RTWValue arg1;
		public RTWValue arg2;
		public String provenance;
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (!(obj instanceof ConceptRelationChooser.Possibility)) return false;
			Possibility p = (Possibility) obj;
			if (arg1 == null) {
				if (p.arg1 != null) return false;
			} else {
				if (p.arg1 == null) return false;
				else if (!arg1.equals(p.arg1)) return false;
			}
			if (arg2 == null) {
				if (p.arg2 != null) return false;
			} else {
				if (p.arg2 == null) return false;
				else if (!arg2.equals(p.arg2)) return false;			}
			if (provenance == null) {
				if (p.provenance != null) return false;
			} else {
				if (p.provenance == null) return false;
				else if (!provenance.equals(p.provenance)) return false;			}
			return true;
		}
		@Override
		public int hashCode() {
			// Sums the hashes of the non-null fields onto 45, so objects that are equal get equal
			// hashes; swapping arg1 and arg2 gives the same hash.
			int val = 45;
			if (arg1 != null) val += arg1.hashCode();
			if (arg2 != null) val += arg2.hashCode();
			if (provenance != null) val += provenance.hashCode();
			return val;
		}
		
		public Possibility(RTWValue arg1, RTWValue arg2, String provenance) {
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.provenance = provenance;
		}

		/**
		 * Leaves out provenance, so two possibilities that print the same may still be unequal.
		 */
		public String toString() {
			return "[" + arg1 + " / " + arg2 + "]";
		}
	}

	private static Logger log = Logger.getLogger(ConceptRelationChooser.class);

	protected TinkerToyServices tts;
	protected TheoKB theoKB = new TheoKB();

	/***
	 * Chooses most-likely concept relations for relation instances that have
	 * concepts as possible arguments.  First, counts the number of occurrences
	 * of relation instances with concept arguments.  Then chooses for each concept
	 * relation the most-likely arguments, and also writes values out for all
	 * other possible arguments.
	 */
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {

		this.tts = tts;
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);

		log.debug("Running Concept Relation Chooser.");
		tts.getTheoCommandOutputStream();

		log.debug("Giving access hint.");
		KbManipulation.giveLargeAccessHint();

		// count instances of all relations for all arguments.
		log.info("Counting relation occurrences");
		// Counting must finish before scoring, since each score is read from the complete counts;
		// 1 is the smoothing handed to the counter.
		AllRelationCounter counter = countRelationInstances(1);
		log.info("Done.");
		// now score each possible concept relation.
		log.info("Scoring concept relations.");
		updateRelationInstances(counter);
		log.info("Done.");
	}

	private AllRelationCounter countRelationInstances(double smoothing) {
		AllRelationCounter counter = new AllRelationCounter(smoothing);
		Iterator<RelationThreesomeIterator.Threesome> relationIterator = KbUtility.getExhaustiveRelationThreesomeIterator(
				KbManipulation.gpe("concept:relatedto"));
		int cnt = 0;
		while (relationIterator.hasNext()) {
			cnt++;
			// Logs once per million instances, in whole millions.
			if (cnt % 1000000 == 0) log.info("Counted from " + cnt/1000000 + "M relation instances...");
			RelationThreesomeIterator.Threesome relationInstance = relationIterator.next();
			counter.incrementCountFromConcepts(relationInstance.relation, relationInstance.arg1, relationInstance.arg2);
		}
		return counter;
	}

	private void updateRelationInstances(final AllRelationCounter counter) {
		Iterator<RelationThreesomeIterator.Threesome> relationIterator = KbUtility.getExhaustiveRelationThreesomeIterator(
				KbManipulation.gpe("relatedto"));
		// for each relation instance, find the possible concept arguments with the best
		// score, and write out a value of 1 for that one and 0 for the others.
		int cnt = 0;
		while (relationIterator.hasNext()) {
			cnt++;
			// Logs every 100000 instances, in thousands, so 300000 prints as "300k".
			if (cnt % 100000 == 0) log.info("Scored " + cnt/1000 + "k relation instances...");
			RelationThreesomeIterator.Threesome relationInstance = relationIterator.next();
			// Instances whose relation's inverse has maintainInverse "true" are skipped entirely
			// and get no candidateValues written.
			RTWValue inverse = KbManipulation.getValue("inverse", relationInstance.relation).needScalar();
			// don't label relation instances whose inverse is maintained
			if (KbManipulation.getValue("maintainInverse", inverse).needScalar().equals("true"))
				continue;
			List<Possibility> conceptArguments = getPossibleConceptArguments(relationInstance.relation, relationInstance.arg1, relationInstance.arg2);
			RTWValue conceptRelation = KbManipulation.getValue("conceptRelation", relationInstance.relation).needScalar();
			// Starting at negative infinity lets any finite score win. The strict comparison below
			// keeps the first possibility in list order on ties. An empty list leaves bestInstance
			// null and writes nothing.
			Double bestScore = Double.NEGATIVE_INFINITY;
			Possibility bestInstance = null;
			for (Possibility conceptRelationInstance : conceptArguments) {
				Pair<Double,String> result = counter.getRelationInstanceScore(conceptRelation, conceptRelationInstance.arg1, conceptRelationInstance.arg2); 
				// Provenance is filled in only here, after deduplication, so it never affects
				// which pairs are kept.
				conceptRelationInstance.provenance = result.getRight();
				if (result.getLeft() > bestScore) {
					bestScore = result.getLeft();
					bestInstance = conceptRelationInstance;
				}
			}
			// debugging
			if (bestInstance != null && conceptArguments.size() > 1)
				log.debug("Choosing " + conceptRelation + "(" + bestInstance + ") from possible list: " + conceptArguments);
			// and write out candidateValues for each instance.
			for (Possibility conceptRelationInstance : conceptArguments) {
				// Possibilities are already unique by argument pair, so exactly one entry of a
				// non-empty list gets 1 and all the rest get 0.
				if (conceptRelationInstance.equals(bestInstance)) {
					writeTheoCommand(conceptRelation, conceptRelationInstance.arg1, conceptRelationInstance.arg2, 1d, conceptRelationInstance.provenance);
				} else {
					writeTheoCommand(conceptRelation, conceptRelationInstance.arg1, conceptRelationInstance.arg2, 0d, conceptRelationInstance.provenance);
				}
			}
		}
	}

	private void writeTheoCommand(RTWValue conceptRelation, RTWValue arg1, RTWValue arg2, double score, String prov) {
		// Writes arg2 with the given score as a candidate value of conceptRelation on arg1;
		// neither the entity nor the value is a literal.
		RTWPutValueCommand cmd = new RTWPutValueCommand("candidateValues",
				KbManipulation.getLoc(arg1, conceptRelation), arg2, score, tts.getTTName(),
				SourceProb.AgentType.TAG, tts.getDateString(), tts.getIteration(), prov);
		cmd.setEntityIsLiteral(false);
		cmd.setValueIsLiteral(false);
		tts.getTheoCommandOutputStream().write(cmd);
	}

	/**
	 * The list order follows refersToConcept and then the candidate values, and that order decides
	 * ties in the caller. Returns an empty list when no pair qualifies.
	 */
	private List<Possibility> getPossibleConceptArguments(RTWValue relation, RTWValue domainArgument, RTWValue rangeArgument) {
		RTWValue conceptRelation = KbManipulation.getValue("conceptRelation", relation).needScalar();
		// get domain
		RTWValue domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
		// get range
		RTWValue range = KbManipulation.getValue("range", conceptRelation).needScalar();

		// generate possible arguments:
		// for each concept the domain argument refers to that is a member of the domain category,
		// look at its values for the concept relation that are members of the range category
		// and are referred to by the range argument; each such pair is a possibility (no dupes)
		List<Possibility> possibleConceptArguments = Lists.newArrayList();
		for (RTWValue possibleDomainConcept : KbManipulation.getValue("refersToConcept", domainArgument).iter()) {
			// first, check to see that the possible domain argument belongs to the domain category
			if (KbUtility.isCandidateOfCategory(possibleDomainConcept, domain)) {
				// then check the values of the concept relation for the possible domain argument
				for (RTWValue relationValue : KbManipulation.getCandidateValues(possibleDomainConcept, conceptRelation).iter()) {
					if (KbUtility.isCandidateOfCategory(relationValue, range)) {
						// does relationValue refer to the same object that rangeArgument refers to?
						if (KbManipulation.getLoc(relationValue, "referredtobytoken").contains(rangeArgument)) {
							Possibility val = new Possibility(possibleDomainConcept, relationValue, null);
							// Provenance is still null here, so this check compares the argument
							// pair only. It is a linear scan of the list.
							if (!possibleConceptArguments.contains(val))
								possibleConceptArguments.add(val);
						}
					}
				}
			}
		}

		return possibleConceptArguments;
	}

	public static void main(String[] args) throws Exception {
		// Exits explicitly once the run returns.
		TinkerToyServices.runTinkerToy(new ConceptRelationChooser(), args);
		System.exit(0);
	}

}
