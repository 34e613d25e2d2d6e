/*
 * Holds one relation fact as a relation name plus domain and range constants, with double quotes
 * stripped from the constants. The text form name("domain", "range") drives equals, compareTo and
 * the lines written to a groundings file, and buildFromString parses either bare or quoted
 * arguments back into the fields. The candidate flag is left out of that text, so it affects only
 * writeGroundingsToFile, which omits candidates. The name pattern and both parsing patterns are
 * static and compiled on first use.
 */
package edu.cmu.ml.rtw.ontext.ml;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Grounding implements Comparable<Grounding>
{
	private String relationName; // Relation name in lower case.
	private String domainConstant;
	private String rangeConstant;
	
	/**
	 * The name comes from the Relation as is, with no format check, so this constructor cannot
	 * throw.
	 */
	public Grounding (Relation r, String domainConstant, String rangeConstant)
	{
		setRelationName(r);
		setDomainConstant(domainConstant);
		setRangeConstant(rangeConstant);
	}
	
	public Grounding (String relationName, String domainConstant, String rangeConstant) throws WrongFormatException
	{
		setRelationName(relationName);
		setDomainConstant(domainConstant);
		setRangeConstant(rangeConstant);
	}
	
	/**
	 * The candidate flag is not copied and stays false in the copy.
	 */
	public Grounding (Grounding g)
	{
		try
		{
			setRelationName(g.relationName());
			setDomainConstant(g.domainConstant());
			setRangeConstant(g.rangeConstant());
		}
		catch (WrongFormatException e)
		{
		}
	}
	
	/**
	 * An empty name returns before the pattern check, so the catch is never reached here.
	 */
	public Grounding ()
	{
		try
		{
			setRelationName("");
			setDomainConstant("");
			setRangeConstant("");
		}
		catch (WrongFormatException e)
		{
		}
	}
	
	public String domainConstant ()
	{
		return domainConstant;
	}
	
	public String rangeConstant ()
	{
		return rangeConstant;
	}
	
	public String relationName ()
	{
		return relationName;
	}
	
	public boolean candidate = false;
	
	public void setDomainConstant (String s)
	{
		// Quotes are removed so that toString's own quoting does not double them.
		domainConstant = s.replaceAll("\"", "");
	}
	
	public void setRangeConstant (String s)
	{
		rangeConstant = s.replaceAll("\"", "");
	}
	
	public void setRelationName (Relation r)
	{
		relationName = r.name();
	}
	
	public void setRelationName (String name) throws WrongFormatException
	{
		if (name.trim().isEmpty())				// Empty grounding.
		{
			relationName = "";
			return;
		}
		
		if (relationNamePattern == null)
			relationNamePattern = Pattern.compile("^[a-zA-Z_]+\\w*$");
		
		// The name must start with a letter or underscore followed by word characters, so
		// "teamplayssport" passes and "2team" throws; leading or trailing spaces also fail because
		// the check runs before trim.
		if (!relationNamePattern.matcher(name).matches())
			throw new WrongFormatException(relationNamePattern.toString(), name);
		
		relationName = name.toLowerCase().trim();
	}
	
	@Override
	public String toString ()
	{
		// For example, a relation r with constants a and b gives r("a", "b").
		return relationName() + "(\"" + domainConstant() + "\", \"" + rangeConstant() + "\")";
	}
	
	private static Pattern relationNamePattern = null;
	
	public static void writeGroundingsToFile (ArrayList<Grounding> groundings, String targetFilePath, boolean generateCandiate) throws FileNotFoundException, IOException
	{
		// FileWriter replaces any existing file at this path.
		BufferedWriter ostream = new BufferedWriter(new FileWriter(targetFilePath + ".db"));

		for (Grounding g : groundings)
		{			
			if (g.candidate)
				continue;
			
			String groundingInStringForm = g.toString();
			ostream.write(groundingInStringForm, 0, groundingInStringForm.length());
			ostream.newLine();
		}
		ostream.close();
	}

	@Override
	public boolean equals (Object g)
	{
		// Equality compares text forms, so the candidate flag plays no part.
		if (g instanceof Grounding)
			return toString().equals(((Grounding) g).toString());
		return false;
	}

	@Override
	public int compareTo(Grounding g)
	{
		return toString().compareTo(g.toString());
	}
	
	////////////////////////
	// BUILDERS FROM STRING
	////////////////////////
	
	private static Pattern basicGroundingPattern = null;
	private static Pattern complexGroundingPattern = null;
	
	public void buildFromString (String s) throws WrongFormatException
	{
		if (s.trim().equals(""))				// Empty grounding.
		{
			setRelationName("");
			setDomainConstant("");
			setRangeConstant("");
			return;
		}
		
		// The basic form takes bare identifier arguments, as in r(a, b); the complex form takes
		// quoted arguments without inner quotes, as in r("a b", "c").
		if (basicGroundingPattern == null)
			basicGroundingPattern = Pattern.compile("^\\s*[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*$");
		
		if (complexGroundingPattern == null)
			complexGroundingPattern = Pattern.compile("^\\s*[a-zA-Z]+[\\w]*\\(\\s*\"[^\"]*\"\\s*,\\s*\"[^\"]*\"\\s*\\)\\s*$");
		
		Matcher m = basicGroundingPattern.matcher(s);
		
		if (!m.matches())
		{
			m = complexGroundingPattern.matcher(s);
			
			if (!m.matches())
			{
				throw new WrongFormatException(complexGroundingPattern.toString(), s);
			}
			
			// For r("a b", "c"), this split gives ["r", "a b\", \"c\")"], the next split gives ["a
			// b", "c\")"], and replacing the closing quote and parenthesis then trimming leaves c.
			String [] parsed = s.split("\\(\\s*\"");
			
			setRelationName(parsed[0].trim());
			
			parsed = parsed[1].split("\"\\s*,\\s*\"");
			setDomainConstant(parsed[0].trim());
			setRangeConstant(parsed[1].replace("\")", " ").trim());
		}
		else
		{
			// For r(a, b), this split gives ["r", "a, b)"], the comma split gives ["a", " b)"],
			// and replacing ')' then trimming yields b.
			String [] parsed = s.split("\\(");
			
			setRelationName(parsed[0].trim());
			
			parsed = parsed[1].split(",");
			setDomainConstant(parsed[0].trim());
			setRangeConstant(parsed[1].replace(')',' ').trim());
		}
	}
}
