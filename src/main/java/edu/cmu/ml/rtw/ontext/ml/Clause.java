package edu.cmu.ml.rtw.ontext.ml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This class represents a clause, made of Atoms. A clause is a set of atoms and a weight, representing the trust in this clause.
 * 
 */
public class Clause extends ArrayList<Atom> {

	/** weight of the clause */
	private float weight = 0;
	/** belief of the clause */
	private float belief;

	public float weight() {
		return weight;
	}
	
	public float belief() {
		return belief;
	}

	public void setWeight(float w) {
		weight = w;
	}
	
	public void setBelief(float b) {
		belief = b;
	}

	/**
	 * Renames the variables of all atoms to single letters (x, y, z, w, a, ...).
	 */
	public void convertAtomsToPrologVersionFriendly() {
		// Names get letters in first-seen order, domain before range. For example, R(p, q), S(q,
		// r) becomes R(x, y), S(y, z).
		char[] characters = { 'x', 'y', 'z', 'w', 'a' };
		HashMap<String, Character> map = new HashMap<String, Character>();

		// A WrongFormatException from a setter ends renaming silently, and atoms already renamed
		// stay renamed.
		try {
			for (Atom a : this) {
				if (!map.containsKey(a.domain())) {
					map.put(a.domain(), map.size() >= characters.length ? new Character((char) (characters[characters.length - 1] + map.size() - characters.length + 1)) : new Character(
							characters[map.size()]));
					a.setDomain(new String(map.get(a.domain()).toString()));
				} else
					a.setDomain(new String(map.get(a.domain()).toString()));

				if (!map.containsKey(a.range())) {
					map.put(a.range(), map.size() >= characters.length ? new Character((char) (characters[characters.length - 1] + map.size() - characters.length + 1)) : new Character(
							characters[map.size()]));
					a.setRange(new String(map.get(a.range()).toString()));
				} else
					a.setRange(new String(map.get(a.range()).toString()));

			}
		} catch (WrongFormatException e) {
			// ignored
		}

	}

	/**
	 * @category check
	 * @return whether this clause is a good one to be inserted into the KB or
	 *         not.
	 */
	public boolean isGood() {
		// Empty clauses and single-atom clauses are rejected.
		return size() > 1;
	}
	
	/**
	 * @category accessor
	 * @return a prolog version of this clause
	 */
	public String getPrologVersion() {
		if (isEmpty())
			return "EMPTY";

		// The main predicate is the first non-negated atom, or atom 0 if all are negated. Every
		// other atom is printed negated.
		int mainPred = 0;
		if (get(mainPred).negated()) {
			for (int i = 1; i < size(); i++) {
				if (!get(i).negated()) {
					mainPred = i;
					break;
				}
			}
		}
		// changing all atoms to positive/negated -> negated/positive atoms
		// to convert to disjunction form.
		StringBuffer buffer = new StringBuffer("{" + get(mainPred).getPrologVersion());
		for (int i = 0; i < size(); i++)
			if (i != mainPred)
				buffer.append(", " + (get(i).getNegation()).getPrologVersion());

		buffer.append("}");

		return buffer.toString();
	}

	@Override
	public String toString() {
		if (isEmpty())
			return "EMPTY";

		// The weight is printed with %f, so 0.5 becomes "0.500000 A(x, y) v B(y, z)".
		StringBuffer buffer = new StringBuffer(String.format("%f", weight));
		for (int i = 0; i < size(); i++) {
			if (i == 0)
				buffer.append(" ");
			else
				buffer.append(" v ");

			buffer.append(get(i).toString());
		}
		return buffer.toString();
	}

	/**
	 * Returns every ordering of 0..size-1, size! lists in total. For size 0 it returns none.
	 */
	private ArrayList<ArrayList<Integer>> generateAllPossiblePermutations(ArrayList<Integer> currentPermut, int used, int size) {

		ArrayList<ArrayList<Integer>> permuts = new ArrayList<ArrayList<Integer>>();

		if (used == size) {
			if (currentPermut != null)
				permuts.add(currentPermut);

			return permuts;
		}

		if (currentPermut == null) {
			currentPermut = new ArrayList<Integer>();
			for (int i = 0; i < size; i++)
				currentPermut.add(-1);
		}
		// recursive calls : permutation generation
		for (int i = 0; i < size; i++) {
			if (!currentPermut.contains(i)) {
				ArrayList<Integer> permut = new ArrayList<Integer>(currentPermut);
				permut.set(used, i);
				ArrayList<ArrayList<Integer>> temp_permuts = generateAllPossiblePermutations(permut, used + 1, size);
				for (ArrayList<Integer> arr : temp_permuts)
					permuts.add(arr);
			}
		}

		return permuts;
	}

	/**
	 * Tries to compare both atom sets, matching the atoms of this clause
	 * to the atoms of the given clause through the given permutation.
	 * 
	 * @param c
	 * @param permutation
	 * @return whether the atoms match with a consistent variable mapping
	 */
	private boolean oneToOneCompare(Clause c, ArrayList<Integer> permutation) {
		// Maps this clause's argument names onto c's. Each name must map to the same counterpart
		// everywhere it occurs.
		if (size() != c.size() || permutation == null || permutation.size() != size())
			return false;

		// we use a map
		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < size(); i++) {
			if (!get(i).name().equals(c.get(permutation.get(i)).name()) || get(i).negated() != c.get(permutation.get(i)).negated())
				return false;

			if (map.containsKey(get(i).range())) {
				if (!c.get(permutation.get(i)).range().equals(map.get(get(i).range())))
					return false;
			} else if (map.containsValue(c.get(permutation.get(i)).range()))
				return false;
			else
				map.put(get(i).range(), c.get(permutation.get(i)).range());

			if (map.containsKey(get(i).domain())) {
				if (!c.get(permutation.get(i)).domain().equals(map.get(get(i).domain())))
					return false;
			} else if (map.containsValue(c.get(permutation.get(i)).domain()))
				return false;
			else
				map.put(get(i).domain(), c.get(permutation.get(i)).domain());
		}

		return true;
	}

	/**
	 * A clause is equivalent if : we can order atoms in the same way (these
	 * ordering...) and there is a bijecteble way to get constant/constant AND
	 * variable/variable. VERY HEAVY METHOD BTW ...
	 * 
	 * @param c
	 * @return whether both clauses are equivalent
	 */
	public boolean equivalent(Clause c) {
		// sort = not that heavy, but length test is heavier anyway
		if (size() != c.size())
			return false;
		if (isEmpty())
			return true;

		// Sorts both lists in place, so calling equivalent or equals reorders the atoms of both
		// clauses.
		Collections.sort(this);
		Collections.sort(c);

		// A cheap name check after sorting, which avoids generating permutations for clauses that
		// cannot match.
		for (int i = 0; i < size(); i++) {
			if (!get(i).name().equals(c.get(i).name()))
				return false;
		}

		// generate all permutations, testing them, until exhaustion or a
		// suitable permutation is found.
		ArrayList<ArrayList<Integer>> permuts = generateAllPossiblePermutations(null, 0, size());

		for (ArrayList<Integer> perm : permuts) {
			if (oneToOneCompare(c, perm))
				return true;
		}

		return false;
	}

	@Override
	public boolean equals(Object c) {
		if (c instanceof Clause)
			return equivalent((Clause) c);

		return false;
	}

	@Override
	public int hashCode() {
		int h = 0;
		for (Atom a : this)
			h += a.name().hashCode() + (a.negated() ? 1 : 0);
		return h;
	}

	/** static pattern representing a clause */
	private static Pattern clausePattern = null;
	
	/** static pattern, representing a clause with prolog format*/
	private static Pattern prologClausePattern = null;

	public
	void buildFromString(String s) throws WrongFormatException {
		if (s.trim().equals("")) {
			weight = 0;
			clear();
			return;
		}

		if (clausePattern == null)
			clausePattern = Pattern
					.compile("^\\s*-??(([0-9]+?\\.?[0-9]+?)|([0-9]+?))[\\s+!??[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s+v]*?[\\s+!??[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*]$");

		if (!clausePattern.matcher(s).matches())
			throw new WrongFormatException(clausePattern.toString(), s);
		else {
			
			// weight ...
			String str;
			str = new String(s.trim());
			// The weight is the text before the first space. For example, "0.5 A(x, y) v B(y, z)"
			// gives 0.5.
			weight = Float.parseFloat(str.substring(0, str.indexOf(' ')));
			// atoms
			str = new String(str.substring(str.indexOf(' '), str.length()));
			// The split consumes the ')' of every atom except the last. Line 575 strips any ')'
			// and appends one, so each part becomes a well-formed atom.
			String[] parsed = str.split("\\)\\s*v ");

			// Atoms are appended to those already held. Only empty input clears the list.
			for (String tempString : parsed) {
				Atom a = new Atom();

				a.buildFromString(tempString.replace(')', ' ') + ")");
				add(a);
			}

		
		}
	}
	
	
	/**
	 * PrologVersion : {{NOT, Relation1, ?x, ?y}, {Relation2, ?x, ?y}, {Relation3, ?y, ?z}}
	 * @param s
	 * @throws WrongFormatException
	 */
	public void buildFromPrologString(String s) throws WrongFormatException {
		
		if (s.trim().equals("")) {
			weight = 0;
			clear();
			return;
		}
		s = s.replaceAll(" ", ""); // removes all spaces;

		if (prologClausePattern == null)
			prologClausePattern = Pattern.compile("^[^\\{]*?\\{\\{(NOT,)?[a-zA-Z_][\\w]*,\\?[a-z][\\w]*,\\?[a-z][\\w]*\\}(,\\{(NOT,)?[a-zA-Z_][\\w]*,\\?[a-z][\\w]*,\\?[a-z][\\w]*\\})+\\}[^\\}]*$");

		if (!prologClausePattern.matcher(s).matches()) // Matches requires ^
														// $.
			throw new WrongFormatException(prologClausePattern.toString(), s);
		else {
			

			// a is the index of the first '{' and b is one past the last '}'. The substring keeps
			// what lies between the outer braces.
			int a = 0,b = 0;			
			for(a=0; a < s.length() && s.charAt(a)!='{';a++)
			{ // do nothing;
			}
			for(b=s.length();b > 0 && s.charAt(b-1) != '}';b--)
			{ // do nothing
			}
			s = s.substring(a+1, b-1);// go inside {} of the entire clause;
			// "{NOT,R1,?x,?y},{R2,?x,?y}" splits into "{NOT,R1,?x,?y" and "R2,?x,?y}". The atom
			// parser accepts the leftover single brace.
			String []atoms = s.split("\\},\\{");			
			for(int i = 0; i < atoms.length; i++)
			{
				Atom atom = new Atom();
				atom.buildFromPrologString(atoms[i]);
				// Undoes the negation applied by getPrologVersion. The main predicate comes back
				// first, so atom order can differ from the printed clause.
				if(i != 0) // this need to be negated again, otherwise it's not the original Clause;
					add(atom.getNegation());
				else
					add(atom);
			}
		}
	}
	
	/**
	 * @category check
	 * @return whether this clause is an instance of the given grounding, i.e.
	 *         can be applied to it in order to provide a belief value.
	 */
	public	boolean	isInstanceOf(Grounding[]grounding)
	{
		// Matching is by position only, without permutations, and atom signs are not compared.
		if( grounding.length != size() )
			return false;

		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < size(); i++) {
			if (!get(i).name().equals(grounding[i].relationName()))
				return false;

			// The variable-to-constant map is shared by domain and range, so a variable bound in
			// one atom must ground to the same constant in every later atom.
			if (map.containsKey(get(i).range())) {
				if (!grounding[i].rangeConstant().equals(map.get(get(i).range())))
					return false;
			} else
				map.put(get(i).range(), grounding[i].rangeConstant());

			if (map.containsKey(get(i).domain())) {
				if (!grounding[i].domainConstant().equals(map.get(get(i).domain())))
					return false;
			} else
				map.put(get(i).domain(), grounding[i].domainConstant());
		}
		
		return true;
	}
	
	/**
	 * @category check
	 * @return whether this clause is evaluated to true based of the truth
	 *         values of its atoms.
	 */
	public boolean evaluateFor(boolean[] truthValues) {
		// The clause is a disjunction: it is true as soon as one literal is satisfied. A length
		// mismatch counts as false.
		if (truthValues.length != size())
			return false;

		for (int i = 0; i < size(); i++) {
			Atom a = get(i);
			if ((a.negated() && !truthValues[i]) || (!a.negated() && truthValues[i]))
				return true;
		}

		return false;
	}

	public void calculateBeliefFromWeight(){}

}
