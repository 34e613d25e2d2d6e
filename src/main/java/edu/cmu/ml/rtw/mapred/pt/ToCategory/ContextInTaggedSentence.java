/*
 * Finds every match of one context regex in one tagged sentence and collects the entity strings
 * found beside each match. The constructor runs the whole search, so callers only read
 * isContextInSentence and getNamedEntity afterwards. For each match the text on each side is
 * isolated. Seeds holding one of the enumeration tag pairs take candidates from the right side
 * through suchAsTreatment. Otherwise, or when that gives nothing, one entity is taken from the
 * side the orientation names and split on " e " / " ou ". Each result records the orientation, the
 * entity and the untagged matched text.
 */
package edu.cmu.ml.rtw.mapred.pt.ToCategory;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectStringsToCategory;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.LXParserConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextInTaggedSentence {

	/**
	 * Grows across all matches; the getter hands out this same list.
	 */
	private List<ObjectToColectStringsToCategory> namedEntity = new ArrayList<ObjectToColectStringsToCategory>();
	private Context Context;
	private String taggedSentence;
	private boolean ContextInSentence;

	public List<ObjectToColectStringsToCategory> getNamedEntity() {
		return namedEntity;
	}

	public void setNamedEntity(List<ObjectToColectStringsToCategory> namedEntity) {
		this.namedEntity = namedEntity;
	}

	public boolean isContextInSentence() {
		return ContextInSentence;
	}

	public void setContextInSentence(boolean ContextInSentence) {
		this.ContextInSentence = ContextInSentence;
	}

	public ContextInTaggedSentence(Context Context,
			String taggedSentence) {
		this.Context = Context;
		this.taggedSentence = taggedSentence;

		this.ContextInSentence = false;

		this.processMatch_to_Category();
	}

	/**
	 * Orientation 2 puts the placeholder first ("_ ctx"); any other value puts it last ("ctx _").
	 */
	public String showStringThatMatchesContext(String Context, int Symbol) {
		String stringThatMatchesContext_tag = "";

		stringThatMatchesContext_tag = Context;
		if (Symbol == 2) {
			return "_ " + stringThatMatchesContext_tag;
		} else {
			return stringThatMatchesContext_tag + " _";
		}
	}

	private void processMatch_to_Category() {
		
		String namedEntity_Temp = "";

		Pattern pattern = Pattern.compile(Context.ContextToRegex);
		Matcher matcher = pattern.matcher(this.taggedSentence);
				
		// ContextInSentence is reset at each match and set again only when the guard below passes.
		while (matcher.find()) {
			this.ContextInSentence = false;
			boolean arrayEmpty = true;
			
			String AuxLeft = this.taggedSentence.substring(0, matcher.start())
					.trim().replaceAll("\t", " ");
			String AuxRight = this.taggedSentence.substring(matcher.end())
					.trim().replaceAll("\t", " ");

			// For orientation 2 a match counts only when text precedes it. For any other
			// orientation the second term is already true, so the guard always passes.
			if (!AuxLeft.isEmpty()
					|| Context.entityOrientation != 2 // L = 2
					|| ((!AuxRight.isEmpty() || Context.entityOrientation != 3) && Context.entityOrientation == 3)) { // R

				this.ContextInSentence = true;

				// *********************GET SUCH AS!!!!*********************
				if (Context.getContext_Seed().contains("/LCJ1 /LCJ2")
						|| Context.getContext_Seed().contains("/LADV1 /LADV2")
						|| Context.getContext_Seed().contains("/CN /CJ")
						|| Context.getContext_Seed().contains("/CJ /CN")
						|| Context.getContext_Seed().contains("/ADJ /CN")
						|| Context.getContext_Seed().contains("/CN /ADJ")) {

					// Copied into a new ArrayList so removing from its head leaves the list
					// returned by suchAsTreatment alone.
					List<String> list = new ArrayList<String>(HelperMethods.suchAsTreatment(AuxRight));

					if(list.size() > 0){
						arrayEmpty = false;
						
						while (list.size() > 0) {
							String temp = list.get(0).toString();

							temp = HelperMethods.CutPunctuation_toEN_CutRight_WITHOUT_NGRAM(temp);

							temp = HelperMethods.CutToken(temp, 3);

							// A span found by GetPNM_toRight is only untagged; otherwise the
							// candidate goes through the longer cleanup chain, and RemoveSTWInEnd
							// runs only on a non-empty result.
							String aux = HelperMethods.GetPNM_toRight(temp);
							if (aux.isEmpty()) {
								temp = HelperMethods.CutWhenTwoOrMoreTokensIsUnnecessary(temp, 3);

								temp = HelperMethods.TreatmentOfVerb_ToRight(temp);

								temp = LXParserConverter.GetOriginalSentence(temp);
								temp = HelperMethods.RemoveSTWInto(temp, 3);

								if (!temp.isEmpty()) {
									temp = HelperMethods.RemoveSTWInEnd(temp, HelperMethods.IsName(temp));
								}
							} else {
								temp = LXParserConverter.GetOriginalSentence(aux);
							}

							// A leftover slash or backslash discards the candidate.
							if (temp.contains("/") || temp.contains("\\")) {
								temp = "";
							}

							if (!temp.isEmpty()) {
								// The third field is the matched text converted by
								// GetOriginalSentence, so every entity from one match shares it.
								namedEntity.add(new ObjectToColectStringsToCategory(Context.entityOrientation, temp, LXParserConverter.GetOriginalSentence(this.taggedSentence.substring(matcher.start(), matcher.end()).trim())));
							}

							temp = null;
							aux = null;

							list.remove(0);
						}
					} else{
						arrayEmpty = true;
					}
					
					list = null;
				}

				// Reached when the seed is not an enumeration or when suchAsTreatment returned no
				// candidates.
				if (arrayEmpty) {
					if (Context.entityOrientation == 2) { // L = 2
						AuxLeft = HelperMethods.RemoveDuplicateBlanks(
								AuxLeft.replace(",*//PNT", ""));
						AuxLeft = HelperMethods.UsefulphraseLeft(AuxLeft);
						AuxLeft = HelperMethods.RemoveDuplicateBlanks(AuxLeft);
					} else if (Context.entityOrientation == 3) { // R = 3
						AuxRight = HelperMethods.RemoveDuplicateBlanks(AuxRight
								.replace(",*//PNT", ""));
						AuxRight = HelperMethods.UsefulphraseRight(AuxRight);
						AuxRight = HelperMethods
								.RemoveDuplicateBlanks(AuxRight);
					}

					if (Context.entityOrientation == 2) { // L = 2
						// GetPNM on the chosen side is tried first, and GetEN on the same side is
						// the fallback when that comes back empty.
						namedEntity_Temp = HelperMethods.GetPNM_toLeft(AuxLeft);
					} else if (Context.entityOrientation == 3) { // R = 3
						namedEntity_Temp = HelperMethods
								.GetPNM_toRight(AuxRight);
					}

					if (!namedEntity_Temp.isEmpty()) {
						namedEntity_Temp = HelperMethods.GetPNM_Delimited(namedEntity_Temp);
						namedEntity_Temp = LXParserConverter.GetOriginalSentence(namedEntity_Temp);
					} else {
						if (Context.entityOrientation == 2) { // L = 2
							namedEntity_Temp = HelperMethods.GetEN(AuxLeft, Context.entityOrientation).trim();
						} else if (Context.entityOrientation == 3) { // R = 3
							namedEntity_Temp = HelperMethods.GetEN(AuxRight, Context.entityOrientation).trim();
						}
					}

					if (namedEntity_Temp.contains("/") || namedEntity_Temp.contains("\\")) {
						namedEntity_Temp = "";
					}

					// Example: "Porto e Braga" becomes "Porto#Braga" and yields two entries.
					// Pieces with a slash or backslash are skipped, and unlike the single-entity
					// case no length check applies.
					if ((namedEntity_Temp.contains(" e ")
							|| namedEntity_Temp.contains(" ou ")
							|| namedEntity_Temp.contains(" E ") || namedEntity_Temp
								.contains(" OU "))) {
						// options to be treated: "e" , "ou", "E" and "OU"
						namedEntity_Temp = namedEntity_Temp.replace(" e ", "#");
						namedEntity_Temp = namedEntity_Temp.replace(" E ", "#");
						namedEntity_Temp = namedEntity_Temp.replace(" ou ", "#");
						namedEntity_Temp = namedEntity_Temp.replace(" OU ", "#");
						String[] temp = namedEntity_Temp.split("#");

						for (int x = 0; temp.length > x; x++) {
							if (!temp[x].toString().contains("/")
									&& !temp[x].toString().contains("\\")) {
								namedEntity.add(new ObjectToColectStringsToCategory(
										Context.entityOrientation, temp[x]
												.toString(), LXParserConverter.GetOriginalSentence(this.taggedSentence
												.substring(matcher.start(),
														matcher.end()).trim())));
							}
						}
					} else {
						// A lone entity must be longer than one character.
						if (namedEntity_Temp.length() > 1 && !namedEntity_Temp.contains("/") && !namedEntity_Temp.contains("\\")) {
							namedEntity.add(new ObjectToColectStringsToCategory(Context.entityOrientation,
											namedEntity_Temp, LXParserConverter.GetOriginalSentence(this.taggedSentence
									.substring(matcher.start(), matcher.end()).trim())));
						}
					}
				}
			}
		
			// Cleared so that an entity from one match never carries into the next.
			namedEntity_Temp = "";
			
			AuxLeft = null;
			AuxRight = null;
		}
		
		namedEntity_Temp = null;
		pattern = null;
		matcher = null;
	}
}
