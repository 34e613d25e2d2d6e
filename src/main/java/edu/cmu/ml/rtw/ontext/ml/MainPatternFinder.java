/*
 * Reads relations from a knowledge base, groups them into subsets with relation patterns, and
 * writes one .mln file per subset. It then runs the Alchemy learnstruct executable through bash on
 * each subset, capping how many processes run at once, and merges the learned clauses. A single
 * learnwts run gives the weights, and the clauses are split by weight into three Prolog files. The
 * command-line flags parsed at the start feed every later step. Each learnstruct result is found
 * again by its MLN name plus a fixed suffix.
 */
package edu.cmu.ml.rtw.ontext.ml;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Learning of common patterns in NELL
 * 
 *
 */


public class MainPatternFinder
{
	//SINGLETON pattern
	private MainPatternFinder()
	{

	}

	/**
	 * Created when the class loads; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static MainPatternFinder singletonInstance = new MainPatternFinder();

	public static MainPatternFinder getInstance()
	{
		return(singletonInstance);
	}

	/**
	 * Helper to start the tool
	 */
	protected void run(String[] args) throws UnknownInputArgumentException, MissingInputArgumentException, FileNotFoundException, IOException, Exception
	{
		/*
		 * Read Input
		 */		
		
		//Fill in the default options		
		InputParser inputParser = InputParser.getInstance();

		// Defaults are comma-joined regex strings that are later split on commas, so a single
		// pattern cannot itself contain a comma.
		inputParser.addFlag("-invalidCategories","^everypromotedthing$,^abstractthing$,^agent$,^event$,^location$,^item$,^humanagent$,^organization$,^person$,^creativework$",
				"A comma separated list of categories (regex patterns) to be ignored when extracting relations from the kb, set as regex pattern",false);

		inputParser.addFlag("-invalidRelations",".*latitude.*,.*longitude.*,.*alsoknownas.*",
				"A comma separated list of relations (regex patterns) to be ignored when extracting relations from the kb, set as regex pattern",false);

		// An empty value splits into a one-element array holding an empty string, not an empty
		// array, so downstream code always receives at least one entry.
		inputParser.addFlag("-specificCategories","",
				"A comma separated list of categories (regex patterns), if not empty only relations that have their range/domain " +
						"in this list will be considered for the learning process",false);

		inputParser.addFlag("-specificRelations","",
				"A comma separated list of relations (regex patterns), if not empty only relations that are in this list will be considered for the learning process",false);

		inputParser.addFlag("-kbPath","","Path to the knowledge base file",true);

		inputParser.addFlag("-relationsFilePath","","Path to the file containing first order logic rules between NELL's relations [empty = don't use]",false);
		
		inputParser.addFlag("-candidateRelationsFilePath","","Path to the file containing candidate first order logic rules between NELL's relations [empty = don't use]",false);
		
		inputParser.addFlag("-falseRelationsFilePath","","Path to the file containing first order logic rules that are false between NELL's relations [empty = don't use]",false);
		
		inputParser.addFlag("-alchemyBinFolder","","Path to the folder that contains alchemy executables",true);

		inputParser.addFlag("-MLNOutputFolder","","Output folder for .mln and .db files",true);
		
		inputParser.addFlag("-alchemyOutputFolder","","Output folder for alchemy results",true);
		
		inputParser.addFlag("-finalOutputFilePath","","Name of the final output file containing prolog format rules",true);
		
		// Each listed entry is tried first as a predefined pattern name and then as a file path.
		inputParser.addFlag("-patterns","transitivity,minimum","A comma separated list of patterns to be used - can be a file or one predefined pattern(trasitivity or minimum)",true);

		inputParser.addFlag("-useAuxRelations","1","1 for true, false otherwise, indicates whether relations not in the specific relations set should be considered(but not in the invalid subsets)",false);

		inputParser.addFlag("-updateGroundings","1","1 for true, false otherwise, indicates whether .db files should be created/updated",false);

		inputParser.addFlag("-includeCandidateInstances","0","1 for true, false otherwise, indicates whether to include the candidate instances into the groundings",false);

		inputParser.addFlag("-includeDescendents","1","1 for true, false otherwise, indicates whether to include the descendent's instances into the groundings",false);

		inputParser.addFlag("-maxPredsPerClause","3","<integer>, maximum number of predicates per clause",true);

		inputParser.addFlag("-maxVarsPerClause","3","<integer>, maximum number of different variables per clause",true);

		inputParser.addFlag("-minNumberOfGroundings","20","<integer> minimum number of groundings for a relations to be accepted",true);

		inputParser.addFlag("-maxSizeAfterRecombination","5","<integer> maximum size of subsets after recombining subsets, [0] means no recombination and [-1] means no size limit",true);
		
		inputParser.addFlag("-nrOfThreads","4","<integer> number of threads to be using when running ALCHEMY, alchemy calls will be divided amongst threads",true);
		
		inputParser.addFlag("-minWeightToAccept","0.5","<float>, minimum weight for a clause to be accepted",true);
		
		inputParser.addFlag("-maxClauseSamples","-1","Max sampling to be used when extracting clauses groundings -1 means no limit",true);
		
		inputParser.addFlag("-maxAtomSamples","-1","Max sampling to be used when extracting atoms groundings -1 means no limit",true);
		
		inputParser.addFlag("-cacheSize","500","Size in megabytes of the cache that is used to store the clauses (and their counts)" +
				"that are created during structure learning.",true);
		
		inputParser.addFlag("-minWt","0.005","Candidate clauses are discarded if their absolute weights fall below this.",true);		
		
		inputParser.addFlag("-beamSize","5","Size of beam in beam search.",true);
		
		inputParser.addFlag("-bestGainUnchangedLimit","2","Beam search stops when the best clause found does not change in this number of iterations.",true);
		
		// With no arguments at all, only the flag help is printed, and the run ends before any
		// parsing or validation.
		if(args.length == 0)
		{
			inputParser.printDescriptions();
			return;
		}

		inputParser.setNonFlagsArgsRegex("^$"); //no non-flag arguments

		// Only an unknown flag is handled here, by printing help. Other exceptions, such as
		// MissingInputArgumentException, propagate to main, which prints them.
		try
		{
			inputParser.parseInput(args);
			inputParser.validateInput();			
		}
		catch(UnknownInputArgumentException e)
		{
			//If unknown argument, print descriptions and stop
			inputParser.printDescriptions();
			System.out.println(e.toString());
			return;
		}

		// Numeric flags are parsed without a guard, so a non-numeric value throws
		// NumberFormatException. main reports it as an uncaught exception and exits with status 1.
		int maxThreads = Integer.parseInt(inputParser.get("-nrOfThreads"));

		int minNumberOfGroundings = Integer.parseInt(inputParser.get("-minNumberOfGroundings"));

		float minWeightToAccept = Float.parseFloat(inputParser.get("-minWeightToAccept"));
		
		String[] invalidCategories = inputParser.get("-invalidCategories").split(",");

		String[] invalidRelations = inputParser.get("-invalidRelations").split(",");

		String[] specificCategories = inputParser.get("-specificCategories").split(",");

		String[] specificRelations = inputParser.get("-specificRelations").split(",");

		/*
		 * Read extra relational knowledge
		 */
		KbRulesManager.loadRulesFile(inputParser.get("-relationsFilePath"), inputParser.get("-falseRelationsFilePath"),
				inputParser.get("-candidateRelationsFilePath"));

		DataExtractor.setDbFilePath(inputParser.get("-kbPath"),true);
		
		// The suffix has minute resolution, so runs started within the same minute use the same
		// Alchemy output folder.
		String timeStamp = new SimpleDateFormat("-yyyy_MM_dd_HH_mm").format(Calendar.getInstance().getTime());
		
		// Overwriting the flag makes every later read of -alchemyOutputFolder, including call
		// strings and log paths, use the timestamped folder.
		inputParser.setFlagValue("-alchemyOutputFolder", inputParser.get("-alchemyOutputFolder") + timeStamp);
		
		// waitFor blocks until mkdir finishes, so the folders exist before .mln files and the
		// calls log are written; -p also accepts an existing folder and creates missing parents.
		Runtime.getRuntime().exec("mkdir -p " + inputParser.get("-MLNOutputFolder")).waitFor();
		
		Runtime.getRuntime().exec("mkdir -p " + inputParser.get("-alchemyOutputFolder")).waitFor();

		System.out.println("Extracting relations from kb");

		// Passed to readRelations only when -useAuxRelations is 1; otherwise null goes in and this
		// list reaches induceSubsetsFromPatterns empty.
		ArrayList<Relation> auxRelations = new ArrayList<Relation>();

		ArrayList<Relation> relations = DataExtractor.readRelations(inputParser.get("-updateGroundings").equals("1")
				,invalidCategories,invalidRelations,specificCategories, specificRelations, minNumberOfGroundings, 
				inputParser.get("-MLNOutputFolder"),inputParser.get("-includeCandidateInstances").equals("1"),
				inputParser.get("-includeDescendents").equals("1")
				,inputParser.get("-useAuxRelations").equals("1")?auxRelations:null);

		// An empty relation list aborts the run, and main exits with status 1.
		if(relations.size() == 0)
			throw new Exception("Couldn't extract any relations");

		System.out.println("Extracted " + relations.size() + " relations.");

		System.out.println("Generating subsets");

		ArrayList<ArrayList<Relation> > subsets = new ArrayList<ArrayList<Relation> >();

		// An entry that is neither a predefined pattern nor a readable file is skipped silently.
		// Subsets from all accepted entries are concatenated into one list.
		for(String s : inputParser.get("-patterns").split(","))
		{
			System.out.println("Computing subsets for: " + s);
			ArrayList<RelationsPattern> patterns = new ArrayList<RelationsPattern>();
			try
			{
				//Try option predefined patterns
				patterns = RelationsPattern.getPredefined(s);
			}
			catch(Exception e)
			{
				try
				{
					//Try as file containing the patterns manually defined
					patterns = RelationsPattern.readFromFile(s);
				}
				catch(Exception e2)
				{
					//If neither works ignore this option
					continue;
				}
			}

			ArrayList<ArrayList<Relation> > tempSubsets = RelationsPattern.induceSubsetsFromPatterns(patterns,relations,auxRelations);

			for(ArrayList<Relation> sub : tempSubsets)
				subsets.add(sub);
		}

		// Also reached when every pattern entry was skipped.
		if(subsets.size() == 0)
			throw new Exception("Couldn't generate any subsets");

		System.out.println("Recombining subsets");

		//Recombine subsets
		subsets = RelationsPattern.recombineSubsets(Integer.parseInt(inputParser.get("-maxSizeAfterRecombination")),subsets);

		System.out.println(subsets.size() + " subsets generated");

		// DataExtractor is not used after this point; the remaining steps only read and write
		// files or start processes.
		DataExtractor.closeDBs();

		System.out.println("Generating alchemy calls");

		// Shared prefix of every learnstruct command. Flag values are inserted unquoted, so a
		// value containing spaces becomes several shell words. The trailing space lets -i follow
		// directly.
		String baseForAlchemyCalls = new StringBuilder().append(inputParser.get("-alchemyBinFolder")).append("/").append("learnstruct ").
				append(" -maxVars ").append(inputParser.get("-maxVarsPerClause")).
				append(" -maxNumPredicates ").append(inputParser.get("-maxPredsPerClause")).
				append(" -maxClauseSamples ").append(inputParser.get("-maxClauseSamples")).
				append(" -maxAtomSamples ").append(inputParser.get("-maxAtomSamples")).
				append(" -minWt ").append(inputParser.get("-minWt")).
				append(" -cacheSize ").append(inputParser.get("-cacheSize")).
				append(" -beamSize ").append(inputParser.get("-beamSize")).
				append(" -bestGainUnchangedLimit ").append(inputParser.get("-bestGainUnchangedLimit")).append(" ").toString();

		//Generate mln files
		ArrayList<String> MLNsNames = new ArrayList<String>();

		ArrayList<String> alchemyCalls = new ArrayList<String>();
		
		// Advances for every non-empty subset, even when writing its file later fails, so MLN
		// names can have gaps.
		Integer m = 0;
		
		String resultsSuffix = "-result.mln";

		StringBuffer mlnFileNameBuffer;

		for(ArrayList<Relation> subset : subsets)
		{
			if(subset.isEmpty())
				continue;

			mlnFileNameBuffer = new StringBuffer("");

			// Comma-separated groundings files for the subset, for example relations A and B with
			// folder out give out/a-groundings.db,out/b-groundings.db.
			StringBuffer dbsFiles = new StringBuffer("");

			for(int i = 0; i<subset.size(); i++)
			{
				// Only entries after the first get a leading separator.
				if(i!=0)
				{
					mlnFileNameBuffer.append("-"+subset.get(i).name().toLowerCase());
					dbsFiles.append("," + inputParser.get("-MLNOutputFolder")+"/"+subset.get(i).name().toLowerCase() + "-groundings.db");
				}
				else
				{
					mlnFileNameBuffer.append(subset.get(i).name().toLowerCase());
					dbsFiles.append(inputParser.get("-MLNOutputFolder")+"/"+subset.get(i).name().toLowerCase()+"-groundings.db");
				}
			}

			String inputMLNName = "MLN" +m.toString();
			m++;

			MLN tempMLN = new MLN();

			for(Relation r : subset)
				tempMLN.predicatesDefinitions().add(r);

			// Rules are generated only after every relation of the subset has been added as a
			// predicate.
			tempMLN.autoGenerateRules();
			
			KbRulesManager.addRelevantClausesToMLN(tempMLN,true,true);
			
			// A subset whose file cannot be written gets neither a name in MLNsNames nor a call,
			// which keeps the two lists in step.
			try
			{
				tempMLN.writeMLN(inputParser.get("-MLNOutputFolder") + "/" +  inputMLNName + ".mln");
			}
			catch(Exception e)
			{
				//Ignore this subset if there was some error writing the MLN
				continue;
			}
			
			MLNsNames.add(inputMLNName);
			
			// Reads MLN<m>.mln from the MLN folder, writes MLN<m>-result.mln to the Alchemy
			// folder, and trains on the subset's groundings files.
			alchemyCalls.add(new StringBuilder().append(baseForAlchemyCalls).append("-i ").append(inputParser.get("-MLNOutputFolder")).append("/")
					.append(inputMLNName).append(".mln").append(" -o ").append(inputParser.get("-alchemyOutputFolder")).append("/").append(inputMLNName).append(resultsSuffix).
					append(" -t ").append(dbsFiles.toString()).toString());
		}

		System.out.println("Generating bash file");

		//Write a file with all the alchemy calls
		BufferedWriter ostream = new BufferedWriter(new FileWriter(new StringBuilder().append(inputParser.get("-alchemyOutputFolder")).append("/").append("callsLog").toString()));

		// Each call is rewritten in place with stdout and stderr sent to log files numbered by its
		// position; for example, call 0 writes alchemyLog_CALL_0 and alchemyErrLog_CALL_0. The
		// same strings go to callsLog and are the ones run below.
		Integer i = 0;
		while(i < alchemyCalls.size())
		{
			String call = new StringBuilder().append(alchemyCalls.get(i)).append(" > ").
					append(inputParser.get("-alchemyOutputFolder")).append("/").append("alchemyLog").append("_CALL_").append(i.toString()).
					append(" 2> ").append(inputParser.get("-alchemyOutputFolder")).append("/").append("alchemyErrLog").append("_CALL_").
					append(i.toString()).toString();
			
			alchemyCalls.set(i, call);
			ostream.write(call);
			ostream.newLine();
			i++;
		}

		ostream.close();

		System.out.println("RUNNING ALCHEMY");
		
		//Run alchemy
		ArrayList<Process> processes = new ArrayList<Process>();
		
		int index = 0;
		
		Integer ret;
		
		ProcessBuilder alchemyCall;
		
		// Polls the running processes and refills free slots up to maxThreads. exitValue throws
		// IllegalThreadStateException while a process is still running, so only finished ones are
		// removed. The loop ends once every call has started and finished. With 10 calls and 4
		// threads, four start at once and each finish frees a slot for the next index. A thread
		// count of 0 or less starts nothing and exits at once.
		do
		{
			for(int i2 = 0; i2< processes.size(); i2++)
			{
				try
				{
					ret = processes.get(i2).exitValue();
					// The index steps back because removal shifts the next process into the
					// current slot.
					processes.remove(i2--);
					System.out.println("ALCHEMY CALL FINISHED WITH RETURN VALUE: " + ret.toString());
				}
				catch(IllegalThreadStateException e){}
			}
			while(index < alchemyCalls.size() && processes.size() < maxThreads)
			{
				System.out.println("STARTING NEW CALL FOR SUBSET " + Integer.toString(index));
				alchemyCall = new ProcessBuilder("bash","-c",alchemyCalls.get(index));
				processes.add(alchemyCall.start());
				index++;
			}
		}while(!processes.isEmpty());
		
		System.out.println("Finished running alchemy");
		
		ArrayList<MLN> results = new ArrayList<MLN>();

		System.out.println("Reading results from mln files");

		// Uses the same name and suffix given to learnstruct; a missing or unreadable result file
		// drops that subset.
		for(String mlnName : MLNsNames)
		{
			MLN temp = new MLN();

			try
			{
				temp.readMLN(inputParser.get("-alchemyOutputFolder") + "/" + mlnName + resultsSuffix);
			}
			catch(Exception e)
			{
				//Ignore if there was an error
				continue;
			}

			//Convert atoms to a prolog friendly version
			for(Clause c : temp.clauses())
				c.convertAtomsToPrologVersionFriendly();

			results.add(temp);
		}

		// The merged MLN's predicate definitions determine which groundings files learnwts trains
		// on below.
		MLN completeResultsMLN = MLN.compressMLNs(results);

		System.out.println(completeResultsMLN.predicatesDefinitions().size());
		
		StringBuffer allGroundingsPath = new StringBuffer("");

		// The empty check tells the first file, which needs no leading comma, from later ones.
		for(Relation r : completeResultsMLN.predicatesDefinitions())
		{
			if(allGroundingsPath.toString().equals(""))
				allGroundingsPath.append(inputParser.get("-MLNOutputFolder")+"/"+r.name().toLowerCase()+"-groundings.db");
			else
				allGroundingsPath.append("," + inputParser.get("-MLNOutputFolder")+"/"+r.name().toLowerCase()+"-groundings.db");
		}

		//Write the mln used to learn the weights
		completeResultsMLN.writeMLN(inputParser.get("-finalOutputFilePath") + ".mln");
		
		// A final path of out/rules reads out/rules.mln and writes out/rules-with-wts-learned.mln,
		// with logs going to the timestamped Alchemy folder.
		String learnWtsCallString = new StringBuilder().append(inputParser.get("-alchemyBinFolder")).append("/").append("learnwts -i ").
				append(inputParser.get("-finalOutputFilePath")).append(".mln ").append(" -o ").append(inputParser.get("-finalOutputFilePath")).
				append("-with-wts-learned.mln ").
				append(" -t ").append(allGroundingsPath).append(" -g >").append(inputParser.get("-alchemyOutputFolder")).append("/learnwts_call ").
				append("2>").append(inputParser.get("-alchemyOutputFolder")).append("/learnwts_err").toString();
			
		ProcessBuilder learnWtsProcessBuilder = new ProcessBuilder("bash","-c",learnWtsCallString);
			
		//Generate the weights
		System.out.println("Running learnwts for: " + completeResultsMLN.clauses().size() + " clauses.");
		
		Process learnWtsProcess = learnWtsProcessBuilder.start();
		
		// waitFor must come first, since exitValue throws for a process still running. A non-zero
		// status aborts the run.
		learnWtsProcess.waitFor();
			
		if(learnWtsProcess.exitValue()!=0)
			throw new Exception("Alchemy learnwts returned with value: " + Integer.toString(learnWtsProcess.exitValue()));
			
		//Read the mln from the file that is created from the learnwts
		completeResultsMLN.readMLN(inputParser.get("-finalOutputFilePath") + "-with-wts-learned.mln");
		
		//Append the positive relations to the completeResults
		for(Clause c : KbRulesManager.positiveClauses())
		{
			c.setWeight(15f);
			completeResultsMLN.addClauseIfNew(c);
		}
		
		for(Clause c : KbRulesManager.negativeClauses())
		{
			completeResultsMLN.addClauseIfNew(c);
			c.setWeight(-15f);
		}
		
		for(Clause c : KbRulesManager.candidateClauses())
		{
			completeResultsMLN.addClauseIfNew(c);
			c.setWeight(0f);
		}
		
		MLN candidateClausesMLN = new MLN();
		
		MLN positiveClausesMLN = new MLN();
		
		MLN negativeClausesMLN = new MLN();
		
		// Only clauses passing isGood are written. A weight strictly between -minWeightToAccept
		// and minWeightToAccept makes a clause a candidate. With the default 0.5, 0.3 and 0 are
		// candidates, 0.5 is positive and -0.7 is negative. If the threshold is 0, no clause is a
		// candidate and weight 0 counts as positive.
		for(Clause c : completeResultsMLN.clauses())
		{
			if(c.isGood())
			{
				c.convertAtomsToPrologVersionFriendly();
				
				if(c.weight()<minWeightToAccept && c.weight()>-minWeightToAccept)
				{
					candidateClausesMLN.clauses().add(c);
					continue;
				}
				
				//Split the positive and the negative ones
				if(c.weight() >= 0)
					positiveClausesMLN.clauses().add(c);
				else
					negativeClausesMLN.clauses().add(c);
			}
		}
		
		System.out.println("Generating final output file");
	
		// Writes to the final path and to its -candidate and -neg variants; the total adds the
		// counts each write returns.
		int nrOfClauses = positiveClausesMLN.writeToPrologFile(inputParser.get("-finalOutputFilePath"));
		
		nrOfClauses += candidateClausesMLN.writeToPrologFile(inputParser.get("-finalOutputFilePath") + "-candidate");
		
		nrOfClauses += negativeClausesMLN.writeToPrologFile(inputParser.get("-finalOutputFilePath") + "-neg");
		
		System.out.println(Integer.toString(nrOfClauses) + " clauses generated");
	}
	
	/**
	 * Main
	 * @param args
	 */
	public static void main(String[] args)
	{		
		// Argument errors are printed to stdout and the program ends normally; any other exception
		// goes to stderr and the process exits with status 1.
		try
		{
			MainPatternFinder mainPatternFinder = MainPatternFinder.getInstance();
			
			mainPatternFinder.run(args);
		}		
		catch(UnknownInputArgumentException e)
		{
			System.out.println(e.toString());
		}
		catch(MissingInputArgumentException e)
		{
			System.out.println(e.toString());
		}
		catch(Exception e)
		{			
			System.err.println("Uncaught exception : " + e.toString());
			//Kill all threads and exit
			System.exit(1);
		}
	}
}
