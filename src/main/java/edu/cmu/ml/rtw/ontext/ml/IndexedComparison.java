/*
 * Pairs two integer predicate indices with a RelationsComparison built from four Comparison
 * values, passed in the order domain-domain, domain-range, range-range, range-domain.
 * buildFromString parses a line of two numbers followed by four words, and toString writes the two
 * indices followed by the comparison's own text.
 */
package edu.cmu.ml.rtw.ontext.ml;

import edu.cmu.ml.rtw.ontext.ml.RelationsComparison.Comparison;

import java.util.regex.Pattern;

public class IndexedComparison {
	
	private int predicateA;
	private int predicateB;
	private RelationsComparison comparison;
	
	public IndexedComparison ()
	{
		// Defaults to NONE for all four comparisons and index 0 for both predicates.
		comparison = new RelationsComparison(Comparison.NONE, Comparison.NONE, Comparison.NONE, Comparison.NONE);
		predicateA = 0;
		predicateB = 0;
	}
	
	public IndexedComparison (RelationsComparison comparison, int predicateA, int predicateB)
	{
		this.comparison = comparison;
		this.predicateA = predicateA;
		this.predicateB = predicateB;
	}
	
	public int predicateA () { return predicateA; }
	public int predicateB () { return predicateB; }
	public RelationsComparison comparison () { return comparison; }
	
	public void buildFromString (String s) throws Exception
	{
		// Accepts lines such as "3 7 equals none differs none"; any alphabetic word is allowed in
		// the last four slots.
		if (!Pattern.matches("^\\s*?\\d+?\\s+?\\d+?\\s+?[a-zA-Z]+\\s+?[a-zA-Z]+\\s+?[a-zA-Z]+\\s+?[a-zA-Z]+\\s*?$", s))
			throw new Exception("Wrong Indexed comparison format");
		
		String[] parsed = s.trim().split("\\s+");
		
		// Digit strings beyond the int range make parseInt throw NumberFormatException.
		predicateA = Integer.parseInt(parsed[0]);
		predicateB = Integer.parseInt(parsed[1]);
		
		// Matching is case-insensitive; any word other than "equals" or "differs" maps to NONE.
		Comparison domain_domain = parsed[2].equalsIgnoreCase("equals") ? Comparison.EQUALS : parsed[2].equalsIgnoreCase("differs") ? Comparison.DIFFERS : Comparison.NONE;
		Comparison domain_range = parsed[3].equalsIgnoreCase("equals") ? Comparison.EQUALS : parsed[3].equalsIgnoreCase("differs") ? Comparison.DIFFERS : Comparison.NONE;
		Comparison range_range = parsed[4].equalsIgnoreCase("equals") ? Comparison.EQUALS : parsed[4].equalsIgnoreCase("differs") ? Comparison.DIFFERS : Comparison.NONE;
		Comparison range_domain = parsed[5].equalsIgnoreCase("equals") ? Comparison.EQUALS : parsed[5].equalsIgnoreCase("differs") ? Comparison.DIFFERS : Comparison.NONE;

		comparison = new RelationsComparison(domain_domain, domain_range, range_range, range_domain);
	}
	
	@Override
	public String toString()
	{
		return new Integer(predicateA()).toString() + " " + new Integer(predicateB()).toString() + " "
				+ comparison().toString();
	}
}
