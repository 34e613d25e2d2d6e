/*
 * Wraps either a lexical category or a production rule, since each constructor sets the other
 * field to null. Hashing delegates to whichever is present. Two features are equal only when both
 * wrap equal categories or both wrap equal rules, so a category feature never equals a rule
 * feature.
 */
package edu.cmu.ml.rtw.npparser;

/**
 * Representation for a ParseFeature. A ParseFeature is either a lexical category or a production
 * rule.
 */
public class ParseFeature {
  private LexicalCategory cat;
  private ProductionRule rule;
  
  public ParseFeature(LexicalCategory cat) {
    this.cat = cat;
    this.rule = null;
  }
  
  public ParseFeature(ProductionRule rule) {
    this.rule = rule;
    this.cat = null;
  }
  
  public LexicalCategory getCategory() {
    return cat;
  }
  
  public ProductionRule getProductionRule() {
    return rule;
  }
  
  public int hashCode() {
    if (cat != null) {
      return cat.hashCode();
    } else {
      return rule.hashCode();
    }
  }
  
  public boolean equals(Object o) {
    if (o instanceof ParseFeature) {
      ParseFeature other = (ParseFeature) o;
      return (cat != null && other.cat != null && cat.equals(other.cat)) || 
          (rule != null && other.rule != null && rule.equals(other.rule));
    }
    return false;
  }
  
  public String toString() {
    if (cat != null) return cat.getWord() + " (" + cat.getTemplate() + ")";
    return rule.toString();
  }
}
