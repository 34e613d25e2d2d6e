/*
 * Reads concept relations from the knowledge base through KbManipulation and KbUtility and turns
 * them into Relation objects with their groundings and properties. The three static methods share
 * the KB state held by KbManipulation: setDbFilePath selects the file and mode, readRelations
 * reads from it, and closeDBs closes it. readRelations checks each relation against regex filters,
 * gathers its groundings, optionally writes them to a file, and puts the relation either in the
 * returned list or in a caller-supplied auxiliary list.
 */
package edu.cmu.ml.rtw.ontext.ml;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class DataExtractor
{
	
	public static void setDbFilePath (String newDbFilePath, boolean openInReadOnlyMode)
	{
		KbManipulation.setDbFilePath(newDbFilePath, openInReadOnlyMode);
	}
	
	
	/**
	 * Reads every concept relation from the KB and returns the ones that pass the filters. When
	 * auxRelations is non-null, relations that fail only the specific-category or the
	 * specific-relation filter, or both, are added to it instead. An exception while handling one relation drops just that
	 * relation.
	 */
	public static ArrayList<Relation> readRelations(boolean updateGroundings, String [] invalidCategories, String [] invalidRelations, String [] specificCategories, String[] specificRelations, int minNumberOfGroundings, String MLNOutputFolder, boolean includeCandidateInstances, boolean includeDescendents, ArrayList<Relation> auxRelations)
	{
		// Used only on the "populate" value: any value whose lower-cased text contains "false"
		// anywhere causes the relation to be skipped.
		Pattern falsePattern = Pattern.compile(".*false.*");
		Pattern truePattern = Pattern.compile(".*true.*");
		ArrayList<Pattern> invalidCategoriesPatterns = new ArrayList<Pattern>();
		ArrayList<Pattern> invalidRelationsPatterns = new ArrayList<Pattern>();
		ArrayList<Pattern> specificCategoriesPatterns = new ArrayList<Pattern>();
		ArrayList<Pattern> specificRelationsPatterns = new ArrayList<Pattern>();
		
		// Blank or whitespace-only entries give no pattern, so an array such as {""} imposes no
		// filter; none of the four arrays may be null.
		for (int i = 0; i < invalidCategories.length; ++i)
		{
			if (!invalidCategories[i].trim().isEmpty())
				invalidCategoriesPatterns.add(Pattern.compile(invalidCategories[i]));
		}
		for (int i = 0; i < invalidRelations.length; ++i)
		{
			if (!invalidRelations[i].trim().isEmpty())
				invalidRelationsPatterns.add(Pattern.compile(invalidRelations[i]));
		}
		for (int i = 0; i < specificCategories.length; ++i)
		{
			if (!specificCategories[i].trim().isEmpty())
				specificCategoriesPatterns.add(Pattern.compile(specificCategories[i]));
		}
		for (int i = 0; i < specificRelations.length; ++i)
		{
			if (!specificRelations[i].trim().isEmpty())
				specificRelationsPatterns.add(Pattern.compile(specificRelations[i]));
		}
		
		
		ArrayList<Relation> relations = new ArrayList<Relation>();
		Set<RTWValue> RTWRelations = KbUtility.getConceptRelations(false);
		Iterator<RTWValue> RTWRelationsIterator = RTWRelations.iterator();
		while (RTWRelationsIterator.hasNext())
		{
			RTWValue RTWRel = RTWRelationsIterator.next();
			// Any exception for this relation, such as a missing domain, a grounding name rejected
			// by Grounding, or a failed file write, lands in the empty catch at the end and drops
			// only this relation.
			try
			{
				String relName = Relation.getSimplifiedName(RTWRel.toString());
				String relDomain = Relation.getSimplifiedName(KbManipulation.getValue("domain", RTWRel).intoScalar().toString());
				String relRange = Relation.getSimplifiedName(KbManipulation.getValue("range", RTWRel).intoScalar().toString());
				
				boolean invalid = false;
				
				for (Pattern invalidCat : invalidCategoriesPatterns)
				{
					// Names are lower-cased but patterns are not, and matches() needs the whole
					// name to fit, so "person" does not match "personasia" while ".*person.*"
					// does.
					if (invalidCat.matcher(relRange.toLowerCase()).matches() || invalidCat.matcher(relDomain.toLowerCase()).matches())
					{
						invalid = true;
						break;
					}
				}
				if (invalid)
					continue;
				
				for (Pattern invalidRel : invalidRelationsPatterns)
				{
					if (invalidRel.matcher(relName.toLowerCase()).matches())
					{
						invalid = true;
						break;
					}
				}
				if (invalid)
					continue;
				
				boolean notInTheSpecifics = true;
				// An empty specific-category list accepts every category; otherwise the flag stays
				// true until a pattern matches the domain or the range.
				if (specificCategoriesPatterns.size() == 0)
					notInTheSpecifics = false;
				for (Pattern specificCat : specificCategoriesPatterns)
				{
					if (specificCat.matcher(relRange.toLowerCase()).matches() || specificCat.matcher(relDomain.toLowerCase()).matches())
					{
						notInTheSpecifics = false;
						break;
					}
				}
				// Without auxRelations, relations outside the specific categories are dropped
				// here; with it they go on being processed and are routed to auxRelations at the
				// end.
				if (notInTheSpecifics && auxRelations == null)
					continue;
				
				// A relation outside the specific categories goes to auxRelations at the end
				// whatever its name; otherwise the relation-name check decides.
				boolean notInTheSpecificCategories = notInTheSpecifics;
				// The flag ends true when the category check failed, or when relation patterns
				// exist and none matches; for example, matching categories with a non-empty,
				// unmatched relation list give true and send the relation to auxRelations.
				notInTheSpecifics = true;
				if (specificRelationsPatterns.size() == 0)
					notInTheSpecifics = notInTheSpecificCategories;
				for (Pattern specificRel : specificRelationsPatterns)
				{
					if (specificRel.matcher(relName.toLowerCase()).matches())
					{
						notInTheSpecifics = notInTheSpecificCategories;
						break;
					}
				}
				
				if (notInTheSpecifics && auxRelations == null)
					continue;
				
				Relation relation = new Relation(relName, relDomain, relRange);
				
				// skip relations whose "populate" value is false:
				if (falsePattern.matcher(Relation.getSimplifiedName(KbManipulation.getValue("populate", RTWRel).intoScalar().toString()).toLowerCase()).matches())
					continue;
		
		
				// RELATION GROUNDINGS:
				ArrayList<Grounding> groundings = new ArrayList<Grounding>();
				// A Grounding built from relName throws WrongFormatException if relName does not
				// fit its name pattern, which drops the relation.
				Iterator<RelationThreesomeIterator.Threesome> rti = KbUtility.getRelationThreesomeIterator(RTWRel, true, false, includeDescendents);
				while (rti.hasNext())
				{
					RelationThreesomeIterator.Threesome groundingParameters = rti.next();
					
					Grounding grounding = new Grounding(relName, Relation.getSimplifiedName(groundingParameters.arg1.toString()), Relation.getSimplifiedName(groundingParameters.arg2.toString()));
					
					// contains relies on Grounding.equals, which compares text forms, so repeated
					// (domain, range) pairs are kept once; each check scans the whole list.
					if (!groundings.contains(grounding))
						groundings.add(grounding);
				}
				
				// The threshold counts only the groundings read above, before candidates are
				// added; with a minimum of 5, three groundings plus ten candidates still drop the
				// relation.
				if (groundings.size() < minNumberOfGroundings)
					continue;
				
				if (includeCandidateInstances)
				{
					Iterator<RelationThreesomeIterator.Threesome> rtiCandidate = KbUtility.getRelationThreesomeIterator(RTWRel, false, true, false);
					while (rtiCandidate.hasNext())
					{
						RelationThreesomeIterator.Threesome groundingParameters = rtiCandidate.next();
						
						Grounding grounding = new Grounding(relName, Relation.getSimplifiedName(groundingParameters.arg1.toString()), Relation.getSimplifiedName(groundingParameters.arg2.toString()));
						// Candidates are kept out of the groundings file by writeGroundingsToFile,
						// and one equal to an existing grounding is not added because equals
						// ignores this flag.
						grounding.candidate = true;
						
						if (!groundings.contains(grounding))
							groundings.add(grounding);
					}
				}
				
				try
				{					
					// The generalizations value is split on commas into an array; if the lookup
					// throws, the relation gets an empty array.
					String generalizations = Relation.getSimplifiedName(KbManipulation.getValue("generalizations", RTWRel).intoScalar().toString());
					relation.setGeneralizations(generalizations.split(","));
				}
				catch (Exception e)
				{
					relation.setGeneralizations(new String[0]);
				}
				
				// get antisymmetric and antireflexive info
				try
				{
					// Each optional property below falls back to "" when its lookup throws.
					String antiSymmetric = Relation.getSimplifiedName(KbManipulation.getValue("antisymmetric", RTWRel).intoScalar().toString());
					relation.setAntiSymmetric(antiSymmetric);
				}
				catch (Exception e)
				{
					relation.setAntiSymmetric("");
				}
				
				try
				{
					String antiReflexive = Relation.getSimplifiedName(KbManipulation.getValue("antireflexive", RTWRel).intoScalar().toString());
					relation.setAntiReflexive(antiReflexive);
				}
				catch (Exception e)
				{
					relation.setAntiReflexive("");
				}
				
				try
				{
					String nrOfValues = Relation.getSimplifiedName(KbManipulation.getValue("nrOfValues", RTWRel).intoScalar().toString());
					relation.setNrOfValues(nrOfValues);
				}
				catch (Exception e)
				{
					relation.setNrOfValues("");
				}
				
				try
				{
					// The inverse relation's nrOfValues is looked up by the inverse's name; a
					// failure in either lookup gives "".
					String inverse = Relation.getSimplifiedName(KbManipulation.getValue("inverse", RTWRel).intoScalar().toString());
					String nrOfInverseValues = Relation.getSimplifiedName(KbManipulation.getValue("nrOfValues", inverse).intoScalar().toString());
					relation.setNrOfInverseValues(nrOfInverseValues);
				}
				catch (Exception e)
				{
					relation.setNrOfInverseValues("");
				}
				
				// The target is MLNOutputFolder/<relname>-groundings, with ".db" added by
				// writeGroundingsToFile.
				if (updateGroundings)
					Grounding.writeGroundingsToFile(groundings, MLNOutputFolder + "/" + relName.toLowerCase() + "-groundings", includeCandidateInstances);
				
				// auxRelations cannot be null here, because a true flag with a null list already
				// hit the continue after the relation-name check.
				if (notInTheSpecifics)
				{
					auxRelations.add(relation);
					continue;
				}
				
				relations.add(relation);
			}
			catch (Exception e)
			{
			}
		}
		
		return relations;
	}
	
	public static void closeDBs()
	{
		KbManipulation.closeDBs();
	}
	
}
