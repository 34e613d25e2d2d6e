package edu.cmu.ml.rtw.ontext.thahir;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The current ontology as the ontext steps use it: the categories each noun phrase belongs to, the
 * number of instances of each category, each relation's "domain/range" and the patterns of every
 * predicate.  main loads it from the open KB, or, given file names, from the extracted-instances
 * file ("specializations:cat,i,j,np,1" lines), the extracted-patterns file ("pred TAB pattern")
 * and the relations file ("relation domain range" lines).
 */
public class ExtractRelationCategoryInstances {

	static HashMap<String, ArrayList<String>> npCategories = new HashMap<String, ArrayList<String>>();
	public static HashMap<String, Integer> catCount = new HashMap<String, Integer>();
	public static HashMap<String, String> relations = new HashMap<String, String>();
	static HashMap<String, List<String>> predPatterns = new HashMap<String, List<String>>();
	static LinkedHashSet<RTWValue> predicates = new LinkedHashSet<RTWValue>();

	/** Loads once: a later call (as FindNewRelations makes) keeps what is loaded. */
	public static void main(String[] args) {
		if (!predicates.isEmpty()) return;
		try {
			if (args == null || args.length == 0 || args[0] == null) {
				loadFromKb();
			} else {
				loadFromFiles(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
			}
		} catch (Exception e) {
			throw new RuntimeException("ExtractRelationCategoryInstances", e);
		}
	}

	static void loadFromKb() {
		for (RTWValue cat : KbUtility.getConceptCategories(false)) {
			String name = cat.asString().toLowerCase();
			predicates.add(cat);
			int n = 0;
			Iterator<RTWValue> it = KbUtility.getCategoryInstanceIterator(cat, true, false, false);
			while (it.hasNext()) {
				for (String np : KbUtility.getLiteralStrings(it.next(), null)) addInstance(np, name);
				n++;
			}
			catCount.put(name, n);
			predPatterns.put(name, KbUtility.valueAsList(KbManipulation.getValue("allLearnedPatterns", cat)));
		}
		for (RTWValue rel : KbUtility.getConceptRelations(false)) {
			String name = rel.asString().toLowerCase();
			predicates.add(rel);
			relations.put(name, KbManipulation.getValue("domain", rel).needScalar().asString().toLowerCase()
					+ "/" + KbManipulation.getValue("range", rel).needScalar().asString().toLowerCase());
			predPatterns.put(name, KbUtility.valueAsList(KbManipulation.getValue("allLearnedPatterns", rel)));
		}
	}

	static void loadFromFiles(String instancesFile, String patternsFile, String relationsFile) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(instancesFile));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			String[] f = line.split(",");
			if (!line.startsWith("specializations:") || f.length < 4) continue;
			String cat = f[0].substring("specializations:".length()).toLowerCase();
			addInstance(f[3], cat);
			Integer c = catCount.get(cat);
			catCount.put(cat, c == null ? 1 : c + 1);
			predicates.add(new RTWStringValue(cat));
		}
		br.close();
		if (relationsFile != null) {
			br = new BufferedReader(new FileReader(relationsFile));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				StringTokenizer st = new StringTokenizer(line, " \t,");
				if (st.countTokens() < 3) continue;
				String rel = st.nextToken().toLowerCase();
				relations.put(rel, st.nextToken().toLowerCase() + "/" + st.nextToken().toLowerCase());
				predicates.add(new RTWStringValue(rel));
			}
			br.close();
		}
		if (patternsFile != null) {
			br = new BufferedReader(new FileReader(patternsFile));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				int t = line.indexOf('\t');
				if (t < 0) continue;
				String pred = line.substring(0, t).toLowerCase();
				if (!predPatterns.containsKey(pred)) predPatterns.put(pred, new ArrayList<String>());
				predPatterns.get(pred).add(line.substring(t + 1));
			}
			br.close();
		}
	}

	static void addInstance(String np, String cat) {
		np = np.toLowerCase().trim();
		ArrayList<String> l = npCategories.get(np);
		if (l == null) npCategories.put(np, l = new ArrayList<String>());
		if (!l.contains(cat)) l.add(cat);
	}

	/** Whether the noun phrase is a known instance of some category. */
	public static boolean isValidInstance(String np) {
		return npCategories.containsKey(np.toLowerCase().trim());
	}

	/** The categories of the noun phrase (empty if none). */
	public static ArrayList<String> getCategories(String np) {
		ArrayList<String> l = npCategories.get(np.toLowerCase().trim());
		return l == null ? new ArrayList<String>() : l;
	}

	/** Every predicate, categories first, then relations. */
	public static Collection<RTWValue> getCategories() {
		return predicates;
	}

	/** The patterns of the predicate, or null when it has none listed. */
	public static List<String> getCategoryPatterns(String predicate) {
		return predPatterns.get(predicate.toLowerCase());
	}
}
