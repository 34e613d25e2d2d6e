package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Instance;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Shares the predicates' beliefs with each other before extraction: a category believes the
 * promoted instances of its subcategories, and a predicate takes the promoted instances of the
 * predicates it is mutually exclusive with as negative instances.
 */
public class ShareBeliefs implements Task {

	private static Logger log = Logger.getLogger(ShareBeliefs.class);

	@Override
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData) {
		// The promoted instances of every predicate, read without candidates
		Map<String, Set<String>> promoted = new HashMap<String, Set<String>>();
		for (Iterator<Predicate> it = ontology.getPredicateIterator("all"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(false);
			promoted.put(p.getName(), new HashSet<String>(p.getInstances().keySet()));
			p.clearCandidates();
		}
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			int positives = 0, negatives = 0;
			if (p instanceof Category) {
				for (Category sub : subcategories((Category) p, ontology))
					for (String name : promoted.get(sub.getName()))
						if (add(p, p.getInstances(), name, "specialization:" + sub.getName(), iteration))
							positives++;
			}
			Collection<String> mutex = p instanceof Category ? ((Category) p).getMutuallyExclusiveCategories()
					: ((Relation) p).getMutuallyExclusiveRelations();
			for (String m : mutex) {
				if (!promoted.containsKey(m))
					continue;
				for (String name : promoted.get(m))
					if (!p.getInstances().containsKey(name) && add(p, p.getNegativeInstances(), name, "mutex:" + m, iteration))
						negatives++;
			}
			log.info(p + " shares " + positives + " instances of its specializations and " + negatives
					+ " negative instances from mutually exclusive predicates");
			p.writeWorkingState();
			p.clearCandidates();
		}
	}

	/** The categories below c, at any depth. */
	protected Set<Category> subcategories(Category c, Ontology ontology) {
		Set<Category> subs = new HashSet<Category>();
		for (Category other : ontology.getCategories().values())
			for (Category a = other.getParentCategory(); a != null && a != other; a = a.getParentCategory())
				if (a == c) {
					subs.add(other);
					break;
				}
		return subs;
	}

	/** Adds instance name of p to beliefs unless it is there; says whether it was added. */
	protected boolean add(Predicate p, Map<String, Instance> beliefs, String name, String from, int iteration) {
		if (beliefs.containsKey(name))
			return false;
		p.getCandidateInstances().remove(name);
		Instance inst = p instanceof Category ? new CategoryInstance(name, (Category) p)
				: new RelationInstance(name, (Relation) p);
		inst.addAttribute("promoted_at_iteration", String.valueOf(iteration - 1));
		inst.addAttribute("promoted_from", from);
		beliefs.put(name, inst);
		return true;
	}
}
