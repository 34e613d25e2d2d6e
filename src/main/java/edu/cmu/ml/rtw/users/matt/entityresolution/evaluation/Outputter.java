/*
 * Base for writers that dump a model's state and an entity assignment after an iteration;
 * subclasses get output_dir_base and build their own directory from it.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.evaluation;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.Model;

public abstract class Outputter {

	protected String output_dir_base;
	
	public Outputter(String output_dir_base) {
		this.output_dir_base = output_dir_base;
	}
	
	public abstract void output(Model model, Corpus corpus, 
															EntityAssignment assignment, int iteration);
}
