package edu.cmu.ml.rtw.users.matt.entityresolution.config;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.KbFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.MockSemanticParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.SemanticParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Base for all run settings. Subclass constructors fill the public fields, and finish() must run
 * before the KB is loaded, because loadKb may read entity_factory. The base class assigns no
 * paths, so a subclass must set every path it reads.
 */
public abstract class Configuration {

  // Paths
  public File document_list;
  public String stanford_base;
  public String mention_base;

  // Paths for additional parts of the evaluation
  public File evaluation_doc_list;
  public String evaluation_stanford_base;
  public String evaluation_mention_base;

  public File final_evaluation_doc_list;
  public String final_evaluation_stanford_base;
  public String final_evaluation_mention_base;

  public File np_mapping_file;
  public String params_dir;
  public String category_params_dir;

  // Parameters
  public SemanticParameters sem_params;
  public DiscourseParameters discourse_params;
  public KbParameters kb_params;
  public KbFeatures kb_features;
  public String kb_filename;
  public File kb_feature_file;
  public EntityFactory entity_factory;
  public String output_dir;

  // Dictionaries
  public Dictionary dict = new Dictionary();
  public Dictionary discourse_dict = new Dictionary();
  public Dictionary kb_dict = new Dictionary();
  public String category_suffix;

  // Null entity
  public Entity null_entity = new Entity("NULL_ENTITY", "NO_CATEGORY_FOR_NULL_ENTITY");


  // Global settings
  public int start = 0;
  public int limit = 2000;
  public int prev_entities = 20;
  public int output_rate = 200;
  public int num_iterations = 15;

  // Whether to output mentions
  public boolean output = false;

  // Whether to evaluate the final baseline.
  public boolean evaluate_baseline = false;

  // If this is true, when proper nouns are assigned to any antecedent, we
  // instead assign them to new.
  public boolean force_proper_nouns_to_be_new;


  // "normal", "mock" or "cats-only"
  public String sem_params_config = "normal";

  // Model
  @SuppressWarnings("rawtypes")
  public Class model_class = CrfModel.class;

  public int num_entities_to_consider = -1;

  public int beam_width;
  public double step_size;
  public double l2_weight;
  public double sem_weight;
  public double value_alpha = -1;
  public boolean final_test;

  /*****************************************************************************
   *                          Implementation-Specific                          *
   *                                                                           *
   * These functions below MUST be implemented differently for each different  *
   * configuration. They deal with information that is specific to the         *
   * situation or data set we're currently working with.                       *
   *****************************************************************************/

  /**
   * This function finishes the setup of the configuration. It is meant to
   * initialize the appropriate EntityFactory and the semantic parameters.
   *
   */
  public abstract void finish() throws IOException;


  /**
   * The next couple of functions initialize the KB and the entities. They will
   * definitely need to be implemented differently for differently structured
   * tasks.
   *
   * These fill KbFeatures, which keeps track of KB attributes that are very
   * dependent on which entities we are currently considering.
   */
  public void initializeKbFeatures(File precomputed_features) {
    // A null attested set is passed straight to loadKb.
    initializeKbFeatures(null, precomputed_features);
  }

  public void initializeKbFeatures(Set<Entity> attested_entities, File precomputed_features) {
    // loadKb runs first because it is expected to assign kb_features, which setFromFile is then
    // called on. A subclass whose loadKb leaves kb_features null must be given a null file here.
    loadKb(attested_entities);
    if (precomputed_features == null) {
      Logger.log("No KB features to load - file was null");
    } else {
      Logger.log("Loading precomputed relations from file " +
          precomputed_features.getPath());
      kb_features.setFromFile(precomputed_features, entity_factory);
    }
  }

  public abstract void loadKb(Set<Entity> attested_entities);
    


  /*****************************************************************************
   *                           General-Purpose Methods                         *
   *****************************************************************************
   * These generalize to all different tasks and data sets we could be doing.  *
   *****************************************************************************/


  protected SemanticParameters createSemanticParameters() throws IOException {
    // Only "mock" skips the directories. "cats-only" and any other string, including misspellings,
    // load from params_dir. A null sem_params_config throws here.
    if (sem_params_config.equals("mock")) {
      // The mock ignores params_dir, category_params_dir, category_suffix and value_alpha.
      return new MockSemanticParameters(dict, null_entity);
    } else {
      SemanticParameters params = SemanticParameters.lazyFromDirectory(
          params_dir, dict, null_entity);

      Logger.log("Creating the parameter set");

      params.setCategoryPriorDir(category_params_dir);
      params.setCategorySuffix(category_suffix);

      if (sem_params_config.equals("cats-only")) {
        params.setUseCategoriesOnly(true);
      }

      // -1 means "keep the parameters' own alpha", so value_alpha cannot be set to exactly -1
      // through this path.
      if (value_alpha != -1) {
        params.setValueAlpha(value_alpha);
      }

      return params;
    }
  }
}
