package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * A greedy search for high-scoring sets of mutually compatible predictions
 */
public class GreedyMutexReason extends MutexReasoning{

	/**
	 * @param initPredLbls - a set of initial candidate predictions (labels in this set
	 * are not necessarily mutually exclusive of each other)
	 * @param f The objective function to be optimized
	 * @param maxStatesOverall maximum number of states to search
	 * @param maxStatesPerTree maximum number of states to search per tree
	 * @param mutexInfo holds the mutual exclusion information for each relation
	 */
	public GreedyMutexReason(Set<Prediction<String>> initPredLbls, 
			OptimizationFunction f,
			int maxStatesOverall,
			int maxStatesPerTree,	
			Map<String, Set<String>> mutexInfo){
		
		super(initPredLbls, f, maxStatesOverall, maxStatesPerTree, mutexInfo,0);		
		// Only ERROR and above pass for this logger, so the info calls in treeSearch produce no
		// output.
		log.setLevel((Level) Priority.ERROR);
	}

	
	/**
	 * Starts the tree search from the initial prediction with the highest posterior
	 * @return the scored sets of each expanded node
	 */
	protected List<ScoreSet> removeMutex(){
		Prediction<String> maxPostPred = null;
		for (Prediction<String> pred : initPredLbls){
			// On equal posteriors the first one seen is kept. Double.compare ranks NaN above every
			// value, so a NaN posterior wins.
			if (maxPostPred == null || Double.compare(pred.posterior, maxPostPred.posterior) > 0) {
				maxPostPred = pred; //found a new max
			}
		}
		
		// Checked only when assertions are enabled. Without them, an empty initPredLbls passes
		// null on and treeSearch throws NullPointerException.
		assert (maxPostPred != null);
		return treeSearch(maxPostPred);
	}



	/**
	 * Performs greedy search on the combination space
	 * @param greedyPred
	 * @return List<ScoreSet> - a list of the score of the sets of each expanded node
	 */
	protected List<ScoreSet> treeSearch(
			Prediction<String> greedyPred){
		List<ScoreSet> greedyPredSets = new ArrayList<ScoreSet> (maxStatesOverall);

		//set of predictions from each root to be expanded next
		Queue<MFPT> expandedPredLSetsQ = new LinkedList<MFPT>();

		// create the root node and set its compatible Preds

		//compatiblePredsLeft = all initial preds that are comaptible with greedyPred 
		log.info("\tmutexes are:\t"+
				mutexInfo.get(greedyPred.predLbl));
		Set<Prediction<String>> compatiblePredsLeft = 
			filter(initPredLbls, mutexInfo.get(greedyPred.predLbl));


		// The root's prediction is not offered again as a child candidate.
		compatiblePredsLeft.remove(greedyPred);
		HashSet<Prediction<String>> rootSet = new HashSet<Prediction<String>>();
		rootSet.add(greedyPred);
		expandedPredLSetsQ.add(new MFPT(rootSet, compatiblePredsLeft, this));

		//keep expanding 
		int si=0;
		// The FIFO queue makes the search breadth-first. si counts only newly evaluated nodes, so
		// popping a repeated node uses no budget.
		while( (si < maxStatesOverall)	//states searched so far
				&&
				(!expandedPredLSetsQ.isEmpty()) ){	// thing to expand exists

			MFPT nextNode = expandedPredLSetsQ.remove();
			Set<Prediction<String>> nodeLabels = nextNode.getNodePreds();

			log.info("si=" + si + "\tnode:\t" + nextNode);
			log.info(
					"\n\talreadyVisited:\t"+alreadyVisited);
			// Keyed by the set of predictions, so one set reached by different orders is evaluated
			// once.
			if(!alreadyVisited.contains(nodeLabels)){
				alreadyVisited.add(nodeLabels);
				si++;
				greedyPredSets.add(f.evaluate(nodeLabels));
				log.info("\tadded node to the greedyPredSets list");

				//add children to the end of the queue for addition
				List<MFPT> nodesChildren = nextNode.getChildren();
				expandedPredLSetsQ.addAll(nextNode.getChildren());
				if(nodesChildren.size()!=0){
					log.info(
					"\tadded node's ^^ children to the queue");
				}
				else{
					log.info(
							"\tdid not add any children to the queue: this is a leaf node");
				}
			}
			else{
				log.info(
						"\tDID NOT ADD NODE to the greedyPredSets; already did before!");
			}
			log.info("");
		}
		log.info("things I visited:\t"+alreadyVisited+"\n\n");
		return greedyPredSets;		
	}

}
