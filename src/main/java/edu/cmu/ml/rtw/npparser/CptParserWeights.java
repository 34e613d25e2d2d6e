/*
 * Keeps count-based conditional probability tables for a parser: for each lexical category
 * template, a word distribution held as log weights in a ConstrainedMixture, and for each parent
 * template, smoothed counts of its production rules. Words and rules must be registered through
 * addFeatureToModel and addRuleToModel before statistics arrive, since updateStats reads existing
 * map entries and never creates them. updateStatistics swaps in fresh expected counts for an NP by
 * subtracting its cached counts and adding the new ones. It then renormalizes the touched
 * templates. Gradient steps are not supported.
 */
package edu.cmu.ml.rtw.npparser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CptParserWeights extends ParserWeights {
	private static Logger log = Logger.getLogger(CptParserWeights.class);
	
	private ConstrainedMixture<LexicalCategoryTemplate, String> categoryCpts;
	/**
	 * Last expected counts passed in per NP, so that a later update for the same NP first removes
	 * its earlier contribution.
	 */
	private Map<String, Map<ParseFeature, Double>> stringExpectedCountCache;
	
	/** Expected Counts */
	private Map<LexicalCategoryTemplate, Map<ProductionRule, Double>> ruleObservedCounts;
	/**
	 * Per parent template, the sum of its rules' counts including smoothing; this is the
	 * denominator for rule probabilities.
	 */
	private Map<LexicalCategoryTemplate, Double> totalRuleCounts;
	
	/**
	 * Raw word counts per template, without smoothing; smoothing is added only when updateStats
	 * normalizes.
	 */
	private Map<LexicalCategoryTemplate, Map<String, Double>> observedCounts;
	/**
	 * Only ever set to zero here; its keys are the templates that logCategoryProbs reports on.
	 */
	private Map<LexicalCategoryTemplate, Double> totalCount;
	
	/** Dirichlet parameter: how much we should "smooth" the counts */
	private double smoothing;
	
	public CptParserWeights(double smoothing) {
		this.smoothing = smoothing;
		
		categoryCpts = new ConstrainedMixture<LexicalCategoryTemplate, String>();

		ruleObservedCounts = new HashMap<LexicalCategoryTemplate, Map<ProductionRule,Double>>();
		totalRuleCounts = new HashMap<LexicalCategoryTemplate, Double>();
		
		observedCounts = new HashMap<LexicalCategoryTemplate, Map<String, Double>>();
		stringExpectedCountCache = new HashMap<String, Map<ParseFeature, Double>>();
		totalCount = new HashMap<LexicalCategoryTemplate, Double>();
		

	}
	
	@Override
	public void addFeatureToModel(String word, LexicalCategoryTemplate t) {
		// always smooth new items, treat symmetric dirichlet
		if (! categoryCpts.isPossiblePair(t, word)) {
			categoryCpts.addPossiblePair(t, word);
			
			if (!observedCounts.containsKey(t)) {
				observedCounts.put(t, new HashMap<String, Double>());
			}
			// Word counts start at zero, unlike rules, which store their smoothing directly in the
			// count.
			observedCounts.get(t).put(word, 0.0);
			if (!totalCount.containsKey(t)) {
				totalCount.put(t, 0.0);
			}
		}
	}
	
	@Override
	public void addRuleToModel(ProductionRule production) {
		// always smooth new items, treat symmetric dirichlet
		LexicalCategoryTemplate parent = production.getParent();
		if (! ruleObservedCounts.containsKey(parent)) {
			ruleObservedCounts.put(parent, new HashMap<ProductionRule, Double>());
			totalRuleCounts.put(parent, 0.0);
		}
		if (! ruleObservedCounts.get(parent).containsKey(production)) {
			// Each new rule starts with the smoothing as a pseudo-count, and the parent total
			// grows by the same amount. For example, with smoothing 0.5, two new rules give each
			// rule 0.5/1.0 = 0.5 before any data arrives.
			ruleObservedCounts.get(parent).put(production, smoothing);
			totalRuleCounts.put(parent, totalRuleCounts.get(parent) + smoothing);
		}
	}

	@Override
	/* In case of CPT, get the set of active parse features. */
	public Map<ParseFeature, Double> getActiveFeatures(
			String word, LexicalCategory category) {
		Map<ParseFeature, Double> activeFeatures = 
				new HashMap<ParseFeature, Double>(1);
		
		// A single indicator feature with value 1.0; the word does not enter the feature.
		activeFeatures.put(new ParseFeature(category), 1.0);
		
		return activeFeatures;
	}

	@Override
	/*
	 * Feature vector for a whole parse.
	 */
	public Map<ParseFeature, Double> getActiveFeatures(ParseResult parse) {
		Map<ParseFeature, Double> activeFeatures = new HashMap<ParseFeature, Double>();
		
		// first add lexical category features
		for (LexicalCategory c : parse.getWordDerivations()) {
			ParseFeature f = new ParseFeature(c);
			if (! activeFeatures.containsKey(f)) {
				activeFeatures.put(f, 0.0);
			}
			activeFeatures.put(f, activeFeatures.get(f) + 1.0);
		}

		// now add the rule counts
		Map<ProductionRule, Integer> productionCounts = parse.getProductionCounts();	
		for (ProductionRule r : productionCounts.keySet()) {
			// Rule features take the parse's own production counts, while category features above
			// are counted per occurrence.
			activeFeatures.put(new ParseFeature(r), (double)productionCounts.get(r));
		}

		return activeFeatures;
	}
	
	@Override
	public double getUnnormalizedProbability(String word, LexicalCategory category) {
		return categoryCpts.getUnnormalizedProbability(category.getTemplate(), word);
	}

	@Override
	public double getUnnormalizedRuleProbability(ProductionRule production) {
		LexicalCategoryTemplate parent = production.getParent();
		if (ruleObservedCounts.containsKey(parent) && 
				ruleObservedCounts.get(parent).containsKey(production)) {
			// Gives a plain probability, whereas getFeatureWeight gives the log of the same ratio.
			return ruleObservedCounts.get(parent).get(production) / 
				totalRuleCounts.get(parent);
		}
		else {
			return 0;
		}
	}	
	
	@Override
	public void incrementFeatureWeights(
			Map<ParseFeature, Double> gradients, double stepSize) {
		throw new UnsupportedOperationException();
	}
	
	public void updateStatistics(String np, Map<ParseFeature, Double> expectedCounts) {
		// Subtracting the old counts before adding the new ones keeps each NP counted once,
		// however often it is updated.
		Map<ParseFeature, Double> oldStats = stringExpectedCountCache.get(np);
		if (oldStats != null) {
			updateStats(oldStats, -1.0);
		}
		updateStats(expectedCounts, 1.0);
		// Caches a copy, so the cache does not depend on the caller's map.
		stringExpectedCountCache.put(np, new HashMap<ParseFeature, Double>(expectedCounts));
	}
	
	public void logCategoryProbs() {
		for (LexicalCategoryTemplate t : totalCount.keySet()) {
			Map<String, Double> objectConditional = categoryCpts.objectConditional(t);
			double denom = 0;
			for (String str : objectConditional.keySet()) {
				denom += objectConditional.get(str);
			}
			for (String s : objectConditional.keySet()) {
				log.info(t + ": " + s + " " + objectConditional.get(s) / denom);
			}
			// Prints the sum only when the conditional's values do not add up to exactly one.
			if (! (denom == 1)) {
				log.info(t + "denom: " + denom);
			}
		}
	}
	
	public void updateStats(Map<ParseFeature, Double> counts, 
			double multiplier) {
		Set<LexicalCategoryTemplate> toUpdate = new HashSet<LexicalCategoryTemplate>();
		for (ParseFeature f : counts.keySet()) {
			LexicalCategory cat = f.getCategory();
			ProductionRule rule = f.getProductionRule();
			// apply the multiplier (+1 or -1) to the count
			double count = multiplier * counts.get(f);
			
			if (cat != null) {
				String word = cat.getWord();
				LexicalCategoryTemplate catKey = cat.getTemplate();				
				Map<String, Double> catCounts = observedCounts.get(catKey);
				
				// The word must already be registered for this template, or the lookup gives null
				// and unboxing it throws.
				catCounts.put(word, catCounts.get(word) + count);
				
				toUpdate.add(catKey);
			}
			else if (rule != null) {
				LexicalCategoryTemplate parent = rule.getParent();
				ruleObservedCounts.get(parent).put(rule, 
						ruleObservedCounts.get(parent).get(rule) + count);
				// Rule probabilities are not recomputed here; they are derived from counts and
				// totals each time they are read.
				totalRuleCounts.put(parent, totalRuleCounts.get(parent) + count);
			}
		}
		
		for (LexicalCategoryTemplate t : toUpdate) {
			double total = 0.0;
			// get the total for all words seen for this template
			for (String word : observedCounts.get(t).keySet()) {
				// Example: with smoothing 1 and counts 2 and 0, the total is 3 + 1 = 4, so the
				// probabilities are 3/4 and 1/4, stored as logs.
				total += observedCounts.get(t).get(word) + smoothing;
			}

			// now normalize all probabilities seen for this template
			for (String word : observedCounts.get(t).keySet()) {
				double newProb = (observedCounts.get(t).get(word) + smoothing) / total;
				categoryCpts.setWeight(t, word, Math.log(newProb));
				
				// A count at or below minus the smoothing, possible after subtraction, makes the
				// probability nonpositive, and such cases are logged.
				if (newProb <= 0.0) {
					log.error(t + " " + word + newProb);
				}
			}
		}
	}

	@Override
	public double getFeatureWeight(ParseFeature f) {
		LexicalCategory c = f.getCategory();
		ProductionRule r = f.getProductionRule();
		
		// A feature carries either a category or a rule. A rule must have been registered, since
		// its count is read without a presence check.
		if (c != null) {
			// lexical category
			return categoryCpts.getWeight(c.getTemplate(), c.getWord());
		}
		else {
			// return log prob of the rule given its parent category 
			return Math.log(ruleObservedCounts.get(r.getParent()).get(r) / 
					totalRuleCounts.get(r.getParent()));
		}
	}
	
	@Override
	public Map<String, Double> wordWeights(LexicalCategory category) {
		return categoryCpts.objectConditional(category.getTemplate()); 
	}

	@Override
	public Set<String> getAllStrings() {
		Set<String> allStrs = new HashSet<String>();
		// Collects every word registered under any template.
		for (LexicalCategoryTemplate t : categoryCpts.getClasses()) {
			allStrs.addAll(categoryCpts.getPossibleObjects(t));
		}
		return allStrs;
	}
}
