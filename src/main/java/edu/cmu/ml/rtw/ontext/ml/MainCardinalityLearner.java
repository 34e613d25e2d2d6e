/*
 * Parses command-line flags, reads relations from a knowledge base through DataExtractor, and
 * builds an MLN holding two cardinality test clauses per relation. Those clauses are then scored
 * in one of two ways: by KbRulesManager's likelihood-based belief, or by running Alchemy's
 * learnwts over one groundings .db file per relation and copying the learned weights back onto the
 * clauses. Results go both to stdout and to a time-stamped output file. The shared InputParser
 * singleton holds all settings, so flags must be registered before parseInput, and the output file
 * flag is rewritten with the time stamp before the file is opened.
 */
package edu.cmu.ml.rtw.ontext.ml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Reached only through getInstance, since the constructor is private and the single instance is
 * created eagerly when the class loads.
 */
public class MainCardinalityLearner{

	private MainCardinalityLearner(){
	}
	
	private static MainCardinalityLearner singletonInstance = new MainCardinalityLearner();
	
	public static MainCardinalityLearner getInstance(){
		return singletonInstance;
	}
	
	/**
	 * Runs the whole pipeline and returns early, after printing the flag descriptions, when there
	 * are no arguments or an unknown flag is given.
	 */
	protected void run(String [] args) throws UnknownInputArgumentException, MissingInputArgumentException, FileNotFoundException, IOException, Exception{
		InputParser inputParser = InputParser.getInstance();
		
		// Each default is a comma-separated list of regexes that is later split on commas, so a
		// single pattern cannot itself contain a comma.
		inputParser.addFlag("-invalidCategories", "^everypromotedthing$,^abstractthing$,^agent$,^event$,^location$,^item$,^humanagent$,^organization$,^person$,^creativework$", "A comma separated list of categories (regex patterns) to be ignored when extracting relations from the kb, set as regex pattern", false);
		inputParser.addFlag("-invalidRelations", ".*latitude.*,.*longitude.*,.*alsoknownas.*", "A comma separated list of relations (regex patterns) to be ignored when extracting relations from the kb, set as regex pattern", false);
		inputParser.addFlag("-specificCategories", "", "A comma separated list of categories (regex patterns), if not empty only relations that have their range/domain in this list will be considered for the learning process", false);
		inputParser.addFlag("-specificRelations", "", "A comma separated list of relations (regex patterns), if not empty only relations that are in this list will be considered for the learning process", false);
		inputParser.addFlag("-kbPath", "", "Path to the knowledge base file", true);
		inputParser.addFlag("-finalOutputFile", "", "Completepath of the final output file containing the cardinalities (a time stamp will be automatically added to the name of this file", true);
		inputParser.addFlag("-alchemyBinFolder", "", "Path to the folder that contains alchemy executables", true);
		inputParser.addFlag("-MLNOutputFolder", "", "Output folder for .mln and .db files", true);
		inputParser.addFlag("-alchemyOutputFolder", "", "Output folder for the alchemy results file and for the final results file, as well as for the logs for alchemy calls",  true);
		inputParser.addFlag("-minNumberOfGroundings", "20", "<integer> minimum number of groundings for a relations to be accepted", true);
		inputParser.addFlag("-updateGroundings", "1", "1 for true, false otherwise, indicates whether .db files should be created/updated", false);
		inputParser.addFlag("-useLikelihood", "1", "1 for true, if false the weights for the formulas will be used", false);
		inputParser.addFlag("-includeCandidateInstances", "0", "1 for true, false otherwise, indicates whether to include the candidate instances into the groundings", false);
		inputParser.addFlag("-includeDescendents", "1", "1 for true, false otherwise, indicates whether to include the descendent's instances into the groundings", false);
				
		if(args.length==0){
			inputParser.printDescriptions();
			return;
		}		
			
		inputParser.setNonFlagsArgsRegex("^$"); //no non flag arguments
		
		//parsing the input
		try{
			// Only UnknownInputArgumentException is handled here; a MissingInputArgumentException
			// from validateInput propagates to main, which prints it.
			inputParser.parseInput(args);
			inputParser.validateInput();
		}catch(UnknownInputArgumentException e){
			inputParser.printDescriptions();
			System.out.println(e.toString());
			return;
		}
		
		//create the output folders
		Runtime.getRuntime().exec(new String[]{"mkdir", "-p", inputParser.get("-MLNOutputFolder")}).waitFor();
		// Like the call above, this uses the external mkdir -p, which also creates parents and
		// does not fail if the folder exists; waitFor makes sure the folder exists before any file
		// is written into it.
		Runtime.getRuntime().exec(new String[]{"mkdir", "-p", inputParser.get("-alchemyOutputFolder")}).waitFor();
		
		//extracting variables from parsing
		String [] invalidCategories = inputParser.get("-invalidCategories").split(",");
		String [] invalidRelations = inputParser.get("-invalidRelations").split(",");
		// An empty flag value splits into a one-element array holding "", so these arrays are
		// never zero-length.
		String [] specificCategories = inputParser.get("-specificCategories").split(",");
		String [] specificRelations = inputParser.get("-specificRelations").split(",");
		int minNumberOfGroundings = Integer.parseInt(inputParser.get("-minNumberOfGroundings"));
		// Any value other than exactly "1", such as "true", counts as false.
		boolean useLikelihood = inputParser.get("-useLikelihood").equals("1");
		
		//setting dbFilePath
		DataExtractor.setDbFilePath(inputParser.get("-kbPath"), true);
		
		// The stamp has minute resolution, so two runs started in the same minute produce the same
		// file names and the later run overwrites the earlier one.
		String timeStamp = new SimpleDateFormat("-yyyy_MM_dd_HH_mm").format(Calendar.getInstance().getTime());
		// The stamp is appended to the very end of the path, so it lands after any extension the
		// user gave.
		inputParser.setFlagValue("-finalOutputFile", inputParser.get("-finalOutputFile") + timeStamp); //adds time stamp to the name of the final output file 
		
		System.out.println("Extracting relations from kb");
		
		//extracting the relations from the kb
		ArrayList<Relation> relations = DataExtractor.readRelations(inputParser.get("-updateGroundings").equals("1"), invalidCategories, invalidRelations, specificCategories, specificRelations, minNumberOfGroundings, inputParser.get("-MLNOutputFolder"), inputParser.get("-includeCandidateInstances").equals("1"), inputParser.get("-includeDescendents").equals("1"), null);
		
		System.out.println("Extracted " + relations.size() + " relations.");
		
		//closing db
		if(!useLikelihood)
			DataExtractor.closeDBs();
						
		// The map holds the same Clause objects that are added to mln, so weights set through it
		// in the Alchemy branch also change the clauses in mln.
		HashMap <Relation, Clause[]> cardinalitiesClauses = new HashMap <Relation, Clause[]>();
				
		MLN mln = new MLN();
		StringBuilder dbFiles = new StringBuilder();
		
		System.out.println("Building MLN");
		
		//generating a MLN file that contains the needed mln clauses
		for(Relation r : relations){
			mln.predicatesDefinitions().add(r);

			// Only indices 0 and 1 of the returned array are used, so at least two clauses are
			// expected.
			Clause [] cardClauses = r.getCardinalityTestRules();
			mln.clauses().add(cardClauses[0]);
			mln.clauses().add(cardClauses[1]);
			cardinalitiesClauses.put(r, cardClauses);
			
			// Builds a comma-separated path list with no leading comma; for example, relations a
			// and b give "out/a-groundings.db,out/b-groundings.db", which is passed to learnwts
			// -t.
			if(dbFiles.toString().isEmpty())
				dbFiles.append(inputParser.get("-MLNOutputFolder") + "/" + r.name() + "-groundings.db");
			else
				dbFiles.append("," + inputParser.get("-MLNOutputFolder") + "/" + r.name() + "-groundings.db");
		}
		
		// The results printed below are also written, line for line, to the final output file.
		BufferedWriter ostream = new BufferedWriter(new FileWriter(inputParser.get("-finalOutputFile")));
		// In this branch the DBs were not closed earlier, so they stay open until the belief
		// computation has finished.
		if(useLikelihood){
			KbRulesManager.calculateBeliefBasedOnLikelihood(mln.clauses(), inputParser.get("-includeCandidateInstances").equals("1"), inputParser.get("-includeDescendents").equals("1"));
			
			DataExtractor.closeDBs();

			// Each clause's belief is printed and the same text is written to the output file.
			for(Clause c: mln.clauses()){
				System.out.println("Clause: " + c.toString() + " has belief: " + Float.toString(c.belief()));
				ostream.write("Clause: " + c.toString() + " has belief: " + Float.toString(c.belief()) + "\n");
			}
		}
		else{//use alchemy to calculate weights
			System.out.println("Generating calls");
			
			// Both MLN paths carry the same time stamp, so the results file can be matched to its
			// input MLN.
			String MLNFilePath = inputParser.get("-MLNOutputFolder") + "/CardinalitiesLearnerMLN" + timeStamp + ".mln";
			String outputMLNFilePath = inputParser.get("-alchemyOutputFolder") + "/CardinalitiesLearnerMLN" + timeStamp + "-results.mln";
	
			mln.writeMLN(MLNFilePath);
			
			//generating the learnwts call
			ProcessBuilder alchemyCall = new ProcessBuilder(inputParser.get("-alchemyBinFolder") + "/learnwts",
																							"-i", MLNFilePath,
																							"-o", outputMLNFilePath,  //output file
																							"-t", dbFiles.toString(),	//input files
																							"-g");
			//redirecting the outputs to a log file
			alchemyCall.redirectOutput(new File(inputParser.get("-alchemyOutputFolder") + "/learnwtsAlchemyCall" + timeStamp));
			// learnwts stdout and stderr go to time-stamped log files in the Alchemy output folder
			// rather than to the console.
			alchemyCall.redirectError(new File(inputParser.get("-alchemyOutputFolder") + "/learnwtsAlchemyErr" + timeStamp));

			
			
			System.out.println("Running weight learning");
			//running the call
			Process learnwtProcess = alchemyCall.start();
			// Blocks until learnwts finishes, so the results file exists before the exit value is
			// checked and the file is read.
			learnwtProcess.waitFor();
			
			//checking return value
			if(learnwtProcess.exitValue() != 0){//error while running
				System.out.println("learnwts ended with return value: " + Integer.toString(learnwtProcess.exitValue()));
				// A non-zero learnwts exit ends the JVM with status 1 before any results are read.
				System.exit(1);
			}
			
			//reading results file
			MLN resultMLN = new MLN();
			// The learned MLN is read into a separate MLN so that its clauses can be matched
			// against the original test clauses.
			resultMLN.readMLN(outputMLNFilePath);
			
			//extracting weights
			for(Clause c: resultMLN.clauses()){
				// Compares every learned clause with both test clauses of every relation, so the
				// cost grows with clauses times relations; a clause that matches clause 0 is not
				// also compared with clause 1.
				for(Relation r: cardinalitiesClauses.keySet()){
					if(c.equivalent(cardinalitiesClauses.get(r)[0]))
						cardinalitiesClauses.get(r)[0].setWeight(c.weight());
					else{
						if(c.equivalent(cardinalitiesClauses.get(r)[1]))
							cardinalitiesClauses.get(r)[1].setWeight(c.weight());
					}
				}
			}
			
			//generating the output
			for(Relation r: cardinalitiesClauses.keySet()){
				// Each relation is printed as its upper-cased name followed by its two
				// tab-indented clauses; the order follows HashMap iteration and is not fixed.
				System.out.println(r.name().toUpperCase() + ":");
				System.out.println("\t" + cardinalitiesClauses.get(r)[0].toString());
				System.out.println("\t" + cardinalitiesClauses.get(r)[1].toString());
				ostream.write(r.name().toUpperCase() + ":\n\t" + cardinalitiesClauses.get(r)[0].toString() + "\n\t" + cardinalitiesClauses.get(r)[1].toString() + "\n");
			}
		}
		ostream.close();
	}
	
	/**
	 * Unknown-flag and missing-flag errors are printed and main returns normally, while any other
	 * exception prints a message and exits with status 1.
	 */
	public static void main(String [] args){
		try{
			MainCardinalityLearner mainCardinalityLearner = MainCardinalityLearner.getInstance();
			mainCardinalityLearner.run(args);
		}catch(UnknownInputArgumentException e){
			System.out.println(e.toString());
		}catch(MissingInputArgumentException e){
			System.out.println(e.toString());
		}catch(Exception e){
			System.out.println("Uncaught exception : " + e.toString());
			System.exit(1);
		}
	}
}
