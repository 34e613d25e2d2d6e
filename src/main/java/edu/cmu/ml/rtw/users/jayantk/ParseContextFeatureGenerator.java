/*
 * Produces indicator features for one argument of a sentence. It emits a bias feature for that
 * argument plus one feature for each dependency node whose parent index falls inside the
 * argument's inclusive span, naming that node's word and label.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.Maps;
import com.jayantkrish.jklol.preprocessing.FeatureGenerator;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;

import java.util.Map;

/**
 * Generates features based on the context of the
 * arguments in a sentence - e.g., the words and labels of
 * nodes governed by that argument.
 */
public class ParseContextFeatureGenerator implements FeatureGenerator<Sentence, String> {

  private final boolean useArg1;
  
  public ParseContextFeatureGenerator(boolean useArg1) {
    this.useArg1 = useArg1;
  }

  @Override
  public Map<String, Double> generateFeatures(Sentence sentence) {
    Mention mention = null;
    String featName = "";
    if (useArg1) {
      // Argument 0 yields the ARG1 prefix and argument 1 the ARG2 prefix; the sentence must hold
      // an argument at the index read.
      mention = sentence.getArguments().get(0);
      featName = "ARG1_CONT=";
    } else {
      mention = sentence.getArguments().get(1);
      featName = "ARG2_CONT=";
    }

    DependencyParse[] nodes = DependencyParse.getIndexSortedListOfNodes(sentence.getDependencyParse());
    Map<String, Double> features = Maps.newHashMap();
    features.put(featName, 1.0);
    for (int i = 0; i < nodes.length; i++) {
      int parentIndex = nodes[i].getParentIndex();
      // Inclusive bounds follow the Mention span convention. For example, with span 2..3 and a
      // node "red" labeled "amod" whose parent index is 3, the feature is "ARG1_CONT=red.amod".
      // Repeated word/label pairs collapse into one feature with value 1.0.
      if (parentIndex >= mention.getStart() && parentIndex <= mention.getEnd()) {
        features.put(featName + nodes[i].getWord() + "." + nodes[i].getLabelType(), 1.0);
      }
    }

    return features;
  }
}
