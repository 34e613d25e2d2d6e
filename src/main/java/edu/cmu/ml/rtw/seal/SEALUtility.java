/*
 * Static helpers that turn SEAL-extracted candidate instances of a category or relation, each with
 * supporting URLs and scores, into knowledge-base candidate values. filterAndScoreURLs drops
 * instances the KB contradicts and zeroes any URL that backed a dropped one. rescoreInstances then
 * derives each instance score from those URL scores. chooseFinalOutputInstances keeps the top
 * candidates, and submitInstances writes put-value commands carrying URL provenance. The URL
 * blacklist patterns are compiled once into a static field shared by every caller. The remaining
 * methods map language names to translation constants and URL codes, call the translation service,
 * and shuffle, print or search strings.
 */
package edu.cmu.ml.rtw.seal;

import com.google.api.GoogleAPI;
import com.google.api.translate.Language;
import com.google.api.translate.Translate;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Properties;

import gnu.trove.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SEALUtility {
	private static final Logger log = Logger.getLogger(SEALUtility.class);

	/**
	 * One candidate: arg1 alone for a category, arg1 and arg2 for a relation, urls maps each
	 * supporting URL to a score where NaN means not yet scored.
	 */
	public static class Instance {
		public String arg1;
		public String arg2; // null for categories
		public Map<String, Double> urls;
		public Double score;
		public StringBuilder provenance; // only used for candidates
		public String toString() { return "[arg1=\"" + arg1 + "\" arg2=\""
				+ arg2 + "\" score=" + score + " urls=" + urls + "]"; }
	}

	/**
	 * Filled from the properties of the first isURLBlacklisted call; later calls reuse it and
	 * ignore their own properties.
	 */
	protected static List<Pattern> urlBlacklistPatterns = null;
	public static boolean isURLBlacklisted(String s, Properties properties)
	{
		// Lazy-initialize
		if (urlBlacklistPatterns == null) {
			String[] urlBlacklistRegexps =
				properties.getPropertyValueArray("urlBlacklistRegexps");
			urlBlacklistPatterns =
				new ArrayList<Pattern>(urlBlacklistRegexps.length);
			for (String r : urlBlacklistRegexps) {
				try {
					urlBlacklistPatterns.add(Pattern.compile(r));
				} catch (Exception e) {
					throw new RuntimeException(
						"Attempting to compile URL blacklist regexp \"" + r +
						"\"", e);
				}
			}
		}
		// matches() needs the whole URL to match a pattern, not just a substring.
		for (Pattern p : urlBlacklistPatterns)
			if (p.matcher(s).matches()) return true;
		return false;
	}

	public static Collection<Instance>
		filterAndScoreURLs(Collection<Instance> instances, RTWValue predicate,
		Properties properties)
	{
		try {
			boolean isRelation;
			if (KbUtility.isRelation(predicate))
				isRelation = true;
			else if (KbUtility.isCategory(predicate))
				isRelation = false;
			else
				throw new RuntimeException(predicate +
					" is neither a category nor a relation");
			// When this is false the input is returned as is, so URL scores are not touched and
			// NaN scores stay NaN.
			boolean filterUsingNegatives =
				properties.getPropertyBooleanValue("filterUsingNegatives",
				true);
			boolean filterPromoteds =
				properties.getPropertyBooleanValue("filterPromoteds", false);

			if (!filterUsingNegatives)
				return instances;

			log.info("Filtering " + instances.size() + " instances of " +
				predicate + "...");

			int count = 0;
			List<Instance> keepers = new ArrayList<Instance>();
			TObjectIntHashMap<String> urlBadCounts =
				new TObjectIntHashMap<String>();
			for (Instance instance : instances) {
				try {
					count++;
					if (count % 10000 == 0)
						log.info("Filtered " + count + " instances...");
					// An instance with no URLs or an empty arg1 aborts the whole call, not just
					// that instance.
					if (instance.urls.isEmpty())
						throw new RuntimeException(
							"Instance has no supporting URLs");
					if (instance.arg1.length() == 0)
						throw new RuntimeException(
							"Instance has zero-length arg1");
					RTWValue ent1 = KbUtility.getEntityHavingLiteral(instance.arg1);

					boolean keepThis = true;
					if (isRelation) {
						if (instance.arg2 == null)
							throw new RuntimeException("Missing arg2: " +
								instance);
						RTWValue ent2 =
							KbUtility.getEntityHavingLiteral(instance.arg2);

						// Already-promoted instances are dropped silently, without marking their
						// URLs bad; mutex or known-negative conflicts mark them bad.
						if (filterPromoteds && ent1 != null && ent2 != null &&
							KbManipulation.getLoc(ent1, predicate).contains(ent2))
							continue; // Filtered
						else if (ent1 != null && ent2 != null &&
							KbUtility.checkRelationInstanceForMutex(ent1,
							predicate, ent2, false, false) != null)
							keepThis = false;
						else if (KbUtility.checkRelationInstanceWithKnownNegatives(
							predicate, KbManipulation.gpe(instance.arg1),
							KbManipulation.gpe(instance.arg2), true, true,
							true) != null)
							keepThis = false;
					} else {
						if (filterPromoteds && ent1 != null &&
							KbUtility.isPromotedOfCategory(ent1, predicate))
							continue; // Filtered
						else if (ent1 != null && KbUtility.checkCategoryInstanceForMutex(
							ent1, predicate, false, false) !=
							null)
							keepThis = false;
						else if (KbUtility.checkCategoryInstanceWithKnownNegatives(
							KbManipulation.gpe(instance.arg1), predicate, true, true, true) !=
							null)
							keepThis = false;
					}

					if (keepThis)
						keepers.add(instance);
					else // Bad instance; record URLs
						for (String url : instance.urls.keySet())
							urlBadCounts.adjustOrPutValue(url, 1, 1);
				} catch (Exception e) {
					throw new RuntimeException("Filtering instance " +
						instance, e);
				}
			}

			log.info("Kept " + keepers.size() + " of " + count +
				" instances.  Rescoring URLs...");

			// Rescore the URLs cited by the kept instances.
			for (Instance instance : keepers) {
				for (String url : instance.urls.keySet()) {
					if (urlBadCounts.containsKey(url))
						instance.urls.put(url, 0.0);
					else {
						// URLs without a path or matching the blacklist score zero
						String temp = url.substring(url.indexOf("//") + 2);
						if (temp.indexOf("/") == -1 || isURLBlacklisted(url, properties))
							instance.urls.put(url, 0.0);
						else
							if (instance.urls.get(url).isNaN())
								instance.urls.put(url, 1.0);
					}
				}
			}

			return keepers;
		} catch (Exception e) {
			throw new RuntimeException("filterAndScoreURLs(<instances>, " +
				predicate + ", <properties>", e);
		}
	}

	/**
	 * Overwrites each instance's score in place according to the scoringFunction property, default
	 * "original".
	 */
	public static void rescoreInstances(Collection<Instance> instances,
		RTWValue predicate, Properties properties)
	{
		try {
			String scoringFunction =
				properties.getProperty("scoringFunction", "original");

			if (scoringFunction.equals("seal"))
				return;

			// Move each instance's raw score halfway toward 1.0.
			if (scoringFunction.equals("seal5")) {
				// Example: a raw score of 0.6 becomes 0.8.
				for (Instance instance : instances) {
					double oldScore = instance.score;
					instance.score = (1.0 + instance.score) / 2.0;
				}

				return;
			}

			for (Instance instance : instances) {
				// Compute the count of URLs in reference to this instance
				// whose score was >= 0.5.  This might be zero.
				double goodURLCount = 0.0;
				double badURLCount = 0.0;
				for (String url : instance.urls.keySet()) {
					if (instance.urls.get(url).doubleValue() >= 0.5)
						goodURLCount++;
					else
						badURLCount++;
				} // end of each URL

				// "original": the instance's raw score is ignored.  Its final
				// score is the probability that the number of supporting URLs
				// whose score was >= 0.5 is positive, assuming they were drawn
				// using independent fair coins.
				if (scoringFunction.equals("original"))
					instance.score = 1.0 - Math.pow(0.5, goodURLCount);
				else if (scoringFunction.equals("odds"))
					instance.score = (1.0 + goodURLCount) /
						(2.0 + goodURLCount + badURLCount);
				else
					throw new RuntimeException("Unrecognized scoring function \"" +
						scoringFunction + "\"");
			} // end of each instance
		} catch (Exception e) {
			throw new RuntimeException("rescoreInstances(<instances>, " +
				predicate + ", <properties>)", e);
		}
	}

	// Picks the highest-scoring instances, up to candidateLimit, for output.
	public static Collection<Instance>
		chooseFinalOutputInstances(Collection<Instance> instances,
		RTWValue predicate, Properties properties)
	{
		try {
			boolean isRelation;
			if (KbUtility.isRelation(predicate))
				isRelation = true;
			else if (KbUtility.isCategory(predicate))
				isRelation = false;
			else
				throw new RuntimeException(predicate +
				" is niether a category nor a relation");
			// Caps how many instances the ranking holds; default 500.
			int candidateLimit = properties.getPropertyIntegerValue("candidateLimit", 500);
			boolean filterDerogatoryScores =
				properties.getPropertyBooleanValue("filterDerogatoryScores", true);
			boolean neverDownscore =
				properties.getPropertyBooleanValue("neverDownscore", true);

			KeyValueRanking<Double, Instance> kvr =
				new KeyValueRanking<Double, Instance>(candidateLimit,
				KeyValueRanking.Ordering.DESCENDING);
			int numInstances = 0;
			for (Instance instance : instances) {
				numInstances++;
				RTWValue ent1 = KbUtility.getEntityHavingLiteral(instance.arg1);
				String arg2;
				RTWValue ent2, slot;
				if (isRelation) {
					arg2 = instance.arg2;
					ent2 = KbUtility.getEntityHavingLiteral(arg2);
					slot = predicate;
				} else {
					// For a category the predicate stands in as arg2 and ent2, and the slot is
					// generalizations.
					arg2 = predicate.asString();
					ent2 = predicate;
					slot = KbManipulation.gpe("generalizations");
				}
				// With filterDerogatoryScores (the default) or an unknown ent1, any score below
				// 0.5 is dropped. Otherwise a low-scoring instance survives only if ent2 is
				// unknown or ent1's candidate values already hold ent2 or arg2.
				if (instance.score < 0.5) {
					// If it's already been established by someone that ent1
					// slot ent2 or ent1 slot arg2, allow it in anyway.
					if (filterDerogatoryScores || ent1 == null)
						continue;
					RTWLocation l =
						KbManipulation.getCandidateValues(ent1, slot);
					RTWValue a2 = null;
					if (instance.arg2 != null)
						a2 = KbManipulation.gpe(instance.arg2);
					if (ent2 != null && !l.contains(ent2) && !l.contains(a2))
						continue;
				}
				// Skip instances that would not raise SEAL's existing score for
				// ent1 slot ent2 or ent1 slot arg2
				if (neverDownscore && ent1 != null) {
					SourceProb sp;
					if (ent2 != null) {
						sp = KbManipulation.getAgentSourceProb(
							KbManipulation.getLoc(ent1, slot), ent2, "SEAL");
						if (sp != null && sp.getProb() >= instance.score)
							continue;
					}
					sp = KbManipulation.getAgentSourceProb(
						KbManipulation.getLoc(ent1, slot), arg2, "SEAL");
					if (sp != null && sp.getProb() >= instance.score)
						continue;
				}
				kvr.insertItem(instance.score, instance);
			} // end of each instance

			List<Instance> keepers =
				new ArrayList<Instance>(kvr.getKeys().size());
			// Copies the ranked values in the ranking's descending order.
			for (int i = 0; i < kvr.getKeys().size(); i++)
				keepers.add(kvr.getValues().get(i));

			log.debug("Keeping " + keepers.size() + " of " + numInstances +
				" instances for " + predicate);

			return keepers;
		} catch (Exception e) {
			throw new RuntimeException("chooseFinalOutputInstances(<instances>, " +
				predicate + ", <properties>", e);
		}
	}

	/**
	 * Writes one candidateValues command per instance that has a URL scoring above 0.5, skipping
	 * the rest.
	 */
	public static void submitInstances(Collection<Instance> instances,
		RTWValue predicate, TinkerToyServices tts)
	{
		// Get the TheoCommandOutputStream
		TheoCommandOutputStream theoOutput = tts.getTheoCommandOutputStream();

		// Is predicate a relation or a category?
		boolean isRelation = KbUtility.isRelation(predicate);
		if (!isRelation && !KbUtility.isCategory(predicate))
			throw new RuntimeException(predicate +
				" is not a predicate");

		// Create the provenance comment prefixes
		String commentPrefix;
		if (isRelation)
			commentPrefix = "From:Relation:" + predicate + "-using-KB";
		else
			commentPrefix = "From:Category:" + predicate + "-using-KB";

		// Submit all candidate instances to the KB
		for (Instance instance : instances) {
			try {
				// Set up Instance's provenance URL list
				instance.provenance = new StringBuilder();
				instance.provenance.append(commentPrefix);
				int numGoodURLs = 0;
				for (String url : instance.urls.keySet()) {
					// Strictly above 0.5, so a URL at exactly 0.5 counts as good in
					// rescoreInstances but is left out of provenance here.
					if (instance.urls.get(url).doubleValue() > 0.5) {
						instance.provenance.append(" " + url);
						++numGoodURLs;
					}
				}

				if (numGoodURLs == 0) {
					log.debug("Ignoring candidate with no \"good\" provenance URLs: " + instance);
					continue;
				}

				double score = instance.score;
				// Scores are clamped to at most 1.0; lower values pass unchanged.
				if (score > 1.0)
					score = 1.0;

				// Submit entry to KB
				if (isRelation) {
					// A relation stores arg2 as a string value under arg1's predicate slot.
					RTWPutValueCommand command =
							new RTWPutValueCommand("candidateValues",
							KbManipulation.getLoc(instance.arg1, predicate),
							new RTWStringValue(instance.arg2),
							score, tts.getTTName(),
							SourceProb.AgentType.LEARNER, tts.getDateString(),
							tts.getIteration(), instance.provenance.toString());
					theoOutput.write(command);
				} else {
					// A category stores the predicate itself in arg1's generalizations slot.
					RTWPutValueCommand command =
							new RTWPutValueCommand("candidateValues",
							KbManipulation.getLoc(instance.arg1, "generalizations"), predicate,
							score, tts.getTTName(), SourceProb.AgentType.LEARNER,
							tts.getDateString(), tts.getIteration(),
							instance.provenance.toString());
					theoOutput.write(command);
				}
			} catch (Exception e) {
				throw new RuntimeException("Processing instance " + instance,
					e);
			}
		}
	}

	/**
	 * Given the name of a language (e.g., "English"), returns the appropriate
	 * com.google.api.translate.Language constant.
	 */
	public static Language nameToLanguage(String name)
	{
		// Case-insensitive; only these six names are accepted.
		if (name.equalsIgnoreCase("English"))
			return Language.ENGLISH;
		if (name.equalsIgnoreCase("Portuguese"))
			return Language.PORTUGUESE;
		if (name.equalsIgnoreCase("Italian"))
			return Language.ITALIAN;
		if (name.equalsIgnoreCase("French"))
			return Language.FRENCH;
		if (name.equalsIgnoreCase("Spanish"))
			return Language.SPANISH;
		if (name.equalsIgnoreCase("German"))
			return Language.GERMAN;
		throw new RuntimeException(
				"Unrecognized language name \"" + name + "\"");
	}

	/**
	 * Returns the two-letter URL code for the given language.
	 */
	public static String languageToURLCode(Language language)
	{
		// Inverse coverage of nameToLanguage: the same six languages, anything else throws.
		if (language == Language.ENGLISH)
			return "en";
		else if (language == Language.PORTUGUESE)
			return "pt";
		else if (language == Language.ITALIAN)
			return "it";
		else if (language == Language.FRENCH)
			return "fr";
		else if (language == Language.SPANISH)
			return "es";
		else if (language == Language.GERMAN)
			return "de";
		else {
			throw new RuntimeException("Unrecognized Language " + language);
		}
	}

	//helper function for shuffle
	public static void exch(String a[], int i, int j){
		String swap = a[i];
		a[i] = a[j];
		a[j] = swap;		
	}
	
	//shuffles a string
	public static void shuffle(String[] a) {  //shuffle the array called a
		int N = a.length;
		for (int i=0; i<N; i++){
			// Math.random() is below 1, so r lies in [i, N-1]; with N=4, i=1 and 0.6, r = 1 +
			// (int)1.8 = 2.
			int r = i + (int)(Math.random() * (N-i));
			exch(a, i, r);
		}
	}
	
	//prints out the array
	public static void show(String[] a){
		for (int i=0; i<a.length; i++)
			System.out.println(a[i]);
	}
	
	//check for a line in the file
	public static boolean containsLine(String filename, String line) throws IOException{
		BufferedReader inputFile = null;
		inputFile = new BufferedReader(new FileReader(filename));
		try {
		// Exact comparison with no trimming; the reader is closed by finally even on the early
		// return.
		String lineAux = inputFile.readLine();
		while(lineAux != null){
			if(lineAux.equals(line)){
				return true; 
			}
			lineAux = inputFile.readLine();
		}
		
		return false;
		} finally {
			inputFile.close();
		}
	}
	
	public static Set<String> seedsTranslation(Set<String> seeds, Language inputLanguage,
		Language outputLanguage, String category) throws Exception
	{
		String seedToBeTranslated = null;
		String translatedSeed = null;

		// Sets the HTTP referer, required for translation.
		GoogleAPI.setHttpReferrer("http://translation-referrer.example/");

		// result is the same set object as seeds, so the caller's set gains the translations.
		Set<String> result = seeds;
		// Iterate over a copy since translations are added to the same set
		for (String seed : new ArrayList<String>(seeds))
		{
			seedToBeTranslated = seed;
			try {
				// One service call per original seed; any failure aborts the whole translation.
				translatedSeed =
					Translate.DEFAULT.execute(seedToBeTranslated, inputLanguage, outputLanguage);
			} catch (Exception e) {
				throw new RuntimeException("translating \"" + seedToBeTranslated + "\"", e);
			}
			result.add(translatedSeed);
		}
		return result;
	}

	public static String stringTranslation(String value, Language inputLanguage,
		Language outputLanguage) throws Exception
	{
		// Returns the value unchanged whenever the target is English, whatever the input language.
		if (outputLanguage == Language.ENGLISH)
			return value;

		String translatedValue = null;
		// Sets the HTTP referer, required for translation.
		GoogleAPI.setHttpReferrer("http://translation-referrer.example/");
		try {
			translatedValue = Translate.DEFAULT.execute(value, inputLanguage, outputLanguage);
		} catch (Exception e) {
			throw new RuntimeException("translating \"" + value + "\"", e);
		}

		return translatedValue;
	}
}
