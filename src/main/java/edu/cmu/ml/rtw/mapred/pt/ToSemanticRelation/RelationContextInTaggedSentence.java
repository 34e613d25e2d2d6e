/*
 * Finds every place a relation context's regex matches a tagged sentence and extracts a named
 * entity on each side of the match. The constructor stores the context and sentence and runs the
 * matching at once, so getNamedEntity and isContextInSentence are ready as soon as the object
 * exists. Each accepted match becomes an ObjectToColectSringsToRelation holding the left entity,
 * the right entity and the matched span converted by LXParserConverter.
 */
package edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectSringsToRelation;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.LXParserConverter;
import edu.cmu.ml.rtw.mapred.pt.misc.Symbol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationContextInTaggedSentence 
{
	private RelationContext RelationContext;
	private List<ObjectToColectSringsToRelation> namedEntity = new ArrayList<ObjectToColectSringsToRelation>();
	private String taggedSentence;
	private boolean isContextInSentence;

	public RelationContext getRelationContext() {
		return RelationContext;
	}

	public void setRelationContext(RelationContext relationContext) {
		RelationContext = relationContext;
	}

	public List<ObjectToColectSringsToRelation> getNamedEntity() {
		return namedEntity;
	}

	public void setNamedEntity(List<ObjectToColectSringsToRelation> namedEntity) {
		this.namedEntity = namedEntity;
	}

	public String getTaggedSentence() {
		return taggedSentence;
	}

	public void setTaggedSentence(String taggedSentence) {
		this.taggedSentence = taggedSentence;
	}

	public boolean isContextInSentence() {
		return isContextInSentence;
	}

	public void setIsContextInSentence(boolean isContextInSentence) {
		this.isContextInSentence = isContextInSentence;
	}
	
	public RelationContextInTaggedSentence(RelationContext RelationContext, String taggedSentence) 
	{
			this.RelationContext = RelationContext;
			this.taggedSentence = taggedSentence;
			this.isContextInSentence = false;	
			this.namedEntity = new ArrayList<ObjectToColectSringsToRelation>();	
			processMatch_to_Relation();
	}
	
	/**
	 * Returns its argument unchanged; callers pass the context text already stored with each pair.
	 */
	public String showStringThatMatchesContextOfRelations(String RelationContext)
	{
			String stringThatMatchesContext_tag ="";
			stringThatMatchesContext_tag = RelationContext;
			return stringThatMatchesContext_tag;
	}
	
	private void processMatch_to_Relation()
	{
		String AuxLeft, AuxRight, namedEntity_Left_Temp ="", namedEntity_Right_Temp ="";		
		// Needs a context built with the one-argument constructor or given a regex by its setter;
		// a null regex makes Pattern.compile throw a NullPointerException.
		Pattern pattern = Pattern.compile(RelationContext.getContextToRegex());
		Matcher matcher = pattern.matcher(this.getTaggedSentence());	
		while (matcher.find())
		{
				// Reset at every match, so after the loop the flag reflects the last match only;
				// with no match it keeps the false set by the constructor.
				isContextInSentence=false;
				// The left side is the sentence before the match and the right side is everything
				// after it, each trimmed and with tabs turned into spaces.
				AuxLeft 	= this.getTaggedSentence().substring(0,matcher.start()).trim().replaceAll("\t", " ");	
				AuxRight 	= this.getTaggedSentence().substring(matcher.end()).trim().replaceAll("\t", " ");					
				if (!AuxLeft.isEmpty() || AuxRight.isEmpty())
				{
					isContextInSentence=true;
					
					AuxLeft 	= HelperMethods.RemoveDuplicateBlanks(AuxLeft.replace(",*//PNT", "")); 					
					AuxLeft 	= HelperMethods.UsefulphraseLeft(AuxLeft);
					AuxLeft 	= HelperMethods.RemoveDuplicateBlanks(AuxLeft);

					AuxRight 	= HelperMethods.RemoveDuplicateBlanks(AuxRight.replace(",*//PNT", ""));					
					AuxRight 	= HelperMethods.UsefulphraseRight(AuxRight);					
					AuxRight 	= HelperMethods.RemoveDuplicateBlanks(AuxRight);
					
					// The GetPNM helpers are tried first; a non-empty result is delimited and then
					// converted by GetOriginalSentence below.
					namedEntity_Left_Temp	= HelperMethods.GetPNM_toLeft(AuxLeft); 
					if (!namedEntity_Left_Temp.isEmpty()) namedEntity_Left_Temp	= HelperMethods.GetPNM_Delimited(namedEntity_Left_Temp);		
					
					namedEntity_Right_Temp	= HelperMethods.GetPNM_toRight(AuxRight);	
					if (!namedEntity_Right_Temp.isEmpty()) namedEntity_Right_Temp= HelperMethods.GetPNM_Delimited(namedEntity_Right_Temp);		
			
					if (!namedEntity_Left_Temp.isEmpty()) namedEntity_Left_Temp = LXParserConverter.GetOriginalSentence(namedEntity_Left_Temp).trim();
					if (!namedEntity_Right_Temp.isEmpty()) namedEntity_Right_Temp = LXParserConverter.GetOriginalSentence(namedEntity_Right_Temp).trim();
								
					// GetEN is the fallback and runs only on a side whose PNM lookup came back
					// empty.
					if (namedEntity_Left_Temp.isEmpty()) namedEntity_Left_Temp = HelperMethods.GetEN(AuxLeft, Symbol.LEFT).trim();	
					if (namedEntity_Right_Temp.isEmpty()) namedEntity_Right_Temp = HelperMethods.GetEN(AuxRight, Symbol.RIGHT).trim();				
							
					namedEntity_Left_Temp = HelperMethods.RemoveConjOR_Relation(namedEntity_Left_Temp, Symbol.LEFT);
					namedEntity_Right_Temp = HelperMethods.RemoveConjOR_Relation(namedEntity_Right_Temp, Symbol.RIGHT);

					// A pair is kept only if both entities are longer than one character and
					// neither contains a slash or a backslash; for example, a left entity "a"
					// drops the pair even when the right side is valid.
					if (namedEntity_Left_Temp.length()>1 && namedEntity_Right_Temp.length()>1 && !namedEntity_Left_Temp.contains("/") && !namedEntity_Left_Temp.contains("\\")&& !namedEntity_Right_Temp.contains("/") && !namedEntity_Right_Temp.contains("\\"))
						namedEntity.add( new ObjectToColectSringsToRelation(namedEntity_Left_Temp, namedEntity_Right_Temp, LXParserConverter.GetOriginalSentence(getTaggedSentence().substring(matcher.start(),matcher.end()).trim())));
				
				}	

				namedEntity_Left_Temp ="";
				namedEntity_Right_Temp ="";				
				AuxLeft 		= null;
				AuxRight 		= null;

			}
				
			namedEntity_Left_Temp 			= null;
			namedEntity_Right_Temp 			= null;
			pattern 					= null;
			matcher 					= null;
		}
}
