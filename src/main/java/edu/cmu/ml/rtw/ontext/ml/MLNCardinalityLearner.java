package edu.cmu.ml.rtw.ontext.ml;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Learns MLN weights for the cardinality test clauses of KB relations.
 */
public class MLNCardinalityLearner implements TinkerToy {

	private static Logger log = Logger.getLogger(MLNCardinalityLearner.class);
	
	/**
	 * Static, so each run's tinkerToyRun overwrites the settings any other instance of this class
	 * sees.
	 */
	protected static Properties properties;	
	
	protected TheoKB theoKB;
	
	/**
	 * Constructor.
	 */
	public MLNCardinalityLearner() {
		theoKB = new TheoKB();
	}
	
	/**
	 * This is called by the TinkerToyServices wrapper.
	 */
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		
		// Every later property read goes through this static field, so it must be set before
		// anything else runs.
		properties = tts.getProperties();
		
		if (properties.getProperty("AlchemyBinFolder")==null)
			throw new Exception("The properties file must contain a value for \"AlchemyBinFolder\"");
		
		//INIT THEO KB
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);
				
		//Read important properties
		final int MAX_THREADS = Integer.parseInt(properties.getProperty("NrOfThreads","4"));
		final int MAX_RELS_PER_THREAD = Integer.parseInt(properties.getProperty("MaxRelationsPerThread","5"));
		String dbFolder = properties.getProperty("DbFolder","DbFolder");
		// The shell's mkdir -p leaves an existing folder untouched instead of failing.
		Runtime.getRuntime().exec("mkdir -p "+dbFolder).waitFor();
		
		//Read "global" binary variables that dictate which relations' dbs are interesting
		String[] invalidCategories = properties.getProperty("InvalidCategories","^everypromotedthing$,^abstractthing$," +
				"^agent$,^event$,^location$,^item$,^humanagent$," +
				"^organization$,^person$,^creativework$").split(",");
		String[] invalidRelations = properties.getProperty("InvalidRelations",".*latitude.*,.*longitude.*," +
				".*alsoknownas.*").split(",");
		
		//Read specific binary variables which restrict which relations' dbs are interesting
		String[] specificCategories = properties.getProperty("SpecificCategories",".*").split(",");
		String[] specificRelations = properties.getProperty("SpecificRelations",".*").split(",");
		
		//Read min number of groundings required to accept a relation
		int minNumberOfGroundings =Integer.parseInt(properties.getProperty("MinNrOfGroundings","20")); 
			
		//Read relations from Knowledge Base
		System.out.println("Extracting relations from kb");
		ArrayList<Relation> relations = DataExtractor.readRelations(properties.getProperty("UpdateDBFiles","true").equalsIgnoreCase("true"),
				invalidCategories, invalidRelations, specificCategories, specificRelations, minNumberOfGroundings,
				properties.getProperty("DbFolder","DbFolder"),
				properties.getProperty("IncludeCandidateInstances","false").equalsIgnoreCase("true"),
				properties.getProperty("IncludeDescendents","true").equalsIgnoreCase("true"), null);
		
		//Abort if couldn't read relations
		if (relations.size()==0) {
			throw new Exception("Couldn't extract any relations");
		}		
		System.out.println("Extracted "+relations.size()+" relations.");
		
		//Remove theo knowledge base from memory
		theoKB.deinitializeTheo();
		
		//Create stucture where we'll keep the cardinality clauses (for learning...)
		HashMap<Relation,Clause[]> cardinalitiesClauses = new HashMap<Relation,Clause[]>();
		
		/**
		 * CREATE MLN FOR EVERY MAX_RELS_PER_THREAD RELATIONS
		 */
		System.out.println("Building MLNs");
		ArrayList<MLN> mlns = new ArrayList<MLN>();
		ArrayList<String> alchemyCalls = new ArrayList<String>();
		ArrayList<String> outputFilesPaths = new ArrayList<String>();
		// The counter i only advances in the inner loop, so each pass takes the next
		// MAX_RELS_PER_THREAD relations. With 12 relations and 5 per MLN, this builds 3 MLNs of 5,
		// 5 and 2 relations.
		for (int i=0;i<relations.size();) {
			
			MLN mln = new MLN();
			StringBuilder dbFiles = new StringBuilder();
			
			//FOR CURRENT MLN, ADD MAX_RELS_PER_THREAD RELATIONS
			System.out.println("Building MLN");
			for (int j=0;j<MAX_RELS_PER_THREAD && i<relations.size();i++,j++) {
				//Add relation, cardinality tests clauses and dbFiles
				Relation r = relations.get(i);
				mln.predicatesDefinitions().add(r);
				
				// Index 0 and 1 of this array become the WeightA and WeightB columns of the output
				// file, so their order must not change.
				Clause[] cardClauses = r.getCardinalityTestRules();
				// This needs getCardinalityTestRules to return at least two clauses.
				mln.clauses().add(cardClauses[0]);
				mln.clauses().add(cardClauses[1]);
				// The same array objects are kept here so weights read back later can be set on
				// them by relation.
				cardinalitiesClauses.put(r, cardClauses);
				
				// The db files form a comma-separated list for the learnwts -t option, with no
				// leading comma.
				if (dbFiles.toString().isEmpty()) {
					dbFiles.append(dbFolder+"/"+r.name()+"-groundings.db");
				}
				else {
					dbFiles.append(","+dbFolder+"/"+r.name()+"-groundings.db");
				}
			}
			
			//Save result so far as an input MLN
			String MLNFilePath = dbFolder+"/"+"CardinalitiesLearnerMLN"+Integer.toString(i)+".mln.temp";
			// Here i counts the relations consumed so far, so names are unique per MLN. In the
			// 12-relation example they end in 5, 10 and 12.
			String outputMLNFilePath = dbFolder+"/"+"CardinalitiesLearnerMLN"+Integer.toString(i)+"-results.mln.temp";
			outputFilesPaths.add(outputMLNFilePath);			
			mln.writeMLN(MLNFilePath);
			
			//Create an equivalent alchemy call
			String alchemyCall = properties.getProperty("AlchemyBinFolder")+
					"/learnwts "+ "-i "+MLNFilePath+" -o "+outputMLNFilePath
					+" -t "+dbFiles.toString()+" -g > "+
					dbFolder+"/learnwtsAlchemyCall"+Integer.toString(i)+".temp"+" 2> "
					+dbFolder+"/learnwtsAlchemyErr"+Integer.toString(i)+".temp";
			
			//Add alchemy call to array of alchemy calls
			alchemyCalls.add(alchemyCall);
			
			mlns.add(mln);
		}		
		
		//EXECUTE ALL ALCHEMY CALLS IN THREADS
		System.out.println("Running weight learning for all threads");
		ArrayList<Process> processes = new ArrayList<Process>();
		int index = 0;
		// This polls in a busy loop and keeps at most MAX_THREADS alchemy processes alive. If
		// there are no calls, or NrOfThreads is 0 or below, nothing starts and the loop ends after
		// one pass.
		do {
			//GO THROUGH ALL PROCESSES, FREE THE ONES FINISHED
			for (int k=0;k<processes.size();k++) {
				try {
					// exitValue throws IllegalThreadStateException while the process is still
					// running, which keeps it in the list.
					Integer ret = processes.get(k).exitValue();
					// Stepping k back keeps the index on the element that shifted into the removed
					// slot.
					processes.remove(k--); 
					System.out.println("ALCHEMY CALL FINISHED WITH RETURN VALUE: "+ret.toString());
				}
				catch (IllegalThreadStateException e) {}
			}

			//LOAD UP THREADS WITH CALLS
			for (;index<alchemyCalls.size() && processes.size()<MAX_THREADS;index++) {
				 System.out.println("STARTING NEW CALL FOR SUBSET "+Integer.toString(index));
				 // The call runs through bash -c so the > and 2> redirections in the string take
				 // effect.
				 ProcessBuilder alchemyCall = new ProcessBuilder("bash","-c",alchemyCalls.get(index));
				 processes.add(alchemyCall.start());
			}
			
		} while (!processes.isEmpty());
		
		//PRINT OUT WEIGHTS FOR CARDINALITY CLAUSES
		
			//Open output file
			BufferedWriter outputFile = new BufferedWriter(new FileWriter(
					properties.getProperty("OutputFilePath","cardinalities")));
			outputFile.write("Relation\t"+"ExpectedCardinality\t"
					+"WeightA\t"+"WeightB\t"+"WeightAbyWeightB\t"+"WhichisBigger");
			outputFile.newLine();
						
			//Read all files from output
			for (int fileIndex=0;fileIndex<outputFilesPaths.size();fileIndex++) {
				String outputMLNFilePath = outputFilesPaths.get(fileIndex);
				try {
					MLN resultMLN = new MLN();
					resultMLN.readMLN(outputMLNFilePath);
					
					//Deal with the only clauses we care about
					for (Clause c:resultMLN.clauses()) {
						// Each returned clause is matched against both test clauses of every
						// relation, and the weight is copied onto the stored clause.
						for (Relation r:cardinalitiesClauses.keySet()) {
							if (c.equivalent(cardinalitiesClauses.get(r)[0])) {
								cardinalitiesClauses.get(r)[0].setWeight(c.weight());
							}
							else if (c.equivalent(cardinalitiesClauses.get(r)[1])) {
								cardinalitiesClauses.get(r)[1].setWeight(c.weight());
							}
						}
					}
					
					//Write results to files
					for (Relation r:mlns.get(fileIndex).predicatesDefinitions()) {
						// Rows for the relations of this file's MLN are written once it is
						// read. The ratio column is A/B, or Float.MAX_VALUE when B is 0. For
						// example, A=2.0 and B=0.5 give 4.0 and "A". A tie prints "B".
						outputFile.write(
								r.name()+"\t"+r.nrOfValues()+"-"+r.nrOfInverseValues()+"\t"
								+Float.toString(cardinalitiesClauses.get(r)[0].weight())+"\t"
								+Float.toString(cardinalitiesClauses.get(r)[1].weight())+"\t"
								+Float.toString(cardinalitiesClauses.get(r)[1].weight()!=0?
										(cardinalitiesClauses.get(r)[0].weight()/cardinalitiesClauses.get(r)[1].weight()):Float.MAX_VALUE)+"\t"
								+(cardinalitiesClauses.get(r)[0].weight()>cardinalitiesClauses.get(r)[1].weight()?"A":"B")
						);
						outputFile.newLine();
					}
				} catch (FileNotFoundException e) {
					// An unreadable results file is only reported. That MLN's clauses keep
					// whatever weight they had before.
					System.out.println("Learn Weights call failed for thread: "+
							Integer.toString(fileIndex)+", with: "+e.toString());
				}
			}		
			
			//Close file
			outputFile.close();
		
		//"DELETE" TEMPORARY FILES
		Runtime.getRuntime().exec(new String[]{"bash","-c","rm -f "+
				dbFolder+"/*.temp"});
	}
	
	/**
	 * This allows us to call this from the command line.
	 */
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new MLNCardinalityLearner(),args);
	    // This exits the JVM once the run returns, even if non-daemon threads are still alive.
	    System.exit(0);
	}
	
}
