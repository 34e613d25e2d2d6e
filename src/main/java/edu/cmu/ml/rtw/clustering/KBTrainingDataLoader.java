/*
 * Reads labeled noun-phrase pairs for a category from the knowledge base. Each concept synonym
 * reached through cSCategoryOf that has exactly one category and exactly two literal strings
 * becomes a pair, and the sign of its cSScore makes it a positive or a negative. Every public
 * method goes through getCategoryInstances. Negatives are topped up with
 * synthesizeNegativeInstances from TrainingDataLoader when the knowledge base holds too few.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class KBTrainingDataLoader extends TrainingDataLoader {

	private static final Logger log = Logger.getLogger(KBTrainingDataLoader.class);

	
	protected List<Pair<String, String>> getCategoryInstances(RTWValue category, boolean getPositives) {
		List<Pair<String,String>> list = new ArrayList<Pair<String,String>>();
		for (RTWValue cs : KbManipulation.getValue("cSCategoryOf", category).iter()) {
			
			RTWLocation categories = KbManipulation.getValue("cSCategory", cs);
			// Only synonyms with exactly one category pass, so a synonym with zero categories is
			// also skipped here.
			if (categories.getNumValues() != 1) {
				log.error("Ignoring coneptSynonym " + cs + " for category " + category + " because it has more than one category");
				continue;
			}
			List<String> literals = KbUtility.valueAsList(KbManipulation.getValue("literalString", cs));
			if (literals.size() != 2) {
				log.error("Ignoring coneptSynonym " + cs + " for category " + category + " because it has other than 2 literalStrings");
				continue;
			}
			double score = KbManipulation.getValue("cSScore", cs).needDouble();
			
			boolean keep = false;
			
			// A score of exactly zero counts as negative, so it is kept only when getPositives is
			// false.
			if (score > 0) {
				if (getPositives) {
					keep = true;
				}
			} else {
				if (!getPositives) {
					keep = true;
				}
			}
			
			if (keep) {
				list.add(new Pair<String,String>(literals.get(0), literals.get(1)));
			}
		}
		return list;
	}
	
	public boolean trainingDataExists(RTWValue category, int minPositives) {
		List<Pair<String,String>> list = getCategoryInstances(category, true);
		// The size > 0 test means a minPositives of zero or below still needs at least one
		// positive.
		return list.size() > 0 && list.size() >= minPositives;
	}
	

	public List<Pair<String,String>> getPositiveCategoryInstances(RTWValue category) {
		return getCategoryInstances(category, true);
	}
	
	public List<Pair<String,String>> getNegativeCategoryInstances(RTWValue category, int numInstances) {
		List<Pair<String,String>> knownNegs = getCategoryInstances(category, false);
		int numHave = knownNegs.size();
		
		if (numHave < numInstances) {
			// For example, with 3 known negatives and numInstances 10, this asks for 7 synthesized
			// pairs, built from the positives, which are read again from the KB.
			knownNegs.addAll(synthesizeNegativeInstances(getCategoryInstances(category, true), numInstances - numHave));
		}
		
		return knownNegs;
	}
}
