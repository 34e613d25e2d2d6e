package edu.cmu.ml.rtw.ontext.ml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relation <- Clause <- Rule. Abstraction of a relation, contains relation name, domain and range.  
 * Names contain only alphanumeric characters and '_' and do not start with a number.
 * Names are stored in lowercase.
 * To create two relations and check whether they are the same: 
 * 			Relation r1 = new Relation(); 
 *			r1.buildFromString("Inhibits(Chemical,Gene)"); 
 * 			Relation r2 = new Relation(); 
 *			r2.setName("Inhibits"); 
 *			r2.setDomain("Chemical"); 
 * 			r2.setRange("Gene"); 
 *          System.out.println(r1.equals(r2)); 
 *              -> true 
 * To get the name of a relation: 
 * 		    Relation r = new Relation("Inhibits", "Chemical", "Gene");
 *          System.out.println(r.name()); 
 *  		        -> inhibits
 */
public class Relation implements Comparable<Relation> {
	/**
	 * Each holds either "" or a lowercase string that matched basicPattern; whitespace-only input
	 * is stored as "".
	 */
	private String name, domain, range;
	/**
	 * Compiled on first use by whichever setter runs first, then shared by every instance.
	 */
	private static Pattern basicPattern = null;
	private static Pattern relationPattern = null;
	
	/** Relation meta data */
	private String inverse, antiReflexive, antiSymmetric, knownNegatives, nrOfValues, nrOfInverseValues, 
			generalizations[], mutexExceptions[];

        /**
         * Empty strings are always accepted, so the catch is not reached; toString then gives "(,
         * )".
         */
        public Relation() {
            
   		    try {
			setName("");
			setDomain("");
			setRange("");
		    } catch (WrongFormatException e) {
		    	// Never happens 
		    }
        }
	
	public Relation(String name, String domain, String range) 
				throws WrongFormatException {		
		setName(name);
		setDomain(domain);
		setRange(range);
	}
	
	//This creates a copy of another Relation object
	public Relation(Relation r) {
	    // The values in r already passed these setters, so they pass again. Meta data is not
	    // copied.
	    try {
	            setName(r.name());
	            setDomain(r.domain());
	            setRange(r.range());
	    }   catch (WrongFormatException e) {}
	}

	public String name() {		return name;	}
	public String domain() {	return domain;	}
	public String range() {	 return range;	}
	
	/**
	 * From a valid name, remove leading and trailing spaces and
	 * 		return it as lowercase. Invalid name (name starting with
	 * 		a symbol or number) thrown error
	 */
	public final void setName(String name) throws WrongFormatException {
		// Accept empty String as valid name
		if (name.trim().equals("")) {
			this.name = name.toLowerCase().trim();
			return;
		}
		
		if (basicPattern == null) {
			// A name is allowed to have letters, numbers and '_',
			// but a number is not allowed as the first character
			basicPattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		// matches() needs the whole string to fit, so a non-empty name with surrounding spaces is
		// rejected here rather than trimmed; callers must trim first, as buildFromString does.
		if (!basicPattern.matcher(name).matches())
			throw new WrongFormatException(basicPattern.toString(),
					name);
		this.name = name.toLowerCase().trim();
	}
	
	/**
	 * Same rules as setName: empty accepted, otherwise letters, digits and '_', not starting with
	 * a digit.
	 */
	public final void setDomain(String domain) throws WrongFormatException {
		if (domain.trim().equals("")) {
			this.domain = domain.toLowerCase().trim();
			return;
		}
		
		if (basicPattern == null) {
			basicPattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		if (!basicPattern.matcher(domain).matches())
			throw new WrongFormatException(basicPattern.toString(),
					domain);
		this.domain = new String (domain.toLowerCase().trim());
	}
	
	public final void setRange(String range) throws WrongFormatException {
		if (range.trim().equals("")) {
			this.range = range.toLowerCase().trim();
			return;
		}
		
		if (basicPattern == null) {
			basicPattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		if (!basicPattern.matcher(range).matches())
			throw new WrongFormatException(basicPattern.toString(),
					range);
		this.range = new String (range.toLowerCase().trim());
	}	
	
	/**
	 * Return a string name(domain, range) of a relation 
	 */
	public String toString() {
		// Example: inhibits(chemical, gene). equals and compareTo both compare this form.
		return (new String(name + "(" + domain + ", " + range + ")"));
	}
	
	public int compareTo(Relation r) {
		return this.toString().compareToIgnoreCase(r.toString());
	}
	
	/**
	 * True exactly when name, domain and range all match; meta data is ignored.
	 */
	public boolean equals(Object r) {
		if (r instanceof Relation) {
			return this.toString().equals(r.toString());
		}
			
		return false;
	}
	
	/**
	 * Fill this relation from a representation string
	 * @param s name(domain, range)
	 * @throws WrongFormatException
	 */
	public void buildFromString(String s) throws WrongFormatException {
		// Whitespace-only input resets all three parts to "".
		if (s.trim().equals(""))  {
			setName("");
			setDomain("");
			setRange("");
			return;
		}
		
		if (relationPattern == null) {
			// Stricter than basicPattern: each part must start with a letter, not '_', and no
			// space may stand between the name and '('.
			relationPattern = Pattern.compile("^\\s*[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*"
					+ "[a-zA-Z]+[\\w]*\\s*\\)\\s*$");
		}
		Matcher m = relationPattern.matcher(s);		
		if (!m.matches())
			throw new WrongFormatException(relationPattern.toString(), s);
		
		// The pattern allows exactly one '(' and one ',', so each split yields two parts.
		// "Inhibits(Chemical, Gene)" gives "Inhibits", then " Chemical" and " Gene)", stored as
		// inhibits, chemical, gene.
		String[] parsed = s.split("\\(");
		setName(parsed[0].trim());
		parsed = parsed[1].split(",");
		setDomain(parsed[0].trim());
		setRange(parsed[1].replace(')', ' ').trim());
	}
	
	/**Get rules to apply cardinality testing properties to the clauses*/
	public Clause[] getCardinalityTestRules() {
		// R(x, y) ^ R(x, z) and R(x, y) ^ R(z, y)
		Clause[] clauses = new Clause[2];
		clauses[0] = new Clause(); // y=z
		clauses[1] = new Clause(); // x=z
		
		try {
			// y=z test 
			Atom tempAtomA = new Atom(name(), "x", "y", true);
			Atom tempAtomB = new Atom(name(), "x", "z", true);
			clauses[0].add(tempAtomA);
			clauses[0].add(tempAtomB);
			
			// x=z test 
			Atom tempAtomC = new Atom(name(), "x", "y", true);
			Atom tempAtomD = new Atom(name(), "z", "y", true);
			clauses[1].add(tempAtomC);
			clauses[1].add(tempAtomD);
		}
		catch (WrongFormatException e) {/*Never happens*/}
		return clauses;
	}
	
	/**
	 * Convert a string to a valid format for Alchemy names (alphanumeric or '_', not beginning
	 * with a digit)
	 * @param s Original string
	 * @return Properly formatted string
	 */
	public static String convertToValidFormat(String s) {
		// Non-word characters become '_'. Example: " 3 items" gives "_3_items". A leading '_' is
		// not a letter, so "_a" gives "__a".
		if (s.trim().isEmpty())
			return "";
		
		// Add an underscore in case the first character is not an alphabet
		if (!Character.isLetter(s.trim().charAt(0)))
			return ("_" + s.trim().replaceAll("\\W", "_"));
		
		return (s.trim().replaceAll("\\W", "_"));
	}
	
	/**
	 * Get the simplified name of a relation or a relation category by removing the 
	 * 		additional parts of the category or the relation; the parts are separated 
	 * 		by ":"
	 * @param alchemyRelationOrCategoryName (String)
	 * @return simplified relation name
	 */
	public static String getSimplifiedName(String alchemyRelationOrCategoryName) {
		// Example: "\"concept:Person\"" gives "person". split drops trailing empty parts, so "a:"
		// gives "a"; only all-colon input such as ":" yields length 0.
		String[] splitString = alchemyRelationOrCategoryName.replace('"', ' ').trim().split(":");
		
		if (splitString.length == 0)
			return "";
		
		return splitString[splitString.length - 1].toLowerCase();
	}
	
	/************ Relation meta data ***************/	
	public String inverse() { return inverse; }
	
	public String antiReflexive() { return antiReflexive; }
	
	public String antiSymmetric() { return antiSymmetric; }
	
	public String knownNegatives() { return knownNegatives; }
	
	public String nrOfValues() { return nrOfValues; }
	
	public String nrOfInverseValues() { return nrOfInverseValues; }
	
	public String[] generalizations() { return generalizations; }
	public String[] mutexExceptions() { return mutexExceptions; }
	
	public void setMetaData(String inverse, String antiReflexive, String antiSymmetric, 
			String knownNegatives, String nrOfValues, String nrOfInverseValues, String[] generalizations,String[] mutexExceptions) {
		// Each setter copies its argument; a null String or array throws NullPointerException.
		setInverse(inverse);
		setAntiReflexive(antiReflexive);
		setAntiSymmetric(antiSymmetric);
		setKnownNegatives(knownNegatives);
		setNrOfValues(nrOfValues);
		setNrOfInverseValues(nrOfInverseValues);
		setGeneralizations(generalizations);
		setMutexExceptions(mutexExceptions);
	}
	
	public void setInverse(String inverse) {
		this.inverse = new String(inverse);
	}
	
	public void setAntiReflexive(String antiReflexive) {
		this.antiReflexive = new String(antiReflexive);
	}
	
	public void setAntiSymmetric(String antiSymmetric) {
		this.antiSymmetric = new String(antiSymmetric);
	}
	
	public void setKnownNegatives(String knownNegatives) {
		this.knownNegatives = new String(knownNegatives);
	}

	public void setNrOfValues(String nrOfValues) {
		this.nrOfValues = new String(nrOfValues);
	}
	
	public void setNrOfInverseValues(String nrOfInverseValues) {
		this.nrOfInverseValues = new String(nrOfInverseValues);
	}

	public void setGeneralizations(String[] generalizations) {
		// The new array keeps later changes to the caller's array out of this object; the element
		// strings themselves are shared.
		this.generalizations = new String[generalizations.length];
		for (int i = 0; i < generalizations.length; i++)
			this.generalizations[i] = generalizations[i];		
	}
	public void setMutexExceptions(String[] mutexExceptions) {
		this.mutexExceptions = new String[mutexExceptions.length];
		for (int i = 0; i < mutexExceptions.length; i++)
			this.mutexExceptions[i] = mutexExceptions[i];		
	}
}
