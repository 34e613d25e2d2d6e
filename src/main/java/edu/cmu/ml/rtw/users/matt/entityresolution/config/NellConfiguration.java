/*
 * Supplies the file locations, a fresh dictionary and a NellEntityFactory for a run over a
 * document list, all set in the constructor. finish then only builds the semantic parameters from
 * params_dir through the shared createSemanticParameters, and loadKb leaves the knowledge-base
 * features as they are.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.config;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NellEntityFactory;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class NellConfiguration extends Configuration {

  public NellConfiguration() {
    String base = "/home/user/concept_resolution/";

    String filename = base + "nyt_processing/nyt_mlb_filelist.txt";
    document_list = new File(filename);

    params_dir = base + "nell_prior_params/";
    category_params_dir = base + "nell_prior_params/";
    category_suffix = "";

    filename = base + "nell_processing/strings_to_concepts.txt";
    np_mapping_file = new File(filename);

    base = "/home/user/data/new_york_times/mlb_stanford_files/";
    mention_base = base;
    stanford_base = base;

    // Replaces the dictionary from the field initializer; this is the instance
    // createSemanticParameters later hands to the semantic parameters.
    dict = new Dictionary();

    entity_factory = new NellEntityFactory();

    output_dir = "/home/user/concept_resolution/tmp_results/";
  }

  @Override
  public void finish() throws IOException {
    // Discourse and KB parameters are not set in this class, so only sem_params is filled; with
    // the default "normal" setting it is read from the params_dir set above.
    sem_params = createSemanticParameters();
  }

  @Override
  public void loadKb(Set<Entity> attested_entities) {
    // Not yet functional.
  }
}
