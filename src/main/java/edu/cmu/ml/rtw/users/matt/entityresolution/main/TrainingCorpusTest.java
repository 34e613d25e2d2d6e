/*
 * Builds a corpus from the configured document list, loads the noun-phrase-to-entity mapping and
 * KB features, and then builds a CRF model. It then walks each document's mentions in order and
 * turns every mention whose known referent is among the model's candidates into a training
 * example. A per-document SearchNode collects the labels already assigned, so features for a
 * mention are computed against the labels of the mentions before it. At the end, each example's
 * correct and incorrect feature vectors are logged by feature name.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.WikipediaConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.SearchNode;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.CombinedFeatureVector;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.TrainingExample;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrainingCorpusTest {

	private static List<String> names;

	/**
	 * Loads a corpus and its KB features, and tests the training corpus
	 * generation functionality
	 */
	public static void main(String[] args) throws IOException {
		// The log file is set first so that every later Logger.log call in this run writes to it.
		Logger.setLogFile("output_testing/main.log");
		Configuration config = new WikipediaConfiguration();
		config.document_list = new File("/home/user1/data/wikipedia/baseball/hand_annotated_list.txt");
		config.finish();

		RunInference.createMentionFiles(config);
		Corpus corpus = RunInference.createCorpus(config);

		// Load relevant NPs
		Set<String> corpus_nps = RunInference.getAttestedNounPhrases(corpus, config.dict);
		Map<Integer, Set<Integer>> equivalences = RunInference.getNpEquivalences(corpus, config.dict);
		// The same set object is passed to createEntityMapping and then to initializeKbFeatures,
		// so KB features are loaded for whatever that set holds after the mapping is built.
		Set<Entity> corpus_entities = Collections.synchronizedSet(new HashSet<Entity>());

		// Load entity mapping
		Logger.log("Loading np to concept mapping");
		NpToEntityMapping np_mapping =
				RunInference.createEntityMapping(config, corpus_nps, corpus_entities, equivalences);

		// Load KB features
		config.initializeKbFeatures(corpus_entities, config.kb_feature_file);

		// These references are not used again below.
		corpus_nps = null;
		corpus_entities = null;

		// Initialize model
		CrfModel model =
				new CrfModel(config.sem_params, config.discourse_params, config.dict,
						config.kb_params, config.kb_features, config.null_entity, np_mapping);

		// Generate training examples
		Collection<TrainingExample> examples = new ArrayList<TrainingExample>();
		for (MentionSet doc : corpus.getDocuments()) {
			// A fresh SearchNode for each document keeps labels from one document out of another's
			// features.
			SearchNode node = new SearchNode();
			for (Mention m : doc.getMentions()) {
				Collection<Entity> ents = np_mapping.getPossibleEntities(m);

				// If no known referent exists, add to search node and continue
				Entity actual = m.getKnownReferent();
				if (actual == null) {
					// A mention with no known referent still gets the null entity in the node, so
					// later mentions see a label for every earlier position.
					node.addEntity(config.null_entity, m.getHeadWord());
					continue;
				}

				// Get possible referents and feature vectors
				CombinedFeatureVector correct_vector = null;
				List<CombinedFeatureVector> all_vectors = new ArrayList<CombinedFeatureVector>();
				// Each candidate gets one combined vector of discourse and KB features, computed
				// against the labels the node holds so far.
				for (Entity e : model.getPossibleEntities(m, node, ents)) {
					CombinedFeatureVector v = new CombinedFeatureVector();
					v.addDiscourseFeatures(model.getDiscourseFeatures(e, m, node));
					v.addKbFeatures(model.getKbFeatures(e, m, node.getEntityLabelSet(),
							node.getEntityLabels()));
					all_vectors.add(v);
					// The observed vector is the candidate whose entity equals the known referent.
					if (e.equals(actual))
						correct_vector = v;
				}
				// The true referent is added only after all candidates are scored. Adding it
				// before would let this mention's features see its own label.
				node.addEntity(actual, m.getHeadWord());
				// If the known referent is not among the candidates, no example is made, but its
				// label is still kept in the node for later mentions.
				if (correct_vector == null)
					continue;

				// Add example
				TrainingExample example = new TrainingExample(correct_vector, all_vectors);
				examples.add(example);
			}
		}

		// Print examples
		for (TrainingExample example : examples) {
			Logger.log("\n\nExample:");
			Logger.log("Correct vector:");
			CombinedFeatureVector correct_vector = example.getObservedVector();
			for (BinaryFeature feature : correct_vector.getDiscourseFeatures()) {
				// Feature types are indices into the discourse dictionary, and getString maps them
				// back to readable names.
				Logger.log(config.discourse_dict.getString(feature.getType()));
			}
			for (RealValuedFeature feature : correct_vector.getKbFeatures()) {
				Logger.log(config.kb_dict.getString(feature.getType()) + ": " + feature.getValue());
			}
			for (CombinedFeatureVector possible : example.getPossibleVectors()) {
				// The observed vector is also in the possible list, so it is skipped here and only
				// the wrong candidates are printed.
				if (possible.equals(correct_vector))
					continue;
				Logger.log("\nIncorrect:");
				for (BinaryFeature feature : possible.getDiscourseFeatures()) {
					Logger.log(config.discourse_dict.getString(feature.getType()));
				}
				for (RealValuedFeature feature : possible.getKbFeatures()) {
					Logger.log(config.kb_dict.getString(feature.getType()) + ": "
							+ feature.getValue());
				}
			}
		}
	}
}
