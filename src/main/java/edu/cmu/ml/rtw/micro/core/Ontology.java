/*
 * Parses the ontology file once into static lookup maps shared by all callers. init reads the
 * lines into local tables of parents, declared mutexes, domains and ranges, then derives ancestor
 * and descendant sets by walking parent links and widens the declared mutexes. Finally it files
 * each predicate's sets under the category maps or the relation maps, depending on whether it has
 * a domain. reset empties the same maps and lets init run again.
 */
package edu.cmu.ml.rtw.micro.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The ontology of a work dir, read once from &lt;workingDir&gt;/onto/ontology.txt: lines
 * "predicate TAB relation TAB value" with relations generalizations (parent predicate),
 * mutexpredicates (comma- or space-separated), domain and range (a relation's argument types)
 * and kbpArgTypes ("role:type,role:type"). Predicates with a domain are relations, the others
 * categories. Super-predicates are all ancestors, sub-predicates all descendants; a predicate is
 * mutex with what it or an ancestor is declared mutex with, with their descendants, both ways.
 */
public class Ontology {
	static Logger log = Logger.getLogger(Ontology.class);

	/**
	 * Relation name to [domain, range]; the range entry is null when the file gives a domain but
	 * no range.
	 */
	public static Map<String, List<String>> argTypes = new HashMap<String, List<String>>();
	public static Map<String, Set<String>> catMutexLists = new HashMap<String, Set<String>>();
	public static Map<String, Set<String>> relMutexLists = new HashMap<String, Set<String>>();
	public static Map<String, Set<String>> catSubpreds = new HashMap<String, Set<String>>();
	public static Map<String, Set<String>> catSuperpreds = new HashMap<String, Set<String>>();
	public static Map<String, Set<String>> relSubpreds = new HashMap<String, Set<String>>();
	public static Map<String, Set<String>> relSuperpreds = new HashMap<String, Set<String>>();
	public static Map<String, Map<String, String>> kbpArgTypes = new HashMap<String, Map<String, String>>();

	static boolean initialized = false;

	/** Loads the ontology of workingDir; later calls do nothing until reset(). */
	public static synchronized void init(String workingDir) {
		// A second init, even with another workingDir, is ignored until reset() is called.
		if (initialized) {
			return;
		}
		Map<String, String> parents = new HashMap<String, String>();
		Map<String, Set<String>> declaredMutex = new HashMap<String, Set<String>>();
		Set<String> preds = new HashSet<String>();
		Map<String, String> domains = new HashMap<String, String>();
		Map<String, String> ranges = new HashMap<String, String>();
		String file = workingDir + "/onto/ontology.txt";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file)), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\t");
				// A line needs at least two tab-separated fields; a missing value becomes the
				// empty string.
				String pred = parts[0], rel = parts[1], val = parts.length > 2 ? parts[2].trim() : "";
				preds.add(pred);
				if (rel.equals("generalizations")) {
					parents.put(pred, val);
					// The parent is registered too, so a parent named only in a generalizations
					// line still gets sets of its own.
					preds.add(val);
				} else if (rel.equals("mutexpredicates")) {
					Set<String> s = declaredMutex.get(pred);
					if (s == null) declaredMutex.put(pred, s = new HashSet<String>());
					for (String m : val.split("[, ]+")) {
						if (m.length() > 0) s.add(m);
					}
				} else if (rel.equals("domain")) {
					domains.put(pred, val);
				} else if (rel.equals("range")) {
					ranges.put(pred, val);
				} else if (rel.equals("kbpArgTypes")) {
					Map<String, String> roles = new HashMap<String, String>();
					for (String rt : val.split(",")) {
						// Example: "arg1:person,arg2:city" maps arg1 to person and arg2 to city.
						String[] kv = rt.split(":");
						roles.put(kv[0].trim(), kv[1].trim());
					}
					kbpArgTypes.put(pred, roles);
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot read ontology " + file, e);
		}

		for (String pred : domains.keySet()) {
			argTypes.put(pred, Arrays.asList(domains.get(pred), ranges.get(pred)));
		}
		// ancestors and descendants
		Map<String, Set<String>> supers = new HashMap<String, Set<String>>();
		Map<String, Set<String>> subs = new HashMap<String, Set<String>>();
		for (String p : preds) {
			supers.put(p, new HashSet<String>());
			subs.put(p, new HashSet<String>());
		}
		for (String p : preds) {
			Set<String> seen = new HashSet<String>();
			// Follows parent links upward, and seen stops the walk if the links form a cycle.
			// Example: with a→b→c, supers(a) becomes {b,c}, and a is added to subs(b) and subs(c).
			for (String q = parents.get(p); q != null && seen.add(q); q = parents.get(q)) {
				supers.get(p).add(q);
				subs.get(q).add(p);
			}
		}
		// mutex: declared on p or an ancestor, extended to descendants, symmetric
		Map<String, Set<String>> mutex = new HashMap<String, Set<String>>();
		for (String p : preds) mutex.put(p, new HashSet<String>());
		for (String p : preds) {
			List<String> selfAndUp = new ArrayList<String>(supers.get(p));
			selfAndUp.add(p);
			for (String q : selfAndUp) {
				if (!declaredMutex.containsKey(q)) continue;
				for (String m : declaredMutex.get(q)) {
					// Mutex names that never appear in the file as predicates or parents are
					// ignored.
					if (!preds.contains(m)) continue;
					Set<String> ms = new HashSet<String>(subs.get(m));
					ms.add(m);
					// Example: animal is declared mutex with plant, dog is under animal and tree
					// is under plant. For p=dog, the ancestor animal contributes plant and tree,
					// so dog becomes mutex with both and both become mutex with dog.
					for (String m2 : ms) {
						// A predicate is never listed as mutex with itself, even when it falls
						// among the descendants of a mutex target.
						if (m2.equals(p)) continue;
						mutex.get(p).add(m2);
						mutex.get(m2).add(p);
					}
				}
			}
		}
		for (String p : preds) {
			// Relation versus category is decided only by a domain line; a predicate with just a
			// range is filed as a category.
			boolean isRel = domains.containsKey(p);
			(isRel ? relSuperpreds : catSuperpreds).put(p, supers.get(p));
			(isRel ? relSubpreds : catSubpreds).put(p, subs.get(p));
			(isRel ? relMutexLists : catMutexLists).put(p, mutex.get(p));
		}
		log.info("Loaded ontology " + file + ": " + catSuperpreds.size() + " categories, " + argTypes.size() + " relations");
		// Set last, so an exception while reading leaves initialized false.
		initialized = true;
	}

	/** Forgets the loaded ontology. */
	public static synchronized void reset() {
		// The maps are cleared in place rather than replaced, so references obtained earlier see
		// them empty.
		argTypes.clear();
		catMutexLists.clear();
		relMutexLists.clear();
		catSubpreds.clear();
		catSuperpreds.clear();
		relSubpreds.clear();
		relSuperpreds.clear();
		kbpArgTypes.clear();
		initialized = false;
	}

	/** prefix "cat" or "rel". */
	public static Map<String, Set<String>> getMutexLists(String prefix) {
		// Any prefix other than "rel" selects the category maps.
		return prefix.equals("rel") ? relMutexLists : catMutexLists;
	}

	public static Map<String, Set<String>> getSubPredLists(String prefix) {
		return prefix.equals("rel") ? relSubpreds : catSubpreds;
	}

	public static Map<String, Set<String>> getSuperPredLists(String prefix) {
		return prefix.equals("rel") ? relSuperpreds : catSuperpreds;
	}
}
