package edu.cmu.ml.rtw.npparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IncrementalEmTrainer {

	private static Logger log = Logger.getLogger(IncrementalEmTrainer.class);
	private MentionParser mentionParser;
	private CptParserWeights cptWeights;
	private ConstrainedMixture<String, String> stringConceptMixture;
	private ConstrainedMixture<KbPredicate, String> conceptParseMixture;
	private Map<ParseFeature, Double> featureEmpiricalExpectedCounts;
	
	public IncrementalEmTrainer(MentionParser mentionParser, 
			ConstrainedMixture<String, String> stringConceptMixture, 
			ConstrainedMixture<KbPredicate, String> conceptParseMixture) {
		this.mentionParser = mentionParser;
		this.stringConceptMixture = stringConceptMixture;
		this.conceptParseMixture = conceptParseMixture;
		this.featureEmpiricalExpectedCounts = new HashMap<ParseFeature, Double>();
		this.cptWeights = null;
	}
	
	/**
	 * Train for the given number of iterations
	 */
	public void train(CorefConfigurationData coref, int numIterations, double smoothing) {
		log.info("Initializing lexicon");
		// Fresh weights on each call, so statistics from an earlier train call are discarded.
		cptWeights = new CptParserWeights(smoothing);
		this.mentionParser.initializeLexicon(coref, cptWeights);
		
		// Iterate over each NP with specializations,
		// copied to a list to allow choosing a random order
		List<String> npsWithSpecs = new ArrayList<String>(coref.getNpsWithSpecializations());
		for (int i=0; i < numIterations; i++) {
			log.info("*** ITERATION: "+i+" ****");
			// shuffle for random order
			Collections.shuffle(npsWithSpecs);
			for (String npGen: npsWithSpecs) {
				// The next line replaces values for existing keys only, which isn't a structural
				// change, so it is allowed inside the keySet loop. With every count at 1.0, N(m)
				// equals the number of distinct specializations.
				Map<String, Double> npCounts = coref.getSpecializations(npGen);
				// Ignore coref counts by normalizing:
				for (String key: npCounts.keySet()) { npCounts.put(key, 1.0); }
				updateSufficientStatistics(npGen, npCounts);
			}
			cptWeights.logCategoryProbs();
		}
	}
	
	/**
	 * Updates sufficient statistics, S(m)[i], where m is the surface mention and 
	 * i is a particular feature. The value of S(m)[i] is an 
	 * observed empirical expected count of feature i:
	 * 
	 * 		S(m)[i] = N(m) F(m | c_i) / sum_j F(m | c_j)
	 * 
	 * 		where
	 * 			- N(m) is the empirical count of m (number of given specializations)
	 * 			- c_i is the KB category assignment
	 * 			- F(m | c) is the observation model for surface NP m and category c
	 * 
	 * Only parses whose predicate is compatible with the specializations' concepts contribute.
	 */
	private void updateSufficientStatistics(String gen, Map<String, Double> specDist) {
		// The accumulator is a field reused across NPs. It must be cleared first, or the previous
		// NP's counts would leak in.
		this.featureEmpiricalExpectedCounts.clear();
		
		Map<ParseResult, Double> parses = this.mentionParser.parse(gen);
		Map<ParseResult, Double> sortedParses = sortByValue(parses);
		
		Map<String, Double> concepts = stringConceptMixture.classMarginal(specDist);
		Map<String, Double> sortedConcepts = sortByValue(concepts);
		
		Map<KbPredicate, Double> conceptPredicates = conceptParseMixture.classMarginal(concepts);
		Map<KbPredicate, Double> sortedConceptPredicates = sortByValue(conceptPredicates);
		
		// log things that are somewhat informative
		logUpdate(specDist, sortedConcepts, sortedConceptPredicates, gen, sortedParses, 5);
		
		double rightSide2 = 0.0;
		// for each parse, accumulate its weighted feature counts
		for (ParseResult parse: parses.keySet()) {
			KbPredicate pred = parse.getKbPredicate();
			// Only need to consider updating feature parameters if this parse applies to 
			// a concept in lexicon.
			if (!conceptPredicates.containsKey(pred)) { continue; }
			// The weight is the parser probability times the predicate's marginal under the
			// specializations' concepts, e.g. 0.4 * 0.5 = 0.2. Lookups use the unsorted maps; the
			// sorted copies serve only logging.
			double parseProb = parses.get(parse) * conceptPredicates.get(pred);
			log.info("Compatible ("+parseProb+"="+parses.get(parse)+"*"+conceptPredicates.get(pred)+"): "+parse.toString());
			updateExpectedCountAccumulator(parse, parseProb);
			rightSide2 += parseProb;
		}
		
		// With no compatible parse there is nothing to normalize by, and this NP leaves the
		// weights untouched.
		if (rightSide2==0) { 
			log.info("Skipping: \""+gen+"\" (no valid parses)");
			return; 
		}
		
		// total count of specializations
		double specCount = 0.0;
		for (String spec: specDist.keySet()) {
			specCount += specDist.get(spec);
		}
		// S(m)[i] = N(m) F(m | c_i) / sum_j F(m | c_j)
		for (ParseFeature feature: featureEmpiricalExpectedCounts.keySet()) {
			// Scales each sum to N(m) times its share of the total. With specCount 3, an
			// accumulated 0.2 and rightSide2 0.5, the feature gets 3 * 0.2 / 0.5 = 1.2.
			featureEmpiricalExpectedCounts.put(feature, 
					specCount * featureEmpiricalExpectedCounts.get(feature) / rightSide2);
		}
		
		log.info(specCount);
		log.info(featureEmpiricalExpectedCounts);
		
		// The map passed is this trainer's accumulator, and it is cleared at the start of the next
		// update.
		cptWeights.updateStatistics(gen, featureEmpiricalExpectedCounts);
	}
	
	private void updateExpectedCountAccumulator(ParseResult parse, double parseWeight) {
		Map<ParseFeature, Double> activeFeatureCounts = cptWeights.getActiveFeatures(parse);
		for (ParseFeature feature: activeFeatureCounts.keySet()) {
			if (!this.featureEmpiricalExpectedCounts.containsKey(feature)) { 
				this.featureEmpiricalExpectedCounts.put(feature, 0.0); 
			}
			// Adds activeCount * parseWeight. A feature active twice in a parse of weight 0.2 adds
			// 0.4.
			double count = this.featureEmpiricalExpectedCounts.get(feature);
			this.featureEmpiricalExpectedCounts.put(feature, 
					count + activeFeatureCounts.get(feature) * parseWeight);
		}
	}
	
	private void logUpdate(Map<String, Double> specDist, 
			Map<String, Double> sortedConcepts, 
			Map<KbPredicate, Double> sortedConceptPredicates,
			String genNp, 
			Map<ParseResult, Double> sortedParses, int numToPrint) {
		log.info("Token Entity Concepts: \""+specDist.keySet()+"\" "
				+ "("+sortedConcepts.size()+" total concepts):");
		int numPrinted = 0;
		for (String concept: sortedConcepts.keySet()) {
			log.info(sortedConcepts.get(concept)+": "+concept);
			numPrinted++;
			if (numPrinted >= numToPrint) { break; }
		}
		log.info("Token Entity Predicates ("+sortedConceptPredicates.size()+" total):");
		numPrinted = 0;
		for (KbPredicate pred: sortedConceptPredicates.keySet()) {
			log.info(sortedConceptPredicates.get(pred)+": "+pred.toString());
			numPrinted++;
			if (numPrinted >= numToPrint) { break; }
		}
		log.info("Nominal NP: Best 5 parses \""+genNp+"\" ("+sortedParses.size()+" total):");
		numPrinted = 0;
		for (ParseResult parse: sortedParses.keySet()) {
			log.info(sortedParses.get(parse)+": "+parse.toString());
			numPrinted++;
			if (numPrinted >= numToPrint) { break; }
		}
	}
	
	public void logBestParses(CorefConfigurationData coreferentConfigurations, int numParses) {
		for (String nominal: coreferentConfigurations.getNpsWithSpecializations()) {
			Map<ParseResult, Double> results = this.mentionParser.parse(nominal);
			Map<ParseResult, Double> sortedParses = sortByValue(results);
			log.info("Best parses for \""+nominal+"\":");
			int numPrinted = 0;
			for (ParseResult parse: sortedParses.keySet()) {
				log.info(sortedParses.get(parse)+": "+parse.toString());
				numPrinted++;
				if (numPrinted >= numParses) { break; }
			}
		}
	}

	// returns a copy of the map ordered by descending value
	@SuppressWarnings("unchecked")
	private static Map sortByValue(Map map) {
	     List list = new ArrayList(map.entrySet());
	     Collections.sort(list, new Comparator() {
	          public int compare(Object o1, Object o2) {
	               // Negating compareTo puts the largest value first. Collections.sort is stable,
	               // so equal values keep the input map's iteration order. Values must be mutually
	               // Comparable, or the cast throws.
	               return -1*((Comparable) ((Map.Entry) (o1)).getValue())
	              .compareTo(((Map.Entry) (o2)).getValue());
	          }
	     });

	    // LinkedHashMap keeps the sorted insertion order when iterated.
	    Map result = new LinkedHashMap();
	    for (Iterator it = list.iterator(); it.hasNext();) {
	        Map.Entry entry = (Map.Entry)it.next();
	        result.put(entry.getKey(), entry.getValue());
	    }
	    return result;
	} 
}
