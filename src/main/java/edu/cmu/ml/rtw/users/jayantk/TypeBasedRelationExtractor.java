/*
 * Marks each candidate assertion in a sentence set true or false by checking the types of its
 * arguments. For each argument string, the set of atomic types of its knowledge-base
 * generalizations is gathered. An assertion is true only when every position's expected relation
 * type appears in the matching argument's set. The result is one prediction with a score of 0.0.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.evaluation.AbstractPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * {@code Predictor} that extracts assertions from sentences based
 * on the types of their arguments. Trivial baseline.
 */
public class TypeBasedRelationExtractor extends AbstractPredictor<SentenceSet, AssertionSet> {
  
  /**
   * Knowledge base that supplies the concept generalizations for each argument string.
   */
  private final FastKb kb;

  public TypeBasedRelationExtractor(FastKb kb) {
    this.kb = Preconditions.checkNotNull(kb);
  }

  @Override
  public Predictor.Prediction<SentenceSet, AssertionSet> getBestPredictions(SentenceSet sentences,
      AssertionSet output, int count) {
    
    // There is one type set per argument, in the order of getArgs, so index j here lines up with
    // argument type j of every relation below.
    List<Set<Type>> argGeneralizations = Lists.newArrayList();
    for (String arg : sentences.getArgs()) {
      argGeneralizations.add(mapCategoryToAtomicType(
          kb.getAllConceptGeneralizations(arg)));
    }
    
    List<Assertion> assertions = Lists.newArrayList(sentences.getAssertions());
    boolean[] truthValues = new boolean[assertions.size()];
    for (int i = 0; i < assertions.size(); i++) {
      List<Type> argumentTypes = assertions.get(i).getRelation().getArgumentTypes();
      // The assertion starts out true and any position whose type is missing flips it to false. A
      // relation with no argument types therefore stays true.
      truthValues[i] = true;
      for (int j = 0; j < argumentTypes.size(); j++) {
        if (! argGeneralizations.get(j).contains(argumentTypes.get(j))) {
          truthValues[i] = false;
        }
      }
    }
    AssertionSet predicted = new AssertionSet(assertions, truthValues);
    return Predictor.Prediction.create(sentences, output, 0.0, new double[] {0.0}, 
        Arrays.asList(predicted));
  }
  
  /**
   * Keeps only the first argument type of each generalization. The set merges repeats, so two
   * categories that share a first type add it once.
   */
  private Set<Type> mapCategoryToAtomicType(Set<RelationType> relations) {
    Set<Type> atomicTypes = Sets.newHashSet();
    for (RelationType relation : relations) {
      atomicTypes.add(relation.getArgumentTypes().get(0));
    }
    return atomicTypes;
  }
}
