/*
 * Keeps the relations from -specificRelations that occur in enough rules loaded by KbRulesManager,
 * then builds an MLN from the positive, negative and candidate rules that touch them. It learns
 * weights with Alchemy learnwts and runs Alchemy infer with belief propagation, querying only the
 * kept relations. The results file is then parsed, and groundings whose probability lies within
 * deltaPercentage of 0 or of 1 are written out as possible negative examples or good candidates.
 * Relations dropped for appearing in too few rules go to a "-failed" file. The rules must be
 * loaded before counting, and learnwts must finish before infer reads the weighted MLN.
 */
package edu.cmu.ml.rtw.ontext.ml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Singleton like the cardinality learner: the constructor is private and the instance is created
 * when the class loads.
 */
public class MainInferenceTool {

	
	private MainInferenceTool(){
	}
	
	private static MainInferenceTool singletonInstance = new MainInferenceTool();
	
	public static MainInferenceTool getInstance(){
		return singletonInstance;
	}
	
	
	/**
	 * Flags are registered on the shared InputParser before parsing, and the method returns early
	 * after printing descriptions when there are no arguments or an unknown flag is given.
	 */
	protected void run(String [] args) throws UnknownInputArgumentException, MissingInputArgumentException, FileNotFoundException, IOException, Exception{
		InputParser inputParser = InputParser.getInstance();

		//kbExtractor input
		inputParser.addFlag("-specificRelations", "", "A comma separated list of relations (regex patterns), if not empty only relations that are in this list will be considered for the learning process", true);
		inputParser.addFlag("-kbPath", "", "Path to the knowledge base file", true);

		inputParser.addFlag("-relationsFilePath", "", "Path to the file containing first order logic rules between NELL's relations [empty = don't use]", false);
		inputParser.addFlag("-candidateRelationsFilePath", "", "Path to the file containing candidate first order logic rules between NELL's relations [empty = don't use]", false);
		inputParser.addFlag("-falseRelationsFilePath", "", "Path to the file containing first order logic rules that are false between NELL's relations [empty = don't use]", false);


		//alchemy
		inputParser.addFlag("-alchemyBinFolder", "", "Path to the folder that contains alchemy executables", true);

		
		//output
		inputParser.addFlag("-MLNOutputFolder", "", "Output folder for .mln and .db files", true);
		inputParser.addFlag("-alchemyOutputFolder", "", "Output folder for alchemy results", true);
		inputParser.addFlag("-finalOutputFilePath", "", "Name of the final output file containing prolog format rules",  true);
		
		//options
		inputParser.addFlag("-updateGroundings", "1", "1 for true, false otherwise, indicates whether .db files should be created/updated", false);
		inputParser.addFlag("-includeDescendents", "1", "1 for true, false otherwise, indicates whether to include the descendent's instances into the groundings", false);


		inputParser.addFlag("-minNrOfClausesPerRelation", "1", "<int>, minimum number of clauses this relation has to appear in for it to be used", true);
		// For example, 0.05 sends beliefs below 0.05 to the negative examples and beliefs above
		// 0.95 to the candidates; anything in between is ignored.
		inputParser.addFlag("-deltaPercentage", "0.05", "<float>, value indicating the minimum variance from 0 or 1 to classify a grounding as negative example or valid candidate", true);


		if(args.length==0){
			inputParser.printDescriptions();
			return;
		}
		
		//No non-flag arguments
		inputParser.setNonFlagsArgsRegex("^$");
		
		//parsing the input
		try{
			inputParser.parseInput(args);
			// Only unknown flags are handled here; a missing required flag propagates to main.
			inputParser.validateInput();
		}catch(UnknownInputArgumentException e){
			inputParser.printDescriptions();
			System.out.println(e.toString());
			return;
		}

		int minNrOfClausesPerRelation = Integer.parseInt(inputParser.get("-minNrOfClausesPerRelation"));
		float deltaPercentage = Float.parseFloat(inputParser.get("-deltaPercentage"));


		//extracting variables from parsing kbextractor
		String [] invalidCategories = "".split(",");

		// These filters are fixed to a single empty string instead of being read from flags, so
		// only the specific relations list narrows extraction.
		String [] invalidRelations = "".split(",");
		String [] specificCategories = "".split(",");
		// The names are lowercased here so they can be compared with lowercased atom names when
		// clauses are selected.
		String [] specificRelations = inputParser.get("-specificRelations").toLowerCase().split(",");

		ArrayList<String> specificRelationsList = new ArrayList<String>(Arrays.asList(specificRelations));

		// Rules must be loaded before the counting loop, which reads the three clause lists filled
		// by this call.
		KbRulesManager.loadRulesFile(inputParser.get("-relationsFilePath"), inputParser.get("-falseRelationsFilePath"), inputParser.get("-candidateRelationsFilePath"));
		
		//check how many clauses every relation appears in
		//while there is a relation that appears in less than minNrOfClausesPerRelation clauses remove the relation
		//to reduce the number clauses and relations in the mln

		ArrayList <String> relationsWithTooFewClauses = new ArrayList<String>();
		String queryAtoms = "";
		ArrayList<String> queryRelations = new ArrayList<String>();

		// The loop uses an index because the list shrinks: when a relation is dropped, every copy
		// is removed and i is decremented, so the element that shifts into slot i is still
		// examined.
		for(int i=0; i<specificRelationsList.size(); i++){
			//check how many clauses it appears in
			String s = specificRelationsList.get(i);
			// Counts clauses, not atoms: the break after the first match means a rule that
			// mentions the relation twice counts once.
			int clausesItAppearsIn = 0; 
			for(Clause c : KbRulesManager.positiveClauses()){
				for(Atom a: c){
					if(a.name().equalsIgnoreCase(s)){
						clausesItAppearsIn++;
						break;
					}
				}
			}
			for(Clause c : KbRulesManager.negativeClauses()){
				for(Atom a: c){
					if(a.name().equalsIgnoreCase(s)){
						clausesItAppearsIn++;
						break;
					}
				}
			}
			for(Clause c : KbRulesManager.candidateClauses()){
				for(Atom a: c){
					if(a.name().equalsIgnoreCase(s)){
						clausesItAppearsIn++;
						break;
					}
				}
			}
			// With the default minimum of 1, a relation that appears in no positive, negative or
			// candidate rule is dropped.
			if(clausesItAppearsIn < minNrOfClausesPerRelation){//exclude relation
				while(specificRelationsList.remove(s));//remove all instances of s
				relationsWithTooFewClauses.add(s);
				i--;
			}
			else{//include in query
				// Builds the semicolon-separated query list for infer -q; for example, kept
				// relations a and b give "a;b".
				if(queryAtoms.isEmpty())
					queryAtoms = s;
				else
					queryAtoms = queryAtoms + ";" + s;

				queryRelations.add(s);
			}
		}
		System.out.println("Relations that need more clauses: " + Integer.toString(relationsWithTooFewClauses.size()));
		
		// The -failed file is created even when no relation was dropped, and in that case it is
		// left empty.
		BufferedWriter failedOstream = new BufferedWriter(new FileWriter(inputParser.get("-finalOutputFilePath") + "-failed"));
		MLN mln = new MLN();

		for(String s: relationsWithTooFewClauses){
			failedOstream.write(s);
			failedOstream.newLine();
		}
		failedOstream.close();
		//generate clauses list to build mln
		for(Clause c: KbRulesManager.positiveClauses()){
			boolean goodClause = false;
			for(Atom a: c){
				if(specificRelationsList.contains(a.name().toLowerCase())){
					goodClause = true;
					break;
				}
			}
			if(goodClause){
				mln.addClauseIfNew(c);
				for(Atom a: c){
					if(!specificRelationsList.contains(a.name()))
						specificRelationsList.add(a.name());
				}
			}
		}
		
		// Same selection and list growth as the positive loop, applied to the negative rules.
		for(Clause c: KbRulesManager.negativeClauses()){
			boolean goodClause = false;
			for(Atom a: c){
				if(specificRelationsList.contains(a.name().toLowerCase())){
					goodClause = true;
					break;
				}
			}
			if(goodClause){
				mln.addClauseIfNew(c);
				for(Atom a: c){
					if(!specificRelationsList.contains(a.name()))
						specificRelationsList.add(a.name());
				}
			}
		}
		
		
		// Same selection and list growth, applied to the candidate rules.
		for(Clause c: KbRulesManager.candidateClauses()){
			boolean goodClause = false;
			for(Atom a: c){
				if(specificRelationsList.contains(a.name().toLowerCase())){
					goodClause = true;
					break;
				}
			}
			if(goodClause){
				mln.addClauseIfNew(c);
				for(Atom a: c){
					if(!specificRelationsList.contains(a.name()))
						specificRelationsList.add(a.name());
				}
			}
		}
		

		// The array now also holds the relations added through the selected clauses, so extraction
		// covers every predicate those clauses use.
		specificRelations = specificRelationsList.toArray(new String[0]);

		System.out.println("Relations that will be used: " + Integer.toString(specificRelations.length));
		for(String s: specificRelations)
			System.out.println(s);
		
		// These settings are fixed for this tool: a single grounding is enough, and candidate
		// instances are always included.
		int minNumberOfGroundings = 1;		
		boolean updateGroundings = inputParser.get("-updateGroundings").equals("1");
		boolean includeCandidateInstances = true;
		boolean includeDescendents = inputParser.get("-includeDescendents").equals("1");
		
		//setting dbFilePath
		DataExtractor.setDbFilePath(inputParser.get("-kbPath"), true);
		
		String timeStamp = new SimpleDateFormat("-yyyy_MM_dd_HH_mm").format(Calendar.getInstance().getTime());
		// The time stamp goes on the Alchemy log folder only; the MLN and result files under
		// finalOutputFilePath are not stamped, so reruns overwrite them.
		inputParser.setFlagValue("-alchemyOutputFolder", inputParser.get("-alchemyOutputFolder") + timeStamp); //adds time stamp to the name of the alchemy output folder 

		//create the output folders
		Runtime.getRuntime().exec(new String[]{"mkdir", "-p", inputParser.get("-MLNOutputFolder")}).waitFor();
		Runtime.getRuntime().exec(new String[]{"mkdir", "-p", inputParser.get("-alchemyOutputFolder")}).waitFor();
		
		System.out.println("Extracting relations from kb");
		
		//extracting the relations from the kb
		ArrayList<Relation> relations = DataExtractor.readRelations(updateGroundings, invalidCategories, invalidRelations, specificCategories, specificRelations, minNumberOfGroundings, inputParser.get("-MLNOutputFolder"), includeCandidateInstances, includeDescendents, null);
		// An empty extraction is raised as an exception, which main turns into exit status 1.
		if(relations.size()==0)
			throw new Exception("Couldn't extract any relations");
		
		for(Relation r : relations)
			mln.predicatesDefinitions().add(r);
		
		// This is called only after every extracted relation has been added as a predicate
		// definition.
		mln.removeNonRelatedClauses();
		
		System.out.println("Extracted " + relations.size() + " relations.");
		
		StringBuffer allGroundingsPath = new StringBuffer("");
		// The groundings list is built from the MLN's predicate definitions with lowercased names,
		// joined by commas with no leading comma.
		for (Relation r: mln.predicatesDefinitions()){
			if(allGroundingsPath.toString().equals(""))
				allGroundingsPath.append(inputParser.get("-MLNOutputFolder") + "/" + r.name().toLowerCase() + "-groundings.db");
			else
				allGroundingsPath.append("," + inputParser.get("-MLNOutputFolder") + "/" + r.name().toLowerCase() + "-groundings.db");
		}


		mln.writeMLN(inputParser.get("-finalOutputFilePath") + ".mln");
		
		//run learnwts on all files using all the available relations
		ProcessBuilder learnWtsProcessBuilder = new ProcessBuilder(
				inputParser.get("-alchemyBinFolder") + "/" + "learnwts", //complete path to learnwts
				"-i", inputParser.get("-finalOutputFilePath") + ".mln",  //input MLN file
				"-o", inputParser.get("-finalOutputFilePath") + "-with-wts-learned.mln", //output MLN file
				"-t", allGroundingsPath.toString(),	//input groundings files
				"-g"); //generative mode
		learnWtsProcessBuilder.redirectOutput(new File(inputParser.get("-alchemyOutputFolder") + "/" + "learnwts_call"));
		learnWtsProcessBuilder.redirectError(new File(inputParser.get("-alchemyOutputFolder") + "/" + "learnwts_err"));
		
		System.out.println("Running learnwts for: " + mln.clauses().size() + " clauses.");
		
		//running the call
		Process learnWtsProcess = learnWtsProcessBuilder.start();
		// Blocks until learnwts finishes, so the weighted MLN file exists before infer is set up.
		learnWtsProcess.waitFor();
			
		if(learnWtsProcess.exitValue() != 0)//error while running
				throw new Exception("Alchemy learnwts returned with value: " + Integer.toString(learnWtsProcess.exitValue()));

		// The weighted MLN is read back into mln, while infer reads the same file directly from
		// disk.
		mln.readMLN(inputParser.get("-finalOutputFilePath") + "-with-wts-learned.mln");
		
		// Uses the same groundings files as evidence and queries only the relations kept by the
		// count, not those added through the selected clauses.
		ProcessBuilder inferProcessBuilder = new ProcessBuilder(
				inputParser.get("-alchemyBinFolder") + "/" + "infer", //complete path to infer
				"-i", inputParser.get("-finalOutputFilePath") + "-with-wts-learned.mln",  //input MLN file
				"-r", inputParser.get("-finalOutputFilePath") + "-results", //result file
				"-e", allGroundingsPath.toString(),	//evidence
				"-bp",	//belief propagation
				"-q", queryAtoms); //query atoms
		inferProcessBuilder.redirectOutput(new File(inputParser.get("-alchemyOutputFolder") + "/" + "infer_call"));
		inferProcessBuilder.redirectError(new File(inputParser.get("-alchemyOutputFolder") + "/" + "infer_err"));
		
		System.out.println("Running inference.");
		//running the call
		Process inferProcess = inferProcessBuilder.start();
		inferProcess.waitFor();
			
		if(inferProcess.exitValue() != 0)//error while running
				throw new Exception("Alchemy infer returned with value: " + Integer.toString(inferProcess.exitValue()));
		
		
		//*****************************************************************************************************************************************************
		//parsing the results file
		System.out.println("Reading results file");
		
		HashMap <String, ArrayList<Grounding>> negativeExamplesPerRelation = new HashMap <String, ArrayList<Grounding>>();
		ArrayList<Grounding> goodCandidates = new ArrayList<Grounding>();
		ArrayList<Grounding> possibleNegativeExamples = new ArrayList<Grounding>();

		for(String s: queryRelations)
			negativeExamplesPerRelation.put(s, new ArrayList<Grounding>());
		
		// Each non-blank line is expected to hold a grounding ending in ')' followed by its
		// probability.
		BufferedReader istream = new BufferedReader(new InputStreamReader(new FileInputStream(inputParser.get("-finalOutputFilePath") + "-results") ));
		
		String line;
		
		try {
			while ((line = istream.readLine()) != null){
				try{//try to extract the grounding
					if(line.trim().isEmpty())
						continue;
					
					//looking for the last occurence of ')'
					int i;
					// Scans backwards to the last ')'; for "rel(a,b) 0.98", the grounding is
					// "rel(a,b)" and " 0.98" parses to 0.98, because Float.parseFloat ignores
					// surrounding whitespace.
					for(i=line.length()-1; i>=0 && line.charAt(i)!=')'; i--);
					
					// Lines with no ')' are skipped, and so is a line whose only ')' is its first
					// character.
					if(i <= 0) //no ')' was found
						continue;

					String groundingStr = line.substring(0, i+1);
					float belief = Float.parseFloat(line.substring(i+1));


					//grounding
					if(belief < deltaPercentage){//possible negative example
						Grounding g = new Grounding();
						g.buildFromString(groundingStr);
						possibleNegativeExamples.add(g);
					}
					else if(belief > 1-deltaPercentage){//good candidate
						Grounding g = new Grounding();
						g.buildFromString(groundingStr);
						goodCandidates.add(g);
					}
				}catch(Exception e){
					System.err.println("Found an error while processing the line: " + line + " in the groundings file");
					System.err.println("Continue to the next line");
				}	
			}
			istream.close();
		} catch (IOException e) {
			System.err.println("Found an error while reading the groundings file: " + e.toString());
		}


		System.err.println("Negative examples found: " + Integer.toString(possibleNegativeExamples.size()));
		if(possibleNegativeExamples.size() > 0){
			System.err.println("Writing negative examples to file");
			// Each output file is written only when it would be non-empty, so an old file from an
			// earlier run with the same path can remain.
			Grounding.writeGroundingsToFile(possibleNegativeExamples, inputParser.get("-finalOutputFilePath") + "-negative_examples", false);
		}
		
		System.err.println("Candidates found: " + Integer.toString(goodCandidates.size()));
		if(goodCandidates.size() > 0){
			System.err.println("Writing candidates to file");
			Grounding.writeGroundingsToFile(goodCandidates, inputParser.get("-finalOutputFilePath") + "-good_candidates", false);
		}
	}
	
	
	/**
	 * Argument errors are printed and main returns normally; any other exception is printed to
	 * stderr and the JVM exits with status 1.
	 */
	public static void main(String [] args){
		try{
			MainInferenceTool mainPatternFinder = MainInferenceTool.getInstance();
			mainPatternFinder.run(args);
		}catch(UnknownInputArgumentException e){
			System.out.println(e.toString());
		}catch(MissingInputArgumentException e){
			System.out.println(e.toString());
		}catch(Exception e){
			System.err.println("Uncaught exception : " + e.toString());
			System.exit(1);
		}
	}
}
