/*
 * Scores a pair of noun phrases with each named string distance from the ss library, producing one
 * feature per distance name. In the constructor, token-based distances are first trained on the
 * full string collection so that their statistics cover every string that may later be compared.
 */
package edu.cmu.ml.rtw.clustering;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.AbstractTokenizedStringDistance;
import com.wcohen.ss.BasicStringWrapperIterator;
import com.wcohen.ss.api.StringWrapper;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * StringFeatureGenerator will produce a featurevector containing all
 * the values from the ss string distances on a list of strings.
 *
 */
public class StringFeatureGenerator implements FeatureGenerator<Pair<String, String>> {
  
  private HashMap<String, AbstractStringDistance> stringDistances;

  public StringFeatureGenerator(Iterable<String> allStrings,
      HashMap<String, AbstractStringDistance> stringDistances) {
    this.stringDistances = stringDistances;
    
    for (String distanceName : stringDistances.keySet()) {
      AbstractStringDistance distance = stringDistances.get(distanceName);
      // Only tokenized distances are trained; all other distances score pairs without this step.
      if (distance instanceof AbstractTokenizedStringDistance) {
        List<StringWrapper> preparedTokens = new ArrayList<StringWrapper>();

        for (String s : allStrings) {
          preparedTokens.add(distance.prepare(s));
        }
        
        ((AbstractTokenizedStringDistance) distance).train(
            new BasicStringWrapperIterator(preparedTokens.iterator()));
      }
    }
  }

  @Override
  public FeatureSet generateFeatures(Pair<String, String> nps) {
    String np1 = nps.getLeft();
    String np2 = nps.getRight();

    FeatureSet features = new FeatureSet();
    for (String distanceName : stringDistances.keySet()) {
      AbstractStringDistance distance = stringDistances.get(distanceName);
      
      // Feature names are the map keys, so each distance sets exactly one feature per pair.
      features.updateFeature(distanceName, distance.score(np1, np2));
    }
    return features;
  }

}
