/*
 * Defines how a per-category source of labelled string pairs is queried, and supplies a way to
 * invent negative pairs by re-pairing the strings of the positive pairs.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TrainingDataLoader loads training data for a particular category
 *
 */
public abstract class TrainingDataLoader {
  
  public abstract boolean trainingDataExists(RTWValue category, int numPos);
  
  public abstract List<Pair<String,String>> getPositiveCategoryInstances(RTWValue category);
  public abstract List<Pair<String,String>> getNegativeCategoryInstances(RTWValue category, int numInstances);
  
  /**
   * Positives are flattened into one list in which pair k sits at indices 2k and 2k+1. Random
   * codes below n squared pick index pairs, and each code is tried once. Output stops at
   * numInstances, at n, or once all codes are used; with no positives the result is empty.
   */
  protected List<Pair<String,String>> synthesizeNegativeInstances(List<Pair<String,String>> positiveInstances, int numInstances) {
    List<String> allStrings = new ArrayList<String>();
    for (Pair<String,String> posExample : positiveInstances) {
      allStrings.add(posExample.getLeft());
      allStrings.add(posExample.getRight());
    }

    int totalStrings = allStrings.size();
    Set<Integer> usedInds = new HashSet<Integer>();

    List<Pair<String,String>> negExamples = new ArrayList<Pair<String,String>>();
    while (negExamples.size() < numInstances && negExamples.size() < totalStrings
        && usedInds.size() < totalStrings * totalStrings) {
      int ind = (int)(Math.random()*totalStrings*totalStrings);
      if (usedInds.contains(ind)) {
        continue;
      } else {
        usedInds.add(ind);

        // With n = 4, code 6 gives indices (1, 2), the right string of the first pair with the
        // left string of the second, and is kept; code 1 gives (0, 1), an original positive pair,
        // and is skipped.
        int strind1 = ind / totalStrings;
        int strind2 = ind % totalStrings;
        if ((Math.min(strind1, strind2) % 2 == 0 && Math.abs(strind1-strind2) == 1) ||
            strind1 == strind2) {
          // Skip the original positive pairs (adjacent strings), in either order.

          // Also, if both strings are the same, it is a true positive, so don't
          // include it
          continue;
        } else {
          negExamples.add(new Pair<String, String>(allStrings.get(strind1), allStrings.get(strind2)));
        }
      }
    }
    return negExamples;
  }

}
