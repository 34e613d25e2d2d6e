/*
 * Builds OpenEval training data from the KB, first for relations and then for categories, and
 * saves each set as OpenEval files. Both sets go to the same directory under the user's home and
 * are told apart only by the final tag argument, "rel" or "cat". The two build-then-save steps are
 * independent and run in sequence.
 */
package edu.cmu.ml.rtw.users.msamadi;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class OpenEvalTrainer implements TinkerToy {

	private static Logger log = Logger.getLogger(OpenEvalTrainer.class);

	protected static Properties properties;

	protected TheoKB theoKB = new TheoKB();

	@SuppressWarnings("deprecation")
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		
		System.out.println("NOTE: RELATIONS ARE NOT SUPPORTED.");
		
		
		System.out.println("Constructing relations' training data");
		trainData relTrainDataObj = constructTrainingData.getDataForRelations(730, 50, 150);
		System.out.println("Saving relations' training data");
		// Saves relation data with the same numeric settings used for categories below, so
		// changing one leaves the other untouched.
		constructTrainingData.saveAsOpenEvalFiles
							(
								relTrainDataObj, 
								5000,
								System.getProperty("user.home")+"/remoteWorks/workspaceJAVA/FactEvaluator/DATA/NELL", 
								50,
								300,
								0.8,
								"rel"
							);
		
		
		
		System.out.println("Constructing categories' training data");
		trainData catTrainDataObj = constructTrainingData.getDataForCategories(730, 50, 150);
		System.out.println("Saving categories' training data");
		// Same settings and directory as the relation save; only the data and the "cat" tag
		// differ.
		constructTrainingData.saveAsOpenEvalFiles
							(
								catTrainDataObj, 
								5000,
								System.getProperty("user.home")+"/remoteWorks/workspaceJAVA/FactEvaluator/DATA/NELL", 
								50,
								300,
								0.8,
								"cat"
							);
		
		
		
		System.out.println("Done.");

	}

	public static void main(String[] args) throws Exception {
		// Raises this class's logger threshold to WARN, so info messages from it are dropped.
		log.setLevel((Level) Priority.WARN);
		TinkerToyServices.runTinkerToy(new OpenEvalTrainer(), args);
		System.exit(0);
	}

}
