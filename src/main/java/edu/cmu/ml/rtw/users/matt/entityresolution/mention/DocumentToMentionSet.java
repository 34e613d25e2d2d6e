/*
 * Turns a parsed document into a MentionSet. Every non-duplicate noun phrase with a head word
 * becomes a Mention keyed by its one-based sentence and head token. Each Mention carries semantic
 * features, lookup strings, an optional known referent and discourse features for itself and for
 * earlier mentions. Coreference relations are then mapped to mention pairs through the same keys.
 * Discourse feature maps are keyed by a mention's position in document order, which is also the
 * index passed to each Mention, so mentions must be created strictly in order.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import edu.cmu.ml.rtw.users.matt.document.CorefRelation;
import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.Node;
import edu.cmu.ml.rtw.users.matt.document.Sentence;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.TerminalNode;
import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts an NLP document to a set of mentions.
 */
public class DocumentToMentionSet {

	/**
	 * Converts the given NLP document to a mention document 
	 * 
	 * @return the converted mention document
	 */
	public static MentionSet convert(Document document, Dictionary main_dict,
			Dictionary discourse_dict, EntityFactory factory, NodeFeatureExtractor extractor,
			int max_ante_dist) {
		// Create mentions
		Map<Pair<Integer, Integer>, Mention> mentions =
				createMentions(document, main_dict, discourse_dict, factory, extractor,
						max_ante_dist);

		// Convert to mention list
		List<Mention> mention_list = new ArrayList<Mention>();
		// The map is a LinkedHashMap, so this list comes out in document order and list positions
		// match the indices stored in each Mention.
		for (Mention mention : mentions.values()) {
			mention_list.add(mention);
		}

		// Convert coref relations
		Collection<CorefMentions> coref_mentions = new ArrayList<CorefMentions>();
		for (CorefRelation rel : document.getCorefRelations()) {
			// Get referring mention
			Node ref = rel.getReferring();
			Node ante = rel.getAntecedent();
			// Relations are looked up by sentence index and head token, the same kind of key that
			// createMentions uses for its map.
			int ref_tok = ref.getHeadIndex();
			int ref_sent = ref.getTree().getSentence().getIndex();
			Pair<Integer, Integer> ref_index = new Pair<Integer, Integer>(ref_sent, ref_tok);

			// Get antecedent mention
			int ante_tok = ante.getHeadIndex();
			int ante_sent = ante.getTree().getSentence().getIndex();
			Pair<Integer, Integer> ante_index = new Pair<Integer, Integer>(ante_sent, ante_tok);

			// A node with no matching mention gives null here. CorefPartition skips pairs with a
			// null side when it builds its groups.
			Mention ref_mention = mentions.get(ref_index);
			Mention ante_mention = mentions.get(ante_index);

			coref_mentions.add(new CorefMentions(ref_mention, ante_mention));
		}

		return new MentionSet(document.getFilename(), mention_list, coref_mentions);
	}

	/**
	 * Creates all mentions in the given NLP document
	 * 
	 * @param main_dict Dictionary for main strings (e.g entity strings)
	 * @param discourse_dict Dictionary for discourse features
	 * @return the mention objects
	 */
	private static Map<Pair<Integer, Integer>, Mention> createMentions(Document document,
			Dictionary main_dict, Dictionary discourse_dict, EntityFactory factory,
			NodeFeatureExtractor extractor, int max_ante_dist) {
		// LinkedHashMap keeps the mentions in document order
		Map<Pair<Integer, Integer>, Mention> mentions =
				new LinkedHashMap<Pair<Integer, Integer>, Mention>();
		// Holds the keys in creation order, so a key's position in this list is that mention's
		// index.
		List<Pair<Integer, Integer>> mentions_list = new ArrayList<Pair<Integer, Integer>>();

		// Convert mentions
		for (int i = 0; i < document.numSentences(); i++) {
			Sentence s = document.getSentence(i);
			for (Node np : s.getNonDuplicateNounPhrases()) {
				// Get basic mention and coref features
				String head_word_str = np.getHeadWord();
				// Noun phrases without a head word get no mention and no index.
				if (head_word_str == null)
					continue;
				int head_word = main_dict.getIndex(head_word_str);
				Collection<MultinomialFeature> features = extractor.getSemFeatures(np, main_dict);
				Map<String, Integer> lookup_strings = extractor.getLookupStrings(np, main_dict);
				boolean is_pronoun = np.headIsPronoun();
				boolean is_proper = np.headIsProper();
				Entity known_ref = null;
				String known_ref_str = np.getKnownReferent();
				if (known_ref_str != null) {
					known_ref = factory.createEntity(known_ref_str);
				}
				// Sentence indices are stored one-based
				Pair<Integer, Integer> index = new Pair<Integer, Integer>(i + 1, np.getHeadIndex());

				// Stays -1 unless a deterministic antecedent is found among the earlier mentions.
				int deterministic_antecedent = -1;
				int determ_ante_index = np.getDeterministicAntecedent();

				// Get discourse features
				Map<Integer, Collection<BinaryFeature>> discourse_features =
						new HashMap<Integer, Collection<BinaryFeature>>();
				// Features of the mention itself
				Collection<BinaryFeature> f =
						getDiscourseFeatures(document, index, index, main_dict, discourse_dict,
								lookup_strings);
				if (f != null) {
					// The pair of the mention with itself is stored under the mention's own index,
					// which is the current list size.
					discourse_features.put(mentions_list.size(), f);
				}

				// Use Stanford's deterministic antecedent
				// If we have one, keep discourse features only for that one.
				if (determ_ante_index == -1) {
					// We only care about possible antecedents close by
					int start = Math.max(0, mentions_list.size() - 1 - max_ante_dist);
					// Get features for antecedents
					for (int j = start; j < mentions_list.size(); j++) {
						// Each earlier mention in the window is scored as a candidate antecedent.
						// With 30 earlier mentions and max_ante_dist 20, start is 9, so indices 9
						// to 29 are tried, which is 21 candidates.
						f =
								getDiscourseFeatures(document, mentions_list.get(j), index,
										main_dict, discourse_dict, lookup_strings);
						if (f != null) {
							discourse_features.put(j, f);
						} else if (known_ref != null) {
							Mention prev = mentions.get(mentions_list.get(j));
							if (!prev.isPronoun() && known_ref.equals(prev.getKnownReferent()))
								known_ref = null;
						}
					}

					// Antecedent from Stanford is a real node
				} else {
					Pair<Integer, Integer> ante_index =
							new Pair<Integer, Integer>(i + 1, determ_ante_index);
					// The antecedent is searched for only among earlier mentions in the same
					// sentence. If it is not found, no discourse features are added for it.
					int ante_list_index = mentions_list.indexOf(ante_index);
					// Antecedent was identified
					if (ante_list_index != -1) {
						f =
								getDiscourseFeatures(document, ante_index, index, main_dict,
										discourse_dict, lookup_strings);
						if (f != null) {
							discourse_features.put(ante_list_index, f);
						}
						// Don't have an antecedent
					} else {
						ante_list_index = -1;
					}
					// Stores the antecedent's list index, or -1 if it was not found.
					deterministic_antecedent = ante_list_index;
				}
				// The current list size, passed here, becomes this mention's index. It must match
				// the position at which it is added to mentions_list just below.
				Mention m =
						new Mention(features, discourse_features, lookup_strings,
								deterministic_antecedent, is_pronoun, is_proper, head_word,
								mentions_list.size(), known_ref);
				mentions.put(index, m);
				mentions_list.add(index);
			}
		}
		return mentions;
	}

	/**
	 * Returns discourse features for the given antecedent and referring mention pair
	 * 
	 * @return the features, or <code>null</code> if the pair is skipped
	 */
	private static Collection<BinaryFeature> getDiscourseFeatures(Document document,
			Pair<Integer, Integer> ante_index, Pair<Integer, Integer> ref_index,
			Dictionary main_dict, Dictionary discourse_dict, Map<String, Integer> lookup_strings) {
		// A null return means the pair is skipped. A non-null collection means it is kept, even
		// for the pair of a mention with itself.
		Collection<BinaryFeature> features = new ArrayList<BinaryFeature>();
		// Get sentence and head terminal nodes
		int ante_sent_index = ante_index.getLeft() - 1;
		// Keys hold one-based sentence numbers, so one is subtracted before calling getSentence.
		int ref_sent_index = ref_index.getLeft() - 1;
		Sentence ante_sent = document.getSentence(ante_sent_index);
		Sentence ref_sent = document.getSentence(ref_sent_index);
		TerminalNode ant = ante_sent.getTerminalNode(ante_index.getRight());
		TerminalNode ref = ref_sent.getTerminalNode(ref_index.getRight());
		// The head tokens are mapped back to the noun phrases they head, so the checks below work
		// on whole phrases.
		Node antecedent = ante_sent.getNpHeadedBy(ant);
		Node referent = ref_sent.getNpHeadedBy(ref);

		// If the antecedent NP is in ref's parse tree somewhere above ref, skip it.
		Node parent = referent.getParent();
		// When the referent has a deterministic antecedent, an enclosing antecedent phrase is not
		// skipped.
		boolean has_appositive = (referent.getDeterministicAntecedent() != -1);
		// Walks from the referent's parent up to the root. The referent itself is never compared,
		// so a pair of a mention with itself is not rejected here.
		while (parent != null) {
			if (antecedent == parent && !has_appositive) {
				return null;
			}
			parent = parent.getParent();
		}

		// Pronominal antecedent, skip it
		if (antecedent.headIsPronoun()) {
			// Any candidate with a pronoun head gives no features.
			return null;
		}

		// Features for when NPs are equal
		if (antecedent.equals(referent)) {
			// When both sides are the same phrase, each feature name gets a prefix from the head
			// type, so proper, common and pronoun heads use separate features.
			String prefix;
			if (referent.headIsPronoun()) {
				prefix = "pronoun-";
			} else if (referent.headIsProper()) {
				prefix = "proper-";
				// Add num-words feature
				String expanded_proper_head =
						main_dict.getString(lookup_strings.get("expanded proper head"));
				// Counts the space-separated words in the expanded proper head. For example, a
				// three-word head gives the feature "proper-num-words-three".
				int num_words = expanded_proper_head.split(" ").length;
				String words = "";
				if (num_words == 1) {
					words = "one";
				} else if (num_words == 2) {
					words = "two";
				} else if (num_words == 3) {
					words = "three";
				} else if (num_words > 3) {
					words = "more-than-three";
				} else {
					words = "error?";
				}
				BinaryFeature f =
						new BinaryFeature(discourse_dict.getIndex(prefix + "num-words-" + words));
				features.add(f);
			} else {
				prefix = "noun-";
			}
			// Dictionary getIndex turns each feature name into the integer type stored in the
			// BinaryFeature.
			BinaryFeature f =
					new BinaryFeature(discourse_dict.getIndex(prefix + "definiteness-"
							+ referent.getDefiniteness()));
			features.add(f);
			f = new BinaryFeature(discourse_dict.getIndex(prefix + referent.getCfgRule()));
			features.add(f);
			f = new BinaryFeature(discourse_dict.getIndex(prefix + referent.getSyntacticRole()));
			features.add(f);
			f = new BinaryFeature(discourse_dict.getIndex(prefix + "bias"));
			features.add(f);
			return features;

			// Features for when nodes aren't equal
		} else {
			// Sentence distance features
			int sentence_dist = ref_index.getRight() - ante_index.getRight();
			// This is a token distance. It is the difference in head tokens plus the lengths of
			// each sentence from the antecedent's sentence up to, but not including, the
			// referent's. For example, with the antecedent at token 5 of a 20-token sentence and
			// the referent at token 3 of the next sentence, 3 - 5 + 20 = 18.
			for (int current_sentence = ante_sent_index; 
					current_sentence != ref_sent_index; current_sentence++) {
				sentence_dist += document.getSentence(current_sentence).length();
			}
			String s_dist;
			// Distances are bucketed, so 18 becomes "10-20". Any distance of 5 or less, including
			// zero, falls into "1-5".
			if (sentence_dist > 100) {
				s_dist = "gt-100";
			} else if (sentence_dist > 80) {
				s_dist = "80-100";
			} else if (sentence_dist > 60) {
				s_dist = "60-80";
			} else if (sentence_dist > 40) {
				s_dist = "40-60";
			} else if (sentence_dist > 20) {
				s_dist = "20-40";
			} else if (sentence_dist > 10) {
				s_dist = "10-20";
			} else if (sentence_dist > 5) {
				s_dist = "5-10";
			} else {
				s_dist = "1-5";
			}
			BinaryFeature f =
					new BinaryFeature(discourse_dict.getIndex("sentence-distance-" + s_dist));
			features.add(f);

			// Parse tree distance features (only for same sentence)
			if (ante_sent_index == ref_sent_index) {
				// Tree distance is only defined within one sentence. Pairs across sentences get
				// the "inf" feature instead.
				int tree_dist = document.getSentence(ref_sent_index)
						.getTreeDistance(ante_index.getRight(), ref_index.getRight());
				String t_dist;
				if (tree_dist > 20) {
					t_dist = "gt-20";
				} else if (tree_dist > 15) {
					t_dist = "15-20";
				} else if (tree_dist > 10) {
					t_dist = "10-15";
				} else if (tree_dist > 8) {
					t_dist = "8-10";
				} else if (tree_dist > 6) {
					t_dist = "6-8";
				} else {
					// Distances of 6 or less keep their exact value, so a distance of 4 gives
					// "tree-distance-4".
					t_dist = Integer.toString(tree_dist);
				}
				f = new BinaryFeature(discourse_dict.getIndex("tree-distance-" + t_dist));
				features.add(f);
			} else {
				f = new BinaryFeature(discourse_dict.getIndex("tree-distance-inf"));
				features.add(f);
			}

			// Role pair features
			String ante_role = antecedent.getSyntacticRole();
			String ref_role = referent.getSyntacticRole();
			// The role pair is split further by sentence gap: same sentence, the very next
			// sentence, or more than one sentence apart.
			String role_combo_feature = "ante-role-" + ante_role + "-ref-role-" + ref_role;
			if (ante_sent_index == ref_sent_index) {
				role_combo_feature += "-same-sentence";
			} else if (ante_sent_index == ref_sent_index - 1) {
				role_combo_feature += "-next-sentence";
			} else {
				role_combo_feature += "-more-than-one-sentence";
			}
			f = new BinaryFeature(discourse_dict.getIndex(role_combo_feature));
			features.add(f);

			// Type feature
			String ante_type = antecedent.getNominalType();
			String ref_type = referent.getNominalType();
			// The pair of nominal types gives one feature, such as "ante-type-X-ref-type-Y".
			f =
					new BinaryFeature(discourse_dict.getIndex("ante-type-" + ante_type
							+ "-ref-type-" + ref_type));
			features.add(f);

			return features;
		}
	}

	/**
	 * For testing
	 */
	public static void main(String[] args) throws IOException {
		String test = "/home/user1/data/corpus_a/merged_stanford/yn_08Oct08_file_0.stanford";
		FileInputStream stream = new FileInputStream(new File(test));
		StanfordDocumentFactory f = new StanfordDocumentFactory();
		Document d;
		try {
			d = f.createDocument(stream, test);
		} finally {
			stream.close();
		}
		// One dictionary serves as both the main and the discourse dictionary, so their indices
		// share one space both here and in the written file.
		Dictionary dict = new Dictionary();
		// The antecedent window is set to 20 earlier mentions.
		MentionSet doc =
				convert(d, dict, dict, new WikipediaEntityFactory(new HashMap<>()),
						new NodeFeatureExtractor(), 20);
		File outfile = new File("/home/user1/data/corpus_a/mention/test.stanford");
		doc.writeToFile(outfile, dict, dict);
	}
}
