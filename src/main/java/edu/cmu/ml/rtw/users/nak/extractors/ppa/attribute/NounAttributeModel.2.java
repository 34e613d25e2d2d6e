package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.CastingGenerics;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.classify.LinearClassifier;
import edu.stanford.nlp.classify.LinearClassifierFactory;
import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.BasicDatum;
import edu.stanford.nlp.ling.Datum;
import edu.stanford.nlp.stats.Counter;
import edu.stanford.nlp.stats.Distribution;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

public class NounAttributeModel {

	/**
	 * Merges every file in the data directory into one file, replacing the first field with its
	 * cleaned head word. The last field must parse as an int. A line whose first character is not
	 * a letter is dropped, and an empty first field throws.
	 */
	public void cleanAttributesData() throws IOException {
		String attributeFile = "/home/user/PPA/data/PPAAttributeModel_file";
		PrintWriter out = new PrintWriter(attributeFile);
		String datadir = "/home/user/PPA/data/PPAAttributeModel";
		File[] files = new File(datadir).listFiles();
		for (File file : files) {
			BufferedReader bf = new BufferedReader(new FileReader(file));
			String instance = null;
			while ((instance = bf.readLine()) != null) {
				String[] parts = instance.split("\t");
				String word = parts[0];
				int Score = Integer.parseInt(parts[parts.length - 1]);
				if (!Character.isLetter(word.charAt(0)))
					continue;

				word = getHeadWordShallow(word);
				word = getCleanedWikiPediaNP(word);

				StringBuilder sb = new StringBuilder(word);
				for (int i = 1; i < parts.length; i++) {
					sb.append("\t" + parts[i]);
				}
				out.println(sb.toString());
			}
		}
		out.close();
	}

	/**
	 * Collects "rel/target" strings for documents whose S field equals item, taken in Hit order.
	 * Gives an empty set when nothing matches. Every F field must parse as an int.
	 */
	public HashSet<String> getPropertiesOfItem(DBCollection coll, String item) {
		HashSet<String> result = new HashSet<>();
		BasicDBObject query = new BasicDBObject();
		PriorityQueue<Hit> pq = new PriorityQueue<>();
		query.clear();
		query.put("S", item);
		DBCursor cur = coll.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();

			String target = resultObject.get("O").toString();
			String rel = resultObject.get("Rel").toString();
			int f = Integer.parseInt(resultObject.get("F").toString());
			pq.add(new Hit(rel + "/" + target, f));

		}
		int topK = 2000;
		// The loop runs while the set holds at most 2000 entries, so up to 2001 distinct strings
		// are kept. A duplicate rel/target string does not increase the size.
		while (result.size() <= topK && !pq.isEmpty()) {
			Hit hit = pq.remove();
			result.add(hit.seedHit);
		}

		return result;
	}

	/**
	 * The N1- and N2- prefixes keep a property shared by both words as two distinct features.
	 */
	protected Datum<String, String> makeInstance(String VN, String N, HashSet<String> prop1, HashSet<String> prop2, String label) {
		List<String> features = new ArrayList<>();
		features.add("VerbNoun=" + VN);
		features.add("Noun=" + N);
		for (String prop : prop1)
			features.add("N1-" + prop);
		for (String prop : prop2)
			features.add("N2-" + prop);
		return new BasicDatum<String, String>(features, label);
	}

	/**
	 * Uses the first 33% of each file as test data and the rest for training, and writes both
	 * splits to disk. Example: with 100 positive lines, testLines = 33, so lines 0–32 go to _test
	 * and 33–99 to _train. Positive lines are labelled "N" and negative lines "V".
	 */
	public void TrainModel(String prep) throws IOException {

		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();

		DBCollection coll = db.getCollection("ppa_noun_attributes");

		String datadir = "/home/user/PPA/data/attrib/";
		String posFile = datadir + prep + "_pos";
		String negFile = datadir + prep + "_neg";
		List<Datum<String, String>> trainingData = new ArrayList<Datum<String, String>>();
		HashMap<String, HashSet<String>> cacheProperties = new HashMap<>();
		List<String> lines = FileUtility.readFileIntoList(posFile);
		List<String> linesNeg = FileUtility.readFileIntoList(negFile);
		int testLines = (int) (0.33 * lines.size());
		int test_negLines = (int) (0.33 * linesNeg.size());
		PrintWriter test_posLines = new PrintWriter(posFile + "_test");
		PrintWriter train_posLines = new PrintWriter(posFile + "_train");
		for (int j = 0; j < lines.size(); j++) {
			if (j < testLines)
				test_posLines.println(lines.get(j));
			else
				train_posLines.println(lines.get(j));
		}
		test_posLines.close();
		train_posLines.close();

		test_posLines = new PrintWriter(negFile + "_test");
		train_posLines = new PrintWriter(negFile + "_train");
		for (int j = 0; j < linesNeg.size(); j++) {
			if (j < test_negLines)
				test_posLines.println(linesNeg.get(j));
			else
				train_posLines.println(linesNeg.get(j));
		}
		test_posLines.close();
		train_posLines.close();

		int totalLines = 0;
		int glines = 0;
		for (int j = testLines; j < lines.size(); j++) {
			String line = lines.get(j);
			String[] parts = line.split("\t");

			int i = 0;
			String attachsite = parts[i++];
			String VN = parts[i++];
			String P = parts[i++];
			String Noun = parts[i++];

			// One cache serves both loops, so each word is fetched from Mongo only once. An empty
			// result is still a non-null set, so it is not re-queried.
			if (cacheProperties.get(VN) == null) {
				cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
			}
			if (cacheProperties.get(Noun) == null) {
				cacheProperties.put(Noun, getPropertiesOfItem(coll, Noun));
			}
			HashSet<String> prop1 = cacheProperties.get(VN);
			HashSet<String> prop2 = cacheProperties.get(Noun);

			totalLines++;
			// Lines where either word has no properties are counted but not trained on.
			if (prop1.size() > 0 && prop2.size() > 0) {
				glines++;
				Datum<String, String> trainingInstance = makeInstance(VN, Noun, prop1, prop2, "N");

				trainingData.add(trainingInstance);

				if (totalLines % 500 == 0)
					System.out.println("Ntotal " + totalLines + " glines " + glines + ": " + prop1.size() + ": " + prop2.size());
			}
		}
		// Both counters are reset here, so the final "total" line reports the negative file only.
		totalLines = 0;
		glines = 0;
		for (int j = test_negLines; j < linesNeg.size(); j++) {
			String line = linesNeg.get(j);
			String[] parts = line.split("\t");

			int i = 0;
			String attachsite = parts[i++];
			String VN = parts[i++];
			String P = parts[i++];
			String Noun = parts[i++];

			if (cacheProperties.get(VN) == null) {
				cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
			}
			if (cacheProperties.get(Noun) == null) {
				cacheProperties.put(Noun, getPropertiesOfItem(coll, Noun));
			}
			HashSet<String> prop1 = cacheProperties.get(VN);
			HashSet<String> prop2 = cacheProperties.get(Noun);

			totalLines++;
			if (prop1.size() > 0 && prop2.size() > 0) {
				glines++;
				Datum<String, String> trainingInstance = makeInstance(VN, Noun, prop1, prop2, "V");
				trainingData.add(trainingInstance);
				if (totalLines % 500 == 0)
					System.out.println("Vtotal " + totalLines + " glines " + glines + ": " + prop1.size() + ": " + prop2.size());
			}
		}
		System.out.println("total " + totalLines + " glines " + glines);

		System.out.println("Training classifier ..." + prep);
		LinearClassifierFactory<String, String> factory = new LinearClassifierFactory<String, String>();

		factory.useConjugateGradientAscent();
		// Sigma is the width of the Gaussian prior; a larger value regularizes less.
		factory.setSigma(10.0);
		LinearClassifier<String, String> classifier = factory.trainClassifier(trainingData);
		// Output goes under classifiers_allfeatures, while testOnNYTC loads models from
		// classifiers/.
		PrintWriter pw = new PrintWriter("/home/user/PPA/data/attrib/classifiers_allfeatures/mweights_" + prep);
		classifier.dump(pw);
		pw.close();

		String writePath = "/home/user/PPA/data/attrib/classifiers_allfeatures/model" + prep + ".lcf";
		IOUtils.writeObjectToFile(classifier, writePath);

	}

	/**
	 * ANDs together "field\tvalue" pairs and sums F over the matching documents, giving 0 when
	 * nothing matches. The query is cleared first so one instance can be shared across calls. Each
	 * pair needs a tab or parts[1] throws.
	 */
	public int retrieveTrainingFrequency(List<String> queryTerms, DBCollection coll, BasicDBObject query) {
		int result = 0;
		query.clear();
		for (String queryPair : queryTerms) {
			String[] parts = queryPair.split("\t");
			query.put(parts[0], parts[1]);
		}
		DBCursor cur = coll.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			int freq = Integer.parseInt(resultObject.get("F").toString());
			result += freq;
		}
		return result;
	}

	// Returns the noun-attachment and verb-attachment scores built from training-data counts.
	private List<Double> getNVscores(String V, String N1, String P, String N2, DBCollection coll, BasicDBObject query) {

		List<Double> result = new ArrayList<>();
		List<String> queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + V, "P\t" + P, "N2\t" + N2));

		double VcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + N1, "P\t" + P, "N2\t" + N2));
		double NcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);

		// Adding 1 keeps a zero count at 0 instead of negative infinity. Example: a count of 9
		// gives log 10, about 2.30.
		double Nscore = Math.log(1 + NcountTriplePrior);
		double Vscore = Math.log(1 + VcountTriplePrior);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + V, "P\t" + P));
		double V_VP = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + V));
		double V_V = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + N1, "P\t" + P));
		double N1_N1P = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + N1));
		double N1_N1 = retrieveTrainingFrequency(queryTerms, coll, query);

		// The 1 added to the denominator allows a word with zero total count. Example: N1_N1P = 3
		// and N1_N1 = 5 give 3/6 = 0.5, and log 1.5 is about 0.405.
		double B = Math.log(1 + N1_N1P / (1.0 + N1_N1));
		double C = Math.log(1 + V_VP / (1.0 + V_V));

		Nscore = B + Nscore;
		Vscore = C + Vscore;

		StringBuilder sb = new StringBuilder();
		sb.append("\t\tVcountTriplePrior: " + VcountTriplePrior + "\t" + V + "\t" + P + "\t" + N2);
		sb.append("\n\t\tNcountTriplePrior: " + NcountTriplePrior + "\t" + N1 + "\t" + P + "\t" + N2);
		sb.append("\n\t\tV_VP: " + V_VP + "\tV_V: " + V_V + "\tfr: " + V_VP / (1.0 + V_V));
		sb.append("\n\t\tN1_N1P: " + N1_N1P + "\tN1_N1: " + N1_N1 + "\tfr: " + N1_N1P / (1.0 + N1_N1));
		System.out.println(sb.toString());

		result.add(Nscore);
		result.add(Vscore);

		return result;

	}

	/**
	 * Gold lines are tab-separated: column 0 is not read, then answer, N0, V, N1, P and N2. Lines
	 * whose answer is "V" or whose head word is null are skipped.
	 */
	public void testOnNYTC(String prep) throws NumberFormatException, IOException, ClassNotFoundException {
		String testinstances_data_file = "/home/user/PPA/data/gold_NYC.tsv";
		BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
		String instance = null;

		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();

		DBCollection coll = db.getCollection("ppa_noun_attributes");
		DBCollection coll_training = db.getCollection("ppa_training_data_wiki");
		BasicDBObject query = new BasicDBObject();
		HashMap<String, HashSet<String>> cacheProperties = new HashMap<>();
		String writePath = "/home/user/PPA/data/attrib/classifiers/model" + prep + ".lcf";
		HashMap<String, LinearClassifier<String, String>> classifiers = new HashMap<>();
		// An empty prep loads one model per listed preposition and keeps every line. Otherwise
		// only lines whose preposition matches case-insensitively are used.
		if (prep.length() == 0) {
			for (String p : Preposition.mostFrequentPrepositions) {

				writePath = "/home/user/PPA/data/attrib/classifiers/model" + p + ".lcf";
				classifiers.put(p, (LinearClassifier<String, String>) IOUtils.readObjectFromFile(writePath));

			}
		} else {
			classifiers.put(prep, (LinearClassifier<String, String>) IOUtils.readObjectFromFile(writePath));
		}
		LinearClassifier<String, String> classifier = null;
		int good = 0;
		int processed = 0;
		int goodStats = 0;
		while ((instance = bf.readLine()) != null) {
			String[] parts = instance.split("\t");

			int i = 1;

			String ans = parts[i++];
			String N0 = parts[i++];
			String V = parts[i++];
			String N1 = parts[i++];
			String P = parts[i++];
			String N2 = parts[i++];

			if (prep.length() > 0 && !P.toLowerCase().equals(prep))
				continue;

			N1 = getHeadWordShallow(N1);
			N2 = getHeadWordShallow(N2);
			if ((N1 == null | N2 == null) || ans.equals("V"))
				continue;

			List<Double> scores_training = getNVscores(V, N1, P, N2, coll_training, query);
			double Nscore = scores_training.get(0);
			double Vscore = scores_training.get(1);

			classifier = classifiers.get(P.toLowerCase());

			StringBuilder footer = new StringBuilder("");
			PriorityQueue<Hit> scoreHit = new PriorityQueue<>();

			HashMap<String, Double> mapScores = new HashMap<>();
			mapScores.put("V", 0.0);
			mapScores.put("N", 0.0);
			String asites[] = { "N", "V" };
			// For site "N" the first instance word is V, and for site "V" it is N1. Both instances
			// are scored against both labels, and each label's scores are summed into mapScores.
			for (String site : asites) {
				// Lowercasing happens only here, after getNVscores has already queried the
				// training counts with the original case, so count lookups are case-sensitive
				// while attribute lookups use lowercase words.
				V = V.toLowerCase();
				N1 = N1.toLowerCase();
				N2 = N2.toLowerCase();

				String VN = (site.equals("N")) ? V : N1;
				if (cacheProperties.get(VN) == null) {
					cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
				}
				if (cacheProperties.get(N2) == null) {
					cacheProperties.put(N2, getPropertiesOfItem(coll, N2));
				}
				HashSet<String> prop1 = cacheProperties.get(VN);
				HashSet<String> prop2 = cacheProperties.get(N2);
				Datum<String, String> testInstances = makeInstance(VN, N2, prop1, prop2, "?");

				Counter<String> scores = classifier.scoresOf(testInstances);
				NumberFormat nf = NumberFormat.getNumberInstance();
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				if (nf instanceof DecimalFormat)
					((DecimalFormat) nf).setPositivePrefix(" ");
				Distribution<String> distr = Distribution.distributionFromLogisticCounter(scores);

				for (String label : classifier.labels()) {
					String str = nf.format(distr.getCount(label));
					double score = classifier.scoreOf(testInstances, label);
					footer.append("\n\t").append(label).append(' ').append(str).append(' ').append(score);
				}
				for (String asite : asites) {
					double score = classifier.scoreOf(testInstances, asite);
					// Once the running V total has gone negative, later V scores are not added.
					// Example: if the first instance adds -0.3 to V, the second instance's V score
					// is skipped and V stays -0.3.
					if (mapScores.get(asite) < 0 && asite.equals("V")) {
						System.out.println("\t\t\t\t\t\t\t\t\t\tNEG:" + asite + mapScores.get(asite));
						continue;
					}
					mapScores.put(asite, mapScores.get(asite) + score);

				}
			}

			for (String asite : mapScores.keySet()) {

				scoreHit.add(new Hit(asite, mapScores.get(asite)));

			}
			// mapScores always holds exactly the keys N and V, so two removals never find the
			// queue empty. Which hit comes out first depends on Hit's ordering.
			Hit hit = scoreHit.remove();
			Hit hit2 = scoreHit.remove();
			if (hit.seedHit.equals(ans))
				good++;

			// A second prediction from the count-based scores alone is tallied as goodStats, which
			// gives a baseline next to the classifier's result.
			scoreHit.clear();
			scoreHit.add(new Hit("N", Nscore));
			scoreHit.add(new Hit("V", Vscore));
			hit = scoreHit.remove();
			if (hit.seedHit.equals(ans))
				goodStats++;

			System.out.println(footer + "]. " + N0 + "\t" + V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + ans);
			System.out.println((++processed) + " - good - " + good + "+ GOOD OBJ: " + (good / (double) processed));
			System.out.println(processed + " - good(stats) - " + goodStats + "+ GOOD Stats: " + (goodStats / (double) processed));

			System.out.println("\t\t" + hit.seedHit + "\t" + hit.similarity + "\t" + hit2.seedHit + "\t" + hit2.similarity);

		}
	}

	/**
	 * Makes two passes over the files. Sources seen on fewer than 20 lines are dropped.
	 * Frequencies are summed per source and rel/target column, and columns seen on fewer than 10
	 * lines are dropped.
	 */
	public HashSet<String> printNounAttributeMatrix() throws MongoException, IOException {
		HashSet<String> result = new HashSet<>();
		String dir = "/home/user/PPA/data/PPAAttributeHeadWordsModel";
		File[] files = new File(dir).listFiles();
		int j = 1;
		HashMap<String, Integer> allSources = new HashMap<>();
		int total = 0;

		for (File file : files) {
			System.err.println("doing " + (j++) + " of " + files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line;

			while ((line = br.readLine()) != null) {

				line = line.toLowerCase();

				String parts[] = line.split("\t");
				int i = 0;

				String source = parts[i++];
				if (allSources.get(source) == null)
					allSources.put(source, 0);

				allSources.put(source, allSources.get(source) + 1);
			}
		}

		HashMap<String, Integer> allCounts = new HashMap<>();
		HashSet<String> goodItems = new HashSet<>();
		for (String item : allSources.keySet()) {

			if (allSources.get(item) < 20)
				continue;

			goodItems.add(item);

		}
		HashMap<String, HashMap<String, Integer>> propertiesfNounsandVerbs = new HashMap<>();

		for (File file : files) {
			System.err.println("doing " + (j++) + " of " + files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line;

			while ((line = br.readLine()) != null) {

				line = line.toLowerCase();

				String parts[] = line.split("\t");
				int i = 0;

				String source = parts[i++];
				if (!goodItems.contains(source))
					continue;

				String target = parts[i++];
				String rel = parts[i++];
				int freq = Integer.parseInt(parts[i++]);

				String sourceF = rel + "/" + target;
				if (allCounts.get(sourceF) == null)
					allCounts.put(sourceF, 0);

				allCounts.put(sourceF, allCounts.get(sourceF) + 1);

				if (propertiesfNounsandVerbs.get(source) == null)
					propertiesfNounsandVerbs.put(source, new HashMap<String, Integer>());

				HashMap<String, Integer> contOfAttribute = propertiesfNounsandVerbs.get(source);
				if (contOfAttribute.get(sourceF) == null)
					contOfAttribute.put(sourceF, 0);

				contOfAttribute.put(sourceF, contOfAttribute.get(sourceF) + freq);

				propertiesfNounsandVerbs.put(source, contOfAttribute);

			}
		}

		HashMap<String, Integer> goodColumns = new HashMap<String, Integer>();
		for (String target : allCounts.keySet()) {
			if (allCounts.get(target) < 10)
				continue;
			goodColumns.put(target, allCounts.get(target));
		}
		HashMap<String, Integer> columnIds = new HashMap<String, Integer>();
		HashMap<Integer, String> inv_columnIds = new HashMap<Integer, String>();
		j = 0;
		// Ids start at 1 and follow HashMap iteration order, so they can differ between runs.
		for (String item : goodColumns.keySet()) {
			j++;
			columnIds.put(item, j);
			inv_columnIds.put(j, item);
		}

		HashMap<String, Integer> rowIds = new HashMap<String, Integer>();
		j = 0;
		for (String item : goodItems) {
			j++;
			rowIds.put(item, j);
		}

		HashMap<Integer, List<Integer>> centerColumns = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, Double> centeringDivisors = new HashMap<Integer, Double>();

		int p = 0;
		for (String row : propertiesfNounsandVerbs.keySet()) {
			HashMap<String, Integer> attributes = propertiesfNounsandVerbs.get(row);
			for (String col : attributes.keySet()) {
				if (!goodColumns.containsKey(col))
					continue;

				j = columnIds.get(col);

				if (centerColumns.get(j) == null)
					centerColumns.put(j, new ArrayList<Integer>());

				centerColumns.get(j).add(attributes.get(col));

			}
		}

		p = 0;
		for (int key : centerColumns.keySet()) {
			List<Integer> valuesforColum = centerColumns.get(key);
			double avg = 0.0;
			for (int val : valuesforColum)
				avg += val;
			avg /= valuesforColum.size();

			double innerTot = 0.0;
			for (int val : valuesforColum) {
				innerTot += (val - avg) * (val - avg);
			}
			// The divisor is the population standard deviation over only those rows that have the
			// column. Example: values 2 and 4 give avg 3, innerTot 2 and div 1. A column with a
			// single value, or with equal values, gets 0 and is left out of the output.
			double div = Math.sqrt(innerTot / valuesforColum.size());
			if (div == 0)
				continue;
			if (((p++) % 100) == 0) {
				System.out.println(key + "\t" + (p++) + " innerTot\t" + innerTot + "avg\t" + avg + "\tcenterDiv\t" + div + "\t" + valuesforColum.size() + "\t" + inv_columnIds.get(key));
				for (int i = 0; i < Math.min(5, valuesforColum.size()); i++)
					System.out.println(avg + "\t\t" + valuesforColum.get(i));
			}

			centeringDivisors.put(key, div);
		}

		System.out.println(centeringDivisors.size() + " centerColumns: " + centerColumns.size() + "\t" + columnIds.size());
		PrintWriter out = new PrintWriter("/home/user/PPA/data/shared/attribute_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/user/PPA/data/shared/attribute_matrix.tsv");
		p = 0;
		for (String row : propertiesfNounsandVerbs.keySet()) {
			HashMap<String, Integer> attributes = propertiesfNounsandVerbs.get(row);
			p++;
			for (String col : attributes.keySet()) {
				if (!goodColumns.containsKey(col))
					continue;

				int i = rowIds.get(row);
				j = columnIds.get(col);
				if (centeringDivisors.get(j) == null)
					continue;

				// Each value is divided by its column's divisor; the mean is not subtracted.
				double val = attributes.get(col) / (double) centeringDivisors.get(j);
				// The rownames file repeats the names alongside the ids; the matrix file holds
				// only row, column and value.
				out.println(row + "\t" + col + "\t" + i + "\t" + j + "\t" + val);
				out2.println(i + "\t" + j + "\t" + val);
			}
		}
		out2.close();
		out.close();

		return result;

	}

}
