package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Ontology;

/**
 * One step of a CBL iteration's agenda.  Tasks run in order on the same ontology; each one loads
 * the working state of the predicates it works on (see Predicate.readWorkingState), changes it
 * and writes it back.
 */
public interface Task {
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData);
}
