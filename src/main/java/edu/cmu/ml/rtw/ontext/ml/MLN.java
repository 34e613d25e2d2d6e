package edu.cmu.ml.rtw.ontext.ml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A Markov logic network in Alchemy's file form: predicate declarations, one "name(domain,
 * range)" per line, then one weighted clause per line ("0.5 !a(x, y) v b(x, y)").
 */
public class MLN {

	private ArrayList<Relation> predicates = new ArrayList<Relation>();
	private ArrayList<Clause> clauses = new ArrayList<Clause>();

	public ArrayList<Relation> predicatesDefinitions() {
		return predicates;
	}

	public ArrayList<Clause> clauses() {
		return clauses;
	}

	/** Adds c unless an equivalent clause is already held; returns whether it was added. */
	public boolean addClauseIfNew(Clause c) {
		for (Clause d : clauses)
			if (d.equivalent(c))
				return false;
		clauses.add(c);
		return true;
	}

	/** Drops the clauses that use a predicate not declared in this MLN. */
	public void removeNonRelatedClauses() {
		ArrayList<String> names = new ArrayList<String>();
		for (Relation r : predicates)
			names.add(r.name().toLowerCase());
		ArrayList<Clause> kept = new ArrayList<Clause>();
		for (Clause c : clauses) {
			boolean related = true;
			for (Atom a : c)
				related &= names.contains(a.name().toLowerCase());
			if (related)
				kept.add(c);
		}
		clauses = kept;
	}

	/**
	 * Candidate rules over the declared predicates, for the structure learner to weigh: for
	 * every two predicates p != q whose argument types fit, p(x, y) => q(x, y) and
	 * p(x, y) => q(y, x); for every three, the chain p(x, y) ^ q(y, z) => r(x, z).
	 */
	public void autoGenerateRules() {
		try {
			for (Relation p : predicates) {
				for (Relation q : predicates) {
					if (p == q)
						continue;
					if (p.domain().equals(q.domain()) && p.range().equals(q.range()))
						addClauseIfNew(clause(atom(p, "x", "y", true), atom(q, "x", "y", false)));
					if (p.domain().equals(q.range()) && p.range().equals(q.domain()))
						addClauseIfNew(clause(atom(p, "x", "y", true), atom(q, "y", "x", false)));
					for (Relation r : predicates) {
						if (p.range().equals(q.domain()) && r.domain().equals(p.domain()) && r.range().equals(q.range()) && r != p && r != q)
							addClauseIfNew(clause(atom(p, "x", "y", true), atom(q, "y", "z", true), atom(r, "x", "z", false)));
					}
				}
			}
		} catch (WrongFormatException e) {
			throw new RuntimeException("autoGenerateRules()", e);
		}
	}

	private static Atom atom(Relation r, String d, String g, boolean negated) throws WrongFormatException {
		return new Atom(r.name(), d, g, negated);
	}

	private static Clause clause(Atom... atoms) {
		Clause c = new Clause();
		for (Atom a : atoms)
			c.add(a);
		return c;
	}

	/** One MLN holding the predicates and (non-repeated) clauses of all the given ones. */
	public static MLN compressMLNs(ArrayList<MLN> mlns) {
		MLN all = new MLN();
		for (MLN m : mlns) {
			for (Relation r : m.predicatesDefinitions())
				if (!all.predicates.contains(r))
					all.predicates.add(r);
			for (Clause c : m.clauses())
				all.addClauseIfNew(c);
		}
		return all;
	}

	public void writeMLN(String path) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(path));
		out.write("// predicates\n");
		for (Relation r : predicates)
			out.write(r.toString() + "\n");
		out.write("\n// formulas\n");
		for (Clause c : clauses)
			out.write(c.toString() + "\n");
		out.close();
	}

	/**
	 * Replaces this MLN's contents by those read from path: declarations, then clauses. Comment
	 * lines ("//") and blank lines are skipped.
	 */
	public void readMLN(String path) throws IOException, WrongFormatException {
		predicates.clear();
		clauses.clear();
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("//"))
					continue;
				if (Character.isLetter(line.charAt(0))) {
					Relation r = new Relation();
					r.buildFromString(line);
					predicates.add(r);
				} else {
					Clause c = new Clause();
					c.buildFromString(line);
					clauses.add(c);
				}
			}
		} finally {
			in.close();
		}
	}

	/** Writes the clauses in prolog form, one per line; returns how many were written. */
	public int writeToPrologFile(String path) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(path));
		for (Clause c : clauses)
			out.write(c.getPrologVersion() + "\n");
		out.close();
		return clauses.size();
	}
}
