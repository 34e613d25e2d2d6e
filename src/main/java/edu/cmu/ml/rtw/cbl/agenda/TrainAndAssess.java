package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.populate.InstancePopulator;
import edu.cmu.ml.rtw.cbl.populate.PatternPopulator;
import edu.cmu.ml.rtw.cbl.populate.Populator;

import java.util.Iterator;

/**
 * Trains the pattern and instance assessors of each predicate to be assessed this iteration and
 * has them assess its assessible candidates (Populator.trainAssessor and assess).
 */
public class TrainAndAssess implements Task {

	@Override
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData) {
		Populator[] populators = { new PatternPopulator(), new InstancePopulator() };
		for (Iterator<Predicate> it = ontology.getPredicateIterator("assess_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			for (Populator populator : populators) {
				populator.trainAssessor(p);
				populator.assess(p, iteration);
			}
			p.writeWorkingState();
			p.clearCandidates();
		}
	}
}
