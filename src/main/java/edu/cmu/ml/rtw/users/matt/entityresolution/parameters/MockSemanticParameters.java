package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MultinomialFeature;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * setValueAlpha, setUseCategoriesOnly, setUseCategoryPriors and saveCategoryParams are inherited
 * and still act on the superclass state. No overridden method adds category priors, so
 * saveCategoryParams finds none to write.
 */
public class MockSemanticParameters extends SemanticParameters {
  private Dictionary dict;
  
  public MockSemanticParameters(Dictionary dict, Entity null_entity) {
    // Passes lazy loading off and no directory, so nothing is ever read from disk.
    super(false, null, dict, null_entity);
  }
  
  public Dictionary getDictionary() {
    return dict;
  }
  
  public Set<Entity> getConceptSet() {
    return null;
  }
  
  public void incrementFeatureSet(Entity entity, Collection<MultinomialFeature> features) {}
  
  public void decrementFeatureSet(Entity entity, Collection<MultinomialFeature> features) {}
  
  public void increment(Entity entity, int feature, int value) {}
  
  public void decrement(Entity entity, int feature, int value) {}
  
  public void increment(Entity entity, int feature, int value, int count) {}
  
  public void decrement(Entity entity, int feature, int value, int count) {}
  
  public double getFeatureProb(Entity entity, int feature) { return 1; }
  
  public double getValueProb(Entity entity, int feature, int value) { return 1; }
  
  public double getJointProb(Entity entity, int feature, int value) { return 1; }
  
  /**
   * Zero is log 1, matching the joint probability of 1 returned above.
   */
  public double getLogJointProb(Entity entity, int feature, int value) { return 0; }
  
  /**
   * Sums to 0 for any feature set, so every candidate entity scores the same and semantic features
   * cannot favour one assignment over another.
   */
  public double getLogJointProb(Entity entity, Collection<MultinomialFeature> features) { return 0; }
  
  public EntityParams getEntityParams(Entity entity) {
    return null;
  }
  
  public void setCategoryPriorDir(String directory) {}
  
  public void setBackgroundParams(EntityParams params) {}
  
  public String getCategorySuffix() { return null; }
  
  public void setCategorySuffix(String suffix) {}
  
  public void saveToPlainText(String base_dir) {}
  
  public void updateFromAssignment(Corpus corpus, EntityAssignment assignment) {}
  
  public void updateFromLabeledDocument(MentionSet doc, List<Entity> labels,  
      List<Entity> old_labels) {}
}
