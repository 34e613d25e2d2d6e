package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.KeyTransform;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Maps evidence keys (Strings) to boolean label values (a subset of {+ve,-ve}).
 * 
 */
public class GeneralizationsKeyTransform implements KeyTransform
{
	private static Logger log = Logger.getLogger(GeneralizationsKeyTransform.class);

	/* Label names */
	private Set<String> theLabel;

	//maps human names of token categories (e.g., "country", "company") to the names of their concept categories
	private Map<String,String> humanNameCategoryMap;

	//maps a concept category to the set of all concept categories which are considered to be "mutually exclusive"
	//with it. 
	private Map<RTWValue,Set<String>> mutexes;
	
	public GeneralizationsKeyTransform(String labelName)
	{
		// Both label methods return this same set instance on a hit, so callers share it.
		this.theLabel = new HashSet<String>();
		this.theLabel.add(labelName);

		this.humanNameCategoryMap = new HashMap<String,String>();
		
		for(RTWValue cat : KbUtility.getTokenCategories(false))
		{
			RTWValue conceptCat = KbManipulation.getValue("conceptCategory",cat).needScalar();
			List<String> humanNames = KbUtility.valueAsList(KbManipulation.getValue("humanformat",
																				   cat));
			// Only token categories with exactly two humanformat entries are mapped, keyed by the
			// second entry. A later category with the same name overwrites an earlier one.
			if(humanNames.size()==2)
			{

				this.humanNameCategoryMap.put(humanNames.get(1), conceptCat.asString());
			}
		}
		
		// mutexes reverses mutexpredicates. mutexes.get(X) holds every concept category that
		// declares X, or an ancestor of X, mutually exclusive with itself. Keys are RTWValues and
		// members are category name strings.
		this.mutexes = new HashMap<RTWValue,Set<String>>();

		//for each concept category, get a list of the mutex predicates w.r.t. it.
		//Then, update the reverse mapping for each mutex predicate
		for(RTWValue category: KbUtility.getConceptCategories(false))
		{
			//make sure that the category in the key exists, even if there aren't any mutexes to add
			if(!this.mutexes.containsKey(category))
			{
				this.mutexes.put(category, new HashSet<String>());
			}
			
			//get all descendants, and map them to "category" as the mutex of "category"
			for(RTWValue mutexCat : this.getAllDescendantCategories(KbManipulation.getValue("mutexpredicates",
																							category)))
			{
				if(!this.mutexes.containsKey(mutexCat))
				{
					this.mutexes.put(mutexCat, new HashSet<String>());
				}
				this.mutexes.get(mutexCat).add(category.asString());
			}
		}
	}
	
	//takes set of RTWValues corresponding to categories and returns all of their descendants
	private Set<RTWValue> getAllDescendantCategories(RTWLocation categories)
	{
		Set<RTWValue> finalCategories = new HashSet<RTWValue>();
		
		// Each input category is kept along with its descendants, and the set drops overlaps. An
		// empty location yields an empty set.
		for(RTWValue category : categories.iter())
		{  
			finalCategories.add(category);
		  
			Iterator<RTWValue> catIter = KbUtility.getCategoryIterator(category);
			while(catIter.hasNext())
			{
				finalCategories.add(catIter.next());
			}
		}
		
		return finalCategories;
	}

  	public Set<String> getPositiveLabels(final String key)
  	{
  		//the key will be in the form of
  		//<human-readable of token category> || <token.concept.name.longname>

  		Pair<String,Set<String>> args = this.parseKey(key);
  		//if the literal and/or concept are not valid, no labels
  		if(args==null)
  		{
  			return Collections.emptySet();
  		}
  		
  		//if concept category is an ancestor of any of the concepts referred to, positive example
  		//return positive label
  		for(String concept : args.getRight())
  		{
	  		// Returns at the first referred concept under the category; one match is enough.
	  		if(KbManipulation.isAncestor(KbManipulation.gpe(args.getLeft().toLowerCase()), 
	  									 KbManipulation.gpe(concept.toLowerCase())))
	  		{
	  	  		log.debug("(+) "+key);

	  			return theLabel;
	  		}
  		}

  		//either category is a parent of none of concept's generalizations,
  		//or we don't know anything
  		return Collections.emptySet();
  	}

  	public Set<String> getNegativeLabels(final String key)
	{
  		//the key will be in the form of
  		//<human-readable of token category> || <token.concept.name.longname>

  		Pair<String,Set<String>> args = this.parseKey(key);
  		
  		//if the literal and/or concept are not valid, no labels
  		if(args==null)
  		{
  			return Collections.emptySet();
  		}

  		//consider all generalizations of the concept. If category is mutually exclusive with
  		//all of them, return negative label. This is only true if all the referred to concepts
  		//share this property.
  		for(String concept : args.getRight())
  		{
	  		// parseKey keeps only concepts with at least one generalization, so the negative label
	  		// is never returned without a check. Any generalization that is unknown to mutexes, or
	  		// not exclusive with the category, ends the search with no label.
	  		for(RTWValue gen : KbManipulation.getValue("generalizations",concept).iter())
	  		{

	  			//check if the generalization exists at all in the mutexes map
	  			if(!this.mutexes.containsKey(gen))
	  			{
	  				log.error("key: "+key+" gen: "+gen);
	  				return Collections.emptySet();
	  			}

	  			// args.getLeft() is a category name string, matching the strings stored in
	  			// mutexes.
	  			if(!this.mutexes.get(gen).contains(args.getLeft()))
	  			{
	  				//the generalization is not mutually exclusive with the category supplied
	  				//this is not a negative example
	  				return Collections.emptySet();
	  			}
	  		}
  		}
  		//if this point is reached, return the negative label
  		log.debug("(-) "+key);

  		return theLabel;
	}

  	/* parse a key, check whether the category and the KBValue entity are compatible.
  	 * don't check the actual category of the NP.
  	 * Returns null if something went wrong. Otherwise, returns <category name, set of concept ids>
  	 */
  	private Pair<String,Set<String>> parseKey(final String key)
  	{
  		//the key will be in the form of
  		//<human-readable of token category> || <token.concept.name.longname>
  		int sepInd = key.indexOf(" || ");
  		// A key without " || " makes sepInd -1, and substring then throws.
  		String arg1 = key.substring(0, sepInd);
  		RTWValue arg2 = KbUtility.getEntityHavingLiteral(key.substring(sepInd + 4));

  		//if first argument is a human-readable form of a category, replace it by the category name
  		if (this.humanNameCategoryMap.containsKey(arg1))
  		{ 
  			// Names not found here are kept as given and must already be a category name.
  			arg1 = this.humanNameCategoryMap.get(arg1);
  		}

  		//arg1 must be a category
  		//arg2 must be a concept entity
  		if (!KbUtility.isCategory(arg1) || arg2 == null)
  		{
  			return null;
  		}
  		
  		//get all referred-to concepts that have generalizations.
  		Set<String> conceptsToReturn = new HashSet<String>();
  		for(RTWValue concept : KbManipulation.getValue("refersToConcept",arg2).iter())
  		{
			RTWLocation gens=KbManipulation.getValue("generalizations",concept);
			
			/* Concepts without generalizations are skipped. */  
			if(!gens.isEmpty())
				conceptsToReturn.add(concept.asString());
  		}

  		// Null covers three cases: not a category, no entity having the literal, or no referred
  		// concept with generalizations.
  		if(conceptsToReturn.size()==0)
  		{
  			return null;
  		}
  		return new Pair(arg1,conceptsToReturn);
	}
}
