/*
 * Gathers what a parser needs from a finished derivation. fromLexicalCategory walks the root to
 * collect leaf categories and production rules, and builds the KB predicate from the same root.
 * The getters expose read-only views of the collected data.
 */
package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.ccg.synsem.LF;

import org.apache.log4j.Logger;

/**
 * Result of a parse: the KB predicate, the leaf word derivations, and the production rules used
 * in the parse tree.
 */
public class ParseResult {
  private KbPredicate kbPredicate;
  /**
   * Leaf categories in left-to-right order, as baseCategories fills them.
   */
  private List<LexicalCategory> wordDerivations;
  /**
   * Rules found at inner nodes, each stored once with the value getProductions gives it.
   */
  private Map<ProductionRule, Integer> productionCounts;
  private String rootCat;
  
  private static Logger log = Logger.getLogger(ParseResult.class);
  
  public static ParseResult fromLexicalCategory(LexicalCategory lexicalCategory) {
    List<LexicalCategory> wordDerivations = new ArrayList<LexicalCategory>();
    Map<ProductionRule, Integer> productionCounts = new HashMap<ProductionRule, Integer>();
    // Both traversals fill fresh containers, so each ParseResult owns its own list and map.
    lexicalCategory.baseCategories(wordDerivations);
    lexicalCategory.getProductions(productionCounts);
    // The predicate is built from the same root whose leaves and rules were collected above.
    KbPredicate kbPred = KbPredicate.constructFromLexicalCategory(lexicalCategory);
    return new ParseResult(wordDerivations, productionCounts, kbPred);
  }
  
  public List<LexicalCategory> getWordDerivations() {
    // A view over the stored list, not a copy.
    return Collections.unmodifiableList(wordDerivations);
  }
  
  public Map<ProductionRule, Integer> getProductionCounts() {
    return Collections.unmodifiableMap(productionCounts);
  }
  
  private ParseResult(List<LexicalCategory> wordDerivations,
      Map<ProductionRule, Integer> productionCounts,
      KbPredicate kbPredicate) {
    this.kbPredicate = kbPredicate;
    this.wordDerivations = wordDerivations;
    this.productionCounts = productionCounts;
  }
  
  public KbPredicate getKbPredicate() {
    return kbPredicate;
  }
  
  public String toString() {
    // Concatenates predicate, leaves and rules with no separators.
    return kbPredicate.toString() + wordDerivations.toString() + productionCounts.toString();
  }
  
  private static List<String> relationFeatures(String relationName, String value) {
    String predicateFeatureName = relationName;
    if (predicateFeatureName.equals("generalizations") || predicateFeatureName.equals("equals")) {
      predicateFeatureName += "=" + value;
    }
    return Arrays.asList(predicateFeatureName);
  }
  
  private static Set<String> generalizationFeatures(String relationName, RTWValue value) {
    Set<String> activeFeatures = new HashSet<String>();
    if (relationName.equals("generalizations") || relationName.equals("equals")) {
      activeFeatures.add("catAncestor=" + value.asString());
      activeFeatures.add("end=" + value.asString());

      Set<RTWValue> ancestors = KbUtility.getAncestorCategories(value);
      ancestors.remove(KbManipulation.gpe("everything"));
      for (RTWValue valueAncestor : ancestors) {
        activeFeatures.add("catAncestor=" + valueAncestor.asString());
      }
    } else {
      activeFeatures.add("relAncestor=" + relationName);
      Iterator<RTWValue> ancestorIter = KbUtility.getRelationAncestorIterator(
          KbManipulation.gpe(relationName));
      while (ancestorIter.hasNext()) {
        activeFeatures.add("relAncestor=" + ancestorIter.next().asString());
      }
    }
    return activeFeatures;
  }
  
  private static Pair<String, String> getLFPredicate(LF logicalForm) {
    String lfString = logicalForm.toString();
    int startInd = lfString.indexOf('<');
    int endInd = lfString.indexOf('>');
    if (startInd != -1 && endInd != -1) {
      String predicateName = lfString.substring(startInd + 1, endInd);
      // This is a nasty hack
      String argument = lfString.substring(endInd + 1).replaceAll("[^A-Za-z:_].*", "");
      return new Pair<String, String>(predicateName, argument);
    } else {
      throw new RuntimeException("Could not find predicate in " + logicalForm.toString());
    }
  }
}
