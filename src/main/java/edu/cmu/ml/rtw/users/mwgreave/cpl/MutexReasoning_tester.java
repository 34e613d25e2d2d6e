/*
 * Builds six labelled predictions, a mutual-exclusion map, a smoothed-average optimization
 * function and a BFS reasoner with a 20-thread pool. powerset then scores every subset of the
 * predictions by brute force, checks each one with the reasoner's mutex test, and logs the best
 * mutex-free subset. removeMutex runs afterwards so its search result can be compared with that
 * exhaustive answer, and the pool is shut down last.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class MutexReasoning_tester
{
	static Logger log=Logger.getLogger(MutexReasoning_tester.class);
	
	/**
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws InterruptedException, ExecutionException {
		
		log.setLevel((Level) Priority.INFO);
		
		//Create a list of initial predictions
		Set<Prediction<String>> initPredLbls= new HashSet<Prediction<String>>();

		initPredLbls.add(new Prediction<String>("automobile", 0.75));
		initPredLbls.add(new Prediction<String>("stateorprovence", 0.91));
		initPredLbls.add(new Prediction<String>("city", 0.9));
		initPredLbls.add(new Prediction<String>("animal", 0.89));
		initPredLbls.add(new Prediction<String>("invertebrate", 0.89));
		initPredLbls.add(new Prediction<String>("vertebrate", 0.89));
		
		//Create the optimization function
		OptimizationFunction optf = new OptimizationFunction.AverageSmooth(0.05);
		
		int maxStates = 100;	//max states to expand in the tree
		
		// Every label gets an empty set before any pairs are added, because the reasoner's mutex
		// checks call mutexInfo.get on each label and addAll with a null set would throw.
		Map<String, Set<String>> mutexInfo = new HashMap<String,Set<String>>();
		
		for(Prediction<String> pred : initPredLbls)
			mutexInfo.put(pred.predLbl, new HashSet<String>());

		mutexInfo.get("automobile").add("stateorprovence");
		mutexInfo.get("automobile").add("city");
		mutexInfo.get("automobile").add("animal");
		mutexInfo.get("automobile").add("invertebrate");
		mutexInfo.get("automobile").add("vertebrate");
		
		mutexInfo.get("stateorprovence").add("automobile");
		mutexInfo.get("stateorprovence").add("city");
		mutexInfo.get("stateorprovence").add("animal");
		mutexInfo.get("stateorprovence").add("invertebrate");
		mutexInfo.get("stateorprovence").add("vertebrate");
		
		mutexInfo.get("city").add("automobile");
		mutexInfo.get("city").add("stateorprovence");				
		mutexInfo.get("city").add("animal");
		mutexInfo.get("city").add("invertebrate");
		mutexInfo.get("city").add("vertebrate");

		// The map need not be symmetric: animal excludes neither invertebrate nor vertebrate and
		// they do not exclude animal, so animal may coexist with either one, while invertebrate
		// and vertebrate exclude each other.
		mutexInfo.get("animal").add("automobile");
		mutexInfo.get("animal").add("city");
		mutexInfo.get("animal").add("stateorprovence");

		mutexInfo.get("invertebrate").add("automobile");
		mutexInfo.get("invertebrate").add("city");
		mutexInfo.get("invertebrate").add("stateorprovence");		
		mutexInfo.get("invertebrate").add("vertebrate");

		mutexInfo.get("vertebrate").add("automobile");
		mutexInfo.get("vertebrate").add("city");
		mutexInfo.get("vertebrate").add("invertebrate");
		mutexInfo.get("vertebrate").add("stateorprovence");
		
		// print out mutual exclusion information
		for (String key : mutexInfo.keySet())
		{
			log.info(key+" is mutually exclusive with\t");
			for(String elem : mutexInfo.get(key))
				log.info(",\t"+elem);
			log.info("");
		}
		
		int maxTreeStates = 10;	//max states to expand per tree

		// BFS mutex reasoning with a pool of 20 worker threads
		MutexReasoning mr;
		// The arguments are 100 states overall and 10 states per tree; the pool's worker threads
		// must be shut down at the end, or they keep the JVM running.
		mr = new BFSMutexReason(initPredLbls, optf, maxStates, maxTreeStates, mutexInfo, 20);
		
		log.info("Results for every possible subset.");
		powerset(initPredLbls,optf,mr);		
		log.info(mr);
		
		// Called directly, skipping the single-prediction shortcut and exception logging in
		// optimizePredictions.
		List<ScoreSet> mtexFreePredictions = mr.removeMutex();
		log.info("\nmutex free prediction returned is:\n" + mtexFreePredictions);
		mr.wPool.shutdown();
	}

	public static List<Set<Prediction<String>>> powerset(Set<Prediction<String> > preds,OptimizationFunction optf,MutexReasoning mr)
	{
		// Gives each prediction a fixed index, so character j of a subset's bit string selects
		// bitmap.get(j).
		ArrayList<Prediction<String>> bitmap = new ArrayList<Prediction<String>>(preds.size());
		
		for(Prediction<String> pred : preds)
			bitmap.add(pred);
		
		List<Set<Prediction<String>>> all = new ArrayList<Set<Prediction<String>>>();
		// Starts as a default ScoreSet and is replaced only by a mutex-free subset that compares
		// greater.
		ScoreSet max = new ScoreSet();
		log.info("Math.pow(2, preds.size()):\t" + Math.pow(2, preds.size()));
		// With six predictions this runs i from 0 to 63; i = 0 is the empty subset, which counts
		// as mutex-free.
		for( int i = 0; i < Math.pow(2, preds.size()); i++) {
			// For i = 5 and six predictions the string is "000101", so the characters at j = 3 and
			// j = 5 are '1' and bitmap entries 3 and 5 form the subset.
			String bitstr = fullBinaryString(i,preds.size());
			log.info(bitstr + "\t" + i);
			
			Set<Prediction<String>> subset = new HashSet<Prediction<String>>();
									
			for( int j=bitstr.length()-1; j>=0; j-- ) {
				char c = bitstr.charAt(j);
				
				if( c == '1' ){
					log.info("\tadding:\t" + bitmap.get(j));
					subset.add(bitmap.get(j));
				}
			}
			
			log.info("\tsubset:\t" + subset);
			log.info("\tevaluated:\t" + optf.evaluate(subset));
			boolean mf = mutexFree(subset, mr);
			log.info("\tmutex-free?:\t" + mf + "\n");
			// The subset is evaluated a second time here, because the result logged above is not
			// kept.
			ScoreSet ss = optf.evaluate(subset);
			if (mf && (ss.compareTo(max) > 0))
				max = ss;
			
			all.add(subset);
		}
		log.info("\t\tMAXIMUM MUTEX-FREE FOUND:\t" + max + "\n\n");
		
		return all;
	}

	/**
	 * Removes each member in turn from a copy and asks whether it conflicts with the rest; the
	 * copy leaves the set being iterated unchanged. Empty and one-element subsets always pass.
	 */
	private static boolean mutexFree(Set<Prediction<String>> subset, MutexReasoning mr)
	{
		for( Prediction<String> pred : subset ) {
			Set<Prediction<String>> sset = new HashSet<Prediction<String>>(subset);
			sset.remove(pred);
			
			if( mr.mutex(sset, pred) )
				return false;
		}

		return true;
		
	}
	
	// Binary representation of decNum, left-padded with zeros to strLen characters.
	public static String fullBinaryString(int decNum, int strLen){
		// Padding is done by reversing, appending zeros and reversing back, which places them on
		// the left: 5 with length 6 gives "101", then "101000", then "000101". A binary form
		// longer than strLen makes the limit negative, so the string is returned unpadded and
		// untruncated.
		StringBuilder bin = new StringBuilder();
		bin.append(Integer.toBinaryString(decNum));
		bin.reverse();
		for(int limit = strLen-bin.length(), i=0; i < limit; i++)
			bin.append("0");
		
		return bin.reverse().toString();
	}
	
}
