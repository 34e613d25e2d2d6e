/*
 * Logs, for a random sample of each configured category's instances, their most similar fellow
 * instances under SoftTFIDF with Jaro-Winkler, so a person can judge clustering settings by eye.
 * tinkerToyRun reads the categories and options from properties and caches relations once for all
 * categories. For each category it then builds the instance list through CategoryInstanceWrapper,
 * trains the distance on that list, logs neighbors for the sample, and logs every instance in
 * sorted order. main runs it through TinkerToyServices and then exits.
 */
package edu.cmu.ml.rtw.clustering;

import com.wcohen.ss.AbstractTokenizedStringDistance;
import com.wcohen.ss.BasicStringWrapperIterator;
import com.wcohen.ss.JaroWinkler;
import com.wcohen.ss.SoftTFIDF;
import com.wcohen.ss.api.StringWrapper;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

/** A tinkertoy that allows one to manually look at clustering results and see which parameter
 * settings help.
 */
public class ManualClusteringHelper implements TinkerToy {

	/**
	 * The logger is named after EntityResolver, so output appears under that class's logger name.
	 */
	private static Logger log = Logger.getLogger(EntityResolver.class);
	private Properties properties;
	TheoKB theoKB = new TheoKB();
	
	public ManualClusteringHelper() {
		super();
		properties = Properties.loadFromClassName(ManualClusteringHelper.class.getName());
	}
	
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		// Theo is initialized and given the TinkerToy services before any KB lookup below.
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);

		List<RTWValue> categories = new ArrayList<RTWValue>();
		
		for (String s : properties.getPropertyValueArray("categoryName")) {
			categories.add(KbManipulation.gpe(s));
		}
				
		boolean useCandidates = properties.getPropertyBooleanValue("useCandidates");
		boolean useCandidateRelations = properties.getPropertyBooleanValue("useCandidateRelations");
		int numCandidatesPerToken = properties.getPropertyIntegerValue("numCandidatesPerToken");
		int minUniqueSlots = properties.getPropertyIntegerValue("minUniqueSlots");
		int numSamples = properties.getPropertyIntegerValue("numSamples");
		
		log.info("caching relations...");
		RelationCache relationCache = RelationCache.cacheRtwRelations(categories, useCandidateRelations);
		
		for (RTWValue category : categories) {
			log.info("Clustering " + category);
			
			log.info("Prepping string distances...");
			
			CategoryInstanceWrapper categoryInstances = 
			new CategoryInstanceWrapper(category,
					relationCache, useCandidates, useCandidateRelations,
					minUniqueSlots);

			
			List<String> validInstances = new ArrayList<String>(categoryInstances.getCategoryInstances());
			
			// 0.9 is the Jaro-Winkler similarity that SoftTFIDF needs before it treats two tokens
			// as matching.
			AbstractTokenizedStringDistance dist = new SoftTFIDF(new JaroWinkler(), .9);
			
			List<StringWrapper> preparedTokens = new ArrayList<StringWrapper>();
			
			for (String instance : validInstances) {
				preparedTokens.add(dist.prepare(instance));
			}
			
			// Training gathers token statistics over all instances, which score() uses to weight
			// tokens, so it must come before any scoring.
			dist.train(new BasicStringWrapperIterator(preparedTokens.iterator()));
			
			// Shuffling makes the first numSamples entries a random sample. numSamples must not
			// exceed the number of instances, since get(i) would run past the list.
			Collections.shuffle(validInstances);
			
			PriorityQueue<PQWrapper<String>> pq = new PriorityQueue<PQWrapper<String>>();
			
			for (int i = 0; i < numSamples; i++) {
				String instance = validInstances.get(i);
				pq.clear();
				
				// Scores are negated so the most similar neighbor is polled first
				for (String possibleNeighbor : validInstances) {
					// The sampled instance is itself a candidate, so it usually comes out first
					// with the highest similarity.
					pq.add(PQWrapper.create(possibleNeighbor, -1 * dist.score(instance, possibleNeighbor)));
				}
				
				log.info(instance + ": ");
				int numInstances = 0;
				// Stops after numCandidatesPerToken neighbors or at the first similarity below
				// 0.1. Polling goes from most to least similar, so every later candidate is lower
				// too.
				for (int j = 0; j < numCandidatesPerToken; j++) {
					PQWrapper<String> best = pq.poll();
					if (-1 * best.getScore() < .1) { 
						break;
					}
					numInstances++;
					log.info("   " + best.getItem() + "\t" + best.getScore());
				}
			}
			
			// Sorting comes after sampling, so the sample was still drawn from the shuffled order.
			Collections.sort(validInstances);
			
			log.info("*** all tokens ***");
			
			for (String instance : validInstances) {
				log.info(instance);
			}
					
		}
	}

	@Override
	public String getName() {
		return "ManualClusteringHelper";
	}
	
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new ManualClusteringHelper(), args);
		System.exit(0);
	}

}
