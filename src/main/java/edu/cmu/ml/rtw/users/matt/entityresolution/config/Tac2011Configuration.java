/*
 * Configures a run that trains on Wikipedia baseball documents, evaluates on a hand-annotated list
 * from the same directory, and does final evaluation on a separate entity-linking document set.
 * The parent constructor runs first and this one overwrites its paths, dictionaries and
 * parameters. finish turns a tab-separated category file into a lowercase map that seeds
 * WikipediaEntityFactory, then creates the semantic parameters. loadKb, reached through
 * initializeKbFeatures, reads KB relations from kb_filename using that factory, so finish must run
 * first.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.config;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.WikipediaEntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.WikipediaFreebaseFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Tac2011Configuration extends WikipediaConfiguration {

  /**
   * These two fields hide the same-named fields of WikipediaConfiguration; the methods of this
   * class read these copies.
   */
  public String category_filename;
  public boolean binarize_kb_features;

  /**
   * Runs after the WikipediaConfiguration constructor, so each field assigned below replaces the
   * value the parent just set.
   */
  public Tac2011Configuration() {
    String base = "/home/user/concept_resolution/";

    params_dir = "/dev/null/";
    category_params_dir = "/dev/null/";
    category_suffix = "_CATEGORY";

    np_mapping_file = new File("/home/user/wikipedia_mapping/mapping_files/nps_to_wiki.txt");

    base = "/home/user/data/wikipedia/baseball/";
    document_list = new File(base + "ready_list.txt");
    stanford_base = base + "merged_stanford/";
    mention_base = base + "mentions/";

    base = "/home/user/data/tac_kbp/2011_entity_linking_docs/";
    final_evaluation_doc_list = new File(base + "labeled_ready_list.txt");
    final_evaluation_stanford_base = base + "merged_stanford/";
    final_evaluation_mention_base = base + "mentions/";

    base = "/home/user/data/wikipedia/baseball/";
    evaluation_doc_list = new File(base + "hand_annotated_list.txt");
    evaluation_stanford_base = base + "merged_stanford/";
    evaluation_mention_base = base + "mentions/";

    // The discourse and KB parameters are built over the new dictionaries, so each shares its
    // dictionary object with the matching field.
    dict = new Dictionary();
    discourse_dict = new Dictionary();
    kb_dict = new Dictionary();
    discourse_params = new DiscourseParameters(discourse_dict);
    kb_params = new KbParameters(kb_dict);
    category_filename = "/home/user/better_wiki_categories/new_categories.tsv";
    output_dir = "/dev/null";

    kb_filename = "/home/user/data/graphchi/wikipedia_baseball_from_freebase" +
    "/matrix/baseball_matrix.tsv";

    // The relative name resolves against the working directory; when the file is absent the field
    // becomes null and initializeKbFeatures logs that there is nothing to load instead of reading
    // precomputed features.
    kb_feature_file = new File("kb_features.out");
    if (!kb_feature_file.exists()) {
      kb_feature_file = null;
    }

    binarize_kb_features = false;
  }

  @Override
  public void finish() throws IOException {
    Logger.log("Document list: " + document_list.getPath());
    Logger.log("Semantic params dir: " + params_dir);
    Logger.log("NP Mapping file: " + np_mapping_file.getPath());
    Logger.log("Wikipedia Category file: " + category_filename);
    Logger.log("KB Used: " + kb_filename);
    Logger.log("Binarized kb features?: " + binarize_kb_features);

    Logger.log("Loading wikipedia categories for WikipediaEntityFactory");

    // The factory must exist before loadKb runs, because loadKb passes entity_factory on to
    // WikipediaFreebaseFeatures.
    entity_factory = new WikipediaEntityFactory(loadWikipediaCategories());
    sem_params = createSemanticParameters();
  }

  @Override
  public void loadKb(Set<Entity> attested_entities) {
    Logger.log("Loading wikipedia relations from file");

    File rel_file = new File(kb_filename);
    // attested_entities is null when reached through the one-argument initializeKbFeatures; it is
    // passed on unchanged.
    kb_features = new WikipediaFreebaseFeatures(kb_dict, rel_file,
        entity_factory, attested_entities, binarize_kb_features);
  }

  /* Private helper function for loading the mapping from wikipedia entities
   * to categories. Guaranteed not to be null. */
  private Map<String, String> loadWikipediaCategories() throws IOException {
    File cats = new File(category_filename);
    // Opened outside the try, so a missing file throws FileNotFoundException before there is a
    // reader to close.
    BufferedReader reader = new BufferedReader(new FileReader(cats));

    String line = null;
    Map<String, String> cat_mapping = new HashMap<String, String>();
    try {
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split("\t");
        // Column one becomes the key and column two the value, both lowercased, and further
        // columns are ignored; e.g. "New_York\tCity" maps "new_york" to "city". A line with no
        // tab, blank ones included, throws ArrayIndexOutOfBoundsException, a repeated key keeps
        // the last value, and an empty file gives an empty map.
        cat_mapping.put(new String(parts[0].toLowerCase()), new String(parts[1].toLowerCase()));
      }
    } finally {
      // Closes the file whether the loop finishes or throws.
      reader.close();
    }

    return cat_mapping;
  }

}
