/*
 * Builds features from the knowledge-base types of a sentence's arguments, emitting one feature
 * for each combination that picks one generalization per argument. Each feature is the
 * comma-joined list of per-argument type strings, with value 1.0.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.preprocessing.FeatureGenerator;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EntityTypeFeatureGenerator implements FeatureGenerator<Sentence, List<String>> {
  private final FastKb kb;

  private final String ARG = "ARG";

  public EntityTypeFeatureGenerator(FastKb kb) {
    this.kb = kb;
  }

  @Override
  public Map<List<String>, Double> generateFeatures(Sentence sentence) {
    Map<List<String>, Double> featureCounts = Maps.newHashMap();
    // Holds one slot per argument, overwritten during the recursion, so only one list is
    // allocated.
    List<String> feats = Lists.newArrayList(Collections.nCopies(sentence.getArguments().size(), ""));
    recursivelyGenerateFeatures(featureCounts, feats, sentence.getArguments(), 0);
    return featureCounts; 
  }

  /**
   * Depth-first enumeration over arguments. For example, arguments with generalizations {A, B} and
   * {C} yield "ARG0_TYPE=A,ARG1_TYPE=C" and "ARG0_TYPE=B,ARG1_TYPE=C". An argument with no
   * generalizations yields no features, and no arguments yields the single feature "".
   */
  private void recursivelyGenerateFeatures(Map<List<String>, Double> featureCounts, List<String> feats,
      List<Mention> arguments, int index) {
    if (index >= arguments.size()) {
      // Each key is a one-element list holding the joined string, and put means a repeated
      // combination is recorded once, not counted.
      featureCounts.put(Arrays.asList(Joiner.on(",").join(feats)), 1.0);
    } else {
      Mention arg = arguments.get(index);
      for (RelationType generalization : kb.getConceptGeneralizations(
          arg.getConcept())) {
        String argname = ARG + index + "_TYPE=" + generalization.toString();
        feats.set(index, argname.intern());
        recursivelyGenerateFeatures(featureCounts, feats, arguments, index + 1);
      }
    }
  }
}
