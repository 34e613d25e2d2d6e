/*
 * Base type for queries over KB entities, plus static builders that turn a lexical category or an
 * OpenCCG logical form into a tree of equal, relation and and predicates. constructAndPredicate
 * flattens nested and predicates into one child list. constructRelationPredicate folds the equals
 * and generalizations relations into their value. constructFromLF first records, in two GroupMaps,
 * which subformulas each formula contains and which satisfaction operators attach to each nominal.
 * It then builds one predicate per nominal once the nominals it refers to have predicates, and
 * returns the one built last.
 */
package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.ccg.hylo.Diamond;
import opennlp.ccg.hylo.HyloAtom;
import opennlp.ccg.hylo.HyloFormula;
import opennlp.ccg.hylo.HyloVar;
import opennlp.ccg.hylo.ModeLabel;
import opennlp.ccg.hylo.Nominal;
import opennlp.ccg.hylo.NominalVar;
import opennlp.ccg.hylo.Op;
import opennlp.ccg.hylo.SatOp;
import opennlp.ccg.synsem.LF;
import opennlp.ccg.util.GroupMap;

import org.apache.log4j.Logger;

public abstract class KbPredicate {
	private static Logger log = Logger.getLogger(KbPredicate.class);

	public abstract boolean isSatisfiedByEntity(String entity);
	public abstract boolean entityIsNegativeExample(String entity);
	public abstract boolean isMutuallyExclusiveWith(KbPredicate other); // we actually care whether the "what types of entities does this predicate match" are mutually exclusive.
	public abstract boolean matchesSupersetOf(KbPredicate other);
	public abstract Iterator<KbPredicate> enumerateSupersets(boolean includeRelationSets, boolean startWithSelf);
	public abstract boolean matchesSubsetOf(KbPredicate other);
	public abstract Set<String> getMatchingEntities();
	
	/**
	 * Counts every superset, including this predicate and relation-based ones, by draining a fresh
	 * iterator that may query the KB as it goes.
	 */
	public int getNumAncestors() {
		int i = 0;
		Iterator<KbPredicate> iter = enumerateSupersets(true, true);
		while(iter.hasNext()) {
			i++;
			iter.next();
		}
		return i;
	}
	
	public String toString() {
		Pair<String, Integer> myStr = toString(0);
		return myStr.getLeft();
	}
	
	public abstract Pair<String, Integer> toString(int nestingDepth);
	
	/**
	 * Variable letter for a nesting depth: 0 gives A, 2 gives C.
	 */
	protected String getVarString(int nestingDepth) {
		return Character.toString((char)('A' + nestingDepth));
	}
	
	/**
	 * Flattens one level by copying children into a new list, so neither input is changed. If
	 * pred1 is an and predicate its children come first; otherwise pred2's children come first and
	 * pred1 is appended last. Two plain predicates become a two-child and predicate.
	 */
	public static KbPredicate constructAndPredicate(KbPredicate pred1, KbPredicate pred2) {
		if(pred1 instanceof KbAndPredicate && pred2 instanceof KbAndPredicate) {
			ArrayList<KbPredicate> childPredicates = new ArrayList<KbPredicate>(((KbAndPredicate)pred1).getChildPredicates());
			childPredicates.addAll(((KbAndPredicate)pred2).getChildPredicates());
			return new KbAndPredicate(childPredicates);
		} else if(pred1 instanceof KbAndPredicate && !(pred2 instanceof KbAndPredicate)) {
			ArrayList<KbPredicate> childPredicates = new ArrayList<KbPredicate>(((KbAndPredicate)pred1).getChildPredicates());
			childPredicates.add(pred2);
			return new KbAndPredicate(childPredicates);
		} else if(pred2 instanceof KbAndPredicate && !(pred1 instanceof KbAndPredicate)) {
			ArrayList<KbPredicate> childPredicates = new ArrayList<KbPredicate>(((KbAndPredicate)pred2).getChildPredicates());
			childPredicates.add(pred1);
			return new KbAndPredicate(childPredicates);
		} else {
			assert !(pred1 instanceof KbAndPredicate);
			assert !(pred2 instanceof KbAndPredicate);
			return new KbAndPredicate(pred1, pred2);
		}
	}
	
	/**
	 * Empty input throws, and a single predicate is returned as is. Otherwise the first two are
	 * joined, then each later one is passed with the running result, which is always an and
	 * predicate and so gets flattened. For plain p, q, r, the second step copies the children of
	 * the (p, q) predicate and appends r.
	 */
	public static KbPredicate constructAndPredicate(Collection<KbPredicate> predicates) {
		if(predicates.size() == 0) {
			throw new UnsupportedOperationException();
		} else if(predicates.size() == 1) {
			return predicates.iterator().next();
		} else {
			int i = 0;
			KbPredicate firstPred = null;
			KbPredicate andPred = null;
			for(KbPredicate pred : predicates) {
				if(firstPred == null) {
					firstPred = pred;
				} else if(andPred == null) {
					andPred = constructAndPredicate(firstPred, pred);
				} else {
					andPred = constructAndPredicate(pred, andPred);
				}
			}
			return andPred;
		}
	}
	
	public static KbPredicate constructEqualPredicate(String possibleEntity) {
		return new KbEqualPredicate(possibleEntity);
	}
	
	/**
	 * These two relations return the value predicate itself, so no relation layer is added.
	 */
	public static KbPredicate constructRelationPredicate(String relation, KbPredicate valuePredicate) {
		if(relation.equals("equals") || relation.equals("generalizations")) {
			return valuePredicate;
		} else {
			return new KbRelationPredicate(relation, valuePredicate);
		}
	}
	
	/**
	 * A leaf becomes an equal predicate on its semantic type. A head whose semantic type is the
	 * literal string null is skipped and its argument converted. A relation head wraps the
	 * converted argument, and any other head throws.
	 */
	public static KbPredicate constructFromLexicalCategory(LexicalCategory c) {
		if(!c.hasChildren()) {
			return constructEqualPredicate(c.getTemplate().getSemanticType());
		}
		LexicalCategory head = c.getHead();
		if(head.getTemplate().getSemanticType().equals("null")) {
			return constructFromLexicalCategory(c.getArg());
		} else if(KbUtility.isRelation(head.getTemplate().getSemanticType()) ) {
			return constructRelationPredicate(head.getTemplate().getSemanticType(), constructFromLexicalCategory(c.getArg()));
		}  else {
			throw new RuntimeException("Cannot convert category: " + c + " into kb predicate!");
		}
	}
	
	/**
	 * The helper fills predicateDeps with formula-to-child edges and varDeps with nominal-to-SatOp
	 * edges; everything after works only from these two maps.
	 */
	public static KbPredicate constructFromLF(LF logicalForm) {
		GroupMap<LF, LF> predicateDeps = new GroupMap<LF, LF>();
		GroupMap<Nominal, LF> varDeps = new GroupMap<Nominal, LF>();
		
		constructFromLFHelper(logicalForm, predicateDeps, varDeps);
		
		for(LF key : predicateDeps.keySet()) {
		}
		
		for(Nominal key : varDeps.keySet()) {
		}
		
		// For each nominal, the nominals reachable from its SatOps; this includes the nominal
		// itself through the SatOp's own edge, removed later.
		Map<Nominal, Set<Nominal>> allNominalDependencies = new HashMap<Nominal, Set<Nominal>>();
		for(Nominal nom : varDeps.keySet()) {
			Set<Nominal> nominalDependencies = new HashSet<Nominal>();
			for(LF dep : varDeps.get(nom)) {
				findDependentNominals(dep, predicateDeps, nominalDependencies);
			}
			allNominalDependencies.put(nom, nominalDependencies);
		}
		
		Map<Nominal, KbPredicate> nominalPredicateMap = new HashMap<Nominal, KbPredicate>();
		// while we haven't generated a predicate for every nominal:
		// for every key in allNominalDependencies:
		//   get dependencies, removing any values we've already generated a predicate for and the key itself
		//   if the size of dependencies is zero, and there is no predicate for the key, then make a predicate for the key and add it to nominalPredicateMap
		Nominal lastNominal = null;
		// Repeated passes build a predicate for each nominal whose remaining dependencies are met.
		// The loop ends only when all have one, so nominals may depend on each other only without
		// cycles beyond self-reference. Example: for @x(dog ^ <owner>y) and @y(person), y has no
		// dependencies and is built first, x waits until y is in the map, and x becomes
		// lastNominal and the result.
		while(nominalPredicateMap.keySet().size() != allNominalDependencies.keySet().size()) {
			for(Nominal nom : allNominalDependencies.keySet()) {
				Set<Nominal> dependencies = new HashSet<Nominal>(allNominalDependencies.get(nom));
				
				dependencies.removeAll(nominalPredicateMap.keySet());
				dependencies.remove(nom);
				// Drops nominals without a SatOp, since they never receive a predicate and would
				// otherwise stall the loop.
				dependencies.retainAll(allNominalDependencies.keySet());
				
				if(dependencies.size() == 0 && !nominalPredicateMap.containsKey(nom)) {
					List<KbPredicate> andPredicates = new ArrayList<KbPredicate>();
					
					for(LF predicate : varDeps.get(nom)) {
						andPredicates.add(createKbPredicate(nom, predicate, predicateDeps, nominalPredicateMap));
					}
					
					// Several SatOps on one nominal are conjoined; with one SatOp its predicate is
					// used as is.
					nominalPredicateMap.put(nom, constructAndPredicate(andPredicates));
					lastNominal = nom;
				}
			}
		}
		
		// The nominal built last is returned; if the form has no SatOp the loop doesn't run and
		// get(null) on the HashMap yields null.
		return nominalPredicateMap.get(lastNominal);
	}
	
	/**
	 * Converts one formula for nominal nom, taking other nominals' predicates from
	 * nominalPredicateMap, so those must already be built. Any Op becomes an and of its converted
	 * arguments whatever its operator, a Diamond becomes a relation named by its mode label, an
	 * atom becomes an equal predicate, and other formulas give null.
	 */
	private static KbPredicate createKbPredicate(Nominal nom, LF curLf, GroupMap<LF, LF> predicateDeps, Map<Nominal, KbPredicate> nominalPredicateMap) {
		if(curLf instanceof Op) {
			Op opForm = (Op)curLf;
			List<LF> arguments = opForm.getArguments();
			
			List<KbPredicate> kbArguments = new ArrayList<KbPredicate>();
			for(LF argument : arguments) {
				kbArguments.add(createKbPredicate(nom, argument, predicateDeps, nominalPredicateMap));
			}
			
			return KbPredicate.constructAndPredicate(kbArguments);
		} else if(curLf instanceof SatOp) {
			SatOp satOp = (SatOp)curLf;
			// Equality comparison: any Nominal equal to nom counts as nom.
			if(satOp.getNominal().equals(nom)) {
				return createKbPredicate(nom, satOp.getArg(), predicateDeps, nominalPredicateMap);
			} else {
				return nominalPredicateMap.get(satOp.getNominal());
			}
		} else if(curLf instanceof Diamond) {
			Diamond diamond = (Diamond)curLf;
			String modeName = ((ModeLabel)diamond.getMode()).getName();
			
			return KbPredicate.constructRelationPredicate(modeName, createKbPredicate(nom, diamond.getArg(), predicateDeps, nominalPredicateMap));
		} else if(curLf instanceof NominalVar) {
			return nominalPredicateMap.get((Nominal)curLf);
		} else if(curLf instanceof HyloAtom) {
			return KbPredicate.constructEqualPredicate(((HyloAtom)curLf).getName());
		} else {
			// formula type that cannot be converted into a kb predicate
			return null;
		}
	}
	
	/**
	 * Depth-first: nominal children are recorded without descending, others are expanded, and a
	 * formula with no recorded children ends that branch.
	 */
	private static void findDependentNominals(LF startPredicate, GroupMap<LF, LF> predicateDeps, Set<Nominal> dependentNominals) {
		Set<LF> deps = predicateDeps.get(startPredicate);
		if(deps == null) {
			return;
		}
		for(LF dep : deps) {
			if(dep instanceof Nominal) {
				dependentNominals.add((Nominal)dep);
			} else {
				findDependentNominals(dep, predicateDeps, dependentNominals);
			}
		}
	}
	
	/**
	 * Records edges only: Op, SatOp and Diamond add edges to their children and recurse, while
	 * nominals, atoms and variables are leaves. A SatOp also links to its nominal in both maps,
	 * which later ties nominals together.
	 */
	private static void constructFromLFHelper(LF logicalForm, GroupMap<LF, LF> predicateDeps, GroupMap<Nominal, LF> varDeps) {
		assert logicalForm instanceof HyloFormula;
		if(logicalForm instanceof Op) {
			Op opForm = (Op)logicalForm;
			List<LF> arguments = opForm.getArguments();
			
			for(LF argument : arguments) {
				predicateDeps.put(logicalForm, argument);
				
				constructFromLFHelper(argument, predicateDeps, varDeps);
			}
		} else if(logicalForm instanceof SatOp) {
			SatOp satOp = (SatOp)logicalForm;
			predicateDeps.put(logicalForm, satOp.getArg());
			predicateDeps.put(logicalForm, satOp.getNominal());
			varDeps.put(satOp.getNominal(), logicalForm);
			
			constructFromLFHelper(satOp.getArg(), predicateDeps, varDeps);
		} else if(logicalForm instanceof Diamond) {
			Diamond diamond = (Diamond)logicalForm;
			String modeName = ((ModeLabel)diamond.getMode()).getName();
			predicateDeps.put(logicalForm, diamond.getArg());
			
			constructFromLFHelper(diamond.getArg(), predicateDeps, varDeps);
		} else if(logicalForm instanceof Nominal) {
			
		} else if(logicalForm instanceof HyloAtom) {
			HyloAtom atom = (HyloAtom)logicalForm;
		} else if(logicalForm instanceof HyloVar) {
			HyloVar var = (HyloVar)logicalForm;
		}
	}
	
}
