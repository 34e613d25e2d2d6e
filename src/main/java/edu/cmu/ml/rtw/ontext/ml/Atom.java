package edu.cmu.ml.rtw.ontext.ml;

import java.util.regex.Pattern;

/**
 * 
 * This Class represents a atom, which is a relation.
 *
 */
public class Atom extends Relation {

	/** indicates whether this atom is negated or not */
	private boolean negated;

	/**
	 * Initializes an empty atom.
	 */
	public Atom() {
		super();
		negated = false;
	}

	/**
	 * Builds an atom with the given arguments.
	 * 
	 * @param name
	 * @param domain
	 * @param range
	 * @param isNegated
	 * @throws WrongFormatException
	 */
	public Atom(String name, String domain, String range, boolean isNegated) throws WrongFormatException {
		super(name, domain, range);
		negated = isNegated;
	}

	/**
	 * Builds an atom from another one.
	 * 
	 * @param a
	 */
	public Atom(Atom a) {
		super(a);
		negated = a.negated;
	}

	public boolean negated() {
		return negated;
	}

	public void setNegated(boolean n) {
		negated = n;
	}

	/**
	 * @category accessor
	 * @return a negation of this atom
	 */
	public Atom getNegation() {
		// Works on a copy, so this atom keeps its sign.
		Atom a = new Atom(this);
		a.setNegated(!a.negated());
		return a;
	}

	/**
	 * @category accessor
	 * @return a prolog version, where the domain and range are written as variables.
	 */
	public String getPrologVersion() {
		// For example, !HasMother(Maggie, Annie) gives {NOT, HasMother, ?Maggie, ?Annie}.
		return "{" + (negated() ? "NOT, " : "") + name() + ", ?" + domain() + ", ?" + range() + "}";
	}

	@Override
	public String toString() {
		return (negated() ? "!" : "") + name() + "(" + domain() + ", " + range() + ")";
	}

	/**
	 * Ordering and equality use toString, so the sign, the name and both arguments must all match.
	 */
	public int compareTo(Atom a) {
		return toString().compareTo(a.toString());
	}

	@Override
	public boolean equals(Object a) {
		if (a instanceof Atom)
			return toString().equals(a.toString());
		return false;
	}

	/**
	 * 
	 * String pattern for an atom. In this format: (!)relationName(entity1, entity2),
	 * e.g. !HasMother(Maggie, Annie)
	 *      
	 */
	private static Pattern atomPattern = null;
	
	/**
	 * Pattern that a prolog version will match with.
	 * {NOT, HasMother, ?x, ?y}
	 */
	private static Pattern prologAtomPattern = null;

	@Override
	public
	void buildFromString(String s) throws WrongFormatException {

		// handling empty atom
		if (s.trim().equals("")) {
			setName("");
			setDomain("");
			setRange("");
			negated = false;
			return;
		}

		if (atomPattern == null) // lazy init pattern
			atomPattern = Pattern.compile("^\\s*!??[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*$");

		// The pattern allows one optional leading '!', one '(' and one ',', so the splits below
		// always give exactly two parts.
		if (!atomPattern.matcher(s).matches())
			throw new WrongFormatException(atomPattern.toString(), s);
		else {
			// is the atom negated ?
			if (s.trim().charAt(0) == '!')
				negated = true;
			else
				negated = false;

			// For "!HasMother(Maggie, Annie)", the name is "HasMother", the domain "Maggie" and
			// the range "Annie".
			String[] parsed = s.split("\\(");
			// set the name of the suggested relation
			setName(parsed[0].replace('!', ' ').trim());
			// set the domain
			parsed = parsed[1].split(",");
			setDomain(parsed[0].trim());
			// set the range
			setRange(parsed[1].replace(')', ' ').trim());
		}
	}
	
	
	public void buildFromPrologString(String s) throws WrongFormatException {
		// handling empty atom
		if (s.trim().equals("")) {
			setName("");
			setDomain("");
			setRange("");
			negated = false;
			return;
		}

		// Spaces are removed before matching, so the pattern has no room for whitespace.
		s = s.replaceAll(" ", ""); // removes all spaces;
		
		
		if (prologAtomPattern == null)  // lazy init pattern
			prologAtomPattern = Pattern.compile("^\\{?(NOT,)?[a-zA-Z_][\\w]*,\\?[a-z][\\w]*,\\?[a-z][\\w]*\\}?$");
			
		if(!prologAtomPattern.matcher(s).matches())
			throw new WrongFormatException(prologAtomPattern.toString(), s);
		else{
			// Outer braces are optional in the pattern and are removed here either way.
			s = s.replaceAll("[\\{\\}]", ""); // removes brackets;
			String[] split = s.split(",");
			if(split.length==4){ // four parts means a leading NOT, so the atom is negated;
				setName(split[1]);
				// substring(1) drops the leading '?' of each variable.
				setDomain(split[2].substring(1));
				setRange(split[3].substring(1));
				setNegated(true);
			}
			else{
				setName(split[0]);
				setDomain(split[1].substring(1));
				setRange(split[2].substring(1));
				setNegated(false);
			}
		}
	}
	

}
