package edu.cmu.ml.rtw.users.eplatani.IC;

import java.util.regex.Pattern;

/**
 * An atom is made up of a name and two arguments, written as p(x, y).
 * An atom can also be negated. The "prolog" representation of an atom is in the following form:
 * {p, ?x, ?y}
 * {NOT, p, ?x, ?y}
 *
 */
public class Atom extends Relation
{
	private boolean negated;

	/**
	 * Create a new, empty atom.
	 */
	public Atom()
	{
		super();
		negated = false;
	}

	/**
	 * Create a new, specified atom.
	 */
	public Atom(String n, String d, String r, boolean neg) throws WrongFormatException
	{
		super(n, d, r);
		negated = neg;
	}

	public Atom(Atom a)
	{
		super(a);
		negated = a.negated;
	}

	public boolean negated()
	{
		return negated;
	}

	public void setNegated(boolean n)
	{
		negated = n;
	}

	/**
	 * Returns a copy with the negation flipped; this atom is unchanged.
	 */
	public Atom getNegation()
	{
		Atom a = new Atom(this);
		a.setNegated(!a.negated());
		return a;
	}

	/**
	 * Returns the atom in prolog form.
	 */
	public String getPrologVersion()
	{
	    return "{" + (negated() ? "NOT, " : "") + name() + ", ?" + domain() + ", ?" + range() + "}";
	}

	/**
	 * Returns the atom in the form p(x, y), prefixed with '!' when negated.
	 */
	public String toString()
	{
		return (negated() ? "!" : "")
	      	+  name()
	      	+  "(" + domain() + ", "
	      	+  	range() + ")";
	}

	/**
	 * Ordering and equality both go by toString. Atoms with the same name, arguments and negation
	 * are therefore equal, and the leading "!" sorts negated atoms apart.
	 */
	public int compareTo(Atom a)
	{
	    return toString().compareTo(a.toString());
	}

	public boolean equals(Object a)
	{
		if (a instanceof Atom)
		    return toString().equals(a.toString());
		else
			return false;
	}

	/**
	 * Compiled on first use, then shared by all atoms.
	 */
	private static Pattern atomPattern = null, prologAtomPattern = null;

	/**
	 * Takes a string in the form "p(x,y)" and makes an atom.
	 * Atom cannot be in prolog format.
	 */
	public void buildFromString(String s) throws WrongFormatException
	{
		// Blank input resets this to an empty, non-negated atom rather than failing the pattern.
		if (s.trim().equals(""))
		{
		    setName("");
		    setDomain("");
		    setRange("");
		    negated = false;
		    return;
		}

		if (atomPattern == null)
		{
		    atomPattern = Pattern.compile("^\\s*!??[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*$");
		}
	
		if (!atomPattern.matcher(s).matches())
		{
		    throw new WrongFormatException(atomPattern.toString(), s);
		}

		if (s.trim().charAt(0) == '!')
			negated = true;
		else
			negated = false;
		
		// E.g. "!p(x, y)" splits into "!p" and "x, y)"; the '!' is blanked and trimmed off the
		// name.
		String[] parsed = s.split("\\(");
		setName( parsed[0].replace('!', ' ').trim() );

		parsed = parsed[1].split(",");
		setDomain( parsed[0].trim() );
		
		setRange( parsed[1].replace(')', ' ').trim() );
		
	}

	/**
	 * Takes a string in the form "{p, ?x, ?y}" and makes it into an atom.
	 */
	public void buildFromPrologString(String s) throws WrongFormatException
	{
	    if (s.trim().equals(""))
	    {
        	setName("");
        	setDomain("");
        	setRange("");
        	negated = false;
        	return;
	    }
        // remove spaces
	    s = s.replaceAll(" ", "");

        if (prologAtomPattern == null)
        {
            // Spaces are already gone, so the pattern expects none, and a tab still makes it fail.
            // The braces are optional.
            prologAtomPattern = Pattern.compile("^\\{?(NOT,)?[a-zA-Z_][\\w]*,\\?[a-z][\\w]*,\\?[a-z][\\w]*\\}?$");
        }
        
        if (!prologAtomPattern.matcher(s).matches())
        {
            throw new WrongFormatException(prologAtomPattern.toString(), s);
        }
        
	    s = s.replaceAll("[\\{\\}]", "");
	    String[] split = s.split(",");
        // Four fields means a leading NOT, e.g. "{NOT,p,?x,?y}" gives name p, domain x and range
        // y. substring(1) drops the '?'.
        if (split.length == 4)
        {
    		setName(split[1]);
    		setDomain(split[2].substring(1));
    		setRange(split[3].substring(1));
    		setNegated(true);
  		}
		else
		{
			setName(split[0]);
      		setDomain(split[1].substring(1));
			setRange(split[2].substring(1));
			setNegated(false);
		}
	}
}
