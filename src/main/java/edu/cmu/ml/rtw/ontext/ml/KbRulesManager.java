package edu.cmu.ml.rtw.ontext.ml;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rules known so far, kept in three prolog files (as MLN.writeToPrologFile writes them): the
 * accepted ("positive") rules, the rejected ("negative", the "-false" file) and the candidates.
 */
public class KbRulesManager {

	private static ArrayList<Clause> positive = new ArrayList<Clause>();
	private static ArrayList<Clause> negative = new ArrayList<Clause>();
	private static ArrayList<Clause> candidate = new ArrayList<Clause>();

	public static ArrayList<Clause> positiveClauses() { return positive; }
	public static ArrayList<Clause> negativeClauses() { return negative; }
	public static ArrayList<Clause> candidateClauses() { return candidate; }

	/**
	 * Loads the three rule files; an empty path or a file not there yet gives no rules of that
	 * kind.
	 */
	public static void loadRulesFile(String positivePath, String negativePath, String candidatePath)
			throws IOException, WrongFormatException {
		positive = readIfThere(positivePath);
		negative = readIfThere(negativePath);
		candidate = readIfThere(candidatePath);
	}

	private static ArrayList<Clause> readIfThere(String path) throws IOException, WrongFormatException {
		if (path == null || path.isEmpty() || !new File(path).isFile())
			return new ArrayList<Clause>();
		return readClausesFromPrologFile(path);
	}

	/** One clause per non-blank line, in the form Clause.getPrologVersion writes. */
	public static ArrayList<Clause> readClausesFromPrologFile(String path) throws IOException, WrongFormatException {
		ArrayList<Clause> clauses = new ArrayList<Clause>();
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				Clause c = new Clause();
				c.buildFromPrologString(line);
				clauses.add(c);
			}
		} finally {
			in.close();
		}
		return clauses;
	}

	/**
	 * Adds to mln the accepted rules (and, when asked, the rejected and candidate ones) whose
	 * predicates are all declared in mln.
	 */
	public static void addRelevantClausesToMLN(MLN mln, boolean withNegatives, boolean withCandidates) {
		Set<String> names = new HashSet<String>();
		for (Relation r : mln.predicatesDefinitions())
			names.add(r.name().toLowerCase());
		List<Clause> all = new ArrayList<Clause>(positive);
		if (withNegatives) all.addAll(negative);
		if (withCandidates) all.addAll(candidate);
		for (Clause c : all) {
			boolean relevant = true;
			for (Atom a : c)
				relevant &= names.contains(a.name().toLowerCase());
			if (relevant)
				mln.addClauseIfNew(c);
		}
	}

	/**
	 * Sets each clause's belief from the KB (which must be open): the share of the groundings of
	 * its negated atoms (the body; distinct variables bound to distinct constants) under which
	 * one of its positive atoms holds.  A clause of negated atoms only (a cardinality test) gets
	 * the share of groundings of its first atom that take part in no such body grounding.
	 */
	public static void calculateBeliefBasedOnLikelihood(List<Clause> clauses, boolean includeCandidateInstances,
			boolean includeDescendents) {
		Map<String, Set<List<String>>> facts = new HashMap<String, Set<List<String>>>();
		for (RTWValue rel : KbUtility.getConceptRelations(false)) {
			String name = Relation.getSimplifiedName(rel.toString());
			Set<List<String>> s = new HashSet<List<String>>();
			Iterator<RelationThreesomeIterator.Threesome> it =
				KbUtility.getRelationThreesomeIterator(rel, true, includeCandidateInstances, includeDescendents);
			while (it.hasNext()) {
				RelationThreesomeIterator.Threesome t = it.next();
				List<String> pair = new ArrayList<String>();
				pair.add(Relation.getSimplifiedName(t.arg1.toString()));
				pair.add(Relation.getSimplifiedName(t.arg2.toString()));
				s.add(pair);
			}
			facts.put(name, s);
		}
		for (Clause c : clauses) {
			List<Atom> body = new ArrayList<Atom>(), head = new ArrayList<Atom>();
			for (Atom a : c)
				(a.negated() ? body : head).add(a);
			List<Map<String, String>> bindings = new ArrayList<Map<String, String>>();
			bind(body, 0, new HashMap<String, String>(), facts, bindings);
			if (!head.isEmpty()) {
				int hold = 0;
				for (Map<String, String> b : bindings) {
					for (Atom a : head) {
						if (holds(a, b, facts)) { hold++; break; }
					}
				}
				c.setBelief(bindings.isEmpty() ? 0f : (float) hold / bindings.size());
			} else if (!body.isEmpty()) {
				Set<List<String>> firsts = get(facts, body.get(0).name());
				Set<List<String>> violating = new HashSet<List<String>>();
				for (Map<String, String> b : bindings)
					violating.add(args(body.get(0), b));
				c.setBelief(firsts.isEmpty() ? 0f : 1f - (float) violating.size() / firsts.size());
			}
		}
	}

	private static Set<List<String>> get(Map<String, Set<List<String>>> facts, String name) {
		Set<List<String>> s = facts.get(name.toLowerCase());
		return s == null ? new HashSet<List<String>>() : s;
	}

	private static List<String> args(Atom a, Map<String, String> b) {
		List<String> l = new ArrayList<String>();
		l.add(b.get(a.domain()));
		l.add(b.get(a.range()));
		return l;
	}

	private static boolean holds(Atom a, Map<String, String> b, Map<String, Set<List<String>>> facts) {
		return get(facts, a.name()).contains(args(a, b));
	}

	private static void bind(List<Atom> body, int i, Map<String, String> b, Map<String, Set<List<String>>> facts,
			List<Map<String, String>> out) {
		if (i == body.size()) {
			if (i > 0) out.add(new HashMap<String, String>(b));
			return;
		}
		Atom a = body.get(i);
		for (List<String> f : get(facts, a.name())) {
			Map<String, String> nb = new HashMap<String, String>(b);
			if (!fits(nb, a.domain(), f.get(0)) || !fits(nb, a.range(), f.get(1)))
				continue;
			bind(body, i + 1, nb, facts, out);
		}
	}

	/** Binds variable v to constant k unless v is bound otherwise or k is taken by another variable. */
	private static boolean fits(Map<String, String> b, String v, String k) {
		if (b.containsKey(v))
			return b.get(v).equals(k);
		if (b.containsValue(k))
			return false;
		b.put(v, k);
		return true;
	}
}
