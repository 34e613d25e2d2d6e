/*
 * Represents a ground atom, a relation name applied to two constants, with the text form
 * name("domain", "range"). Relation names are checked against an identifier pattern and
 * lowercased, while constants only lose their double quotes. equals, hashCode and compareTo all
 * work on toString, so two groundings match exactly when their text forms match. buildFromString
 * parses either bare or quoted arguments, and writeGroundingsToFile writes each non-candidate
 * grounding on its own line.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Grounding implements Comparable<Grounding>{



	/**
	 * Takes the name from the Relation as it is, without running the name pattern again.
	 */
	public Grounding(Relation r, String domainConstant, String rangeConstant){
		setRelationName(r);
		setDomainConstant(domainConstant);
		setRangeConstant(rangeConstant);		
	}

	public Grounding(String relationName, String domainConstant, String rangeConstant) throws WrongFormatException{
		setRelationName(relationName);
		setDomainConstant(domainConstant);
		setRangeConstant(rangeConstant);
	}

	/**
	 * Copies through the setters; a format exception from the name check is ignored.
	 */
	public Grounding(Grounding g){
		try{
			setRelationName(g.relationName());
			setDomainConstant(g.domainConstant());
			setRangeConstant(g.rangeConstant());
		} catch (WrongFormatException e) {}
	}
	
	public Grounding(){
		try{
			setRelationName("");
			setDomainConstant("");
			setRangeConstant("");
		} catch (WrongFormatException e) {}
	}

	public String domainConstant(){
		return domainConstant;
	}

	public String rangeConstant(){
		return rangeConstant;
	}
	
	public String relationName(){
		return relationName;
	}
	
	/**
	 * Groundings marked as candidate are not written to file.
	 */
	public boolean candidate = false;
	
	public void setDomainConstant(String s){
		// Quotes are removed so the quotes that toString adds stay unambiguous: "\"Paris\"" is
		// stored as Paris.
		domainConstant = s.replaceAll("\"","");
	}

	public void setRangeConstant(String s){
		rangeConstant = s.replaceAll("\"","");
	}

	public void setRelationName(Relation r){
		relationName = r.name();
	}
	
	/**
	 * Set the relation's name. 
	 * Invoking this method implies to check whether this relation's name conform to the right format.
	 * @param name The name to set. 
	 * @throws WrongFormatException when the syntax of <I>name</I> is wrong.
	 * @see {@link WrongFormatException}
	 */
	public void setRelationName(String name) throws WrongFormatException{
		// A blank name is stored as "" without any pattern check.
		if(name.trim().isEmpty()){
			relationName = "";
			return;
		}

		if (relationNamePattern == null) {
			// The pattern is compiled once and shared by all instances; it needs a letter or
			// underscore first, then word characters.
			relationNamePattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		}
		// The match is made on the untrimmed name, so surrounding spaces are rejected; "LocatedIn"
		// passes and is stored as "locatedin".
		if(!relationNamePattern.matcher(name).matches())
			throw new WrongFormatException(relationNamePattern.toString(), name);

		relationName = name.toLowerCase().trim();
	}
	
    @Override
    public String toString(){
		// For example locatedin("Paris", "France").
		return relationName()+"(\""+domainConstant()+"\", \""+rangeConstant()+"\")";
	}

	
	private static Pattern relationNamePattern = null;
	private String relationName;
	private String domainConstant;
	private String rangeConstant;

	  public static void writeGroundingsToFile(ArrayList<Grounding> groundings, String targetFilePath, boolean generateCandiate) throws FileNotFoundException, IOException {	  
		  // ".db" is appended to the given path, and an existing file there is overwritten.
		  BufferedWriter ostream = new BufferedWriter(new FileWriter(targetFilePath + ".db"));  
		  for (Grounding g : groundings) {
			  if(g.candidate)
				  continue;
		      String groundingInStringForm = g.toString();
		      ostream.write(groundingInStringForm, 0, groundingInStringForm.length());
		      ostream.newLine();
		  }
		  ostream.close();
	  }

	@Override
	public boolean equals(Object g) {
		if (g instanceof Grounding) {
			// Because only the name is lowercased, groundings differing in constant case are not
			// equal.
			return this.toString().equals(((Grounding) g).toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
	
    @Override
    public int compareTo(Grounding g) {
      // Orders by text form, consistent with equals.
      return this.toString().compareTo(g.toString());
    }
    
	/**
	 * Generate the Grounding from a string. 
	 * We implicitely assume that the string describes one grounding.
	 * @param s String to recognize
	 * @throws WrongFormatException when the format is wrong.
	 * @see {@link WrongFormatException}
	 */
	private static Pattern basicGroundingPattern = null, complexGroundingPattern =null;
	public void buildFromString(String s) throws WrongFormatException{

		// Blank input yields a grounding with all three parts empty.
		if(s.trim().equals("")){
			setRelationName("");
			setDomainConstant("");
			setRangeConstant("");
			return;
		}
		
		// The bare form allows identifier arguments only; the quoted form below allows any text
		// without double quotes.
		if(basicGroundingPattern == null)
			basicGroundingPattern = Pattern.compile("^\\s*[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*$");
		if(complexGroundingPattern == null)
			complexGroundingPattern = Pattern.compile("^\\s*[a-zA-Z]+[\\w]*\\(\\s*\"[^\"]*\"\\s*,\\s*\"[^\"]*\"\\s*\\)\\s*$");

		Matcher m = basicGroundingPattern.matcher(s);
		
		if(!m.matches()){
			m = complexGroundingPattern.matcher(s);
			if(!m.matches())
				throw new WrongFormatException(complexGroundingPattern.toString(), s);
			// For born_in("New York, NY", "USA") the first split gives born_in, and the second
			// split on quote-comma-quote keeps the inner comma, giving New York, NY and USA")
			// before the trailing quote and parenthesis are removed.
			String[] parsed = s.split("\\(\\s*\"");
			setRelationName(parsed[0].trim());
			parsed = parsed[1].split("\"\\s*,\\s*\"");
			setDomainConstant(parsed[0].trim());
			setRangeConstant(parsed[1].replaceAll("\"\\s*\\)", " ").trim());
		}

		else {

			// For capital(paris, france) the splits give capital, paris and france; the arguments
			// keep their case.
			String[] parsed = s.split("\\(");
	
			setRelationName(parsed[0].trim());
	
			parsed = parsed[1].split(",");
			setDomainConstant(parsed[0].trim());
			setRangeConstant(parsed[1].replace(')',' ').trim());
		}
	}
}
