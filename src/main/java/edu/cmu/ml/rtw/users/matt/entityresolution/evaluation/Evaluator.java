package edu.cmu.ml.rtw.users.matt.entityresolution.evaluation;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;

/**
 * Holds the output directory and dictionary for subclasses.
 */
public abstract class Evaluator {
	
	/**
	 * One thread unless setNumThreads changes it.
	 */
	protected int num_threads = 1;
	
	protected String output_dir;
	protected Dictionary dict;
	
	public Evaluator(String output_dir, Dictionary dict) {
		this.output_dir = output_dir;
		this.dict = dict;
	}
	
	// Method used to evaluate an entity assignment
	// Returns some sort of a value used for choosing the best model/assignment if
	// desired
	public abstract double evaluate(EntityAssignment assignment, Corpus corpus, 
															int iteration);
	
	public void setNumThreads(int num_threads) {
		this.num_threads = num_threads;
	}
}
