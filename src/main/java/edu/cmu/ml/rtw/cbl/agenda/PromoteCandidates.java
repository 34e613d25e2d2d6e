package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.populate.PatternPopulator;

import java.util.Iterator;

/**
 * Promotes the best assessed candidate patterns of each predicate populated this iteration.
 * Candidate instances are not promoted here: MBL does that from the candidates CBL writes out
 * (see TheoCommandsWriter).
 */
public class PromoteCandidates implements Task {

	@Override
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData) {
		PatternPopulator populator = new PatternPopulator();
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			populator.promote(p, iteration);
			p.writeWorkingState();
			p.clearCandidates();
		}
	}
}
