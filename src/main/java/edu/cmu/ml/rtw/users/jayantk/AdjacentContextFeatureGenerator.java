package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.preprocessing.FeatureGenerator;

import java.util.List;
import java.util.Map;

/**
 * Generates features for the words to the left of the first argument and
 * to the right of the second argument of a sentence, for each window size
 * below the maximum. Positions outside the sentence are padded.
 */

public class AdjacentContextFeatureGenerator implements FeatureGenerator<Sentence, String> {
	private final int maxWindowSize;
	private final String PAD = "#PAD#";
	
	public AdjacentContextFeatureGenerator(int maxWindowSize) {
		this.maxWindowSize = maxWindowSize;
	}
	
	@Override
	public Map<String, Double> generateFeatures(Sentence item) {
		String[] words = item.getWords();
		
		List<Mention> argumentsInOrder = item.getArgumentsInSentenceOrder();
		
		// Needs at least two arguments. getEnd() is read as the index of the last word of the
		// second argument.
		int leftStartInd = argumentsInOrder.get(0).getStart();
		int rightEndInd = argumentsInOrder.get(1).getEnd();
		
		Map<String, Double> features = Maps.newHashMap();
		// Window size 0 is included and maxWindowSize is not: maxWindowSize=3 gives sizes 0, 1 and
		// 2, and size 0 always adds LEFT=[],RIGHT=[].
		for (int windowSize=0; windowSize<maxWindowSize; windowSize++) {
			List<String> leftContext = Lists.newArrayList();
			for (int i=0; i<windowSize; i++) {
				// Left words are added nearest-first, so the list reads right to left.
				int index = leftStartInd-i-1;
				if(index>=0)
					leftContext.add(words[index]);
				else
					leftContext.add(PAD);
			}
		
			List<String> rightContext = Lists.newArrayList();
			for (int i=0; i<windowSize; i++) {
				int index = rightEndInd+i+1;
				if(index<words.length)
					rightContext.add(words[index]);
				else
					rightContext.add(PAD);
			}
			 
			features.put("LEFT=" + leftContext.toString() + ",RIGHT=" + rightContext.toString(), 1.0);
		}
		return features;	
	}
}
