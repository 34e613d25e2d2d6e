/*
 * Maps each entity to count-based parameters held in a concurrent map and creates them on first
 * touch. When lazy loading is on, it reads them from per-entity text files and may join them with
 * a prior shared by every entity of the same category. Label changes from an assignment move a
 * mention's feature counts from its old entity to its new one. Joint probabilities multiply the
 * feature and value probabilities, and log scores sum them over a mention's features. Saving
 * writes one text file per non-empty entity and category.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MultinomialFeature;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SemanticParameters {

  /**
   * The null entity is preloaded with background parameters. Every other key is added on first
   * access by getOrCreate.
   */
  private ConcurrentHashMap<Entity, EntityParams> entities;
  /**
   * Keyed by category name plus category_suffix. One object is shared by all entities of that
   * category.
   */
  private ConcurrentHashMap<String, EntityParams> category_priors;
  
  private boolean lazy_loading;
  private boolean use_category_priors;
  private boolean use_only_categories;
  private String category_suffix = "_CATEGORY";
  private String lazy_directory;
  private String category_directory;
  private Dictionary dict;
  private Entity null_entity;

  private EntityParamFactory concept_factory;
  private EntityParamFactory category_factory;
  
  private SemanticParameters(Dictionary dict, Entity null_entity) {
    this(false, null, dict, null_entity);
  }
  
  protected SemanticParameters(boolean lazy, String directory, Dictionary dict, Entity null_entity) {
    this.dict = dict;
    this.null_entity = null_entity;
    this.entities = new ConcurrentHashMap<Entity, EntityParams>();
    // Because this key exists from the start, the null entity never goes through lazyLoad or picks
    // up a category prior.
    this.entities.put(null_entity, new BackgroundEntityParams(dict));
    this.category_priors = new ConcurrentHashMap<String, EntityParams>();
    this.concept_factory = new DPEntityParamFactory();
    this.category_factory = new EntityParamFactory();
    this.lazy_loading = lazy;
    this.lazy_directory = directory;
    this.use_category_priors = true;
  }

  /**
   * The cast holds because concept_factory is only ever assigned a DPEntityParamFactory, in the
   * constructor.
   */
  public void setValueAlpha(double value_alpha) {
    ((DPEntityParamFactory)this.concept_factory).setValueAlpha(value_alpha);
  }
  
  public void setUseCategoriesOnly(boolean use_only_categories) {
    this.use_only_categories = use_only_categories;
  }
  
  public void setUseCategoryPriors(boolean use_category_priors) {
    this.use_category_priors = use_category_priors;
  }
  
 	/**
 	 * Get-then-putIfAbsent lets two threads race to build parameters for the same entity. Only the
 	 * first object inserted is kept and returned, so all callers share one instance and the
 	 * loser's object is dropped.
 	 */
 	private EntityParams getOrCreate(Entity entity) {
 		EntityParams p = this.entities.get(entity);
 		if (p == null) {
 			p = lazyLoad(entity);
 			EntityParams new_p = this.entities.putIfAbsent(entity, p);
 			if (new_p != null) {
 				return new_p;
 			}
 		}
 		return p;
 	}
 	
 	private EntityParams lazyLoad(Entity entity) {
 		// With lazy loading off, category priors are never consulted, whatever use_category_priors
 		// says.
 		if (!lazy_loading) {
 			return this.concept_factory.emptyParams(this.dict);
 		}
 		String entity_name = entity.getName();
 		// Plain string concatenation, so the directory needs its trailing separator: "params/"
 		// plus "x" gives "params/x".
 		File file = new File(this.lazy_directory + entity_name);
 		EntityParams concept_params = loadParamsFromFile(file, this.concept_factory);
 		
 		if (use_category_priors) {
 		  // Example: category "person" with the default suffix gives the key and file name
 		  // "person_CATEGORY".
 		  String category = entity.getCategory() + this.category_suffix;
 		  EntityParams category_params = this.category_priors.get(category);
 		  if (category_params == null) {
 		    System.out.println("Creating new parameters for category " + category);
 		    file = new File(this.category_directory + category);
 		    category_params = loadParamsFromFile(file, this.category_factory);
 		    // Same race handling as getOrCreate, so every entity of a category ends up holding the
 		    // same prior object.
 		    EntityParams new_params = this.category_priors.putIfAbsent(category, category_params);
 		    if (new_params != null) {
 		      category_params = new_params;
 		    }
 		  }
 		  if (use_only_categories) {
 		    // Returns the shared object itself, so later increments for this entity change the
 		    // prior seen by all entities of the category.
 		    return category_params;
 		  }
 		  concept_params = this.concept_factory.combineParams(this.dict, concept_params, category_params);
 		}
 		return concept_params;
 	}
 	
 	private EntityParams loadParamsFromFile(File file, EntityParamFactory factory) {
 	  // A missing file and a failed read both give empty parameters. The IOException is dropped,
 	  // not reported.
 	  if (file.exists()) {
       try {
         return factory.fromPlainTextFile(file, this.dict);
       } catch (IOException e) {
         return factory.emptyParams(this.dict);
       }
     }
     return factory.emptyParams(this.dict);
 	}
 	
 	public Dictionary getDictionary() { return this.dict; }
 	
 	public Set<Entity> getConceptSet() {
 	  return this.entities.keySet();
 	}
 	
 	public void incrementFeatureSet(Entity entity, Collection<MultinomialFeature> features) {
 		getOrCreate(entity).incrementFeatureSet(features);
 	}
 	
 	public void decrementFeatureSet(Entity entity, Collection<MultinomialFeature> features) {
 		getOrCreate(entity).decrementFeatureSet(features);
 	}
 	
 	public void increment(Entity entity, int feature, int value) {
 		increment(entity, feature, value, 1);
 	}
 	
 	public void decrement(Entity entity, int feature, int value) {
 		decrement(entity, feature, value, 1);
 	}
 	
 	public void increment(Entity entity, int feature, int value, int count) {
 		getOrCreate(entity).increment(feature, value, count);
 	}
 	
 	public void decrement(Entity entity, int feature, int value, int count) {
 		getOrCreate(entity).decrement(feature, value, count);
 	}
 	
 	public double getFeatureProb(Entity entity, int feature) {
 		return getOrCreate(entity).getFeatureProb(feature);
 	}
 	
 	public double getValueProb(Entity entity, int feature, int value) {
 		return getOrCreate(entity).getValueProb(feature, value);
 	}
 	
 	public double getJointProb(Entity entity, int feature, int value) {
 		// P(feature) times P(value given feature).
 		return getFeatureProb(entity, feature) * getValueProb(entity, feature, value);
 	}
 	
 	public double getLogJointProb(Entity entity, int feature, int value) {
 		// A zero joint probability gives negative infinity here.
 		return Math.log(getJointProb(entity, feature, value));
 	}
 	
 	public double getLogJointProb(Entity entity, Collection<MultinomialFeature> features) {
 		// An empty collection scores 0. Values are cast to int, so any fractional part is
 		// truncated.
 		double log_prob = 0;
 		for (MultinomialFeature f : features) {
 			log_prob += getLogJointProb(entity, f.getType(), (int)f.getValue());
 		}
 		return log_prob;
 	}
 	
 	public EntityParams getEntityParams(Entity entity) {
 		return getOrCreate(entity);
 	}
 	
 	public void setCategoryPriorDir(String directory) {
 	  // Also turns lazy loading on, since category priors are only read there.
 	  this.category_directory = directory;
 	  this.use_category_priors = true;
 	  // Category priors are only read during lazy loading
 	  this.lazy_loading = true;
 	  if (this.lazy_directory == null) {
 	    // Entity files under this path do not exist on Unix-like systems, so only the category
 	    // files supply counts.
 	    this.lazy_directory = "/dev/null/";
 	  }
 	}
 	
 	public void setBackgroundParams(EntityParams params) {
 	  // Replaces the background parameters set in the constructor.
 	  this.entities.put(null_entity, params);
 	}
 	
 	public String getCategorySuffix() {
 	  return this.category_suffix;
 	}
 	
 	public void setCategorySuffix(String suffix) {
 	  // Only affects keys built afterwards. Priors already loaded keep their old names.
 	  this.category_suffix = suffix;
 	}

 	public void saveToPlainText(String base_dir) {		
 	  for (Entity entity : this.entities.keySet())
 		{
 	    // Skips entities with no counts, such as ones only ever queried.
 	    if (this.entities.get(entity).getTotalCount() < 1) {
 	      continue;
 	    }
 			try {
 			  // Slashes in names would otherwise create subdirectories under base_dir.
 			  String entity_name = entity.getName().replace("/", "_SLASH_");
 			  File file = new File(base_dir + entity_name);
 			  file.getParentFile().mkdirs();
 				FileWriter f = new FileWriter(file);
 				try {
 				  f.write(this.entities.get(entity).printToString(this.dict));
 				} finally {
 				  f.close();
 				}
 			}
 			catch (IOException e) {
        // A failed write is logged and the loop moves on to the next entity.
        Logger.log("Failed to write params for " + base_dir + entity.getName());
      }
 		}
 		// Category priors go to the same base_dir, so they can be read back by pointing
 		// setCategoryPriorDir there.
 		saveCategoryParams(base_dir);
 	}
 	
 	public void saveCategoryParams(String base_dir) {
 	  for (String category : this.category_priors.keySet()) {
 	    System.out.println("Saving parameters for category " + category);
 	    // Same empty check as for entities.
 	    if (this.category_priors.get(category).getTotalCount() < 1) {
 	      System.out.println("Nothing to save!");
 	      continue;
 	    }
 	    try {
 	      String cat_name = category.replace("/", "_SLASH_");
 	      File file = new File(base_dir + cat_name);
 	      file.getParentFile().mkdirs();
 	      FileWriter f = new FileWriter(file);
 	      try {
 	        f.write(this.category_priors.get(category).printToString(this.dict));
 	      } finally {
 	        f.close();
 	      }
 	    }
 	    catch (IOException e) {
 	      Logger.log("Failed to write params for category " + category);
 	    }
 	  }
 	}
 	
 	/**
 	 * Allows lazy loading parameters from directory
 	 */
 	public static SemanticParameters lazyFromDirectory(String directory, Dictionary dict, Entity null_e) 
 	{
 		return new SemanticParameters(true, directory, dict, null_e);
 	}
 	
 	public void updateFromAssignment(Corpus corpus, EntityAssignment assignment) {
 	  // Every document is reprocessed, but updateFromLabeledDocument only changes counts where a
 	  // label differs.
 	  for (MentionSet doc : corpus.getDocuments()) {
 	    // old_labels is used to remove counts from previously assigned entities
 	    List<Entity> labels = assignment.getLabels(doc);
 	    List<Entity> old_labels = assignment.getPreviousLabels(doc);
 	    updateFromLabeledDocument(doc, labels, old_labels);
 	  }
 	}
 	
 	public void updateFromLabeledDocument(MentionSet doc, List<Entity> labels, List<Entity> old_labels) {
 	  for (int i = 0; i < doc.numMentions(); i++) 
 	  {
 	    Mention m = doc.getMention(i);
 	    Collection<MultinomialFeature> f = m.getSemFeatures();
 	    // labels is indexed in step with the document's mentions. A null label leaves that
 	    // mention's counts untouched.
 	    Entity ref = labels.get(i);
 	    if (ref != null) {
 	      Entity old_ref = null;
 	      if (old_labels != null) {
 	        old_ref = old_labels.get(i);
 	      }
 	      // An unchanged label is skipped, so counts are never added twice. Example: A to B takes
 	      // the features from A and adds them to B. With old_labels null, as on a first pass, only
 	      // the increment runs.
 	      if (!ref.equals(old_ref)) {
 	        if (old_ref != null) {
 	          decrementFeatureSet(old_ref, f);
 	        }
 	        incrementFeatureSet(ref, f);
 	      }
 	    }
 	  }
 	}
}
