/*
 * Turns the working state of each predicate populated this iteration into Theo commands on the
 * TinkerToyServices output stream. Patterns whose promoted_at_iteration equals the ontology's
 * iteration become extractionPatterns of the predicate. Positively assessed candidate instances
 * become candidateValues, with a probability that grows with the number of promoted patterns they
 * co-occur with. The state is read with candidates and cleared afterwards, but never written back.
 */
package edu.cmu.ml.rtw.cbl.storage;

import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.Instance;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import gnu.trove.TObjectLongIterator;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Writes what an iteration of CBL learned as Theo commands: the patterns promoted this iteration
 * as extractionPatterns of their predicate, and the positively assessed candidate instances as
 * candidate values for MBL to promote.  A candidate's probability is 1 - 0.5^n for the n promoted
 * patterns it co-occurs with.
 */
public class TheoCommandsWriter {

	private static Logger log = Logger.getLogger(TheoCommandsWriter.class);

	public static void writeTheoCommandsFile(Ontology ontology, TinkerToyServices tts) {
		TheoCommandOutputStream out = tts.getTheoCommandOutputStream();
		int iteration = ontology.getIterationNumber();
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			int patterns = 0, instances = 0;
			for (Pattern pattern : p.getPatterns().values()) {
				// Patterns promoted in earlier iterations, or lacking the attribute (a null
				// value), fail this string comparison.
				if (!String.valueOf(iteration).equals(pattern.getAttribute("promoted_at_iteration")))
					continue;
				out.write(command("extractionPatterns", KbManipulation.getLoc(p.getName()), pattern.getName(), 1.0, false, tts,
						"promoted by CBL"));
				patterns++;
			}
			for (Instance inst : p.getPositivelyAssessedCandidateInstances()) {
				int n = 0;
				StringBuilder comment = new StringBuilder();
				for (TObjectLongIterator<String> cit = inst.getCooccurrenceCounts().iterator(); cit.hasNext();) {
					cit.advance();
					// Only references that are promoted patterns of p count toward n; other
					// co-occurring references are ignored.
					if (p.getPatterns().containsKey(cit.key())) {
						n++;
						comment.append("\"" + cit.key() + "\" ");
					}
				}
				// For example, n = 3 gives 1 - 0.125 = 0.875, while n = 0 gives 0.
				double prob = 1 - Math.pow(0.5, n);
				// A category instance is written as the predicate name in the generalizations of
				// the instance's entity. A relation instance is written as arg2 in slot p of
				// entity arg1, with literals set.
				if (p instanceof Category)
					out.write(command("candidateValues", KbManipulation.getLoc(inst.getName(), "generalizations"), p.getName(),
							prob, false, tts, comment.toString().trim()));
				else {
					RelationInstance ri = (RelationInstance) inst;
					out.write(command("candidateValues", KbManipulation.getLoc(ri.getArg1(), p.getName()), ri.getArg2(),
							prob, true, tts, comment.toString().trim()));
				}
				instances++;
			}
			log.info("Wrote " + patterns + " patterns and " + instances + " candidate instances of " + p);
			p.clearCandidates();
		}
	}

	protected static RTWPutValueCommand command(String slot, RTWLocation loc, String value, double prob,
			boolean literals, TinkerToyServices tts, String comment) {
		RTWPutValueCommand cmd = new RTWPutValueCommand(slot, loc, new RTWStringValue(value), prob, tts.getTTName(),
				SourceProb.AgentType.LEARNER, tts.getDateString(), tts.getIteration(), comment);
		// Every candidateValues entity is literal, but the value is literal only for relations.
		cmd.setEntityIsLiteral(literals || slot.equals("candidateValues"));
		cmd.setValueIsLiteral(literals);
		return cmd;
	}
}
