/*
 * Describes a category shape: a semantic type plus the direction and semantic type of each
 * argument, in the order they are consumed. Instances come only from getCategory and its three
 * shortcuts. These intern templates in a static map, so equal arguments return the same object.
 * Construction also fixes a hierarchy type: the domain of the semantic type when it is a KB
 * relation, otherwise the semantic type itself.
 */
package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Template of a lexical category: a semantic type together with the directions and semantic
 * types of its arguments. Templates are cached and shared.
 */
public class LexicalCategoryTemplate {
  /**
   * Parallel to argOnLeft: index i gives the semantic type of the i-th argument consumed.
   */
  private List<String> argSemanticTypes;
  private List<Boolean> argOnLeft;
  private String semanticType;
  private String semanticHierarchyType;
  /**
   * Static and shared by all callers; entries stay for the life of the class.
   */
  private static Map<String, LexicalCategoryTemplate> cachedTemplates = new HashMap<String, LexicalCategoryTemplate>();
  
  private LexicalCategoryTemplate(String semanticType,  List<Boolean> argOnLeft,
      List<String> argSemanticTypes) {
    this.semanticType = semanticType;
    if (KbUtility.isRelation(semanticType)) {
      // needScalar is applied to the relation's "domain" value.
      semanticHierarchyType = KbManipulation.getValue("domain", semanticType).needScalar()
          .asString();
    } else {
      // HACK: for generalizations
      semanticHierarchyType = semanticType;
    }
    
    this.argOnLeft = argOnLeft;
    this.argSemanticTypes = argSemanticTypes;
  }
  
  public LexicalCategory instantiateTemplate(String word) {
    return new LexicalCategory(this, word);
  }
  
  public String getSemanticType() {
    return semanticType;
  }
  
  public String getHierarchyType() {
    return semanticHierarchyType;
  }
  
  public List<Boolean> getSyntacticType() {
    // A read-only view, so callers cannot change the shared template's directions.
    return Collections.unmodifiableList(argOnLeft);
  }
  
  public List<String> getArgTypes() {
    return Collections.unmodifiableList(this.argSemanticTypes);
  }
  
  public int hashCode() {
    return argSemanticTypes.hashCode() * 1237 + argOnLeft.hashCode() * 9083092
        + semanticHierarchyType.hashCode() * 300499 + semanticType.hashCode() * 9030900;
  }
  
  public boolean equals(Object o) {
    if (o instanceof LexicalCategoryTemplate) {
      LexicalCategoryTemplate other = (LexicalCategoryTemplate) o;
      return argSemanticTypes.equals(other.argSemanticTypes) &&
          argOnLeft.equals(other.argOnLeft) && semanticType.equals(other.semanticType) &&
          semanticHierarchyType.equals(other.semanticHierarchyType);
    }
    return false;
  }
  
  public String toString() {
    return semanticType + "=" + argOnLeft.toString();
  }
  
  public static LexicalCategoryTemplate getCategory(String semanticType,  List<Boolean> argOnLeft,
      List<String> argSemanticTypes) {
    // Example: leftArgCat("r", "t") builds the key "[true]+[t]+r"; the hierarchy type is left out
    // because it is derived from the semantic type.
    String key = argOnLeft.toString() + "+" + argSemanticTypes.toString() + "+" + semanticType;
    if (cachedTemplates.containsKey(key)) {
      return cachedTemplates.get(key);
    } else {
      LexicalCategoryTemplate t = new LexicalCategoryTemplate(
          semanticType, argOnLeft, argSemanticTypes);
      cachedTemplates.put(key, t);
      return t;
    }
  }
  
  public static LexicalCategoryTemplate noArgCat(String semanticType) {
    // Zero arguments, so a category from this template never expects one.
    return getCategory(semanticType, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
  }

  public static LexicalCategoryTemplate leftArgCat(String semanticType, String argType) {
    // A single argument whose direction true means it is taken from the left.
    return getCategory(semanticType, Arrays.asList(new Boolean[] {true}), Arrays.asList(new String[]{argType}));
  }
  
  public static LexicalCategoryTemplate rightArgCat(String semanticType, String argType) {
    return getCategory(semanticType, Arrays.asList(new Boolean[] {false}), Arrays.asList(new String[]{argType}));
  }
}
