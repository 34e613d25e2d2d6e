package edu.cmu.ml.rtw.kbp2013.sf;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Meta data for a specific SF slot.
 */
public class SFSlot
{
	//relation that needs to be predicted
	private String slotName = "-Unkown-";
	
	//type consistency constraints enforced by stanford NER predictions
	private HashSet<String> stanfordArg1Types = null;
	private HashSet<String> stanfordArg2Types = null;
	
	//Part of speech constraints
	private HashSet<String> arg1POS = null;
	private HashSet<String> arg2POS = null;
	
	//same as stanfordArg1/2Types but here we have the nell types
	private HashSet<String> nellArg1Types = null;
	private HashSet<String> nellArg2Types = null;
	
	private HashSet<String> inverseSlot = null; //other slot names that states the inverse of this
	boolean isFunctional = false;

	//count of slot fillers for an arg1 (or arg2, if inverseSlot is specified)
	int avgFillerCount = 1;
	int maxFillerCount = 1;

	
	/**
	 * Each type and part-of-speech list is split on commas with no trimming, so "PER, ORG" yields
	 * "PER" and " ORG". An inverseSlotNames value of NIL or N/A, in any case, leaves the inverse
	 * set empty.
	 */
	public SFSlot(String name,
			 //all stanford entity types which are allowed as arg1 and arg2 for this relation; empty string means allow any type
			 String stnfArg1Type, String stnfArg2Type,
			 //all nell entity types which are allowed as arg1 and arg2 for this relation; empty string means allow any type
			 String nellArg1Type, String nellArg2Type,
			 //allowed parts of speech
			 String arg1PoS, String arg2PoS,
			 //if YES, indicates that the slot is functional
			 String isFunctionalStr,			 
			 //other slotnames whose inverse are stated as evidence for this relation
			 //e.g., if the relation is per:spouse, then we should say inverse of per:spouse is per:spouse for better matching
			 String inverseSlotNames,
			 int avgCount, int maxCount)
	{
		slotName = name;
		stanfordArg1Types = new HashSet<String>();
		stanfordArg2Types = new HashSet<String>();
		arg1POS = new HashSet<String>();
		arg2POS = new HashSet<String>();
		nellArg1Types = new HashSet<String>();
		nellArg2Types = new HashSet<String>();
		inverseSlot = new HashSet<String>();
		
		//update maps with allowed values
		updateMap(stnfArg1Type.split(","), stanfordArg1Types);
		updateMap(stnfArg2Type.split(","), stanfordArg2Types);
		updateMap(nellArg1Type.split(","), nellArg1Types);
		updateMap(nellArg2Type.split(","), nellArg2Types);
		updateMap(arg1PoS.split(","), arg1POS);
		updateMap(arg2PoS.split(","), arg2POS);

		avgFillerCount = avgCount;
		maxFillerCount = maxCount;
		// A functional slot ignores avgCount and maxCount, and both counts are forced to 1. The
		// match ignores case, so "yes" also counts.
		if (isFunctionalStr.toUpperCase().equals("YES")) {
			isFunctional = true;
			avgFillerCount = 1;
			maxFillerCount = 1;
		}

		inverseSlot = new HashSet<String>();
		if (!inverseSlotNames.toUpperCase().equals("NIL") && !inverseSlotNames.toUpperCase().equals("N/A")) {
			updateMap(inverseSlotNames.split(","), inverseSlot);
		}
	}
	
	/**
	 * Each field is added as given, and duplicates collapse in the set.
	 */
	private static void updateMap(String[] fields, HashSet<String> m)
	{
		if(m == null)
			m = new HashSet<String>();
		for(String f: fields)
			m.add(f);
	}
	
	public boolean isFunctional()
	{
		return isFunctional;
	}
	
	/*
	 * gives true if the string type is allowed as arg1
	 */
	public boolean isValidStanfordArg1Type(String type)
	{
		// This is an exact, case-sensitive lookup in the comma-split list; an empty list allows any type.
		return stanfordArg1Types.contains("") || stanfordArg1Types.contains(type);
	}
	
	/*
	 * gives true if the string type is allowed as arg2
	 */
	public boolean isValidStanfordArg2Type(String type)
	{
		return stanfordArg2Types.contains("") || stanfordArg2Types.contains(type);
	}
	
	/*
	 * gives true if the string type is allowed as arg1
	 */
	public boolean isValidNellArg1Type(String type)
	{
		return nellArg1Types.contains("") || nellArg1Types.contains(type);
	}
	
	/*
	 * gives true if the string type is allowed as arg2
	 */
	public boolean isValidNellArg2Type(String type)
	{
		return nellArg2Types.contains("") || nellArg2Types.contains(type);
	}
	
	
	public boolean isValidArg1PoS(String pos)
	{
		return arg1POS.contains(pos);
	}
	
	public boolean isValidArg2PoS(String pos)
	{
		return arg2POS.contains(pos);
	}
	
	public boolean isValidArg1PosFirstChar(String arg1Pos) {
		return isValidFirstChar(arg1Pos, arg1POS);
	}

	public boolean isValidArg2PosFirstChar(String arg2Pos) {
		return isValidFirstChar(arg2Pos, arg2POS);
	}

	/**
	 * This matches when any allowed value shares the first character of inpStr, so with "NN"
	 * allowed, "NNS" and "NNP" both pass. inpStr and every value in m must be non-empty, or
	 * charAt(0) throws.
	 */
	public static boolean isValidFirstChar(String inpStr, HashSet<String> m)
	{
		for(Iterator<String> iter = m.iterator(); iter.hasNext(); ) {
			if (iter.next().charAt(0) == inpStr.charAt(0)) return true;
		}
		return false;
	}
	
	/**
	 * This is an exact, case-sensitive lookup among the names given in inverseSlotNames.
	 */
	public boolean isInverseOf(String invSlotName)
	{
		return inverseSlot.contains(invSlotName);
	}

	public String getSlotName() {
		return slotName;
	}

	public int getAvgFillerCount() {
		return avgFillerCount;
	}

	public int getMaxFillerCount() {
		return maxFillerCount;
	}

}
