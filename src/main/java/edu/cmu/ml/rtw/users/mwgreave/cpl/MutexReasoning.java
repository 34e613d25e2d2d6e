package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Base for searches that pick a mutually consistent subset of initial predictions, scored by f.
 * Subclasses supply the search.
 */
public abstract class MutexReasoning {

	// Instance fields and types
	public static final String[] TYPES = {"none", "greedy", "bfs", "beam",
	 									"randomRestart", "beamRandomRestart"};
	
	protected Set<Prediction<String>> initPredLbls;	//Initial predictions for each category/relation
	protected OptimizationFunction f;	//Function to optimize like average, min etc.
	protected int maxStatesOverall;	//maximum numbers of states to search for in the tree
	private int totalStatesVisited;	//total number of states visited so far in the search tree
	protected int maxStatesPerTree; // maximum number of states to explore at a time; i.e. before switching to different tree.
	protected Map<String, Set<String>> mutexInfo;	//Mutual Exclusion Information
	protected Logger log = Logger.getLogger(  MutexReasoning.class );
	/**
	 * Prediction sets already expanded, shared by worker threads. reset replaces the set rather
	 * than clearing it.
	 */
	protected Set<Set<Prediction<String>>> alreadyVisited;
	protected ExecutorService wPool;

	// Constructor: note that the initial prediction set is not inserted in the set of already visited nodes
	public MutexReasoning(Set<Prediction<String>> initPredLbls, OptimizationFunction f,
			int maxStatesOverall,int maxStatesPerTree,
			Map<String, Set<String>> mutexInfo, int numThreads)
	{
		// The logger is shared per class name. ERROR level hides the info output of every
		// instance, including Optimize.
		log.setLevel((Level) Priority.ERROR);
		
		// may be null (then reset() must be called), but must not be empty
		if( initPredLbls != null) {
			if( initPredLbls.size() == 0 )
				throw new IllegalArgumentException("Cannot have empty initial prediction set.");

			this.initPredLbls = initPredLbls;
		} else {
			log.error("**WARNING** Initial prediction set is null; reset() must be called on this MutexReasoning object before use!!");
			this.initPredLbls = new HashSet<Prediction<String>>();
		}
		
		if( f == null )
			throw new IllegalArgumentException("Invalid optimization function.");
		this.f = f;
		
		if( maxStatesOverall <= 0 )
			throw new IllegalArgumentException("Must have positive number of maximum states for expansion.");
		this.maxStatesOverall = maxStatesOverall;

		this.resetVisitedStateCount();

		if( maxStatesPerTree <= 0 )
			throw new IllegalArgumentException("Must have positive number of exploratory states per tree.");
		this.maxStatesPerTree = maxStatesPerTree;
		
		if( mutexInfo == null )
			throw new IllegalArgumentException("Cannot have null mutex info.");
		// synchronized map wrapper
		this.mutexInfo=Collections.synchronizedMap(mutexInfo);

		// instantiate already visited set.
		alreadyVisited = new HashSet<Set<Prediction<String>>>();
		// synchronized for multithreading; don't want to redundantly re-trace states.
		alreadyVisited = Collections.synchronizedSet(alreadyVisited);

		// Zero threads leaves wPool null. A subclass that uses the pool needs a positive count.
		if( numThreads < 0 )
			throw new IllegalArgumentException("Need a positive number of worker threads. Or, zero threads if one does not want a worker pool.");
		else if( numThreads == 0 ) {
			log.error("**WARNING** Specified no threads for worker pool: resulting action is not NOT CREATE worker pool. Must make sure that this is desired behavior in extended class.");
			
			this.wPool = null;
		} else // non-zero, positive number of threads
			this.wPool = Executors.newFixedThreadPool(numThreads);
	}
	
	// Allows for resetting and re-use of MutexReasoning object, but not weight function.
	public boolean reset(Set<Prediction<String>> initPredLbls)
	{
		if( initPredLbls == null || initPredLbls.size() == 0 )
			return false;

		this.initPredLbls = initPredLbls;

		// re-set already visisted tree;
		alreadyVisited = new HashSet<Set<Prediction<String>>>();
		alreadyVisited = Collections.synchronizedSet(alreadyVisited);

		// reset visited state count to zero.
		this.resetVisitedStateCount();

		return true;
	}

	// Allows us to change the number or threads in the thread pool.
	public boolean reset(Set<Prediction<String>> initPredLbls, int numThreads)
	{
		// numThreads is checked first, so an invalid count leaves the predictions and visited
		// states untouched.
		if( numThreads <= 0 || !reset(initPredLbls) )
			return false;
		if( this.wPool != null )
			this.wPool.shutdown();
			
		this.wPool = Executors.newFixedThreadPool(numThreads);

		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder retStr = new StringBuilder();

		retStr.append( "Inital Predictions:" + "\t\t" + initPredLbls + "\n" +
						"Optimization Function:" + "\t\t" + f + "\n" +
						"Max States to Expand:" + "\t\t" + maxStatesOverall + "\n" +
						"Mutex Information:" + "\t\t" + "\n" );

		for (String key : mutexInfo.keySet()) {
			retStr.append("\t"+key+":\t");
			for(String mtex : mutexInfo.get(key))
				retStr.append("\t" + mtex + ",");

			retStr.append("\n");
		}

		return retStr.toString();
	}
	
	public List<ScoreSet> optimizePredictions() throws Exception
	{
		// A single prediction cannot conflict with another, so it is scored without search. An
		// empty set still goes to removeMutex.
		if( initPredLbls.size() == 1 )
		{
			List<ScoreSet> singleton = new ArrayList<ScoreSet>(1);
			singleton.add(f.evaluate(initPredLbls));
			return singleton;
		} else // at least two, positive, initial prediction entries.
		{
			// catch it
			try {
				return removeMutex();
			} catch(Exception e)
			{
				log.fatal("MutexReasoning::optimizePredictions(): Encountered an exception during mutex reasoning and resolution for multiple predictions.");
				log.fatal("optimizePredictions:\t" + e.getMessage());
				e.printStackTrace();
				throw e;
			}
		}
	}

	protected abstract List<ScoreSet> removeMutex() throws InterruptedException, ExecutionException;

	// Search in Each Subclass
	//For a top level predictions finds all combinations 
	//and returns the one with highest score.
	protected abstract List<ScoreSet> treeSearch(Prediction<String> p);	//Function for building the maximum node first tree

	// Runs treeSearch() from one initial prediction and returns the first of the highest-scoring results.
	protected class Optimize<Object> implements Callable<Object>
	{
		public Prediction<String> includePred;

		public Optimize(Prediction<String> includePrediction)
		{
			includePred = includePrediction;
		}

		public Object call()
		{
			// Seeded with a default ScoreSet. If no search result scores at least as high, that
			// default is returned.
			ArrayList<ScoreSet> maxi = new ArrayList<ScoreSet>();
			ScoreSet seed = new ScoreSet();
			maxi.add(seed);

			MutexReasoning.this.log.info("treeSearch(\t" + includePred.predLbl + "\t)");

			for(ScoreSet evalSS : MutexReasoning.this.treeSearch(includePred))
			{
				// Ties are appended and a higher score restarts the list. The first entry of the
				// best group is returned.
				double comparison = Double.compare(evalSS.score,maxi.get(0).score);

				if(comparison>=0)
				{
					if(comparison>0 || maxi.get(0) == seed)
						maxi=new ArrayList<ScoreSet>();

					maxi.add(evalSS);
				}
			}

			return (Object) maxi.get(0);
		}
	}

	// Returns the predictions of cmpat that are not mutually exclusive with any prediction in preds.
	protected Set<Prediction<String>> findCompatible(Set<Prediction<String>> preds, Set<Prediction<String>> cmpat)
	{
		// Every label in preds must be a key of mutexInfo. A missing key yields null, and
		// addAll(null) throws NullPointerException.
		Set<String> mutexesOfPreds = new HashSet<String>();
		for(Prediction<String> pred : preds) {
			mutexesOfPreds.addAll( mutexInfo.get( pred.predLbl ) );
		}

		return filter(cmpat, mutexesOfPreds);
	}

	protected Set<Prediction<String>> filter(Set<Prediction<String>> predictions,
												Set<String> knownMutexes) {
		Set<Prediction<String>> filteredPreds = new HashSet<Prediction<String>>();

		for(Prediction<String> pred : predictions) {
			if( !knownMutexes.contains(pred.predLbl) )
				filteredPreds.add(pred);
		}

		return filteredPreds;
	}

	// Does any prediction in the set rep. mutual exclusion with another prediction in 
	// the set?
	protected boolean mutex(Set<Prediction<String>> preds, Prediction<String> pred)
	{
		// A conflict needs both directions: pred is in some member's mutex list, and some member
		// is in pred's list. With the tester's data, vertebrate and invertebrate conflict, but
		// animal and invertebrate do not.
		Set<String> allPredsMutex = new HashSet<String>();		
		for(Prediction<String> psetPred : preds)
			allPredsMutex.addAll( mutexInfo.get(psetPred.predLbl) );
		
		// if contains at least one, then mutex
		return allPredsMutex.contains(pred.predLbl) &&
			   // AND check to see if any mutexes in set.
			   // otherwise, there is a bug in creating the mutexInfo entries
			   //    i.e. should be none without at least one present.
			   containsAny(mutexInfo.get(pred.predLbl), preds);
    }

	protected boolean containsAny(Set<String> s1, Set<Prediction<String>> s2)
	{
		for(Prediction<String> p2 : s2)
			if( s1.contains(p2.predLbl) )
				return true;

		return false;
	}

	/**
	 * Synchronized so that worker threads counting states do not lose increments.
	 */
	protected synchronized void incrementStateCount()
	{
		totalStatesVisited++;
	}

	protected synchronized int getVisistedStateCount()
	{
		return totalStatesVisited;
	}

	private synchronized void resetVisitedStateCount()
	{
		totalStatesVisited = 0;
	}
}
