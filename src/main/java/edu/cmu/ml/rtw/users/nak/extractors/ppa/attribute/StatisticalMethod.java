/*
 * Decides whether a prepositional phrase attaches to the noun or to the verb before it, by
 * counting matching tuples in MongoDB collections, and evaluates that decision on several test
 * files. The constructor loads a Stanford parser (used by getHeadWord to reduce noun phrases to
 * head words) and a set of type names used to filter entity types. The evaluation methods read one
 * instance per line, reduce or filter its words, and pass them to getNVscores, which asks
 * retrieveTrainingFrequency for counts. Every database helper clears and refills a query object
 * owned by the caller, so that object holds only the latest query. The remaining methods prepare
 * per-preposition training files and print diagnostics.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.CastingGenerics;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.users.nak.util.PredicateRelatedness;
import edu.cmu.ml.rtw.users.nak.util.TreePath;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.EnglishGrammaticalStructureFactory;
import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import scala.actors.threadpool.Arrays;

public class StatisticalMethod {
	/**
	 * Stanford PCFG parser used only by getHeadWord and test to build parse trees for noun
	 * phrases.
	 */
	private LexicalizedParser lp;
	private GrammaticalStructureFactory gsf;
	/**
	 * A word's type set is used in the type-based scoring only when it holds fewer than this many
	 * types. A set of 90 or more is treated as too diverse and skipped.
	 */
	private int maxTypes = 90;
	/**
	 * Type names read from a file by the constructor. They are passed to getTypesFiltered so that
	 * only these types are returned for a word.
	 */
	private HashSet<String> typesOfInterest;
	private final int topKVerbs = 3;
	/**
	 * getNVscores divides the noun-attachment score by this value after applying the preposition
	 * prior. This means noun attachment needs roughly ten times the verb evidence to win.
	 */
	private final double nounExtractionBiasOffSetdivisor = 10.0;

	/**
	 * Loads the parser model as a classpath resource, then fills typesOfInterest. The file-reading
	 * step must finish before any method that calls getTypesFiltered runs.
	 */
	public StatisticalMethod() {
		this.lp = LexicalizedParser
				.loadModel("edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz", new String[0]);
		this.gsf = new EnglishGrammaticalStructureFactory();

		this.typesOfInterest = new HashSet<String>();
		String interestingclassesPath = "/home/user/PPA/data/interesting_yagoclasses";
		List<String> types = FileUtility.readFileIntoList(interestingclassesPath);
		for (String line : types) {
			// A line may hold several tab-separated type names, and each one is added. Because the
			// container is a set, a type listed twice is stored once.
			String[] parts = line.split("\t");
			for (String type : parts) {
				this.typesOfInterest.add(type);
			}
		}
	}

	/* Drops the leading lowercase character of words whose second character is uppercase */
	public String getCleanedWikiPediaNP(String noun) {
		String[] words = noun.split(" ");
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			// Only the first character is dropped, and only for a lowercase-then-uppercase pair.
			// For example, "aNew York" becomes "New York", while "a" and "ab" are kept because
			// they are too short or have a lowercase second letter.
			if (word.length() > 1 && Character.isLowerCase(word.charAt(0))
					&& Character.isUpperCase(word.charAt(1))) {
				sb.append(word.substring(1) + " ");
			} else {
				sb.append(word + " ");
			}
		}
		// Every word is appended with a trailing space, so trim removes the last one.
		return sb.toString().trim();
	}

	/**
	 * Returns false as soon as any space-separated word starts with a lowercase letter. Words
	 * starting with a digit or punctuation do not count, so "2010 Games" returns true. An empty
	 * string, or two spaces in a row, produces an empty word, and charAt(0) then throws
	 * StringIndexOutOfBoundsException.
	 */
	public boolean isUpperCase(String noun) {
		String[] words = noun.split(" ");
		for (String word : words) {
			if (Character.isLowerCase(word.charAt(0))) {
				return false;
			}
		}
		return true;
	}

	/* Returns null if word cannot be processed */
	public String getHeadWord(String word) {
		// A phrase whose first and last words both start with an uppercase letter is returned
		// whole as a proper noun, for example "New York City". An empty or all-blank input throws,
		// because words[0] has no first character.
		word = word.trim();
		String[] words = word.split(" ");
		// Check if it is a proper noun
		if (Character.isUpperCase(words[0].charAt(0))
				&& Character.isUpperCase(words[words.length - 1].charAt(0))) {
			return (word);
		} else { // Preprocess normal words
			// Every "%" is replaced by a space, not just the leading one. If nothing remains,
			// there is no head word to return.
			if (word.trim().startsWith("%")) {
				word = word.replaceAll("%", " ").trim();
				if (word.length() == 0) {
					return (null);
				}
			}
			// Phrases containing "http" or "/" are rejected before parsing, so URL-like text never
			// reaches the parser.
			if (word.indexOf("http") >= 0) {
				return (null);
			}
			if (word.indexOf("/") >= 0) {
				return (null);
			}
			// The phrase is parsed, converted to typed dependencies, and searched for its head.
			// Only a single head is accepted; zero or several heads give null.
			Tree parse = this.lp.parse(word);
			GrammaticalStructure gs = this.gsf.newGrammaticalStructure(parse);
			List<String> heads = TreePath.findHeadWord(gs, word);
			/* If there are more than one heads it may be selecting a wrong head */
			if (heads.size() != 1) {
				return (null);
			}
			return (heads.get(0));

		}
	}

	/**
	 * Same filtering as getHeadWord, but it takes the last word as the head and skips the parser.
	 * For example, "the big dog" gives "dog", while "New York City" is returned whole.
	 */
	public String getHeadWordShallow(String word) {
		word = word.trim();
		String[] words = word.split(" ");
		// Check if it is a proper noun
		if (Character.isUpperCase(words[0].charAt(0))
				&& Character.isUpperCase(words[words.length - 1].charAt(0))) {
			return (word);
		} else { // Preprocess normal words
			if (word.trim().startsWith("%")) {
				word = word.replaceAll("%", " ").trim();
				if (word.length() == 0) {
					return (null);
				}
				// The words are split again after the "%" removal, so the returned last word comes
				// from the cleaned text rather than the original.
				words = word.split(" ");
			}
			if (word.indexOf("http") >= 0) {
				return (null);
			}
			if (word.indexOf("/") >= 0) {
				return (null);
			}
			return (words[words.length - 1]);
		}
	}

	/**
	 * Reads lines of attachSite, word, preposition, noun and frequency, and writes the same fields
	 * with the words reduced to head words. The output file name is the input name plus
	 * "_headwords_only".
	 */
	public void convertTrainingDataToHeadWords() throws NumberFormatException, IOException {
		String training_data_file = "/home/user/PPA/data/ppa_training_data";
		// The writer is opened before the try block, so it always exists when the finally block
		// closes it, even if opening the reader fails.
		PrintWriter out = new PrintWriter(training_data_file + "_headwords_only");
		BufferedReader bf = null;
		try {
		bf = new BufferedReader(new FileReader(new File(training_data_file)));
		String instance = null;
		while ((instance = bf.readLine()) != null) {
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			int freq = Integer.parseInt(parts[i++]);
			// The second field is treated as a noun and head-worded only for noun ("N")
			// attachments. For verb attachments it is a verb and is copied unchanged.
			if (attachSite.equals("N")) {
				verb_or_noun = getCleanedWikiPediaNP(verb_or_noun);
				String N1 = getHeadWord(verb_or_noun);
				verb_or_noun = N1;
			}
			noun = getCleanedWikiPediaNP(noun);
			String N2 = getHeadWord(noun);
			noun = N2;
			// A line is silently dropped when either head word is null or empty. A malformed
			// frequency throws NumberFormatException, which ends the whole run.
			if (verb_or_noun == null || noun == null || verb_or_noun.length() == 0 || noun.length() == 0)
				continue;
			out.println(attachSite + "\t" + verb_or_noun + "\t" + prep + "\t" + noun + "\t" + freq);
		}
		} finally {
			out.close();
			if (bf != null) {
				bf.close();
			}
		}
	}

	/**
	 * Converts a single line the same way as the file version. It returns null where the file
	 * version would skip the line.
	 */
	public String convertTrainingDataToHeadWords(String instance) throws NumberFormatException,
			IOException {
		String[] parts = instance.split("\t");
		int i = 0;
		String attachSite = parts[i++];
		String verb_or_noun = parts[i++];
		String prep = parts[i++];
		String noun = parts[i++];
		int freq = Integer.parseInt(parts[i++]);
		if (attachSite.equals("N")) {
			verb_or_noun = getCleanedWikiPediaNP(verb_or_noun);
			String N1 = getHeadWord(verb_or_noun);
			verb_or_noun = N1;
		}
		noun = getCleanedWikiPediaNP(noun);
		String N2 = getHeadWord(noun);
		noun = N2;
		if (verb_or_noun == null || noun == null || verb_or_noun.length() == 0 || noun.length() == 0)
			return null;
		return attachSite + "\t" + verb_or_noun + "\t" + prep + "\t" + noun + "\t" + freq;
	}

	/**
	 * Prints each test instance whose verb and preposition pair never occurs in the training data.
	 */
	public void inspectTrianingData() {
		String instances_data_file = "/home/user/PPA/data/ppa_instances";
		String training_data_file = "/home/user/PPA/data/ppa_training_data";
		HashSet<String> verbsPrepInTraining = new HashSet<String>();
		System.out.println("reading trianing and testing  file ...");
		List<String> training_instances = FileUtility.readFileIntoList(training_data_file);
		List<String> test_instances = FileUtility.readFileIntoList(instances_data_file);
		// Training lines carry five fields. Because noun-attachment rows put the noun in the
		// second field, the collected pairs mix verbs and nouns.
		for (String instance : training_instances) {
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			int freq = Integer.parseInt(parts[i++]);
			verbsPrepInTraining.add(verb_or_noun + "\t" + prep);

		}
		System.out.println("DONE reading files!");
		for (String instance : test_instances) {
			String[] parts = instance.split("\t");
			int i = 0;
			String N0 = parts[i++];
			String V = parts[i++];
			String N1 = parts[i++];
			String P = parts[i++];
			String N2 = parts[i++];
			int freq = Integer.parseInt(parts[i++]);
			// Test lines carry six fields (N0, V, N1, P, N2, frequency), and only the V and P pair
			// is checked against the set.
			if (!verbsPrepInTraining.contains(V + "\t" + P)) {
				System.out.println(instance);
			}
		}
	}

	/**
	 * Collects the keys of the correlation map returned for the relation. The set removes
	 * duplicates, and each key is printed next to the final set size.
	 */
	public HashSet<String> getRelatedPhrases(String relation) throws IOException {
		HashSet<String> relatedPhrases = new HashSet<String>();
		relatedPhrases.addAll(PredicateRelatedness.getCorrelations(relation).keySet());
		for (String s : relatedPhrases) {
			System.out.println(relatedPhrases.size() + " --- related p: " + s);
		}
		return relatedPhrases;
	}

	/**
	 * Builds a queue of Hit objects from the verb-similarity collection, one per document whose V1
	 * equals the verb, scored by its stored jaccard value. The queue order follows Hit's own
	 * comparison. Each call opens and closes its own connection.
	 */
	public PriorityQueue<Hit> getVerbsOFSimilarUsage(String verb) {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_verb_similarity");
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
		BasicDBObject query = new BasicDBObject();
		query.put("V1", verb);
		DBCursor cur = coll.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			String V2 = resultObject.get("V2").toString();
			String jaccard = resultObject.get("jaccard").toString();
			pq.add(new Hit(V2, Double.parseDouble(jaccard)));
		}
		dbAccess.close();
		return (pq);
	}

	/*
	 * Retrieves the training data frequency given the query terms by intersecting the
	 * instances in the training data
	 */
	public int retrieveTrainingFrequency(List<String> queryTerms, DBCollection coll,
			BasicDBObject query) {
		int result = 0;
		// The shared query is cleared first, so earlier criteria from the caller never leak into
		// this lookup.
		query.clear();
		for (String queryPair : queryTerms) {
			String[] parts = queryPair.split("\t");
			// Each term has the form "field<TAB>value" and becomes an exact-match condition, and
			// all conditions must hold together. If a field is repeated, the later value replaces
			// the earlier one.
			query.put(parts[0], parts[1]);
		}
		DBCursor cur = coll.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			// Adds up the F counts of every matching document. No match gives 0, and a non-numeric
			// F throws NumberFormatException.
			int freq = Integer.parseInt(resultObject.get("F").toString());
			result += freq;
		}
		return (result);
	}

	/**
	 * Scores each instance of a six-field test file twice. First on the cleaned head words, then
	 * with N1, N2 or both replaced by their filtered types read from a second collection. It
	 * prints each verdict but has no gold answer to compare against.
	 */
	public void statisticalModel_WikiTestData() throws NumberFormatException, IOException {
		// Read the training data
		String testinstances_data_file = "/home/user/PPA/data/ppa_instances";
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki");
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki_types");
		BasicDBObject query = new BasicDBObject();

		// Memoizes getTypesFiltered per head word, so each distinct word is looked up in the
		// database only once per run.
		HashMap<String, HashSet<String>> cacheTypes = new HashMap<String, HashSet<String>>();
		HashSet<String> n1Types = new HashSet<String>();
		HashSet<String> n2Types = new HashSet<String>();

		// Read the test instances
		BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
		String instance = null;
		double totalCorrect = 0;
		double totalCorrectFromTypesOnly = 0;
		double total = 0;
		while ((instance = bf.readLine()) != null)
		{
			try {
				String[] parts = instance.split("\t");
				int i = 0;
				String N0 = parts[i++];
				String V = parts[i++];
				String N1 = parts[i++];
				String P = parts[i++];
				String N2 = parts[i++];
				int frew = Integer.parseInt(parts[i++]);

				// Wikipedia-style cleaning runs before head finding, so a prefix such as the
				// leading "a" in "aNew York" does not break the uppercase proper-noun test.
				N1 = getCleanedWikiPediaNP(N1);
				N2 = getCleanedWikiPediaNP(N2);
				N1 = getHeadWord(N1);
				N2 = getHeadWord(N2);
				// An instance whose N1 or N2 has no usable head word is skipped and not counted in
				// total.
				if (N1 == null | N2 == null) {
					continue;
				}

				System.out.println(N0 + "\t" + V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + frew);
				// Word-level scores come from the plain training collection. The list always holds
				// the noun score at index 0 and the verb score at index 1.
				List<Double> scores = getNVscores(V, N1, P, N2, coll, query);
				double Nscore = scores.get(0);
				double Vscore = scores.get(1);

				n1Types.clear();
				n2Types.clear();
				if (cacheTypes.get(N1) == null) {
					cacheTypes.put(N1, dbAccess.getTypesFiltered(N1, typesOfInterest));
				}
				if (cacheTypes.get(N2) == null) {
					cacheTypes.put(N2, dbAccess.getTypesFiltered(N2, typesOfInterest));
				}
				n1Types = cacheTypes.get(N1);
				n2Types = cacheTypes.get(N2);

				double t1t2Nscore = 0;
				double t1t2Vscore = 0;
				double t1Nscore = 0;
				double t1Vscore = 0;
				double t2Nscore = 0;
				double t2Vscore = 0;
				System.out.println("\t" + N0 + "\t" + V + "\t" + N1 + "\t" + P + "\t" + N2);

				// The pairwise type scoring runs only when both type sets are non-empty and each
				// has fewer than maxTypes entries. Otherwise the pair scores stay 0.
				if (n1Types.size() > 0 && n2Types.size() > 0 && n2Types.size() < maxTypes // Exclude too
																																	// diverse concepts
						&& n1Types.size() < maxTypes) {
					PriorityQueue<Hit> topKNscores = new PriorityQueue<Hit>();
					PriorityQueue<Hit> topKVscores = new PriorityQueue<Hit>();
					// for all combinations of type1 type2
					for (String t1 : n1Types) {
						for (String t2 : n2Types) {
							// Each type combination gets its own database counts. With 10 types
							// for N1 and 20 for N2, that is 200 calls to getNVscores, each making
							// six count queries.
							scores = getNVscores(V, t1, P, t2, coll_types, query);
							t1t2Nscore = scores.get(0);
							t1t2Vscore = scores.get(1);
							topKNscores.add(new Hit(t1 + "|" + t2, t1t2Nscore));
							topKVscores.add(new Hit(t1 + "|" + t2, t1t2Vscore));
						}
					}
					// The head of each queue, as ordered by Hit, becomes the pair-level score. The
					// noun and verb heads are taken from separate queues, so they can come from
					// different type pairs.
					Hit hit = topKNscores.remove();
					t1t2Nscore = hit.similarity;
					hit = topKVscores.remove();
					t1t2Vscore = hit.similarity;
				}
				// with every instance, without type2
				if (n1Types.size() > 0 && n1Types.size() < maxTypes) // Exclude too diverse concepts
				{
					PriorityQueue<Hit> topKNscores = new PriorityQueue<Hit>();
					PriorityQueue<Hit> topKVscores = new PriorityQueue<Hit>();
					// for all type 1
					for (String t1 : n1Types) {
						// Here only N1 is replaced by its types, while N2 stays the head word,
						// again against the types collection.
						scores = getNVscores(V, t1, P, N2, coll_types, query);
						t1Nscore = scores.get(0);
						t1Vscore = scores.get(1);
						topKNscores.add(new Hit(t1 + "|" + N2, t1Nscore));
						topKVscores.add(new Hit(t1 + "|" + N2, t1Vscore));
					}
					Hit hit = topKNscores.remove();
					t1Nscore = hit.similarity;
					hit = topKVscores.remove();
					t1Vscore = hit.similarity;
				}
				// with every instance, withou type1
				if (n2Types.size() > 0 && n2Types.size() < maxTypes) // Exclude too diverse concepts
				{
					PriorityQueue<Hit> topKNscores = new PriorityQueue<Hit>();
					PriorityQueue<Hit> topKVscores = new PriorityQueue<Hit>();
					// for all type 2
					for (String t2 : n2Types) {
						// Here only N2 is replaced by its types, while N1 stays the head word.
						scores = getNVscores(V, N1, P, t2, coll_types, query);
						t2Nscore = scores.get(0);
						t2Vscore = scores.get(1);
						topKNscores.add(new Hit(N1 + "|" + t2, t2Nscore));
						topKVscores.add(new Hit(N1 + "|" + t2, t2Vscore));
					}
					Hit hit = topKNscores.remove();
					t2Nscore = hit.similarity;
					hit = topKVscores.remove();
					t2Vscore = hit.similarity;
				}

				// A tie resolves to "V", because noun attachment needs a strictly greater score.
				String attachment = Nscore > Vscore ? "N" : "V";
				total++;

				if (Nscore != Vscore) {
					System.out.println("\t\t" + attachment + "\tV: " + Vscore + "\tN:" + Nscore);
				} else {
					totalCorrect++;
				}
				// A type-level verdict is printed only when its two scores differ. When a gate was
				// not passed, both scores stay 0 and nothing is printed.
				if (t1t2Nscore != t1t2Vscore) {
					attachment = t1t2Nscore > t1t2Vscore ? "N" : "V";
					System.out.println("\t\t" + attachment + " t1t2: \tV: " + t1t2Vscore + "\tN:"
							+ t1t2Nscore);
				}

				if (t1Nscore != t1Vscore) {
					attachment = t1Nscore > t1Vscore ? "N" : "V";
					System.out.println("\t\t" + attachment + " t1N2: \tV: " + t1Vscore + "\tN:"
							+ t1Nscore);
				}
				if (t2Nscore != t2Vscore) {
					attachment = t2Nscore > t2Vscore ? "N" : "V";
					System.out.println("\t\t" + attachment + " N1t2: \tV: " + t2Vscore + "\tN:"
							+ t2Nscore);
				}

			} catch (Exception e) {
				// Any failure inside one instance, such as a short line or a database error, is
				// printed with the line, and the loop moves on to the next line.
				e.printStackTrace();
				System.err.println(" Instance " + instance);

			}
		}
		// The fraction is NaN when no instance reached total++.
		System.out.println("Correct: " + totalCorrect + " Total: " + total + " frac: " + totalCorrect
				/ total + "\t From types only: " + totalCorrectFromTypesOnly);
		bf.close();
		dbAccess.close();

	}

	/**
	 * Returns the noun score, then the verb score, each the sum of ln(1 + triple count) and ln(1 +
	 * pair count / (1 + single count)). For example, a verb count of 19 gives ln 20 ≈ 3.00, and a
	 * V+P count of 4 with a V count of 9 gives ln 1.4 ≈ 0.34, so the verb score is about 3.34
	 * before the prior. The same noun counts give about 0.334 after the division by 10 and before
	 * the prior. When all counts are zero, both scores are 0.
	 */
	private List<Double> getNVscores(String V, String N1, String P, String N2, DBCollection coll,
			BasicDBObject query) {
		List<Double> result = new ArrayList<Double>();
		// Calculating scores for the given instance SR
		List<String> queryTerms = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "VN\t" + V, "P\t" + P, "N2\t" + N2 }));
		// The field "VN" holds either the verb or the first noun, so the same field is queried
		// with V for verb evidence and with N1 for noun evidence.
		double VcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);
		queryTerms = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "VN\t" + N1, "P\t" + P, "N2\t" + N2 }));
		double NcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);
		double Nscore = Math.log(1.0 + NcountTriplePrior);
		double Vscore = Math.log(1.0 + VcountTriplePrior);

		// Add the back off scores
		queryTerms = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "VN\t" + V, "P\t" + P }));
		// The back-off terms compare how often the word appears with this preposition against how
		// often it appears at all. Adding 1 to the denominator keeps the ratio finite when the
		// word is absent.
		double V_VP = retrieveTrainingFrequency(queryTerms, coll, query);
		queryTerms = CastingGenerics.castList(String.class, Arrays.asList(new String[] { "VN\t" + V }));
		double V_V = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "VN\t" + N1, "P\t" + P }));
		double N1_N1P = retrieveTrainingFrequency(queryTerms, coll, query);
		queryTerms = CastingGenerics.castList(String.class, Arrays.asList(new String[] { "VN\t" + N1 }));
		double N1_N1 = retrieveTrainingFrequency(queryTerms, coll, query);

		double B = Math.log(1 + N1_N1P / (1 + N1_N1));
		double C = Math.log(1 + V_VP / (1 + V_V));
		Nscore = B + Nscore;
		Vscore = C + Vscore;
		// Get a prior from attachment site preference from individul preposition
		Nscore *= Preposition.getPronounAttachmentPrior(P, "N");
		// Both scores are scaled by the preposition's prior for their attachment site, and only
		// then is the noun score divided. The order does not change the result, because both steps
		// are multiplications.
		Vscore *= Preposition.getPronounAttachmentPrior(P, "V");
		Nscore /= nounExtractionBiasOffSetdivisor;

		StringBuilder sb = new StringBuilder();
		sb.append("\t\tVcountTriplePrior: " + VcountTriplePrior + "\t" + V + "\t" + P + "\t" + N2);
		sb.append("\n\t\tNcountTriplePrior: " + NcountTriplePrior + "\t" + N1 + "\t" + P + "\t" + N2);
		sb.append("\n\t\tV_VP: " + V_VP + "\tV_V: " + V_V + "\tfr: " + V_VP / (1 + V_V));
		sb.append("\n\t\tN1_N1P: " + N1_N1P + "\tN1_N1: " + N1_N1 + "\tfr: " + N1_N1P / (1 + N1_N1));
		System.out.println(sb.toString());
		// The noun score is added first; callers read index 0 as the noun score and index 1 as the
		// verb score.
		result.add(Nscore);
		result.add(Vscore);
		return (result);
	}

	/**
	 * Uses only the two triple counts, with no back-off, prior or noun divisor. It prints the
	 * counts only when at least one is positive.
	 */
	private List<Double> getNVscoresTypes(String V, String N1, String P, String N2,
			DBCollection coll, BasicDBObject query) {
		List<Double> result = new ArrayList<Double>();
		// Calculating scores for the given instance SR
		List<String> queryTerms = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "VN\t" + V, "P\t" + P, "N2\t" + N2 }));
		double VcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);
		queryTerms = CastingGenerics.castList(String.class,
				Arrays.asList(new String[] { "VN\t" + N1, "P\t" + P, "N2\t" + N2 }));
		double NcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);
		double Nscore = Math.log(1.0 + NcountTriplePrior);
		double Vscore = Math.log(1.0 + VcountTriplePrior);
		if (VcountTriplePrior > 0 || NcountTriplePrior > 0) {
			System.out.println("\t\t\t" + V + "\t" + N1 + "\t" + P + "\t" + N2);
			StringBuilder sb = new StringBuilder();
			sb.append("\t\t\t\t-VcountTriplePrior: " + VcountTriplePrior + "\t" + V + "\t" + P + "\t"
					+ N2);
			sb.append("\n\t\t\t\t-NcountTriplePrior: " + NcountTriplePrior + "\t" + N1 + "\t" + P
					+ "\t" + N2);
			System.out.println(sb.toString());
		}
		result.add(Nscore);
		result.add(Vscore);
		return (result);
	}

	/**
	 * Evaluates against a gold file whose lines hold sense, answer, N0, V, N1, P and N2, reporting
	 * overall and per-preposition accuracy. Only the word-level scores are used here.
	 */
	public void statisticalModel_NYCTestData() throws NumberFormatException, IOException {
		// Read the training data
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki");
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki_types");
		BasicDBObject query = new BasicDBObject();

		HashMap<String, HashSet<String>> cacheTypes = new HashMap<String, HashSet<String>>();
		HashSet<String> n1Types = new HashSet<String>();
		HashSet<String> n2Types = new HashSet<String>();

		// Read the test instances
		String testinstances_data_file = "/home/user/PPA/data/gold_NYC.tsv";
		BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
		String instance = null;
		double totalCorrect = 0;
		double totalCorrectFromTypesOnly = 0;
		double totalCorrectFromSimMajority = 0;
		double total = 0;
		int lineid = 0;
		int notFound = 0;
		HashMap<String, Integer> prepositionCounts = new HashMap<String, Integer>();
		HashMap<String, Integer> prepositionCorrectCounts = new HashMap<String, Integer>();
		while ((instance = bf.readLine()) != null)
		{
			try {
				String[] parts = instance.split("\t");
				// The answer is read from the second field and compared directly with the "N" or
				// "V" string produced below.
				int i = 1; // We do not care about the sense which is the first
														// field
				String ans = parts[i++];
				String N0 = parts[i++];
				String V = parts[i++];
				String N1 = parts[i++];
				String P = parts[i++];
				String N2 = parts[i++];

				System.out.println(lineid++ + "]. " + N0 + "\t" + V + "\t" + N1 + "\t" + P + "\t" + N2);
				// Unlike the Wikipedia test, no getCleanedWikiPediaNP step runs here, so the raw
				// phrases go straight to head finding.
				N1 = getHeadWord(N1);
				N2 = getHeadWord(N2);
				if (N1 == null | N2 == null) {
					continue;
				}
				List<Double> scores = getNVscores(V, N1, P, N2, coll, query);
				double Nscore = scores.get(0);
				double Vscore = scores.get(1);

				n1Types.clear();
				n2Types.clear();

				// Counts each scored preposition. An instance that throws before this point is not
				// counted.
				if (prepositionCounts.get(P) == null) {
					prepositionCounts.put(P, 0);
				}
				prepositionCounts.put(P, prepositionCounts.get(P) + 1);

				String attachment = Nscore > Vscore ? "N" : "V";
				// A tie is never counted as correct, even though it resolves to "V", so an
				// unresolved instance always lowers accuracy.
				if (attachment.equals(ans) && Nscore != Vscore) {
					totalCorrect++;
					if (prepositionCorrectCounts.get(P) == null) {
						prepositionCorrectCounts.put(P, 0);
					}
					prepositionCorrectCounts.put(P, prepositionCorrectCounts.get(P) + 1);
				}

				// Ties print "??" in place of a verdict.
				if (Nscore != Vscore) {
					System.out.println("\t\t" + ans + "\t" + attachment + "\tV: " + Vscore + "\tN:"
							+ Nscore);
				} else {
					System.out.println("\t\t" + ans + "\t??" + "\tV: " + Vscore + "\tN:" + Nscore);
				}
				total++;

			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(" Instance " + instance);

			}
			// The running accuracy is printed after every line, including lines that threw. It
			// reads NaN until the first instance counts.
			System.out.println("\n\t\t\tCRT: " + totalCorrect / total + "| " + totalCorrect
					+ " Total: " + total);
		}

		// Only prepositions with at least one correct answer appear in this report, because the
		// loop walks the map of correct counts.
		for (String prep : prepositionCorrectCounts.keySet()) {
			System.out.println(prep + "\t" + prepositionCorrectCounts.get(prep)
					/ (double) prepositionCounts.get(prep) + "\t" + prepositionCounts.get(prep));
		}
		// notFound stays zero in this method, so every denominator here is the plain total.
		System.out.println("Correct: " + totalCorrect + " Total: " + (total - notFound) + " frac: "
				+ totalCorrect / (total - notFound) + "\t From Max Sim: " + totalCorrectFromTypesOnly
				/ (total - notFound) + " Pantel: " + totalCorrectFromSimMajority / (total - notFound));
		bf.close();
		dbAccess.close();

	}

	/**
	 * Evaluates against a space-separated file with an id, V, N1, P, N2 and the answer, after
	 * filtering out some instances. Ties where both scores are exactly zero are counted as not
	 * found.
	 */
	public void statisticalModel_WSJ() throws NumberFormatException, IOException {
		// Read the training data
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki");
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki_types");
		BasicDBObject query = new BasicDBObject();

		HashMap<String, HashSet<String>> cacheTypes = new HashMap<String, HashSet<String>>();
		HashSet<String> n1Types = new HashSet<String>();
		HashSet<String> n2Types = new HashSet<String>();

		// Read the test instances
		String testinstances_data_file = "/home/user/PPA/data/wsj/ppa/test";
		BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
		String instance = null;
		double totalCorrect = 0;
		double totalCorrectFromTypesOnly = 0;
		double totalCorrectFromSimMajority = 0;
		double total = 0;
		int notFound = 0;
		int lineid = 0;
		HashMap<String, Integer> prepositionCounts = new HashMap<String, Integer>();
		HashMap<String, Integer> prepositionCorrectCounts = new HashMap<String, Integer>();
		while ((instance = bf.readLine()) != null)
		{
			System.out.println(lineid++);
			try {
				// The answer is trimmed, but its case is not changed before it is compared with
				// "N" or "V".
				String[] parts = instance.split(" ");
				int i = 1; // Skip the first field
				String V = parts[i++].trim();
				String N1 = parts[i++].trim();
				String P = parts[i++].trim();
				String N2 = parts[i++].trim();
				String ans = parts[i++].trim();
				// Exclude infrequent prepositions
				if (!Preposition.isFrequentPreposition(P) || Preposition.istoBeVerb(V)
						|| (Character.isDigit(N1.charAt(0)) || Character.isDigit(N2.charAt(0)))) {
					continue;
				}
				// "of" is excluded only in this evaluation; process_WSJTrainingData keeps it.
				if (P.equals("of")) // Exclude "of"
					continue;
				System.out.println(V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + ans);

				List<Double> scores = getNVscores(V, N1, P, N2, coll, query);
				double Nscore = scores.get(0);
				double Vscore = scores.get(1);

				n1Types.clear();
				n2Types.clear();

				if (prepositionCounts.get(P) == null) {
					prepositionCounts.put(P, 0);
				}
				prepositionCounts.put(P, prepositionCounts.get(P) + 1);
				String attachment = Nscore > Vscore ? "N" : "V";
				if (attachment.equals(ans) && Nscore != Vscore) {
					totalCorrect++;
					if (prepositionCorrectCounts.get(P) == null) {
						prepositionCorrectCounts.put(P, 0);
					}
					prepositionCorrectCounts.put(P, prepositionCorrectCounts.get(P) + 1);
				}

				if (Nscore != Vscore) {
					System.out.println("\t\t" + ans + "\t" + attachment + "\tV: " + Vscore + "\tN:"
							+ Nscore);
				} else {
					System.out.println("\t\t" + ans + "\t??" + "\tV: " + Vscore + "\tN:" + Nscore);
					// Only an exact zero-zero tie counts as not found. A tie at any other value is
					// still an unresolved instance.
					if (Nscore == 0 && Vscore == 0) {
						notFound++;
					}
				}
				total++;
				System.out.println("\t\t\tCRT: " + totalCorrect / total + "| " + totalCorrect
						+ " Total: " + total + "\tNOT FOUND: " + notFound);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(" Instance " + instance);

			}

		}
		for (String prep : prepositionCorrectCounts.keySet()) {
			System.out.println(prep + "\t" + prepositionCorrectCounts.get(prep)
					/ (double) prepositionCounts.get(prep) + "\t" + prepositionCounts.get(prep));
		}
		// Instances that were not found are removed from the denominator. For example, 60 correct
		// out of 100 with 10 not found gives 60/90 ≈ 0.667.
		System.out.println("Correct: " + totalCorrect + " Total: " + (total - notFound) + " frac: "
				+ totalCorrect / (total - notFound) + "\t From Max Sim: " + totalCorrectFromTypesOnly
				/ (total - notFound) + " Pantel: " + totalCorrectFromSimMajority / (total - notFound));
		bf.close();
		dbAccess.close();

	}

	/**
	 * Parses a fixed phrase and prints the head words found, as a quick check of the head finder.
	 */
	public void test() {
		String word = "man of honor";
		Tree parse = this.lp.parse(word);
		GrammaticalStructure gs = this.gsf.newGrammaticalStructure(parse);
		List<String> heads = TreePath.findHeadWord(gs, word);
		System.out.println(heads);
	}

	/**
	 * Prints every document in the types collection that matches a fixed P, VN and N2, followed by
	 * the sum of their F counts.
	 */
	public void testTrainingData() {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki_types");
		BasicDBObject query = new BasicDBObject();
		query.put("P", "with");
		query.put("VN", "meeting");
		query.put("N2", "person");
		DBCursor cur = coll_types.find(query);
		int total = 0;
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			String VN = resultObject.get("VN").toString();
			String P = resultObject.get("P").toString();
			String N2 = resultObject.get("N2").toString();
			String attachSite = resultObject.get("attachSite").toString();
			int freq = Integer.parseInt(resultObject.get("F").toString());
			total += freq;
			System.out.println(attachSite + "\t" + VN + "\t" + P + "\t" + N2 + "\t" + freq);
		}
		System.out.println("Total " + total);
	}

	/**
	 * Loads the whole type table through cacheTypes and prints the types of one entity. An entity
	 * missing from the returned HashMap gives null, and the for-each loop then throws
	 * NullPointerException.
	 */
	public void tesLoadTypeTable(String entity) {
		MongoDBAccess dbAccess = new MongoDBAccess();
		HashMap<String, HashSet<String>> typesCache = dbAccess.cacheTypes();
		for (String type : typesCache.get(entity)) {
			System.out.println(entity + "is of t: " + type);
		}
	}

	/**
	 * Prints the unfiltered types that getTypes returns for one entity.
	 */
	public void testType(String entity) {
		MongoDBAccess dbAccess = new MongoDBAccess();
		for (String type : dbAccess.getTypes(entity)) {
			System.out.println(entity + "is of t: " + type);
		}
	}

	/**
	 * Runs the Wikipedia scoring path on one built-in instance whose expected answer is "N",
	 * printing more detail than the batch version.
	 */
	public void testInstance() {
		String instance = "acquired\tObama\tfrom\tNew York City";
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki");
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki_types");
		BasicDBObject query = new BasicDBObject();

		HashMap<String, HashSet<String>> cacheTypes = new HashMap<String, HashSet<String>>();
		HashSet<String> n1Types = new HashSet<String>();
		HashSet<String> n2Types = new HashSet<String>();

		double totalCorrect = 0;
		double totalCorrectFromTypesOnly = 0;
		double total = 0;

		String[] parts = instance.split("\t");
		int i = 0;

		// N0 is a fixed placeholder used only in the printed line. The instance string supplies
		// just V, N1, P and N2, without cleaning or head finding.
		String ans = "N";
		String N0 = "X";
		String V = parts[i++];
		String N1 = parts[i++];
		String P = parts[i++];
		String N2 = parts[i++];

		List<Double> scores = getNVscores(V, N1, P, N2, coll, query);
		double Nscore = scores.get(0);
		double Vscore = scores.get(1);
		n1Types.clear();
		n2Types.clear();
		if (cacheTypes.get(N1) == null) {
			cacheTypes.put(N1, dbAccess.getTypesFiltered(N1, typesOfInterest));
		}
		if (cacheTypes.get(N2) == null) {
			cacheTypes.put(N2, dbAccess.getTypesFiltered(N2, typesOfInterest));
		}
		n1Types = cacheTypes.get(N1);
		n2Types = cacheTypes.get(N2);

		double t1t2Nscore = 0;
		double t1t2Vscore = 0;
		double t1Nscore = 0;
		double t1Vscore = 0;
		double t2Nscore = 0;
		double t2Vscore = 0;
		System.out.println(N0 + "\t" + V + "\t" + N1 + "\t" + P + "\t" + N2);
		System.out.println("\tn1Types: " + n1Types.size() + "\tn2Types:" + n2Types.size());

		if (n1Types.size() > 0 && n2Types.size() > 0 && n2Types.size() < maxTypes // Exclude too diverse
																																	// concepts
				&& n1Types.size() < maxTypes) {
			PriorityQueue<Hit> topKNscores = new PriorityQueue<Hit>();
			PriorityQueue<Hit> topKVscores = new PriorityQueue<Hit>();
			// for all combinations of type1 type2
			for (String t1 : n1Types) {
				for (String t2 : n2Types) {
					scores = getNVscores(V, t1, P, t2, coll_types, query);
					t1t2Nscore = scores.get(0);
					t1t2Vscore = scores.get(1);
					topKNscores.add(new Hit(t1 + "|" + t2, t1t2Nscore));
					topKVscores.add(new Hit(t1 + "|" + t2, t1t2Vscore));
				}
			}
			Hit hit = topKNscores.remove();
			t1t2Nscore = hit.similarity;
			hit = topKVscores.remove();
			t1t2Vscore = hit.similarity;
		}

		if (n1Types.size() > 0 && n1Types.size() < maxTypes) // Exclude too diverse concepts
		{
			PriorityQueue<Hit> topKNscores = new PriorityQueue<Hit>();
			PriorityQueue<Hit> topKVscores = new PriorityQueue<Hit>();
			// for all type 1
			for (String t1 : n1Types) {
				scores = getNVscores(V, t1, P, N2, coll_types, query);
				t1Nscore = scores.get(0);
				t1Vscore = scores.get(1);
				topKNscores.add(new Hit(t1 + "|" + N2, t1Nscore));
				topKVscores.add(new Hit(t1 + "|" + N2, t1Vscore));
			}
			Hit hit = topKNscores.remove();
			t1Nscore = hit.similarity;

			// Prints which type produced the head of the noun queue, so the winning type can be
			// inspected.
			System.out.println("t1N2_topKNscores " + hit.seedHit + "\t" + hit.similarity);
			hit = topKVscores.remove();
			t1Vscore = hit.similarity;
		}
		if (n2Types.size() > 0 && n2Types.size() < maxTypes) // Exclude too diverse concepts
		{
			PriorityQueue<Hit> topKNscores = new PriorityQueue<Hit>();
			PriorityQueue<Hit> topKVscores = new PriorityQueue<Hit>();
			// for all type 2
			for (String t2 : n2Types) {
				scores = getNVscores(V, N1, P, t2, coll_types, query);
				t2Nscore = scores.get(0);
				t2Vscore = scores.get(1);
				topKNscores.add(new Hit(N1 + "|" + t2, t2Nscore));
				topKVscores.add(new Hit(N1 + "|" + t2, t2Vscore));
			}
			Hit hit = topKNscores.remove();
			t2Nscore = hit.similarity;
			System.out.println("N1t2_topKNscores " + hit.seedHit + "\t" + hit.similarity);
			// Draining the queue prints every remaining N1 and type pair in the order Hit defines,
			// not just the head.
			while (!topKNscores.isEmpty()) {
				hit = topKNscores.remove();
				System.out.println("N1t2_topKNscores " + hit.seedHit + "\t" + hit.similarity);
			}
			hit = topKVscores.remove();
			t2Vscore = hit.similarity;
			System.out.println("N1t2_topKVscores " + hit.seedHit + "\t" + hit.similarity);
			while (!topKVscores.isEmpty()) {
				hit = topKVscores.remove();
				System.out.println("N1t2_topKVscores " + hit.seedHit + "\t" + hit.similarity);
			}

		}

		// The correctness check follows the same rule as the batch evaluations, so a tie never
		// counts as correct.
		String attachment = Nscore > Vscore ? "N" : "V";
		if (attachment.equals(ans) && Nscore != Vscore) {
			totalCorrect++;
		}
		total++;
		System.out.println("\t\t" + ans + "\t" + attachment + "\tV: " + Vscore + "\tN:" + Nscore);
		boolean correctFoundByTypesOnly = false;
		if (t1t2Nscore != t1t2Vscore) {
			attachment = t1t2Nscore > t1t2Vscore ? "N" : "V";
			System.out.println("\t\t" + ans + "\t" + attachment + " t1t2: \tV: " + t1t2Vscore + "\tN:"
					+ t1t2Nscore);
		}
		if (t1Nscore != t1Vscore) {
			attachment = t1Nscore > t1Vscore ? "N" : "V";
			System.out.println("\t\t" + ans + "\t" + attachment + " t1N2: \tV: " + t1Vscore + "\tN:"
					+ t1Nscore);
		}
		if (t2Nscore != t2Vscore) {
			attachment = t2Nscore > t2Vscore ? "N" : "V";
			System.out.println("\t\t" + ans + "\t" + attachment + " N1t2: \tV: " + t2Vscore + "\tN:"
					+ t2Nscore);
		}
		if (correctFoundByTypesOnly) {
			System.out.println("################## By types ony ###################"
					+ totalCorrectFromTypesOnly);
			totalCorrectFromTypesOnly++;
		}

		dbAccess.close();
	}

	/**
	 * Merges three space-separated files into deduplicated instance files, split by answer, and
	 * prints each preposition's share of each answer label.
	 */
	public void process_WSJTrainingData() throws NumberFormatException, IOException {
		String testinstances_data_files[] = { "/home/user/PPA/data/wsj/ppa/test",
				"/home/user/PPA/data/wsj/ppa/training", "/home/user/PPA/data/wsj/ppa/devset" };
		HashSet<String> instances = new HashSet<String>();
		HashSet<String> instancesNouns = new HashSet<String>();
		HashSet<String> instancesVerbs = new HashSet<String>();
		// <P,<<n|v>, freq>>
		HashMap<String, HashMap<String, Integer>> priorPerPreposition = new HashMap<String, HashMap<String, Integer>>();
		for (String testinstances_data_file : testinstances_data_files) {
			BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
			String instance = null;
			while ((instance = bf.readLine()) != null) {
				// Lowercasing the whole line is what makes the comparison with "v" below match.
				instance = instance.toLowerCase();
				String[] parts = instance.split(" ");
				int i = 1; // We do not care about the sense which is the first field
				String V = parts[i++].trim();
				String N1 = parts[i++].trim();
				String P = parts[i++].trim();
				String N2 = parts[i++].trim();
				String ans = parts[i++].trim(); // verb or noun
				if (!Preposition.isFrequentPreposition(P) || Preposition.istoBeVerb(V)
						|| Character.isDigit(N1.charAt(0)) || Character.isDigit(N2.charAt(0))) {
					continue;
				}
				// Instances are deduplicated through a set, so the same tuple in two files is
				// written once. The output order follows HashSet iteration, not the input order.
				instances.add(V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + ans);
				// Any answer other than "v" lands in the noun file.
				if (ans.equals("v")) {
					instancesVerbs.add(V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + ans);
				} else {
					instancesNouns.add(V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + ans);
				}
				// The two-level map is created lazily, keyed by preposition and then by answer
				// label, with each count starting at 0 on first sight.
				if (priorPerPreposition.get(P) == null) {
					priorPerPreposition.put(P, new HashMap<String, Integer>());
				}
				if (priorPerPreposition.get(P).get(ans) == null) {
					priorPerPreposition.get(P).put(ans, 0);
				}
				priorPerPreposition.get(P).put(ans, priorPerPreposition.get(P).get(ans) + 1);
			}
			bf.close();
		}

		PrintWriter out = new PrintWriter(new File("/home/user/PPA/data/wsj/ppa/allInstances"));
		for (String instance : instances) {
			out.println(instance);
		}
		out.close();
		out = new PrintWriter(new File("/home/user/PPA/data/wsj/ppa/allInstances_nouns"));
		for (String instance : instancesNouns) {
			out.println(instance);
		}
		out.close();
		out = new PrintWriter(new File("/home/user/PPA/data/wsj/ppa/allInstances_verb"));
		for (String instance : instancesVerbs) {
			out.println(instance);
		}
		out.close();

		// Each label's count is divided by the preposition's total. For example, "with" with 300
		// "v" and 100 "n" prints 0.75 and 0.25.
		for (String prep : priorPerPreposition.keySet()) {
			HashMap<String, Integer> perAttachment = priorPerPreposition.get(prep);
			double totalPrep = 0;
			for (String attachment : perAttachment.keySet()) {
				totalPrep += perAttachment.get(attachment);
			}
			for (String attachment : perAttachment.keySet()) {
				System.out.println(prep + "\t" + attachment + "\t" + perAttachment.get(attachment)
						/ totalPrep);
			}
		}
	}

	/**
	 * Prints training rows for one attachment site after the same filters that getAttachmentSite
	 * applies.
	 */
	public void testTrainingDataNAttachmentSite(boolean nounAttach) {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki");
		BasicDBObject query = new BasicDBObject();
		String attachsite = nounAttach ? "N" : "V";
		query.put("attachSite", attachsite);
		DBCursor cur = coll_types.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			String VN = resultObject.get("VN").toString();
			String P = resultObject.get("P").toString();
			String N2 = resultObject.get("N2").toString();
			String attachSite = resultObject.get("attachSite").toString();
			// Because && binds tighter than ||, the calendar check applies only to noun
			// attachments. The length-3 and first-letter checks apply to both sites.
			if (nounAttach && (MongoDBAccess.Calendar.contains(N2) || MongoDBAccess.Calendar.contains(VN))
					|| VN.length() < 3 || N2.length() < 3 || !Character.isLetter(VN.charAt(0))
					|| !Character.isLetter(N2.charAt(0))) {
				continue;
			}
			int freq = Integer.parseInt(resultObject.get("F").toString());
			// Documents whose F is below 10 are skipped, as in getAttachmentSite.
			if (freq < 10)
				continue;
			System.out.println(attachSite + "\t" + VN + "\t" + P + "\t" + N2 + "\t" + freq);
		}
		dbAccess.close();
	}

	/**
	 * Returns lowercased, tab-joined rows for one attachment site and preposition, keeping rows
	 * with F of at least 10 after the filters.
	 */
	public HashSet<String> getAttachmentSite(boolean nounAttach, String prep) {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki");
		BasicDBObject query = new BasicDBObject();
		HashSet<String> result = new HashSet<String>();
		String attachsite = nounAttach ? "N" : "V";
		query.put("attachSite", attachsite);
		query.put("P", prep);
		DBCursor cur = coll_types.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			String VN = resultObject.get("VN").toString();
			String P = resultObject.get("P").toString();
			String N2 = resultObject.get("N2").toString();
			String attachSite = resultObject.get("attachSite").toString();
			// The precedence is the same as in testTrainingDataNAttachmentSite: the calendar words
			// are excluded only when nounAttach is true.
			if (nounAttach && (MongoDBAccess.Calendar.contains(N2) || MongoDBAccess.Calendar.contains(VN))
					|| VN.length() < 3 || N2.length() < 3 || !Character.isLetter(VN.charAt(0))
					|| !Character.isLetter(N2.charAt(0))) {
				continue;
			}
			int freq = Integer.parseInt(resultObject.get("F").toString());
			if (freq < 10)
				continue;
			// After lowercasing, rows that differ only in case and have the same frequency
			// collapse into one set entry.
			result.add(attachSite.toLowerCase() + "\t" + VN.toLowerCase() + "\t" + P.toLowerCase() + "\t"
					+ N2.toLowerCase() + "\t" + freq);
		}
		dbAccess.close();
		return result;
	}

	/**
	 * For each frequent preposition, writes noun-attached rows to a "_pos" file and verb-attached
	 * rows to a "_neg" file. TrainModel later reads these files.
	 */
	public void TrainAttributeByPreposition() throws FileNotFoundException {
		String datadir = "/home/user/PPA/data/attrib/";
		for (String prep : Preposition.mostFrequentPrepositions) {
			HashSet<String> posInstances = getAttachmentSite(true, prep);
			HashSet<String> negInstances = getAttachmentSite(false, prep);
			// Each getAttachmentSite call opens and closes its own connection, so every
			// preposition makes two separate connections.
			PrintWriter out = new PrintWriter(new File(datadir + prep + "_pos"));
			for (String instance : posInstances) {
				out.println(instance);
			}
			out.close();
			out = new PrintWriter(new File(datadir + prep + "_neg"));
			for (String instance : negInstances) {
				out.println(instance);
			}
			out.close();
			System.out.println(prep + "\t" + posInstances.size() + "\t" + negInstances.size());
		}
	}

	/**
	 * Collects "relation/object" strings for an item from four dependency relations. The set
	 * collapses repeats across documents.
	 */
	public HashSet<String> getPropertiesOfItem(DBCollection coll, String item) {
		HashSet<String> result = new HashSet<String>();
		BasicDBObject query = new BasicDBObject();
		// The relations are queried one at a time, and the query is cleared before each so that
		// the previous Rel condition is replaced.
		String[] relationsOfInterest = { "nsubj", "dobj", "pobj", "amod" };
		for (String rel : relationsOfInterest) {
			query.clear();
			query.put("S", item);
			query.put("Rel", rel);
			DBCursor cur = coll.find(query);
			while (cur.hasNext()) {
				DBObject resultObject = cur.next();
				String target = resultObject.get("O").toString();
				int freq = Integer.parseInt(resultObject.get("F").toString());
				result.add(rel + "/" + target);
			}
		}
		return result;
	}

	/**
	 * Splits a preposition's positive and negative files into test and training parts. It then
	 * counts how many positive training rows have properties for both the word and the noun.
	 */
	public void TrainModel(String prep) throws IOException {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_noun_attributes");
		String datadir = "/home/user/PPA/data/attrib/";
		String posFile = datadir + prep + "_pos";
		String negFile = datadir + prep + "_neg";
		HashMap<String, HashSet<String>> cacheProperties = new HashMap<String, HashSet<String>>();
		List<String> lines = FileUtility.readFileIntoList(posFile);
		List<String> linesNeg = FileUtility.readFileIntoList(negFile);

		int testLines = (int) (0.33 * lines.size());
		int test_negLines = (int) (0.33 * (linesNeg.size()));
		PrintWriter test_posLines = new PrintWriter(posFile + "_test");
		PrintWriter train_posLines = new PrintWriter(posFile + "_train");
		for (int j = 0; j < lines.size(); j++) {
			if (j < testLines) {
				test_posLines.println(lines.get(j));
			} else {
				train_posLines.println(lines.get(j));
			}
		}
		test_posLines.close();
		train_posLines.close();

		test_posLines = new PrintWriter(negFile + "_test");
		train_posLines = new PrintWriter(negFile + "_train");
		// The negatives are split with the same rule, reusing the writer variables.
		for (int j = 0; j < linesNeg.size(); j++) {
			if (j < test_negLines) {
				test_posLines.println(linesNeg.get(j));
			} else {
				train_posLines.println(linesNeg.get(j));
			}
		}
		test_posLines.close();
		train_posLines.close();

		int totalLines = 0;
		int glines = 0;
		// Starting at testLines covers exactly the positive rows written to "_train". Negative
		// rows are not analysed here.
		for (int j = testLines; j < lines.size(); j++) {
			String line = lines.get(j);
			String[] parts = line.split("\t");
			int i = 0;
			String attachsite = parts[i++];
			String VN = parts[i++];
			String P = parts[i++];
			String Noun = parts[i++];

			// Properties are cached per word, so a word shared between rows is queried only once
			// per run.
			if (cacheProperties.get(VN) == null) {
				cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
			}
			if (cacheProperties.get(Noun) == null) {
				cacheProperties.put(Noun, getPropertiesOfItem(coll, Noun));
			}
			HashSet<String> prop1 = cacheProperties.get(VN);
			HashSet<String> prop2 = cacheProperties.get(Noun);
			totalLines++;
			// glines counts rows where both words have at least one property. totalLines counts
			// every training row.
			if (prop1.size() > 0 && prop2.size() > 0) {
				glines++;
				System.out.println(line + "total " + totalLines + " glines " + glines + ": "
						+ prop1.size() + ": " + prop2.size());
			}
		}
		System.out.println("total " + totalLines + " glines " + glines);
		dbAccess.close();
	}

	/**
	 * Runs the NYC evaluation and then the property check for "on". Each step opens its own
	 * database connection.
	 */
	public static void main(String[] args) throws NumberFormatException, IOException {
		StatisticalMethod me = new StatisticalMethod();

		me.statisticalModel_NYCTestData();
		me.TrainModel("on");
	}

}
