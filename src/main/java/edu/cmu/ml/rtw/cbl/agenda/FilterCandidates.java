package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.populate.InstancePopulator;
import edu.cmu.ml.rtw.cbl.populate.PatternPopulator;
import edu.cmu.ml.rtw.cbl.populate.Populator;

import java.util.Iterator;

/**
 * Marks which candidate instances and patterns of the predicates populated this iteration are
 * assessible, dropping those that co-occur too much with negative references (Populator.filter).
 */
public class FilterCandidates implements Task {

	@Override
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData) {
		Populator[] populators = { new InstancePopulator(), new PatternPopulator() };
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			for (Populator populator : populators)
				populator.filter(p, iteration);
			p.writeWorkingState();
			p.clearCandidates();
		}
	}
}
