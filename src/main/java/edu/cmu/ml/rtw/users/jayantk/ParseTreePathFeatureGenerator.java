/*
 * Turns the dependency path between a sentence's first two arguments into one feature string with
 * value 1.0, so each distinct path is its own feature.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.collect.Maps;
import com.jayantkrish.jklol.preprocessing.FeatureGenerator;

import java.util.List;
import java.util.Map;

/**
 * A feature generator which creates features for parse tree relations between
 * two arguments of an assertion.
 */
public class ParseTreePathFeatureGenerator implements FeatureGenerator<Sentence, String> {
  @Override
  public Map<String, Double> generateFeatures(Sentence x) {
    Map<String, Double> featureCounts = Maps.newHashMap();

    List<Sentence.DependencyPathElement> dependencyPath = x.getDependencyPathBetweenArguments(x.getArguments().get(0),
      x.getArguments().get(1));

    StringBuilder sb = new StringBuilder();
    sb.append("PATH: ");
    // Starting at 1 pairs each step with its predecessor; a path with zero or one element yields
    // just "PATH: ".
    for (int i = 1; i < dependencyPath.size(); i++) {
      Sentence.DependencyPathElement elt = dependencyPath.get(i);

      sb.append(elt.getDirection() + ".");
      // An upward step is labeled by the node it leaves, which is the previous element; any other
      // step is labeled by the node it enters. For example, elements a, b, c with steps UP then
      // DOWN give "PATH: UP.<label of a> <word of b> DOWN.<label of c>".
      if (elt.getDirection().equals(Sentence.DependencyPathElement.Direction.UP)) {
        sb.append(dependencyPath.get(i - 1).getParseNode().getLabelType());
      } else {
        sb.append(elt.getParseNode().getLabelType());
      }

      // Words are written only for intermediate elements, so neither endpoint's word appears in
      // the feature.
      if (i < dependencyPath.size() - 1) {
        sb.append(" ");
        sb.append(elt.getWord());
        sb.append(" ");
      }
    }
    featureCounts.put(sb.toString(), 1.0);

    return featureCounts;
  }
}
