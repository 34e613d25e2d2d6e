package edu.cmu.ml.rtw.ontext.ml;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * MLN rule extractor.
 */
public class MLNRuleExtractor implements TinkerToy {

	private static Logger log = Logger.getLogger(MLNRuleExtractor.class);
	protected static Properties properties;	
	
	protected TheoKB theoKB;
	
	/**
	 * Constructor.
	 */
	public MLNRuleExtractor() {
		theoKB = new TheoKB();
	}
	
	/**
	 * This is called by the TinkerToyServices wrapper.
	 */
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		
		properties = tts.getProperties();
		
		if (properties.getProperty("AlchemyBinFolder")==null)
			throw new Exception("The properties file must contain a value for \"AlchemyBinFolder\"");
		
		//INIT THEO KB
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);	
		
		//Read important properties
		final int MAX_THREADS = Integer.parseInt(properties.getProperty("NrOfThreads","4"));
		int minNumberOfGroundings =Integer.parseInt(properties.getProperty("MinNrOfGroundings","20"));
		float minWeightToAccept = Float.parseFloat(properties.getProperty("MinWeightToAccept","0.5"));
		String dbFolder = properties.getProperty("DbFolder","DbFolder");
		
		//Create dbFolder if doesn't already exist
		Runtime.getRuntime().exec("mkdir -p "+dbFolder).waitFor();
		
		//Read "global" binary variables that dictate which relations' dbs are interesting
		String[] invalidCategories = properties.getProperty("InvalidCategories","^everypromotedthing$,^abstractthing$," +
				"^agent$,^event$,^location$,^item$,^humanagent$," +
				"^organization$,^person$,^creativework$").split(",");
		String[] invalidRelations = properties.getProperty("InvalidRelations",".*latitude.*,.*longitude.*," +
				".*alsoknownas.*").split(",");
		
		//Read specific binary variables which restrict which relations' dbs are interesting
		String[] specificCategories = properties.getProperty("SpecificCategories","").split(",");
		String[] specificRelations = properties.getProperty("SpecificRelations","").split(",");
		
		
		//Read knowledge base from input files
		KbRulesManager.loadRulesFile(
				properties.getProperty("RelationsFilePath","relations"),
				properties.getProperty("FalseRelationsFilePath","relations-false"),
				properties.getProperty("CandidateRelationsFilePath","relations-candidate")
				);		
			
		String rulesKnowledge = new SimpleDateFormat("-yyyy_MM_dd_HH_mm").format(Calendar.getInstance().getTime());	
				
		//Read relations from Knowledge Base
		System.out.println("Extracting relations from kb");
		// This list is passed in only when UseAuxRelations is true. Otherwise it stays empty, yet
		// it is still given to induceSubsetsFromPatterns.
		ArrayList<Relation> auxRelations = new ArrayList<Relation>();
		ArrayList<Relation> relations = DataExtractor.readRelations(properties.getProperty("UpdateDBFiles","true").equalsIgnoreCase("true"),
				invalidCategories, invalidRelations, specificCategories, specificRelations, minNumberOfGroundings,
				properties.getProperty("DbFolder","DbFolder"),properties.getProperty("IncludeCandidateInstances","false").equalsIgnoreCase("true"),
				properties.getProperty("IncludeDescendents","true").equalsIgnoreCase("true"),
				properties.getProperty("UseAuxRelations","true").equalsIgnoreCase("true")?auxRelations:null);
		
		//Abort if couldn't read relations
		if (relations.size()==0) {
			throw new Exception("Couldn't extract any relations");
		}	
		
		//PRINT READ RELATIONS
		for (Relation r:relations) {
			System.out.println(r.toString());
		}
		
		System.out.println("Extracted "+relations.size()+" relations.");
		
		//Generate subsets from input patterns
		System.out.println("Generating subsets");
		ArrayList<ArrayList<Relation>> subsets = new ArrayList<ArrayList<Relation>>();
		String[] patternsNames = properties.getProperty("Patterns","transitivity,minimum").split(",");
		for (String s:patternsNames) {
			
			//Get current pattern
			System.out.println("Computing subsets for: "+s);
			ArrayList<RelationsPattern> patterns = new ArrayList<RelationsPattern>();
			// Each name is first tried as a predefined pattern, then as a file path. If both fail,
			// the name is skipped without any message.
			try {
				patterns = RelationsPattern.getPredefined(s);
			}
			catch (Exception e) {
				try {
					patterns = RelationsPattern.readFromFile(s);
				}
				catch (Exception e2) {
					continue;
				}
			}
			
			//Generate subsets from patterns
			ArrayList<ArrayList<Relation>> tempSubsets = 
							RelationsPattern.induceSubsetsFromPatterns(
													patterns,
													relations,
													auxRelations);
			
			//Add subsets from current pattern to main pool
			for (ArrayList<Relation> sub:tempSubsets)
				subsets.add(sub);
		}
		
		//Abort if couldn't extract any subsets
		if (subsets.size()==0) {
			throw new Exception("Couldn't generate any subsets");
		}
		
		//Generate more subsets from recombinations
		System.out.println("Recombining subsets");
		// MaxSizeAfterRecombination caps the subset size produced here, with a default of 5.
		subsets = RelationsPattern.recombineSubsets(
								Integer.parseInt(properties.getProperty("MaxSizeAfterRecombination","5")),
								subsets);
		System.out.println(subsets.size()+" subsets generated");
		
		//Remove theo knowledge base from memory
		theoKB.deinitializeTheo();
		
		//Generate alchemy calls
		System.out.println("Generating alchemy calls");
		// The property key "MaxAtonSamples" is read as spelled. The trailing space lets "-i ..."
		// be appended directly.
		String baseForAlchemyCalls = properties.getProperty("AlchemyBinFolder")+
									"/"+"learnstruct "
									+" -maxVars "+properties.getProperty("MaxVarsPerClause","3")
									+" -maxNumPredicates "+properties.getProperty("MaxPredsPerClause","3")
									+" -maxClauseSamples "+properties.getProperty("MaxClauseSamples","-1")
									+" -maxAtomSamples "+properties.getProperty("MaxAtonSamples","-1")
									+" -minWt "+properties.getProperty("MinWt","0.005")
									+" -cacheSize "+properties.getProperty("CacheSize","500")
									+" -beamSize "+properties.getProperty("BeamSize","5")
									+" -bestGainUnchangedLimit "+properties.getProperty("BestGainUnchangedLimit","2")
									+" ";
		String resultsSuffix = "-result.mln"+".temp";
		
		ArrayList<String> MLNsNames = new ArrayList<String>();
		ArrayList<String> alchemyCalls = new ArrayList<String>();
		// m numbers only non-empty subsets. It is bumped before the MLN is written, so a failed
		// write leaves a gap in the MLN file numbers.
		Integer m = 0;
		for (ArrayList<Relation> subset:subsets) {
			
			//SKIP EMPTY SUBSETS
			if (subset.isEmpty()) {
				continue;
			}
			
			//Init params for current subset
			StringBuffer mlnFileNameBuffer = new StringBuffer("");
			StringBuffer dbsFiles = new StringBuffer("");
			
			//Go through each relation in the subset
			for (int i=0;i<subset.size();i++) {
				if (i!=0) {
					mlnFileNameBuffer.append("-"+subset.get(i).name().toLowerCase());
					dbsFiles.append(","+dbFolder+"/"+subset.get(i).name().toLowerCase()+"-groundings.db");
				}
				else {
					mlnFileNameBuffer.append(subset.get(i).name().toLowerCase());
					dbsFiles.append(dbFolder+"/"+subset.get(i).name().toLowerCase()+"-groundings.db");
				}
			}
			
			//Generate MLN string name for current subset
			String inputMLNName = "MLN"+m.toString();
			m++;
			
			//Build MLN object
			MLN tempMLN = new MLN();
			for (Relation r:subset) {
				tempMLN.predicatesDefinitions().add(r);
			}
			
			//Generate clauses for current subset
			tempMLN.autoGenerateRules();
			
			//Add relevant user-defined rules to input MLN
			//This is used to include existing correct/false rules, used to restrict
			//the learning algorithm to a smaller search space
			KbRulesManager.addRelevantClausesToMLN(tempMLN,true,true);
			
			//Save MLN object as an input file for the alchemy call, skip the subset if that fails
			try {
				tempMLN.writeMLN(dbFolder+"/"+inputMLNName+".mln"+".temp");
				
			} catch (Exception e) {
				// A skipped subset adds neither a name nor a call, so MLNsNames and alchemyCalls
				// stay in step.
				continue;
			}
			
			//Add current MLN to MLNsNames
			MLNsNames.add(inputMLNName);
			
			//Append current call to array of alchemy calls
			String alchemyCall = baseForAlchemyCalls+"-i "+dbFolder+"/"+inputMLNName+".mln"+".temp"
					+" -o "+dbFolder+"/"+inputMLNName+resultsSuffix
					+" -t "+dbsFiles.toString();
			alchemyCalls.add(alchemyCall);
		}
	
		/**
		 * GENERATE BASH FILE
		 */
		System.out.println("Generating bash file");
		// Each call is rewritten in place to carry its own stdout and stderr files. The full
		// command is also logged to callsLog.
		Integer i = 0;
		BufferedWriter ostream = null;
		ostream = new BufferedWriter(new FileWriter(
							dbFolder+"/"+"callsLog"
				));
		while (i < alchemyCalls.size()) { 
			String call = alchemyCalls.get(i) + " > "+dbFolder+"/"+"alchemyLog"+"_CALL_"+i.toString()+".temp"+" 2> "+
							dbFolder+"/"+"alchemyErrLog"+"_CALL_"+i.toString()+".temp";
			alchemyCalls.set(i, call);
			
			ostream.write(call);
			ostream.newLine();
			i++;
		}
		ostream.close();
		
		/**
		 * Run alchemy in parallel
		 */
	    //EXECUTE ALL ALCHEMY CALLS IN THREADS
		System.out.println("RUNNING ALCHEMY");
		ArrayList<Process> processes = new ArrayList<Process>();
		int index = 0;
		// This uses the same polling scheduler as above, capped at NrOfThreads concurrent
		// processes.
		do {
			//GO THROUGH ALL PROCESSES, FREE THE ONES FINISHED
			for (int k=0;k<processes.size();k++) {
				try {
					Integer ret = processes.get(k).exitValue();
					processes.remove(k--); 
					System.out.println("ALCHEMY CALL FINISHED WITH RETURN VALUE: "+ret.toString());
				}
				catch (IllegalThreadStateException e) {}
			}

			//LOAD UP THREADS WITH CALLS
			for (;index<alchemyCalls.size() && processes.size()<MAX_THREADS;index++) {
				 System.out.println("STARTING NEW CALL FOR SUBSET "+Integer.toString(index));
				 ProcessBuilder alchemyCall = new ProcessBuilder("bash","-c",alchemyCalls.get(index));
				 processes.add(alchemyCall.start());
			}
			
		} while (!processes.isEmpty());
		
		//Finished running alchemy
		System.out.println("Finished running alchemy");
		
		//Read results from mln files
		ArrayList<MLN> results = new ArrayList<MLN>();
		System.out.println("Reading results from mln files");
		for (String mlnName:MLNsNames) {
			
			//Read MLN
			MLN temp = new MLN();
			try {
				temp.readMLN(dbFolder+"/"+mlnName+resultsSuffix);
			} catch (Exception e) {
				// A missing or unreadable result file means that call produced nothing usable, so
				// the subset is dropped.
				continue;
			}
			
			//Convert all clauses to prolog friendly versions
			for (Clause c:temp.clauses()) {
				c.convertAtomsToPrologVersionFriendly();
			}
			
			//Add MLN to final collection
			results.add(temp);
		}
		
		//Compress results into a single output MLN
		MLN completeResultsMLN = MLN.compressMLNs(results);
		System.out.println(completeResultsMLN.predicatesDefinitions().size());
		
		//Generate learn-weights call for complete MLN file
		StringBuffer allGroundingsPath = new StringBuffer("");
		// The groundings list is built from the predicates left after compression, not from every
		// extracted relation.
		for (Relation r:completeResultsMLN.predicatesDefinitions()) {
			if (allGroundingsPath.toString().equals("")) {
				allGroundingsPath.append(dbFolder+"/"+r.name().toLowerCase()+"-groundings.db");
			}
			else {
				allGroundingsPath.append(","+dbFolder+"/"+r.name().toLowerCase()+"-groundings.db");
			}
		}
		
		completeResultsMLN.writeMLN(properties.getProperty("ResultsFilePath","relations")+".mln"+".temp");
		String learnWtsCallString = properties.getProperty("AlchemyBinFolder")+"/"+
									"learnwts "+"-i "+properties.getProperty("ResultsFilePath","relations")+".mln"+".temp "+
									" -o "+properties.getProperty("ResultsFilePath","relations")+"-with-wts-learned.mln"+".temp "+" -t "+
									allGroundingsPath+
									" -g >"+
									dbFolder+"/learnwts_call.temp"+" 2>"+dbFolder+"/learnwts_err.temp";
				
		ProcessBuilder learnWtsProcessBuilder = new ProcessBuilder("bash","-c",learnWtsCallString);
		System.out.println("Running learnwts for: "+completeResultsMLN.clauses().size()+" clauses.");
		Process learnWtsProcess = learnWtsProcessBuilder.start();
		// This blocks until learnwts finishes. A nonzero exit aborts before any output is written
		// or temp files are removed.
		learnWtsProcess.waitFor();
		if (learnWtsProcess.exitValue()!=0) {
			throw new Exception("Alchemy learnwts returned with value: "+Integer.toString(learnWtsProcess.exitValue()));
		}
		
		// This reads the learnwts output file for the combined MLN into the same object.
		completeResultsMLN.readMLN(properties.getProperty("ResultsFilePath","relations")+"-with-wts-learned.mln"+".temp");
		
		//ADD POSITIVE KNOWLEDGE STORED IN KBRULESMANAGER
		for (Clause c:KbRulesManager.positiveClauses()) {
			// The weight is set before adding. At the default MinWeightToAccept of 0.5, a clause
			// added with weight 15 falls in the positive group below.
			c.setWeight(15);
			completeResultsMLN.addClauseIfNew(c);
		}
		
		//ADD NEGATIVE KNOWLEDGE STORED IN KBRULESMANAGER
		for (Clause c:KbRulesManager.negativeClauses()) {
			completeResultsMLN.addClauseIfNew(c);
			c.setWeight(-15);
		}
		
		//ADD CANDIDATE KNOWLEDGE STORED IN KBRULESMANAGER
		for (Clause c:KbRulesManager.candidateClauses()) {
			completeResultsMLN.addClauseIfNew(c);
			c.setWeight(0);
		}
		
		//SEPERATE CLAUSES INTO CANDIDATES AND VALID ONES
		MLN candidateClausesMLN = new MLN();
		MLN positiveClausesMLN = new MLN();
		MLN negativeClausesMLN = new MLN();
		for (Clause c:completeResultsMLN.clauses()) {
			// Clauses failing isGood are written to none of the three output files.
			if (c.isGood()) {
				c.convertAtomsToPrologVersionFriendly();
				// Candidates are weights strictly inside (-min, min). With 0.5, a weight of 0.3 is
				// a candidate, 0.5 is positive and -0.5 is negative. If min is 0 or less this band
				// is empty and weight 0 counts as positive.
				if (c.weight()<minWeightToAccept && c.weight()>-minWeightToAccept) {
					candidateClausesMLN.clauses().add(c);
				}
				else if (c.weight()>=0) {
					positiveClausesMLN.clauses().add(c);
				}
				else {
					negativeClausesMLN.clauses().add(c);
				}
			}
		}
		System.out.println("Generating final output file");
		// The three files share the ResultsFilePath prefix, with "-candidate" and "-false"
		// suffixes. The count is their total.
		int nrOfClauses = positiveClausesMLN.writeToPrologFile(properties.getProperty("ResultsFilePath","relations"));
		nrOfClauses += candidateClausesMLN.writeToPrologFile(properties.getProperty("ResultsFilePath","relations")+"-candidate");
		nrOfClauses += negativeClausesMLN.writeToPrologFile(properties.getProperty("ResultsFilePath","relations")+"-false");
		System.out.println(Integer.toString(nrOfClauses)+" clauses generated");
		
		//"DELETE" TEMPORARY FILES
		Runtime.getRuntime().exec(new String[]{"bash","-c","rm -f "+
									dbFolder+"/*.temp"});
		
		// This glob also removes the combined MLN and learned-weights temp files written under the
		// ResultsFilePath prefix.
		Runtime.getRuntime().exec(new String[]{"bash","-c","rm -f "+
									properties.getProperty("ResultsFilePath","relations")+"*"+".temp"});
		
	}
	
	/**
	 * This allows us to call this from the command line.
	 */
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new MLNRuleExtractor(),args);
	    System.exit(0);
	}
	
}
