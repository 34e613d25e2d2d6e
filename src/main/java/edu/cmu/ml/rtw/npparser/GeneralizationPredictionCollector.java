package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.PairComparator;
import edu.cmu.ml.rtw.util.PredictionCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Collects predictions between pairs of NPs and allows them to be queried in either direction.
 * Maintains only the n best predictions for each NP. 
 * 
 */
public class GeneralizationPredictionCollector implements PredictionCollector
{
	private static Logger log = Logger.getLogger(GeneralizationPredictionCollector.class);

	//the number of predictions to store for each entity
	private int numPredictions;
	
	//predictions below this score won't be stored
	private double minScore;
	
	/**
	 * Keyed by a specialization's index. Holds (generalization index, score) pairs, at most
	 * numPredictions per key.
	 */
	private Map<Integer,PriorityQueue<Pair<Integer,Double>>> generalizationQueue;

	/**
	 * Keyed by a generalization's index. Holds (specialization index, score) pairs, capped the
	 * same way.
	 */
	private Map<Integer,
				PriorityQueue<Pair<Integer,Double>>> specializationQueue;

	/**
	 * npInds and nps are inverses: nps.get(npInds.get(s)) is s, and indices run from 0 to numNps-1
	 * in first-seen order.
	 */
	private Map<String,Integer> npInds;
	private List<String> nps;
	
	private int numNps;
	private int numSpecs;
	private int numGens;
	
	//constructor
	public GeneralizationPredictionCollector(int numPredictions, double minScore)
	{
		this.numPredictions = numPredictions;
		this.minScore = minScore;
		
		this.numSpecs = 0;
		this.numGens = 0;
		this.numNps = 0;
		
		this.generalizationQueue = new HashMap<Integer,PriorityQueue<Pair<Integer,Double>>>();
		this.specializationQueue = new HashMap<Integer,PriorityQueue<Pair<Integer,Double>>>();
		
		this.npInds = new HashMap<String,Integer>();
		
		this.nps = new ArrayList<String>();
	}

	//Returns nothing, but stores prediction in memory if it has more probability than the lowest probability in memory
	@Override
	public void storePrediction(String classifierName, String rowKey, double score)
	{
		// Low scores are dropped before any NP is registered, so an NP seen only with low scores
		// never gets an index.
		if(score<minScore)
		  return;
		
		//key should be in the form of <generalization> || <specialization>
		int sepInd = rowKey.indexOf(" || ");
		// A key without " || " makes sepInd -1, and substring then throws. The 4 skips the
		// separator. Both NPs are lowercased, so the getters only find lowercase strings.
		String gen = rowKey.substring(0,sepInd).toLowerCase();
		String spec = rowKey.substring(sepInd+4).toLowerCase();
			
		//check whether the specialization NP exists in the list
		if(!npInds.containsKey(spec))
		{
			npInds.put(spec,this.numNps);
			nps.add(spec);
			this.numNps++;
			// Logs every thousandth NP along with the last ten added. numNps is at least 1000
			// here, so the subList start is never negative.
			if(this.numNps % 1000==0)
			{
				log.info(this.numNps+" NPs Total");
				log.info(this.nps.subList(this.numNps-10,this.numNps));
			}
		}
		//check whether the generalization NP exists in the list
		if(!npInds.containsKey(gen))
		{
			npInds.put(gen,this.numNps);
			nps.add(gen);
			this.numNps++;
			if(this.numNps % 1000==0)
			{
				log.info(this.numNps+" NPs Total");
				log.info(this.nps.subList(this.numNps-10,this.numNps));
			}
		}
		
		//now store both predictions
		Integer specInd = npInds.get(spec);
		// When gen equals spec, both indices are the same and the NP becomes its own
		// generalization and specialization.
		Integer genInd = npInds.get(gen);

		//update the relevant priority queues. If the generalization/specialization is not present,
		//add one to it.
		if(!this.specializationQueue.containsKey(genInd))
		{
			// Capacity numPredictions+1 fits the one extra entry offered before trimming. A
			// repeated (gen, spec) pair is offered again as a separate entry, not merged.
			this.specializationQueue.put(genInd, new PriorityQueue<Pair<Integer,Double>>(numPredictions+1, 
					new PairComparator(PairComparator.Side.RIGHT)));
			this.numSpecs++;
			if(numSpecs%1000==0)
			{
				log.info(this.numSpecs+" NP specializations");
			}
		}
		
		this.specializationQueue.get(genInd).offer(new Pair<Integer,Double>(specInd,score));
		//If the size of the queue exceeds the capacity, remove the lowest prediction
		if(this.specializationQueue.get(genInd).size()>numPredictions)
		{
			this.specializationQueue.get(genInd).poll();
		}
		
		//do the same for generalizations
		if(!this.generalizationQueue.containsKey(specInd))
		{
			this.generalizationQueue.put(specInd, new PriorityQueue<Pair<Integer,Double>>(numPredictions+1,
					new PairComparator(PairComparator.Side.RIGHT)));
			this.numGens++;
			if(numGens%1000==0)
			{
				log.info(this.numGens+" NP generalizations");
			}
		}
		
		this.generalizationQueue.get(specInd).offer(new Pair<Integer,Double>(genInd, score));
		//If the size of the queue exceeds the capacity, remove the lowest prediction
		if(this.generalizationQueue.get(specInd).size()>numPredictions)
		{
			this.generalizationQueue.get(specInd).poll();
		}		
	}
	
	
	//given a NP, returns a list of known generalizations and their scores
	public List<Pair<String,Double>> getGeneralizations(String np)
	{
		// An unknown NP gives a null index, and the map never holds a null key, so the immutable
		// empty list comes back. Callers must not add to it.
		Integer genInd = this.npInds.get(np);
		
		//if no generalizations exist, return empty list
		if(!this.generalizationQueue.containsKey(genInd))
			return Collections.emptyList();
		
		//convert priority queue of (index,score) to list of (np,score) pairs
		List<Pair<String,Double>> predictions = new ArrayList<Pair<String,Double>>();
		// PriorityQueue iteration order is unspecified, hence the sort below.
		for(Pair<Integer,Double> p : this.generalizationQueue.get(genInd))
		{
			predictions.add(new Pair(this.nps.get(p.getLeft()),p.getRight()));
		}
		
		//sort and reverse the list, return it
		Collections.sort(predictions,new PairComparator(PairComparator.Side.RIGHT));
		Collections.reverse(predictions);
		
		return predictions;
	}
	
	//given a NP, returns a list of known specializations and their scores
	public List<Pair<String,Double>> getSpecializations(String np)
	{
		Integer specInd = this.npInds.get(np);
		
		//if no specialization exists, return empty list
		if(!this.specializationQueue.containsKey(specInd))
			return Collections.emptyList();
		
		//convert priority queue of (index,score) to list of (np,score) pairs
		List<Pair<String,Double>> predictions = new ArrayList<Pair<String,Double>>();
		for(Pair<Integer,Double> p : this.specializationQueue.get(specInd))
		{
			predictions.add(new Pair(this.nps.get(p.getLeft()),p.getRight()));
		}
		
		//sort and reverse the list, return it
		Collections.sort(predictions,new PairComparator(PairComparator.Side.RIGHT));
		Collections.reverse(predictions);
		
		return predictions;
	}

	/**
	* Set of Strings over which we're predicting.
	*/
	@Override
	public Set<String> getAccumulatedNps() 
	{
		// The key set is a live view backed by npInds, so it also shows NPs added later.
		return this.npInds.keySet();
	}

}
