/*
 * Turns each entity from a CategoryInstanceIterator into a CategoryTrainingExample made of
 * positive, negative, gold and known-negative category sets. Entities with no positives and no
 * negatives are skipped. The constructor first scans every category to build three lookups: a map
 * from each known-negative value to the categories that list it, each category's mutex predicates
 * widened by their descendants, and each category's mutex exceptions widened the same way.
 * getTrainingExample handles concept entities through their generalizations. It handles tokens
 * through the concepts they refer to, mapped to token categories. A maximum iteration limits which
 * evidence counts, and an optional category set trims every result.
 */
package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.SimpleIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Iterates over the instances given by a CategoryInstanceIterator, yielding
 * CategoryTrainingExamples.
 * 
 */
public class CategoryTrainingDataIterator extends SimpleIterator<CategoryTrainingExample>
                                          implements Iterator<CategoryTrainingExample> {
    private static final Logger log = Logger.getLogger(CategoryTrainingDataIterator.class);
    
    protected CategoryInstanceIterator instanceIter;
    /**
     * Key is a value found in some category's knownnegatives slot. The value is the list of
     * categories that hold it. It is looked up by token for concept entities and by the entity
     * itself for tokens.
     */
    protected Map<RTWValue,List<RTWValue>> kNMap;
    protected Integer maxIteration = null;
    /**
     * Each category maps to its mutex predicates plus all of their descendant categories.
     */
    protected HashMap<RTWValue,Set<RTWValue>> mutexPredicates;
    /**
     * Each category maps to its mutex exceptions plus their descendants.
     */
    protected HashMap<RTWValue,Set<RTWValue>> mutexExceptions;

    /**
     * If non-null, only the categories in this set are returned 
     * (otherwise, all categories are returned).
     */
    protected Set<RTWValue> interestedCategories;
    
    /**
     * @param categoryInstanceIterator A CategoryInstanceIterator that specifies the universe of things to be described.
     * @param categories if non-null, only these categories appear in the examples.
     * @param maxIteration if non-null, only beliefs with evidence from this iteration or earlier are used.
     */
    public CategoryTrainingDataIterator (CategoryInstanceIterator categoryInstanceIterator, 
	    Set<RTWValue> categories,
	    Integer maxIteration) {
	this.instanceIter = categoryInstanceIterator;
	this.maxIteration = maxIteration;
	this.interestedCategories = categories;

	kNMap = 
	    new HashMap<RTWValue,List<RTWValue>>();

	this.mutexPredicates =
	    new HashMap<RTWValue,Set<RTWValue>>();
	this.mutexExceptions =
	    new HashMap<RTWValue,Set<RTWValue>>();

	for (RTWValue category : KbUtility.getCategories(false)) {
	    RTWLocation kNLoc = KbManipulation.getLoc(category, "knownnegatives");
	    for (RTWValue knownNeg : kNLoc.iter()) {
		// A known negative is kept only if at least one EVIDENCE source has an iteration at or
		// below maxIteration. Example with maxIteration 10: evidence at 12 and 8 is kept, while
		// evidence only at 12 is skipped.
		if (maxIteration != null) {
		    boolean oldEnough = false;
		    for (SourceProb sp : 
			    KbManipulation.getSourceProbs(
				kNLoc, 
				knownNeg,
				SourceProb.AgentType.EVIDENCE)) {
			if (sp.getIteration() <= maxIteration) {
			    oldEnough = true;
			    break;
			}
		    }
		    if (!oldEnough) continue;
		}
		List<RTWValue> list = kNMap.get(knownNeg);
		if (list == null) {
		    list = new ArrayList<RTWValue>();
		    kNMap.put(knownNeg,list);
		}
		list.add(category);
	    }
	    this.mutexPredicates.put(category,
		getAllDescendantCategories(KbManipulation.getValue("mutexpredicates", category)));
	    Set<RTWValue> mes = new HashSet<RTWValue>();
	    for (RTWValue me : KbManipulation.getValue("mutexexceptions", category).iter()) {
		// A category listed as its own exception is left out.
		if (me.equals(category)) 
		    continue;

		mes.add(me);
		mes.addAll(KbUtility.getDescendentCategories(me));
	    }
	    this.mutexExceptions.put(
		category, 
		mes);
	}
	// Priming has to come after the maps are filled, because getNext reads them through
	// getTrainingExample.
	primeSimpleIterator();
    }

    /**
     * Returns the next element in the iteration.
     */
    protected CategoryTrainingExample getNext() {
	// Keeps pulling entities until one yields a positive or a negative category. Returns null once
	// the instance iterator runs out.
	while (true) {
	    if (!instanceIter.hasNext()) return null;
	    RTWValue entity = instanceIter.next();

	    CategoryTrainingExample example = getTrainingExample(entity);
	    if (!example.getPositiveCategories().isEmpty()
		    ||
		    !example.getNegativeCategories().isEmpty()) {
		return example;
	    }
	}
    }

    /**
     * Returns each listed category together with all of its descendants.
     */
    protected Set<RTWValue> getAllDescendantCategories(RTWLocation categories) {
	Set<RTWValue> finalCategories = new HashSet<RTWValue>();
	for (RTWValue category : categories.iter()) {
	    finalCategories.add(category);
	    finalCategories.addAll(KbUtility.getDescendentCategories(category));
	}
	return finalCategories;
    }

    /**
     * returns the training data for a particular entity.
     */
    public CategoryTrainingExample getTrainingExample(RTWValue entity) {
	Set<RTWValue> posCats = new HashSet<RTWValue>();
	Set<RTWValue> negCats = new HashSet<RTWValue>();
	// The gold and known-negative sets stay null until something is added, and are replaced by
	// empty sets at the end.
	Set<RTWValue> goldCats = null;
	Set<RTWValue> kNCats = null;
	if (KbUtility.isConceptEntity(entity)) {
	    RTWLocation loc = KbManipulation.getLoc(entity,"generalizations");
	    for (RTWValue cat : loc.iter()) {
		if (!KbUtility.isCategory(cat)) continue;
		// Uses the same iteration cutoff as the constructor: at least one EVIDENCE source must be
		// at or below maxIteration.
		if (maxIteration != null) {
		    boolean oldEnough = false;
		    for (SourceProb sp : 
			    KbManipulation.getSourceProbs(
				loc, 
				cat,
				SourceProb.AgentType.EVIDENCE)) {
			if (sp.getIteration() <= maxIteration) {
			    oldEnough = true;
			    break;
			}
		    }
		    if (!oldEnough) continue;
		}
		posCats.add(cat);
		// Positives are closed upward, so a category brings all of its ancestors with it.
		posCats.addAll(KbUtility.getAncestorCategories(cat));
		
		// Gold is checked by the presence of any GOLD source, without the iteration cutoff.
		if (KbManipulation.hasSourceProb(
			loc, 
			cat,
			SourceProb.AgentType.GOLD)) {
		    if (goldCats == null) goldCats = new HashSet<RTWValue>();
		    goldCats.add(cat);
		    goldCats.addAll(KbUtility.getAncestorCategories(cat));
		}
	    }

	    // All additions finish before any removals, so an exception belonging to one positive also
	    // cancels a mutex added by another. Example: positives {A, B}, A mutex with C, and B
	    // excepting C leaves C out of the negatives.
	    for (RTWValue posCat : posCats) {
		negCats.addAll(mutexPredicates.get(posCat));
	    }
	    for (RTWValue posCat : posCats) {
		negCats.removeAll(mutexExceptions.get(posCat));
	    }
	    // Known negatives start from the gold positives' mutexes, minus their exceptions, computed
	    // in the same two passes.
	    if (goldCats != null) {
		if (kNCats == null) 
		    kNCats = new HashSet<RTWValue>();
		for (RTWValue posCat : goldCats) {
		    kNCats.addAll(mutexPredicates.get(posCat));
		}
		for (RTWValue posCat : goldCats) {
		    kNCats.removeAll(mutexExceptions.get(posCat));
		}
	    }


	    // Known negatives are keyed by token, so each token that refers to this entity is looked
	    // up. Each matching category is mapped to its concept category, which is added together
	    // with its descendant relations. These additions come after the exception removal, so
	    // exceptions cannot undo them.
	    for (RTWValue token :
		KbManipulation.getLoc(
		    entity, 
		    "referredtobytoken").iter()) {
		List<RTWValue> cats = kNMap.get(token);
		if (cats != null) {
		    if (kNCats == null)
			kNCats = new HashSet<RTWValue>();
		    for (RTWValue cat : cats) {
			RTWValue conceptCat = KbManipulation.getLoc(cat, "conceptcategory").needScalar();
			Set<RTWValue> all =
			    KbUtility.getDescendentRelations(conceptCat);
			kNCats.add(conceptCat);
			kNCats.addAll(all);
			negCats.add(conceptCat);
			negCats.addAll(all);
		    }
		}
	    }


	}
	else { 
	    // Token entity	    
	    for (RTWValue concept : 
		KbManipulation.getLoc(
		    entity, 
		    "referstoconcept").iter()) {
		// A token takes its positives from the generalizations of every concept it refers to. Each
		// one is mapped through tokencategory and closed over its ancestors.
		RTWLocation loc = KbManipulation.getLoc(concept,"generalizations");
		for (RTWValue cat : loc.iter()) {
		    if (!KbUtility.isCategory(cat)) continue;
		    if (maxIteration != null) {
			boolean oldEnough = false;
			for (SourceProb sp : 
				KbManipulation.getSourceProbs(
				    loc, 
				    cat,
				    SourceProb.AgentType.EVIDENCE)) {
			    if (sp.getIteration() <= maxIteration) {
				oldEnough = true;
				break;
			    }
			}
			if (!oldEnough) continue;
		    }
		    RTWValue tokenCat = KbManipulation.getLoc(cat, "tokencategory")
		                                      .needScalar();
		    posCats.add(tokenCat);
		    posCats.addAll(KbUtility.getAncestorCategories(tokenCat));
		    
		    if (KbManipulation.hasSourceProb(
			    loc,
			    cat,
			    SourceProb.AgentType.GOLD)) {
			if (goldCats == null) goldCats = new HashSet<RTWValue>();
			goldCats.add(tokenCat);
			goldCats.addAll(KbUtility.getAncestorCategories(tokenCat));
		    }
		}
	    }

	    for (RTWValue posCat : posCats) {
		negCats.addAll(mutexPredicates.get(posCat));
	    }
	    for (RTWValue posCat : posCats) {
		negCats.removeAll(mutexExceptions.get(posCat));
	    }
	    if (goldCats != null) {
		if (kNCats == null) 
		    kNCats = new HashSet<RTWValue>();
		for (RTWValue posCat : goldCats) {
		    kNCats.addAll(mutexPredicates.get(posCat));
		}
		for (RTWValue posCat : goldCats) {
		    kNCats.removeAll(mutexExceptions.get(posCat));
		}
	    }

	    // Here the token entity itself is the known-negative key, and the categories found are
	    // used directly without any concept mapping.
	    List<RTWValue> cats = kNMap.get(entity);
	    if (cats != null) {
		if (kNCats == null)
		    kNCats = new HashSet<RTWValue>();
		for (RTWValue cat : cats) {
		    Set<RTWValue> all =
			KbUtility.getDescendentRelations(cat);
		    kNCats.add(cat);
		    kNCats.addAll(all);
		    negCats.add(cat);
		    negCats.addAll(all);
		}
	    }
	}

	if (goldCats == null) goldCats = Collections.EMPTY_SET;
	if (kNCats == null) kNCats = Collections.EMPTY_SET;
	
	// Restriction is applied last, so ancestors and mutexes are worked out over all categories
	// before any are removed.
	if (interestedCategories != null) {
	    posCats.retainAll(interestedCategories);
	    negCats.retainAll(interestedCategories);
	    goldCats.retainAll(interestedCategories);
	    kNCats.retainAll(interestedCategories);
	}
	return new CategoryTrainingExample(
	    entity,
	    posCats,
	    negCats,
	    goldCats,
	    kNCats);
    }
    
    /**
     * Takes args[0] as the KB location and an optional args[1] as the maximum iteration. Prints
     * every example from KbUtility's category training iterator, then closes the databases.
     */
    public static void main (String[] args) throws Exception {
	String kbLocation = args[0];
	Integer maxIteration = null;
	if (args.length > 1) {
	    maxIteration = Integer.valueOf(args[1]);
	}

	KbManipulation.setDbFilePath(kbLocation,true);

	Iterator<CategoryTrainingExample> it = 
	    KbUtility.getCategoryTrainingDataIterator(
		null, false, maxIteration);

	while (it.hasNext()) {
	    CategoryTrainingExample v = it.next();
	    System.out.println(v);
	}
	KbManipulation.closeDBs();
    }
    
}
