/*
 * Wraps a table lexicon so that a lexicon entry's weight becomes zero when any relation among its
 * semantic heads needs an argument type outside a fixed set. The constructor builds that set once.
 * It takes each given mention type plus every type reachable from it through the generalization
 * map, and it keeps the relation-to-argument-type map. When an entry is scored, each semantic head
 * is reduced to a normalized predicate name and its argument types are looked up. The base table
 * weight is then multiplied by one or zero.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.lexicon.TableLexicon;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.Tensor;

import java.util.List;
import java.util.Set;

/**
 * Subclass of {@code TableLexicon} which enforces type consistency
 * (in a coarse sense) of CCG derivations.
 *
 */
public class CcgSemanticLexicon extends TableLexicon {
  private static final long serialVersionUID = 1L;

  /**
   * Mention types closed upward under the generalization map; built in the constructor and never
   * changed afterwards.
   */
  private final Set<String> allowedCategories;
  private final Multimap<String, String> relationArgTypes;

  /**
   * See {@code TableLexicon}.
   */
  public CcgSemanticLexicon(VariableNumMap terminalVar, VariableNumMap ccgCategoryVar,
      DiscreteFactor terminalDistribution, VariableNumMap terminalPosVar,
      VariableNumMap terminalSyntaxVar, DiscreteFactor terminalPosDistribution,
      DiscreteFactor terminalSyntaxDistribution, Multimap<String, String> categoryGeneralizations,
      Multimap<String, String> relationArgTypes, Set<String> mentionTypes) {
    super(terminalVar, ccgCategoryVar, terminalDistribution, terminalPosVar, terminalSyntaxVar,
        terminalPosDistribution, terminalSyntaxDistribution);

    allowedCategories = Sets.newHashSet();
    for (String mentionType : mentionTypes) {
      // Example: with mentionTypes {city} and a map sending city to location and location to
      // entity, the set becomes {city, location, entity}.
      allowedCategories.addAll(getAncestors(mentionType, categoryGeneralizations));
    }

    this.relationArgTypes = Preconditions.checkNotNull(relationArgTypes);
  }

  /**
   * Depth-first walk with no visited set, so the generalization map must be acyclic; an ancestor
   * reached along two paths is simply merged by the set.
   */
  private Set<String> getAncestors(String type, Multimap<String, String> generalizationMap) {
    Set<String> allAncestors = Sets.newHashSet(type);
    for (String generalization : generalizationMap.get(type)) {
      allAncestors.addAll(getAncestors(generalization, generalizationMap));
    }
    return allAncestors;
  }

  @Override
  protected double getCategoryWeight(List<String> originalWords, List<String> preprocessedWords,
      List<String> pos, List<WordAndPos> ccgWordList, List<Tensor> featureVectors, int spanStart,
      int spanEnd, List<String> terminals, CcgCategory category) {
    double score = 1.0;
    for (String semanticHead : category.getSemanticHeads()) {
      String relationName = CcgParseUtils.getNormalizedPredicateName(
          CcgParseUtils.getPredicateFromSemanticDependency(semanticHead));
      // A relation missing from the map gets an empty collection from the multimap, which
      // containsAll accepts, so unknown relations keep the score; one disallowed type is enough to
      // stop the loop.
      if (!allowedCategories.containsAll(relationArgTypes.get(relationName))) {
        score = 0.0;
        break;
      }
    }

    // Score is only 0.0 or 1.0 here, so this either keeps or zeroes the inherited table weight.
    return score * super.getCategoryWeight(originalWords, preprocessedWords, pos, ccgWordList,
        featureVectors, spanStart, spanEnd, terminals, category);
  }
}
