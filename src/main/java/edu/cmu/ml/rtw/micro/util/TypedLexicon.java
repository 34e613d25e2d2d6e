package edu.cmu.ml.rtw.micro.util;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Represent a lexicon that assigns types to strings. For example a lexicon of first names might assign 
 * the string "bill", the person type with weight 0.2 and the name type with weight 1.
 */
public class TypedLexicon 
{

	static final String recordSep = "\t";
	/**
	 * Quoted because String.split takes a regex, so the tab is matched literally.
	 */
	static final String recordSepRegexPatt = Pattern.quote(recordSep);

	Map<String, Set<TypeAssociation>> lexicon = new HashMap<String, Set<TypeAssociation>>();
	List<String> types = new ArrayList<String>();
	TObjectIntHashMap<String> typeCnts = new TObjectIntHashMap<String>();
	
	public TypedLexicon() { }
	
	/** Useful if everything in the typed lexicon is already stored on disk and we just want to load it.
	 * @param filename
	 */
	public TypedLexicon(String filename) 
	{
		//Just copy from the result of loadFromFile 
		TypedLexicon tl = loadFromFile(filename);
		// Takes the loaded instance's collections as they are rather than re-adding entries.
		lexicon = tl.lexicon;
		types = tl.types;
		typeCnts = tl.typeCnts;
	}
	
	public interface TypeAssociationFactory 
	{
		void create(String[] parts, TypedLexicon lex);
	}
	
	/**
	 * Equality and hash use only the type, so each item's set holds at most one association per
	 * type, whatever the score or source.
	 */
	public static class TypeAssociation 
	{
		public float score;
		
		/**	Optional source of the association */
		public String source;
		
		public String type;
		
		public TypeAssociation(String type, float score) 
		{
			this.type = type;
			this.score = score;
		}
		
		@Override
		public boolean equals(Object o) 
		{
			if (!(o instanceof TypeAssociation)) 
			{
				return false;
			}
			TypeAssociation t = (TypeAssociation)o;
			if (!(t.type.equals(type))){
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() 
		{
			StringBuilder sb = new StringBuilder();
			sb.append(type);
			sb.append("^^");
			if (source!=null) {
				sb.append(source); sb.append("^^");
			}
			sb.append(String.format("%.4f", score));
			return sb.toString();
		}
		
		@Override
		public int hashCode() 
		{
			return type.hashCode();
		}
		
		/**
		 * Accepts "type^^score" or "type^^source^^score"; with three or more parts the score is
		 * read from the third.
		 */
		public static TypeAssociation fromString(String s) 
		{	
			//string.split("^^") doesnt work because it treats it as regex
			String[] parts = s.split("\\^\\^");
			
			TypeAssociation ret = new TypeAssociation(parts[0], Float.parseFloat(parts[parts.length>2?2:1]));
			
			if (parts.length>2) 
			{
				ret.source = parts[1];
			}
			return ret;
		}
	}
	
	// returns the string unchanged
	private static String getString(String str) { return str; }
	
	/** How many items in the master lexicon	*/
	public int size() { return lexicon.size(); }
	
	/** Add a single typeAssociation to the typed lexicon.
	 * 
	 * @param item The entity to be associated with the type 
	 * @param ta A type association e.g. "location, score 0.33"
	 */
	public void add(String item, TypeAssociation ta) 
	{
		// A repeated type for the same item leaves the first association in place, because
		// HashSet.add does not replace an equal element.
		Set<TypeAssociation> tas = lexicon.get(item);
		if (tas == null) 
		{
			tas = new HashSet<TypeAssociation>();
			lexicon.put(item, tas);
		}
		tas.add(ta);
	}

	/** A more expansive add
	 * 
	 * @param item The entity to be associated with the type
	 * @param type The type that should be associated
	 * @param score
	 */
	public void add(String item, String type, float score) 
	{
		// Reuses the first stored instance of an equal type string; the lookup is linear in the
		// number of types.
		int ind = types.indexOf(type);
		String tp;
		if (ind == -1) 
		{
			types.add(type);
			tp = type;
		} 
		else 
		{
			tp = types.get(ind);
		}
		// Counts every call, including ones whose association is dropped as a duplicate type for
		// the item.
		typeCnts.adjustOrPutValue(tp, 1, 1);
		
		TypeAssociation ta = new TypeAssociation(tp, score);
		add(item, ta);
	}
	
	/** Get back all the type associations links to the item
	 * 
	 * @param item
	 * @return The associations
	 */
	public Set<TypeAssociation> get(String item) 
	{
		return lexicon.get(item);
	}
	
	/** Given a string with a single type,item,score entry load that in
	 */
	public static TypeAssociationFactory defaultTaf = new TypeAssociationFactory() 
	{
		// Fields are type, item, score in that order; a line without a score field fails to parse.
		public void create(String[] parts, TypedLexicon lex) 
		{
			lex.add(getString(new String(parts[1])), 
						getString(new String(parts[0])), 
						Float.parseFloat(new String(parts[2]))
				   );
		}
	};
	
	/** Given a file of type,item,score entries create TypedLexicon
	 */
	public static TypedLexicon loadFromFile(String filename) 
	{
		return loadFromFile(filename, defaultTaf);
	}
	
	/** Given a file of type,item,score entries create TypedLexicon
	 */
	public static TypedLexicon loadFromFile(String filename, TypeAssociationFactory taf) 
	{
		return loadFromFile(filename, taf, 1.0);
	}
	
	/** Given a file of type,item,score entries create TypedLexicon
	 */
	public static TypedLexicon loadFromFile(String filename, TypeAssociationFactory taf, double percEntries) 
	{
		TypedLexicon ret = new TypedLexicon();
		BufferedReader in = null;
		try 
		{
			Map<String,List<Integer>> indicesByType = new HashMap<String,List<Integer>>();
			Set<Integer> keep = new HashSet<Integer>();
			
			in = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));	
			String str; int ind=0;
			
			// First pass records the line numbers of each type so that the sample is taken per
			// type.
			if(percEntries < 1.0)  
			{ // then sample
				while ((str = in.readLine()) != null) 
				{
					// line index must match the counting in the second pass
					int lineInd = ind++;
					String[] parts = str.split(recordSepRegexPatt);
					if(parts.length >= 2 && parts[1].length() != 0) 
					{ // remove empty entries
						String type = parts[0];
						List<Integer> inds = indicesByType.get(type);
						if(inds == null) 
						{
							inds = new ArrayList<Integer>();
							indicesByType.put(type, inds);
						}
						inds.add(lineInd);
					}
				}
				in.close();
				for(Map.Entry<String, List<Integer>> e : indicesByType.entrySet()) 
				{
					List<Integer> inds = e.getValue();
					// The sample is ceil(perc × count), at least 10 and at most count; e.g. 15
					// lines at 0.5 gives 8, raised to 10.
					int sampleSize = (int) Math.ceil(percEntries * inds.size());
					sampleSize = sampleSize < 10 ? 10 : sampleSize;
					// The shuffle is unseeded, so which lines are kept varies between runs but how
					// many does not.
					Collections.shuffle(inds);
					for(int i = 0; i < sampleSize && i < inds.size(); i++) 
					{
						keep.add(inds.get(i));
					}
				}
				
				// reset the reader
				in = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));	
			}
			
			ind = 0;
			while ((str = in.readLine()) != null) 
			{
				// The index advances only while sampling, the only case where it is read.
				if(percEntries < 1.0 && !keep.contains(ind++)) 
				{
					// doing sampling and not in the keep set, so do nothing
				} 
				else 
				{
					String[] parts = str.split(recordSepRegexPatt);
					if(parts.length >= 2 && parts[1].length() != 0) 
					{ // remove empty entries
						try 
						{
							taf.create(parts, ret);
						} 
						catch (Exception e) 
						{
							// Wraps the failure with the offending line so a bad record can be
							// found.
							throw new RuntimeException("Error loading line: " + str, e);
						}
					}
				}
			}
			in.close();

			return ret;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally 
		{
			if (in != null) 
			{
				try { in.close(); } catch (Exception e) { }
			}
		}
	}
	
	/** Does the item have the given type?	
	 */
	public boolean associatedWithType(String item, String type) {
		Set<TypeAssociation> res = lexicon.get(item);
		// An unknown item has no types.
		if (res == null) return false;
		for(TypeAssociation ta : res) 
		{
			if(ta.type.equals(type)) return true;
		}
		return false;
	}
}
