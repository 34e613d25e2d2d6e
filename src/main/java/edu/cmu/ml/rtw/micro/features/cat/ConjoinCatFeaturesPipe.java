/*
 * Replaces the instance's features with conjunctions of argument-side and context-side features. A
 * feature is argument-side when the text before its first "=" is one of the names in npFeatNames;
 * every other feature, including one with no "=", is context-side.
 */
package edu.cmu.ml.rtw.micro.features.cat;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.Token;
import cc.mallet.types.TokenSequence;

import java.util.HashSet;
import java.util.Set;

/** For any pair (f_i, f_j) where f_i is in the NP_feats set and f_j is in the 
    context_feats set, output the feature: (f_i && f_j). */
public class ConjoinCatFeaturesPipe extends Pipe {
	
	static Set<String> npFeatNames = new HashSet<String>();
	
	static {
		npFeatNames.add("NP");
		npFeatNames.add("POS");
		npFeatNames.add("KB");
		npFeatNames.add("W");
		npFeatNames.add("WP");
		npFeatNames.add("PRE");
		npFeatNames.add("SUF");
		npFeatNames.add("FIRST");
		npFeatNames.add("LAST");
		npFeatNames.add("WP_SHORT");
	}
	
	/**
	 * Sets remove duplicate feature strings. Only token text is kept, so feature values attached
	 * to tokens are lost. If either side is empty, the result is an empty sequence. For W=paris
	 * and DP_HEAD=-OBJ->visited the single output is "W=paris___DP_HEAD=-OBJ->visited". HashSet
	 * iteration leaves the output order unspecified.
	 */
	public Instance pipe(Instance carrier) {
		TokenSequence ts = (TokenSequence)carrier.getData();
		TokenSequence newTs = new TokenSequence();
		Set<String> npFeats = new HashSet<String>();
		Set<String> ctxFeats = new HashSet<String>();
		for(Token t : ts) {
			String feat = t.getText();
			String[] parts = feat.split("=");
			String featName = parts[0];
			if (npFeatNames.contains(featName))
				npFeats.add(feat);
			else {
				ctxFeats.add(feat);
			}
		}
		for(String npFeat : npFeats) {
			for(String ctxFeat : ctxFeats) {
				newTs.add(npFeat + "___" + ctxFeat);
			}
		}
		carrier.setData(newTs);
		return carrier;
	}
}
