/*
 * Configures entity resolution over Wikipedia baseball documents, with a hand-annotated list from
 * the same directories for evaluation and a separate benchmark corpus for final evaluation. The
 * constructor sets every path, plus fresh dictionaries with discourse and KB parameters built over
 * them. finish loads the category file into a WikipediaEntityFactory and creates semantic
 * parameters through the shared createSemanticParameters. loadKb, called via initializeKbFeatures,
 * builds WikipediaFreebaseFeatures from kb_filename with that factory, so finish must come first.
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

public class WikipediaConfiguration extends Configuration {

  public String category_filename;
  public boolean binarize_kb_features;

  public WikipediaConfiguration() {
    String base = "/home/user/concept_resolution/";

    // These directories are used by createSemanticParameters unless sem_params_config is "mock",
    // which skips them entirely.
    params_dir = "/dev/null/";
    category_params_dir = "/dev/null/";
    category_suffix = "_CATEGORY";

    np_mapping_file = new File(
        "/home/user/wikipedia_mapping/mapping_files/nps_to_wiki.txt");


    // Wikipedia baseball stuff.
    base = "/home/user/data/wikipedia/baseball/";
    document_list = new File("/home/user/data/wikipedia/baseball/ready_list.txt");
    stanford_base = base + "merged_stanford/";
    mention_base = base + "mentions/";

    evaluation_doc_list = new File(
        "/home/user/data/wikipedia/baseball/hand_annotated_list.txt");
    // Evaluation reuses the training Stanford and mention directories; only the document list
    // differs.
    evaluation_stanford_base = stanford_base;
    evaluation_mention_base = mention_base;

    final_evaluation_doc_list = new File("/home/user/data/benchmark_corpus/annotated_list.txt");
    final_evaluation_stanford_base = "/home/user/data/benchmark_corpus/merged_stanford/";
    final_evaluation_mention_base = "/home/user/data/benchmark_corpus/mention/";

    dict = new Dictionary();
    discourse_dict = new Dictionary();
    kb_dict = new Dictionary();
    // Each parameter set holds the same dictionary object as the matching field, so words added
    // through either are seen by both.
    discourse_params = new DiscourseParameters(discourse_dict);
    kb_params = new KbParameters(kb_dict);
    category_filename = "/home/user/better_wiki_categories/new_categories.tsv";
    output_dir = "/home/user/concept_resolution/tmp_results/";

    kb_filename = "/home/user/data/graphchi/wikipedia_baseball_from_freebase" +
    "/matrix/baseball_matrix.tsv";

    // Resolved against the working directory; if the file is missing the field is nulled, and
    // initializeKbFeatures then skips loading precomputed features.
    kb_feature_file = new File("kb_features.out");
    if (!kb_feature_file.exists()) {
      kb_feature_file = null;
    }

    binarize_kb_features = false;
  }

  @Override
  public void finish() throws IOException {
    // These calls dereference document_list and np_mapping_file, so both must be non-null when
    // finish runs.
    Logger.log("Document list: " + document_list.getPath());
    Logger.log("Semantic params dir: " + params_dir);
    Logger.log("NP Mapping file: " + np_mapping_file.getPath());
    Logger.log("Wikipedia Category file: " + category_filename);
    Logger.log("KB Used: " + kb_filename);
    Logger.log("Binarized kb features?: " + binarize_kb_features);

    Logger.log("Loading wikipedia categories for WikipediaEntityFactory");

    // The category map is read before the factory is built, and the factory before loadKb can hand
    // it to WikipediaFreebaseFeatures.
    entity_factory = new WikipediaEntityFactory(loadWikipediaCategories());
    sem_params = createSemanticParameters();
  }

  @Override
  public void loadKb(Set<Entity> attested_entities) {
    Logger.log("Loading wikipedia relations from file");

    // The KB relations come from freebase
    File rel_file = new File(kb_filename);
    // attested_entities is null when loadKb is reached through the one-argument
    // initializeKbFeatures.
    kb_features = new WikipediaFreebaseFeatures(kb_dict, rel_file,
        entity_factory, attested_entities, binarize_kb_features);
  }

  /* Private helper function for loading the mapping from wikipedia entities
   * to categories. Guaranteed not to be null. */
  private Map<String, String> loadWikipediaCategories() throws IOException {
    File cats = new File(category_filename);
    // Created before the try, so a missing file fails here with no reader left open.
    BufferedReader reader = new BufferedReader(new FileReader(cats));
    try {
      String line = null;
      Map<String, String> cat_mapping = new HashMap<String, String>();
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split("\t");
        // Keys and values are the first two tab-separated columns, lowercased; "New_York\tCity"
        // yields "new_york" to "city". A line with no tab throws ArrayIndexOutOfBoundsException,
        // and a duplicate key keeps its last value.
        cat_mapping.put(new String(parts[0].toLowerCase()), new String(parts[1].toLowerCase()));
      }

      // The finally block still closes the reader before the map reaches the caller, and on any
      // read or parse error it closes the reader and lets the exception propagate.
      return cat_mapping;
    } finally {
      reader.close();
    }
  }

}
