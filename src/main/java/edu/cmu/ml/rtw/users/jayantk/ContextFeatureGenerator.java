/*
 * Builds one indicator feature for each unordered pair of sentence arguments, describing the words
 * and part-of-speech tags between them. Each feature is a string framed by the two arguments' list
 * indices, written in sentence order.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.Maps;
import com.jayantkrish.jklol.preprocessing.FeatureGenerator;

import java.util.List;
import java.util.Map;

/**
 * Generates features for the context between each pair of mentions in a 
 * sentence.
 */
public class ContextFeatureGenerator implements FeatureGenerator<Sentence, String> {

	public Map<String, Double> generateFeatures(Sentence item) {
    	Map<String, Double> features = Maps.newHashMap();

    	int numMentions = item.getArguments().size(); 
    	// With three arguments the pairs are (0,1), (0,2) and (1,2), giving up to three features.
    	for (int i = 0; i < numMentions - 1; i++) {
    		for (int j = i + 1; j < numMentions; j++) {
    			addFeaturesToMap(item, i, j, features);
    		}
    	}
    	return features;
	}
    
    private void addFeaturesToMap(Sentence sentence, int firstMentionIndex, int secondMentionIndex,
    		Map<String, Double> features) {
    	List<Mention> arguments = sentence.getArguments();
    	Mention firstMention = arguments.get(firstMentionIndex);
    	Mention secondMention = arguments.get(secondMentionIndex);

    	int firstPosition = sentence.getSentencePosition(firstMention);
    	int secondPosition = sentence.getSentencePosition(secondMention);

    	StringBuilder context = new StringBuilder();
    	int contextStartIndex;
    	int contextEndIndex;
    	if (firstPosition < secondPosition) {
    		context.append("ARG_" + firstMentionIndex);
    		// Context runs from one past the earlier mention's end up to, but not including, the
    		// later mention's start; an earlier mention ending at 2 and a later one starting at 5
    		// give words 3 and 4, as ARG_0 w3/T3 w4/T4 ARG_1.
    		contextStartIndex = firstMention.getEnd() + 1;
    		contextEndIndex = secondMention.getStart();
    	} else {
    		context.append("ARG_" + secondMentionIndex);
    		contextStartIndex = secondMention.getEnd() + 1;
    		contextEndIndex = firstMention.getStart();
    	}
    	context.append(" ");

    	String[] words = sentence.getWords();
    	String[] pos = sentence.getPos();
    	for (int i = contextStartIndex; i < contextEndIndex; i++) {
    		context.append(words[i] + "/" + pos[i] + " ");
    	}

    	if (firstPosition < secondPosition) {
    		context.append("ARG_" + secondMentionIndex);    		
    	} else {
    		context.append("ARG_" + firstMentionIndex);
    	}
    	features.put(context.toString(), 1.0);
    }
}
