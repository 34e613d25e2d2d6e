package edu.cmu.ml.rtw.users.eplatani.IC;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A relation name(domain, range). Each part is either "" or a lowercased identifier. equals is
 * case-sensitive and compareTo is not, but both agree on values set through the setters, which
 * lowercase.
 */
public class Relation implements Comparable<Relation> {

	public Relation(){
		try {
			setName("");
			setDomain("");
			setRange("");
		} catch (WrongFormatException e) {}

	}

	public Relation(String name, String domain, String range) throws WrongFormatException{
		setName(name);
		setDomain(domain);
		setRange(range);
	}

	public Relation(Relation r){
		try {
			setName(r.name());
			setDomain(r.domain());
			setRange(r.range());
		} catch (WrongFormatException e) {}
	}

	public String name(){
		return name;
	}

	public String domain(){
		return domain;
	}

	public String range(){
		return range;
	}

	private String name;
	private String domain;
	private String range;
	
	/**
	 * Set the relation's name. 
	 * Invoking this method implies to check whether this relation's name conform to the right format.
	 * @param name The name to set. 
	 * @throws WrongFormatException when the syntax of <I>name</I> is wrong.
	 * @see {@link WrongFormatException}
	 */
	public final void setName(String name) throws WrongFormatException{
		// A blank value is stored as "", skipping the format check.
		if(name.trim().isEmpty()){
			this.name = name.toLowerCase().trim();
			return;
		}
		
		// basicPattern is shared with setDomain and setRange and compiled on the first non-blank
		// value.
		if (basicPattern == null) {
			basicPattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		if(!basicPattern.matcher(name).matches())
			throw new WrongFormatException(basicPattern.toString(), name);

		this.name = name.toLowerCase().trim();
	}

	/**
	 * Set the relation's domain. 
	 * Invoking this method implies to check whether this relation's domain conform to the right format.
	 * @param domain The domain to set. 
	 * @throws WrongFormatException when the syntax of <I>domain</I> is wrong.
	 * @see {@link WrongFormatException}
	 */
	public final void setDomain(String domain) throws WrongFormatException{
		if(domain.trim().isEmpty()){
			this.domain = domain.toLowerCase().trim();
			return;
		}
		
		if (basicPattern == null) {
			basicPattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		if(!basicPattern.matcher(domain).matches())
			throw new WrongFormatException(basicPattern.toString(), domain);

		this.domain = new String(domain.toLowerCase().trim());
	}

	/**
	 * Set the relation's range. 
	 * Invoking this method implies to check whether this relation's range conform to the right format.
	 * @param range The range to set. 
	 * @throws WrongFormatException when the syntax of <I>range</I> is wrong.
	 * @see {@link WrongFormatException}
	 */
	public final void setRange(String range) throws WrongFormatException{
		if(range.trim().isEmpty()){
			this.range = range.toLowerCase().trim();
			return;
		}
		
		if (basicPattern == null) {
			basicPattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		if(!basicPattern.matcher(range).matches())
			throw new WrongFormatException(basicPattern.toString(), range);

		this.range = new String(range.toLowerCase().trim());
	}

	@Override
	public String toString(){
		return name +"(" + domain + ", "+ range +")";
	}

	/**
	 * Orders by toString text, ignoring case.
	 */
	public int compareTo(Relation r){
		return this.toString().compareToIgnoreCase(r.toString());
	}

	@Override
	public boolean equals(Object r){
		if (r instanceof Relation) {
			return this.toString().equals(r.toString());
		}
		return false;
	}

	@Override
	public int hashCode(){
		return this.toString().hashCode();
	}

	/**
	 * Generate the relation from a string. 
	 * @param s String to recognize
	 * @throws WrongFormatException when the format is wrong.
	 * @see {@link WrongFormatException}
	 */



	private static Pattern basicPattern = null, relationPattern =null;
	/**
	 * Only bare identifiers are accepted, unlike Grounding. Example: Likes(Person, Person) gives
	 * likes, person, person. A blank string resets all three fields to "".
	 */
	public void buildFromString(String s) throws WrongFormatException{

		if(s.trim().equals("")){
			setName("");
			setDomain("");
			setRange("");
			return;
		}
		
		if(relationPattern == null)
			relationPattern = Pattern.compile("^\\s*[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*$");

		Matcher m = relationPattern.matcher(s);
		if(!m.matches())
			throw new WrongFormatException(relationPattern.toString(), s);

		String[] parsed = s.split("\\(");

		setName(parsed[0].trim());

		parsed = parsed[1].split(",");
		setDomain(parsed[0].trim());
		// The closing parenthesis becomes a space, which trim removes.
		setRange(parsed[1].replace(')',' ').trim());
	}
	
	/**
	 * Generate the 2 rules to test for cardinality
	 */
	public Clause[] getCardinalityTestRules(){
		// Clause 0 pairs name(x,y) with name(x,z), sharing the first argument. Clause 1 pairs
		// name(x,y) with name(z,y), sharing the second. If an Atom constructor throws, the clauses
		// are returned as filled so far.
		Clause[] clauses = new Clause[2];
		clauses[0] = new Clause();
		clauses[1] = new Clause();		
		try{
			Atom tempAtomA = new Atom(name(), "x", "y", true);
			Atom tempAtomB = new Atom(name(), "x", "z", true);

			clauses[0].add(tempAtomA);
			clauses[0].add(tempAtomB);
			
			Atom tempAtomC = new Atom(name(), "x", "y", true);
			Atom tempAtomD = new Atom(name(), "z", "y", true);

			clauses[1].add(tempAtomC);
			clauses[1].add(tempAtomD);
		}catch (WrongFormatException e) {}

		return clauses;
	}

	/**
	 * Transforms a string (formatted in Alchemy relation or category name) to a valid format.
	 * @param s String formatted as Alchemy relation name
	 * @return String the valid format
	 */

	public static String convertToValidFormat(String s){

		// Non-word characters become underscores, and a leading non-letter gets a "_" prefix.
		// Example: " 3d-model " gives "_3d_model", which passes basicPattern.
		if(s.trim().isEmpty())
			return "";
		if(!Character.isLetter(s.trim().charAt(0)))
			return "_" + s.trim().replaceAll("\\W", "_");
		else
			return s.trim().replaceAll("\\W", "_");
	}

	/**
	 * Simplify an Alchemy formatted relation or category name to its last word.
	 * @param alchemyRelationOrCategoryName String formatted as Alchemy relation name
	 * @return String the last part of the relation name
	 */

	public static String getSimplifiedName(String alchemyRelationOrCategoryName){
		// Quotes become spaces and are trimmed, then the last colon-separated part is kept, e.g.
		// "\"concept:Lake\"" gives "lake". An all-colon string splits to an empty array, hence the
		// length check.
		String[] splitString = alchemyRelationOrCategoryName.replace('"',' ').trim().split(":");
		if(splitString.length == 0)
			return "";
		return splitString[splitString.length-1].toLowerCase();
	}

	/* Attributes */
	private String inverse, antiReflexive, antiSymmetric, knownNegatives, nrOfValues, nrOfInverseValues;
	private String[] generalizations, mutexExceptions;

	public String inverse(){
		/*
		 * Return the inverse of this relation.
		 */
		return inverse;
	}
	public String antiReflexive(){
		/*
		 * Return yes if this relation is anti reflexive, no otherwise 
		 */
		return antiReflexive;
	}
	public String antiSymmetric(){
		/*
		 * Return yes if this relation is anti symmetric, no otherwise 
		 */
		return antiSymmetric;
	}
	public String knownNegatives(){
		/*
		 * Return the known-negatives-file for this relation
		 */
		return knownNegatives;
	}
	public String nrOfValues(){
		/*
		 * Return the maximum number of values for this relation
		 */
		return nrOfValues;
	}
	public String nrOfInverseValues(){
		/*
		 * Return the maximum number of inverse values for this relation
		 */
		return nrOfInverseValues;
	}
	public String[] generalizations(){
		/*
		 * Return the generalizations of this relation.
		 */
		return generalizations;
	}
	public String[] mutexExceptions(){
		/*
		 * Return the mutex exceptions of this relation.
		 */
		return mutexExceptions;
	}
	public void setMetaData(String inverse, String antiReflexive, String antiSymmetric, String knownNegatives,
			String nrOfValues, String nrOfInverseValues, String[] generalizations, String[] mutexExceptions){
		this.setInverse(inverse);
		this.setAntiReflexive(antiReflexive);
		this.setAntiSymmetric(antiSymmetric);
		this.setKnownNegatives(knownNegatives);
		this.setNrOfValues(nrOfValues);
		this.setNrOfInverseValues(nrOfInverseValues);
		this.setGeneralizations(generalizations);
		this.setMutexExceptions(mutexExceptions);
		
	}
	public void setInverse(String inverse){
		// Each string setter throws NullPointerException on null input, since new String cannot
		// take null.
		this.inverse = new String(inverse);
	}
	public void setAntiReflexive(String antiReflexive){
		this.antiReflexive = new String(antiReflexive);
	}
	public void setAntiSymmetric(String antiSymmetric){
		this.antiSymmetric = new String(antiSymmetric);
	}
	public void setKnownNegatives(String knownNegatives){
		this.knownNegatives = new String(knownNegatives);
	}
	public void setNrOfValues(String nrOfValues){
		this.nrOfValues = new String(nrOfValues);
	}
	public void setNrOfInverseValues(String nrOfInverseValues){
		this.nrOfInverseValues = new String(nrOfInverseValues);
	}
	public void setGeneralizations(String[] generalizations){
		// Copies the array so later changes to the caller's array do not show here. The elements
		// themselves are shared.
		this.generalizations = new String[generalizations.length];
		for(int i=0; i<generalizations.length; i++){
			this.generalizations[i] = generalizations[i];
		}
	}
	public void setMutexExceptions(String[] mutexExceptions){
		this.mutexExceptions = new String[mutexExceptions.length];
		for(int i=0; i<mutexExceptions.length; i++){
			this.mutexExceptions[i] = mutexExceptions[i];
		}
	}
}
