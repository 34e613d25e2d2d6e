package edu.cmu.ml.rtw.cbl.agenda;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Instance;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;
import edu.cmu.ml.rtw.util.AllPairsReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Extracts candidates for all the predicates populated this iteration in one pass over each
 * all-pairs file: the noun phrases (pairs, for relations) that co-occur with a predicate's
 * promoted patterns become candidate instances, and the contexts that co-occur with its promoted
 * instances become candidate patterns (known negatives excepted).  The co-occurrence counts with those references come
 * along.  Category data is cat_pairs_cont-idx.txt (context -> NPs) and cat_pairs_np-idx.txt
 * (NP -> contexts); relation data is rel_pairs_*, whose NPs are pairs "arg1 || arg2".
 */
public class ExtractCandidatesBatch implements Task {

	private static Logger log = Logger.getLogger(ExtractCandidatesBatch.class);

	/** predicate -> candidate name -> reference -> count */
	protected Map<Predicate, Map<String, Map<String, Long>>> instances, patterns;

	@Override
	public void execute(Ontology ontology, int iteration, String pathToAllPairsData) {
		instances = new HashMap<Predicate, Map<String, Map<String, Long>>>();
		patterns = new HashMap<Predicate, Map<String, Map<String, Long>>>();
		// reference name -> the predicates it is a promoted pattern / instance of, per kind
		Map<String, List<Predicate>> catPatterns = new HashMap<String, List<Predicate>>(), catInstances = new HashMap<String, List<Predicate>>();
		Map<String, List<Predicate>> relPatterns = new HashMap<String, List<Predicate>>(), relInstances = new HashMap<String, List<Predicate>>();
		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(false);
			boolean cat = p instanceof Category;
			for (String name : p.getPatterns().keySet())
				index(cat ? catPatterns : relPatterns, name, p);
			for (String name : p.getInstances().keySet())
				index(cat ? catInstances : relInstances, name, p);
			p.clearCandidates();
		}
		scan(pathToAllPairsData + "cat_pairs_cont-idx.txt", catPatterns, instances);
		scan(pathToAllPairsData + "cat_pairs_np-idx.txt", catInstances, patterns);
		scan(pathToAllPairsData + "rel_pairs_cont-idx.txt", relPatterns, instances);
		scan(pathToAllPairsData + "rel_pairs_np-idx.txt", relInstances, patterns);

		for (Iterator<Predicate> it = ontology.getPredicateIterator("populate_this_iteration:yes"); it.hasNext();) {
			Predicate p = it.next();
			p.readWorkingState(true);
			int newInstances = 0, newPatterns = 0;
			if (instances.containsKey(p))
				for (Map.Entry<String, Map<String, Long>> e : instances.get(p).entrySet()) {
					if ((p instanceof Relation && !e.getKey().contains(" || ")) || p.getNegativeInstances().containsKey(e.getKey()))
						continue;
					Instance c = p instanceof Category ? new CategoryInstance(e.getKey(), (Category) p)
							: new RelationInstance(e.getKey(), (Relation) p);
					setCounts(c, e.getValue());
					if (p.addCandidateInstance(c) != null) {
						c.addAttribute("extracted_at_iteration", String.valueOf(iteration));
						newInstances++;
					}
				}
			if (patterns.containsKey(p))
				for (Map.Entry<String, Map<String, Long>> e : patterns.get(p).entrySet()) {
					if (p.getNegativePatterns().containsKey(e.getKey()))
						continue;
					Pattern c = new Pattern(e.getKey(), p);
					setCounts(c, e.getValue());
					if (p.addCandidatePattern(c) != null) {
						c.addAttribute("extracted_at_iteration", String.valueOf(iteration));
						newPatterns++;
					}
				}
			log.info(p + ": " + newInstances + " new candidate instances, " + newPatterns + " new candidate patterns");
			p.writeWorkingState();
			p.clearCandidates();
		}
	}

	protected static void index(Map<String, List<Predicate>> index, String name, Predicate p) {
		List<Predicate> l = index.get(name);
		if (l == null)
			index.put(name, l = new ArrayList<Predicate>());
		l.add(p);
	}

	/** Every row whose key is a reference of predicates gives them candidates: the row's entries. */
	protected void scan(String file, Map<String, List<Predicate>> references, Map<Predicate, Map<String, Map<String, Long>>> found) {
		if (references.isEmpty() || !new File(file).exists())
			return;
		log.info("Extracting candidates from " + file);
		for (AllPairsReader.Row row : new AllPairsReader(file, references.keySet())) {
			for (Predicate p : references.get(row.getKey())) {
				Map<String, Map<String, Long>> cands = found.get(p);
				if (cands == null)
					found.put(p, cands = new HashMap<String, Map<String, Long>>());
				for (AllPairsReader.Value v : row) {
					Map<String, Long> counts = cands.get(v.getString());
					if (counts == null)
						cands.put(v.getString(), counts = new HashMap<String, Long>());
					counts.put(row.getKey(), (long) v.getInt());
				}
			}
		}
	}

	/** Sets c's co-occurrence counts; a candidate already held takes them over when c is added. */
	protected static void setCounts(Candidate c, Map<String, Long> counts) {
		for (Map.Entry<String, Long> e : counts.entrySet())
			c.setCooccurrenceCount(e.getKey(), e.getValue());
	}
}
