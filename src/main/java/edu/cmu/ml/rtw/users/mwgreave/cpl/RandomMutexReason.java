package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RandomMutexReason extends MutexReasoning {

	protected int numRoots; 
	protected int topK;
	protected int remaining;
	protected int selectionMode;
	protected double p;
	protected Random rand;

	/**
	 * Constructor for RandomMutexReason.
	 * @param numThreads int: how many threads to use. equivalently the number
	 * of nodes we end up visiting at a time
	 * @param numRoots how many trees to search; capped at the number of predictions
	 * @param topK how many of the highest-posterior predictions are always used as roots
	 * @param selectionMode 0 picks the remaining roots at random; 1 is not implemented
	 * @param p selection probability for mode 1
	 */
	public RandomMutexReason(Set<Prediction<String>> initPredLbls,
			OptimizationFunction f,
			int maxStatesOverall,
			int maxStatesPerTree,
			Map<String, Set<String>> mutexInfo,
			int numThreads,
			int numRoots,
			int topK,
			int selectionMode,
			double p) {
		super(initPredLbls, f, maxStatesOverall, maxStatesPerTree, mutexInfo, numThreads);
		log.setLevel((Level) Priority.DEBUG);
		log = Logger.getLogger(RandomMutexReason.class);
		if (numRoots <= 0) throw new IllegalArgumentException("Cannot have "+
				"non-positive number of roots.");
		int initSize = initPredLbls.size();
		// Capped at the set size so the random draw in removeMutex can always find enough distinct
		// predictions. An empty set gives zero roots.
		this.numRoots = (numRoots>initSize) ? initSize : numRoots;
		if (topK < 0) throw new IllegalArgumentException("Must have non-negative "+
				"top predictions to choose from.");
		// topK never exceeds numRoots, so remaining is never negative and the topK loop stays
		// inside the sorted list.
		this.topK = Math.min(topK, this.numRoots);
		this.remaining = this.numRoots - this.topK;
		assert remaining >= 0;
		rand = new Random();
		if (selectionMode == 0 || selectionMode == 1) this.selectionMode = selectionMode;
		else throw new IllegalArgumentException("Unrecognized selection mode.");
		// p is checked only in mode 1; mode 0 ignores it.
		if (this.selectionMode==1 && (p < 0 || p > 1))
			throw new IllegalArgumentException("Selection parameter p must be" +
					" a valid probability.");
		this.p = p;
	}


	/**
	 * Finds the sets of labels that maximize the value of f(labels) over the trees
	 * rooted at the top predictions and at randomly selected further predictions
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public List<ScoreSet> removeMutex() throws InterruptedException, ExecutionException {
		ArrayList<Callable< ScoreSet>> jobList =
			new ArrayList<Callable<ScoreSet>>(initPredLbls.size());
		ArrayList<ScoreSet> maximum = new ArrayList<ScoreSet>();
		List<Prediction<String>> roots = new ArrayList<Prediction<String>>(numRoots);
		Prediction<String> curPred = null;
		Prediction<String> maxPred = null;
		Prediction<String> rPred = null;
		int predsAdded = 1;
		int initPredsSize = initPredLbls.size();
		ArrayList<Prediction<String>> initPredAry = new ArrayList<Prediction<String>>(initPredLbls);
		// Prediction sorts by descending posterior, so the first topK entries are the highest
		// ones.
		Collections.sort(initPredAry);
		// seed list with the top initesting preds
		for (int i = 0; i < topK; i++) {
			roots.add(initPredAry.get(i));
		}
		switch (selectionMode) {
		case 0:
			// draw distinct random predictions until enough roots are chosen
			for (int i = 0; i < remaining; i++) {
				// Redraws until a label not yet chosen comes up. Predictions in the array have
				// distinct labels and remaining never exceeds the unchosen count, so this ends.
				// The number of draws grows as fewer choices are left.
				do {
					rPred = initPredAry.get(rand.nextInt(initPredsSize));
				} while (roots.contains(rPred));
				roots.add(rPred);
			}
			break;
		case 1:
			// posterior+ selection
			throw new RuntimeException("posterior+ selection **NOT IMPLEMENTED**");
		default:
			log.fatal("removeMutex(): Unspecified selecction mode. Program termination imminent");
			System.exit(2);
		}

		for (Prediction<String> selRoot : roots) {
			jobList.add(new MutexReasoning.Optimize(selRoot));
		}
		// invokeAll blocks until every tree search has finished.
		List<Future<ScoreSet>> mflpSearchResults = wPool.invokeAll(jobList);

		// The seed is an empty set scored negative infinity, so any finite result replaces it.
		// With no roots this placeholder is the only entry returned.
		ScoreSet seed = new ScoreSet();
		maximum.add(seed);
		for (Future<ScoreSet> result : mflpSearchResults){
			log.info("mflpSearchResults.size():\t" + mflpSearchResults.size());
			log.info("result.isDone():\t" + result.isDone());
			ScoreSet ssResult = result.get();
			int comparison = Double.compare(ssResult.score, maximum.get(0).score);
			// Ties are kept, so several sets may share the best score. Double.compare ranks NaN
			// above every number.
			if (comparison >= 0) {
				if (comparison>0 || maximum.get(0) == seed) maximum = new ArrayList<ScoreSet>();
				maximum.add(ssResult);
			}
		}

		return maximum;
	}

	protected List<Prediction<String>> randSort(Set<Prediction<String>> roots) {
		throw new RuntimeException("not implemented");
	}

	public List<ScoreSet> treeSearch(Prediction<String> inclPred) {
		List<ScoreSet> canidatePredSets = new ArrayList<ScoreSet>(maxStatesPerTree);
		// The FIFO queue makes this a breadth-first search starting from the single-prediction
		// root.
		Queue<MFPT> expandedPredLSetsQ = new LinkedList<MFPT>();
		log.info("\tmutexes are:\t" + mutexInfo.get(inclPred.predLbl));
		Set<Prediction<String>> compatiblePredsLeft = filter(initPredLbls,
				mutexInfo.get(inclPred.predLbl));
		// --compatiblePredsLeft are not only not mutex to inclPred, they must
		// also be different from it.
		compatiblePredsLeft.remove(inclPred);

		HashSet<Prediction<String>> rootSet = new HashSet<Prediction<String>>();
		rootSet.add(inclPred);

		expandedPredLSetsQ.add(
				new MFPT(rootSet, compatiblePredsLeft, this));

		MFPT nextNode;
		Set<Prediction<String>> nodeLabels;
		int si = 0;
		// The search stops at the per-tree cap, when the queue empties, or when the count shared
		// by all trees reaches maxStatesOverall.
		while (si < maxStatesPerTree &&
				!expandedPredLSetsQ.isEmpty() &&
				super.getVisistedStateCount() < maxStatesOverall)
		{
			nextNode = expandedPredLSetsQ.remove(); //dequeue 
			nodeLabels = nextNode.getNodePreds();
			log.info("si=" + si + "\tnode:\t"  + nextNode);
			log.info("\n\talreadyVisited:\t" + alreadyVisited);
			// Nodes are matched by their prediction set. A set reached along different paths is
			// scored and counted only once.
			if (!alreadyVisited.contains(nodeLabels)) {
				alreadyVisited.add(nodeLabels);
				si++;
				super.incrementStateCount();

				canidatePredSets.add(f.evaluate(nodeLabels));
				log.info("\tadded node to the canidatePredSets list");

				List<MFPT> nodesChildren =  nextNode.getChildren();
				expandedPredLSetsQ.addAll(nextNode.getChildren());
				if (nodesChildren.size() != 0) {
					log.info("\tadded node's ^^ children to the queue");
				} else {
					log.info("\tdid not add any children to the queue: this is a leaf node");
				}
			}else {
				log.info("\tDID NOT ADD NODE to the canidatePredSets; already did before!");
			}
			log.info("");
		}

		log.info("things I visited:\t" + alreadyVisited + "\n\n");

		return canidatePredSets;
	}

}
