package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Pre-process and filter an all-pairs file, writing the result to a new gzipped all-pairs file.
 * 	
 */
public class AllPairsProcessing implements TinkerToy
{
	// set up logging
	protected static Logger log = Logger.getLogger(TrainerAndClassifier.class);	
	
	protected Date start = null;
	protected boolean loadInputsFromProperties;
	
	// program inputs
	protected String allpairs;
	protected String contextsPlus;
	protected String outputAllpairs;
	protected String experimentNotes;
	protected String ppMethod;
	protected int frequencyThresh;
	protected int uniquenessThresh;
	protected int preprocessing; // numeric representation of preprocessing type
	
	// instance/feature data structures
	protected AllPairsIterator apIter;
	protected Alphabet featAlph;
	protected Map<String,Double> idf;
	protected Map<String,Double> featRowNormSums;
	
	public AllPairsProcessing()
	{
		// This sets the level on a static logger, so every user of that logger is affected.
		log.setLevel(Level.INFO);
		
		// When this is false, parseProperties is skipped and the protected input fields must be
		// set before tinkerToyRun is called.
		this.loadInputsFromProperties = true;
	}
	
	public void tinkerToyRun(TinkerToyServices tts) throws Exception 
	{
		if ( loadInputsFromProperties )  
		{
			parseProperties(tts);
		}
		
		// display start information
		Pair<Date, String> beginInfo = WSpace.dispRunStartInfo("AllPairsProcessing", experimentNotes, log);
		this.start = beginInfo.getLeft();
		
		displayInputParameters();
		
		// build the context alphabet and, if needed, idf and row-norm-sum maps
		initStructs();
		
		log.info("Pre-processing the all-pairs data.");
		log.info("Number of instances in all-pairs:     " + WSpace.countAllPairsInstances(allpairs));
		
		// instance omitting AllPairs processing (will filter out rows and columns deemed irrelevant in processing)
		apIter = new AllPairsIterator( allpairs, preprocessing, featAlph, idf, featRowNormSums);	
		
		// writer for output of processed and filtered data
		BufferedWriter bw = IO.gzipWriter(outputAllpairs);
		
		// process and write each instance (don't actually write if the instance has no features left after pre-processing)
		int numViewed = 0;
		int numNotWritten = 0;
		while ( apIter.hasNext() )
		{
			numViewed++;
			
			// grab [entity pair, feature vector]
			Pair<String,FeatureVector> instance = apIter.next();
			FeatureVector fv = instance.getRight();
			// Rows whose vectors are empty after filtering are only counted. No line is written
			// for them.
			if ( fv.numLocations() != 0)
			{
				String entity = instance.getLeft();
				
				// write the processed and filtered line
				IO.writeALlPairsLine(bw, entity, fv);
			}
			else
			{
				numNotWritten++;
			}
		}
		// Closing the writer flushes anything still buffered, so the output is incomplete until
		// this runs.
		bw.close();
		
		// run summary	
		double propThatMadeIt = 1.0 - (double) numNotWritten / numViewed;
		log.info("*     *     *     *     *     *     *     *     *     *     *     *\n\n" + 
				"\tNumber of filtered contexts:                           " + featAlph.size() + "\n" + 
				"\tNumber of instances read:                              " + numViewed + "\n" +
				"\tNumber of instances that didn't pass through filter:   " + numNotWritten + "\n" + 
				"\tProportion of instances that made it through:          " + propThatMadeIt + "\n" +
				"\n*     *     *     *     *     *     *     *     *     *     *     *");
		
		// close out the run and display some basic timing information 
		log.info("End.");
		WSpace.endOfRunInfoDisplay(start, log);
		WSpace.memoryUseInfo(log);
	}
	
	/**
	 * One stop shopping for all state initialization methods
	 */
	protected void initStructs()
	{
		log.info("making context (feature) alphabet");
		try 
		{
			// if required by pre-processing, make up feature-idf map
			if ( WSpace.needIDFs(preprocessing) ) 
			{ 
				log.info("also making context idf mapping");
				int numInstances = WSpace.countAllPairsInstances(allpairs);
				this.featAlph = new Alphabet();
				this.idf = new HashMap<String,Double>();
				WSpace.addContextIDFFromContextsPlus(featAlph, idf, contextsPlus, frequencyThresh, uniquenessThresh, numInstances);
			}
			else  
			{ 
				this.featAlph = WSpace.contextAlphabet(contextsPlus, frequencyThresh, uniquenessThresh);
			}
			
			// if needed by pre-processing function, map each feature to 
			//  its sum of values over all instances (used for normalization)
			if ( WSpace.needRowNormSum(preprocessing) ) 
			{ 
				this.featRowNormSums = new HashMap<String,Double>();
				// This pass uses preprocessing code 0 and null maps, so it never depends on the
				// sums it is building.
				AllPairsIterator apiter = new AllPairsIterator(allpairs, WSpace.BASE, featAlph, null, null, null);
				while ( apiter.hasNext() )
				{
					Pair<String,FeatureVector> next = apiter.next();
					FeatureVector fv = next.getRight();
					int numLocs = fv.numLocations();
					int[] indicies = fv.getIndices();
					double[] values = fv.getValues();
					for ( int i = 0; i < numLocs; i++)
					{
						String context = (String) featAlph.lookupObject(indicies[i]);
						double normSumVal = values[i];
						// these pre-processing types use the L2 norm: sum squares, take root below
						if ( preprocessing == WSpace.ROW_L2 || 
								preprocessing == WSpace.ROW_L2_TFIDF ) 
						{
							// Codes 10 and 12 build an L2 norm: squares are summed here and the
							// square root is taken after every row has been read.
							normSumVal *= normSumVal;
						}
						// The first time a context is seen its sum starts at this value. Later
						// rows add to it.
						if ( featRowNormSums.containsKey(context) ) { normSumVal += featRowNormSums.get(context); }
						featRowNormSums.put(context, normSumVal);
					}
				}
				if ( preprocessing == WSpace.ROW_L2 || 
						preprocessing == WSpace.ROW_L2_TFIDF ) 
				{
					Set<String> contexts = this.featRowNormSums.keySet();
					for ( String ctx : contexts) 
					{
						// For example, a context with values 3 and 4 sums to 9 + 16 = 25 and is
						// stored as 5. Replacing values for existing keys does not change the key
						// set, so iterating over it stays valid.
						this.featRowNormSums.put(ctx, Math.sqrt( this.featRowNormSums.get(ctx)));
					}
				}
			}
		} 
		catch (IOException e) 
		{
			String err = "[initStructs]ERROR: Could not make context alphabet from:\n" + contextsPlus + "\n\n"
					+ e.getLocalizedMessage();
			e.printStackTrace();
			log.fatal(err);
			// The IOException is rethrown unchecked after logging, which aborts the run.
			throw new RuntimeException(err);
		}
	}
	
	/**
	 * Simple command line or properties parser and verifier for program's input parameters
	 */
	private void parseProperties(TinkerToyServices tts)
	{
		Properties props = tts.getProperties();
		try 
		{
			if ( props.isEmpty()) 
			{
				// An empty property set is sent into the catch below, which prints the expected
				// layout and exits. Any other exception while reading the properties ends up there
				// too.
				throw new Exception();
			}
			else
			{
				allpairs = props.getProperty("allPairsPath");
				contextsPlus = props.getProperty("contextsPlus");
				frequencyThresh = props.getPropertyIntegerValue("frequencyThresh", 0);
				uniquenessThresh = props.getPropertyIntegerValue("uniquenessThresh", 0);
				ppMethod = props.getProperty("preprocessing");
				outputAllpairs = props.getProperty("outputAllpairs");
				experimentNotes = props.getProperty("experimentNotes", "<No experiment notes given.>");
			}
		} 
		catch (Exception e) 
		{
			log.fatal("Error in parsing properties.\n\tProperties file should look like this (with values, of course :). Note, do not fill in full path, program will do this properly:\n\n" +
					"allPairsPath =           \n" + 
					"contextsPlus =           \n" + 
					"frequencyThresh =        \n" + 
					"uniquenessThresh =       \n" + 
					"preprocessing =          \n" + 
					"outputAllpairs =         \n" + 
					"experimentNotes =        \n\n" + 
					"\t(experiment notes are optional, but helpful)\n" + 
					"Terminating IMMEDIATELY.");
			System.exit(1);
		}
		
		// verify input parameters are valid and full paths
		StringBuilder err = new StringBuilder();   
		// Paths not starting with '/' are resolved against WSpace.data(). The same rule applies to
		// contextsPlus and outputAllpairs.
		allpairs = allpairs.charAt(0) == '/' ? allpairs : WSpace.data() + allpairs;
		if ( !WSpace.fileExists(allpairs) ) { err.append("ERROR: All-Pairs file does not exist (must be @all-pairs):\n" + allpairs + "\n\n"); }
		
		contextsPlus = contextsPlus.charAt(0) == '/' ? contextsPlus : WSpace.data() + contextsPlus;
		if ( !WSpace.fileExists(contextsPlus)) { err.append("ERROR: Contexts-Plus file does not exist (must be @all-pairs):\n" + contextsPlus + "\n\n"); }
		
		if ( frequencyThresh < 0) { err.append("ERROR: Context frequency threshold cannot be negative (" + frequencyThresh + ").\n\n"); }
		
		if ( uniquenessThresh < 0) { err.append("ERROR: Context uniqueness threshold cannot be negative (" + uniquenessThresh + ").\n\n"); }
		
		// convert human readable pre-processing name to int code.  
		//  CODES ARE DEFINED IN WSPACE!!!!
		ppMethod = ppMethod.toUpperCase();
		this.preprocessing = WSpace.ppname2ppint(ppMethod);
		if ( preprocessing == WSpace.INVALID_PP) { err.append("ERROR: Unrecognized pre-processing function (" + ppMethod + ").\n\n"); }
		
		outputAllpairs = outputAllpairs.charAt(0) == '/' ? outputAllpairs : WSpace.data() + outputAllpairs;
		
		// Errors are collected first so that a single run reports every bad input before exiting.
		if ( err.length() != 0)
		{
			log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
			log.fatal(err.toString());
			log.fatal("\n\nTerminating immedately.");
			System.exit(1);
		}
	}
	
	/**
	 * Output input parameters to log.
	 */
	private void displayInputParameters()
	{
		// display arguments
		StringBuilder sb = new StringBuilder();
		sb.append("\n**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		sb.append("INPUT PROGRAM ARGUMENTS:\n");
		sb.append("All-Pairs Data:             " + allpairs + "\n\n");
		sb.append("Contexts-Plus:              " + contextsPlus + "\n\n");
		sb.append("Frequency Threshold:        " + frequencyThresh + "\n\n");
		sb.append("Uniqueness Threshold:       " + uniquenessThresh + "\n\n");
		sb.append("Pre-processing Method:      " + ppMethod + "\n\n");
		sb.append("Output All-Pairs Data:      " + outputAllpairs + "\n\n");
		sb.append("\n**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		log.info(sb.toString());
	}
	
	/**
	 * Java main.
	 */
	public static void main(String[] args) throws Exception 
	{
		System.out.println("Main start...");
		TinkerToyServices.runTinkerToy( new AllPairsProcessing(), args);
		System.out.println("          ...main end (status code: " + 0 + ").");
		System.exit(0);
	}
	
}
