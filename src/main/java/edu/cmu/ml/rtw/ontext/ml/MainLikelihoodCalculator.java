/*
 * Rates each first-order clause from a rules file by the share of its groundings over the
 * knowledge base that make it true. run first reads the clauses and collects the relation names
 * they use. It then opens the knowledge base and, for each of those relations, stores the argument
 * types, the true facts as strings and the distinct entities seen for each type. The database is
 * closed once these tables are built, and all later work is in memory. Each clause's variables are
 * then stepped through every combination of those entities, each combination is checked against
 * the stored facts, and the fraction that satisfies the clause is printed.
 */
package edu.cmu.ml.rtw.ontext.ml;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Calculate the likelihood of every clause given the NELL KB
 */
public class MainLikelihoodCalculator {
	
	/**
	 * Private, so the only instance is the one handed out by getInstance.
	 */
	private MainLikelihoodCalculator() {
	}

	/**
	 * Created when the class loads, so getInstance needs no locking and returns this same object
	 * on every call.
	 */
	private static MainLikelihoodCalculator singletonInstance = new MainLikelihoodCalculator();

	public static MainLikelihoodCalculator getInstance() {
		return singletonInstance;
	}

	/**
	 * Flags must be registered before parseInput, and the knowledge base path must be set before
	 * relations are read. A required flag that is absent is reported by validateInput as a
	 * MissingInputArgumentException, which is not caught here and reaches the caller.
	 */
	protected void run(String[] args) throws UnknownInputArgumentException, MissingInputArgumentException, FileNotFoundException, IOException,
			Exception {
		InputParser inputParser = InputParser.getInstance();
		inputParser.addFlag("-kbPath", "", "Path to the knowledge base file", true);
		inputParser.addFlag("-outputFile", "", "Completepath of the final output file containing the formulas along with their respective likelihood", true);
		inputParser.addFlag("-rulesFilePath", "", "Path to the file containing (prolog like) first order logic rules between NELL's relations", true);
		// Only the exact string "1" switches this option on; any other value means off, as the
		// comparison at the iterator call shows.
		inputParser.addFlag("-includeCandidateInstances", "0", "1 for true, false otherwise, indicates whether to include the candidate instances into the groundings", false);
		inputParser.addFlag("-includeDescendents", "1", "1 for true, false otherwise, indicates whether to include the descendent's instances into the groundings", false);

		//Parse input and set flags
		if (args.length == 0) {
			// With no arguments at all, the method prints usage and does nothing else.
			inputParser.printDescriptions();
			return;
		}
		inputParser.setNonFlagsArgsRegex("^$");
		try {
			inputParser.parseInput(args);
			inputParser.validateInput();
		} catch (UnknownInputArgumentException e) {
			inputParser.printDescriptions();
			System.out.println(e.toString());
			return;
		}
		
		//List all clauses
		ArrayList<Clause> clauses = KbRulesManager.readClausesFromPrologFile(inputParser.get("-rulesFilePath")); 
		
		//Store all true groundings of each relation
		HashMap<String, ArrayList<String>> trueGroundings = new HashMap<>();
		
		//a list of all variables for each domain-name
		HashMap<String, ArrayList<String>> domainsVariables = new HashMap<>();
				
		System.out.println(clauses.size()+" clauses");
		for(Clause c : clauses) {
			for(Atom a : c) {
				// The keys of trueGroundings also serve as the set of relation names that some
				// clause uses; any knowledge base relation outside this set is skipped below.
				if(!trueGroundings.keySet().contains(a.name()))
					trueGroundings.put(a.name(), new ArrayList<>());
			} 
		}
		
		System.out.println(trueGroundings.keySet().size()+ " relations");
		
		KbManipulation.setDbFilePath(inputParser.get("-kbPath"), true);
		Set<RTWValue> RTWRelations = KbUtility.getConceptRelations(false);
		Iterator<RTWValue> RTWRelationsIterator = RTWRelations.iterator();
		HashMap<String, Relation> relations = new HashMap<>();
		while(RTWRelationsIterator.hasNext()) {
			RTWValue RTWRel = RTWRelationsIterator.next();
			
			try {
				//Decompose the relation: find types of arguments and create a Relation object
				String relName = Relation.getSimplifiedName(RTWRel.toString());
				
				// Domain and range are the argument types. Each type becomes a key of
				// domainsVariables, so entities are pooled per type across every relation that
				// shares it.
				String relDomain = Relation.getSimplifiedName((KbManipulation.getValue("domain", RTWRel).intoScalar()).toString());
				String relRange = Relation.getSimplifiedName((KbManipulation.getValue("range", RTWRel).intoScalar()).toString());
				
				//Skip relations that appear in no clause
				if(!trueGroundings.keySet().contains(relName))  {
					continue;
				}
				
				if(!domainsVariables.keySet().contains(relDomain))
					domainsVariables.put(relDomain, new ArrayList<>());
				if(!domainsVariables.keySet().contains(relRange))
					domainsVariables.put(relRange, new ArrayList<>());
				
				relations.put(relName, new Relation(relName, relDomain, relRange));
				Iterator<RelationThreesomeIterator.Threesome> rti = KbUtility.getRelationThreesomeIterator(RTWRel, true, inputParser.get("-includeCandidateInstances").equals("1"), inputParser.get("-includeDescendents").equals("1"));
				while(rti.hasNext()) {
					RelationThreesomeIterator.Threesome groundingParameters = rti.next();
					Grounding grounding = new Grounding(relName, groundingParameters.arg1.toString(), groundingParameters.arg2.toString());
					
					// Facts and entities are kept in lists guarded by contains checks, so each is
					// stored once, but the cost grows with the square of their number.
					if(!trueGroundings.get(relName).contains(grounding.toString()))
						trueGroundings.get(relName).add(grounding.toString());
					
					// An entity's position in its type's list is the index that the enumeration
					// below uses as the variable's value.
					if(!domainsVariables.get(relDomain).contains(groundingParameters.arg1.toString()))
						domainsVariables.get(relDomain).add(groundingParameters.arg1.toString());
					if(!domainsVariables.get(relRange).contains(groundingParameters.arg2.toString()))
						domainsVariables.get(relRange).add(groundingParameters.arg2.toString());
					
					
				}
			}
			catch(Exception e){
				// A relation whose domain, range or instances cannot be read is dropped when no
				// clause names it; one that a clause names stops the run, as the clause cannot be
				// rated without it.
				if(trueGroundings.keySet().contains(Relation.getSimplifiedName(RTWRel.toString())))
					throw new RuntimeException("Cannot read relation " + RTWRel, e);
				continue;
			}
			
			
		}
		
		// No knowledge base access happens after this point.
		KbManipulation.closeDBs();
		for(String k : trueGroundings.keySet()) {
			Collections.sort(trueGroundings.get(k));
			System.out.println(k+" has " + trueGroundings.get(k).size() + " true groundings:");
		}
		
		System.out.println("Calculating groundings");
		
		for(Clause c : clauses) {
			int positiveGroundings = 0;
			int negativeGroundings = 0;
			
			//the number of possible values of each variable in this clause
			HashMap<String, Integer> vars = new HashMap<>();
			HashMap<String, Integer> currentValues = new HashMap<>();
			
			// Atoms name their two variables through domain() and range(). The same name used in
			// two atoms is one variable, and its count is the size of the entity list for its
			// argument type.
			for(int i=0; i<c.size(); i++) {
				Atom a = c.get(i);
				if(!vars.keySet().contains(a.domain())) {
					// A variable's count comes from the first atom that uses it. A later atom with
					// a different argument type can only lower it to that type's count.
					vars.put(a.domain(), domainsVariables.get(relations.get(a.name()).domain()).size());
					currentValues.put(a.domain(), 0);
				}
				else
					vars.put(a.domain(), Math.min(vars.get(a.domain()), domainsVariables.get(relations.get(a.name()).domain()).size()));
				if(!vars.keySet().contains(a.range())) {
					vars.put(a.range(), domainsVariables.get(relations.get(a.name()).range()).size());
					currentValues.put(a.range(), 0);
				}
				else
					vars.put(a.range(), Math.min(vars.get(a.range()), domainsVariables.get(relations.get(a.name()).range()).size()));
				
			}
			// Fixes an order for the variables: the last one changes fastest and the first one
			// slowest.
			String[] varsNames = vars.keySet().toArray(new String[0]);
			
			// Only the first variable is tested because the carry loop never resets it. For
			// example, counts 2 and 3 visit 6 combinations and stop at (2,0); a first count of 0
			// visits none.
			while(currentValues.get(varsNames[0]) < vars.get(varsNames[0])) {
				Grounding[] groundings = new Grounding[c.size()];
				boolean[] truthValues = new boolean[c.size()];
				for(int i=0; i<c.size(); i++) {
					Atom a = c.get(i);
					// The minimum kept in vars keeps this index inside every entity list used by
					// atoms that share the variable.
					groundings[i] = new Grounding(relations.get(a.name()),
							domainsVariables.get(relations.get(a.name()).domain()).get(currentValues.get(a.domain())),
							domainsVariables.get(relations.get(a.name()).range()).get(currentValues.get(a.range()))
							);
					// A grounding counts as true only if its string form matches one of the stored
					// facts; anything absent is false.
					if(trueGroundings.get(a.name()).contains(groundings[i].toString()))
						truthValues[i] = true;
					else
						truthValues[i] = false;
				}
				
				// evaluateFor gets one truth value per atom, in the clause's atom order.
				if(c.evaluateFor(truthValues)){
					positiveGroundings++;
				}
				else{
					negativeGroundings++;
				}
				
				//Advance to the next combination of variable values
				currentValues.put(varsNames[varsNames.length-1], currentValues.get(varsNames[varsNames.length-1])+1);
				
				for(int i=varsNames.length-1; i>0 && currentValues.get(varsNames[i])>=vars.get(varsNames[i]); i--) {
					currentValues.put(varsNames[i], 0);
					currentValues.put(varsNames[i-1], currentValues.get(varsNames[i-1])+1);
				}
			}
			
			// max(1, ...) yields 0 instead of dividing by zero when no combination was visited.
			// For example, 3 satisfying out of 4 gives 0.75.
			Float rating = (float) positiveGroundings / Math.max(1, positiveGroundings + negativeGroundings);
			
			System.out.println("Clause "+c.toString()+": "+Float.toString(rating));
		}
		
		
	}
	
	public static void main(String[] args) {
		try {
			// Argument errors print their message and return normally; any other exception prints
			// and exits with status 1.
			MainLikelihoodCalculator mainCardinalityLearner = MainLikelihoodCalculator.getInstance();
			mainCardinalityLearner.run(args);
		} catch (UnknownInputArgumentException e) {
			System.out.println(e.toString());
		} catch (MissingInputArgumentException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println("Uncaught exception : " + e.toString());
			System.exit(1);
		}
	}
}
