/*
 * Reads a gzipped all-pairs file, folds each instance's named features into a fixed number of bins
 * by hashing the feature name, and writes the binned sparse vectors to a gzipped output file.
 * Settings come from properties: tinkerToyRun or the Properties constructor calls parseProperties,
 * which resolves paths, validates them and exits the process on bad input. doFeatureHash then
 * makes one streaming pass over the input, updating the minHash/maxHash fields and local counters,
 * and logs statistics comparing the original and hashed spaces once the pass ends.
 */
package edu.cmu.ml.rtw.users.mwgreave.dimred;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.repstudy.TrainerAndClassifier;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *   Translates all-pairs data through a single hash operation, writing the hashed sparse
 * instances to the output all-pairs file and logging statistics about the hashed space.
 */
public class FeatureHash implements TinkerToy {

	/**
	 * The constructor sets this shared static logger to INFO, which affects every user of it; the
	 * log.debug calls inside the hashing loop therefore stay silent unless the level is lowered
	 * afterwards.
	 */
	protected static Logger log = Logger.getLogger(TrainerAndClassifier.class);
	
	protected Date start = null;
	
	protected boolean loadInputsFromProperties = true;
	
	/**
	 * After parseProperties, allpairs and outputAllpairs hold paths, with relative values already
	 * prefixed by the data directory.
	 */
	protected String allpairs, outputAllpairs, experimentNotes;
	// Min/Max Hash codes seen:
	protected int minHash, maxHash;
	// Number of dimensions in the hashed space (hash codes are taken modulo this value).
 	protected long hashBins;
	protected Alphabet featAlph;
	
	/**
	 * The extreme sentinels mean the first hashed bin replaces both minHash and maxHash; if no
	 * feature is ever read, they keep these values into the final report.
	 */
	public FeatureHash() {
		log.setLevel(Level.INFO);
		minHash = Integer.MAX_VALUE;
		maxHash = Integer.MIN_VALUE;
		loadInputsFromProperties = true;
	}

	/** Constructor with inputs/properties file.
	 */
	public FeatureHash(Properties props) {
		// Reads and validates the given properties at construction; the flag stays true, so
		// tinkerToyRun will read the service's properties again.
		this();
		parseProperties(props);
	}
	
public void tinkerToyRun(TinkerToyServices tts) throws Exception{
	// Both constructors leave this flag true, so properties are always taken from the services
	// object here before hashing.
	if(this.loadInputsFromProperties){	
		parseProperties(tts);
	}
	doFeatureHash();
}
	
	/**
	 * The reader and writer are closed in the finally block even when a malformed line throws. An
	 * IllegalArgumentException from parsing ends the run without logging the statistics.
	 */
	public void doFeatureHash() throws IOException{
		Pair<Date,String> beginInfo = WSpace.dispRunStartInfo("FeatureHash",experimentNotes,log);
		start = beginInfo.getLeft();
		displayInputParameters();
		initStructs();
		
		log.info("Pre-processing the all-pairs data.");
    	log.info("Number of instances in all-pairs:     "+WSpace.countAllPairsInstances(allpairs));
    	
    	BufferedReader br = IO.gzipReader(allpairs);
    	BufferedWriter bw = IO.gzipWriter(outputAllpairs);
    	StringBuilder sb = new StringBuilder();
    	String line;
    	String[] bits;
    	// The alphabet only collects each distinct context string; its size feeds the
    	// original-space statistics and is never written out.
    	Alphabet featA = new Alphabet();
    	
    	int numNonZeroFeaturesOriginal = 0;
    	int numNonZeroHashed = 0;
    	int numInstances = 0;
    	try{
    	while( (line=br.readLine()) != null ){
    		bits = WSpace.tabDelimSplit(line);
    		// A line holding only an entity, or a blank line, stops the whole run.
    		if(bits.length <= 1){
    			throw new IllegalArgumentException("Input-read: All-pairs format error: Line does not have any features and/or entity:\nline="+line);
    		}

            numInstances++;
            
    		String entity = bits[0];
            double value;
            String context;
    		// A fresh dense array is built for every instance, so each line costs hashBins doubles
    		// however few features it has.
    		double[] hashedValues = new double[(int) hashBins];
            for(int fi= 1;fi<bits.length;fi++){
        		String[] fbits = WSpace.featureValueSplit(bits[fi]);
        		if(fbits.length <= 1){
        			throw new IllegalArgumentException("Input-read: All-pairs feature value format error:"+
        				"line="+line+"\n"+
        				"fbits["+fi+"]="+bits[fi]
        				);
        		}
        		
        		context = fbits[0];
        		// fbits[1] must parse as a double; only the first two parts of the split are used.
        		value = Double.parseDouble(fbits[1]);
        		featA.lookupIndex(context);
        		
        		// HERE IS WHERE WE ACTUALLY SPECIFY THE HASH FUNCTION
        		// Mask off the sign bit so the bin index is non-negative:
        		int hashed = (int) ((0x7FFFFFFFFFFFFFFFL&context.hashCode()) % hashBins);
        		// Counts every feature entry, including repeated contexts and entries whose value
        		// is zero.
        		numNonZeroFeaturesOriginal++;
        		// Colliding contexts add their values: two features that both land in bin 3 with
        		// values 1.0 and 2.0 leave 3.0 there.
        		hashedValues[hashed] += value;
        		if( hashed > maxHash){
        			maxHash = hashed;
        		}
        		if( hashed < minHash){
        			minHash = hashed;
        		} 
        		
        		if(log.isDebugEnabled()){
        			log.debug("context: "+context+"\t"+
        				"hashed: "+hashed+"\n"
        				);
        		}
    		} // Loop over features
            
            // Write out sparse instance hashed feature vector
            boolean atLeastOneNonZero = false;
            sb.setLength(0);
            sb.append(entity);
            for(int hi=0;hi<hashedValues.length;hi++){
            	// Only non-zero bins are written, so bins whose colliding values cancel to exactly
            	// 0.0 disappear. Output looks like "e1<TAB>3 -#- 3.0".
            	if( hashedValues[hi] != 0 ){
            		atLeastOneNonZero = true;
            		numNonZeroHashed++;
            		sb.append("\t"+hi+" -#- "+hashedValues[hi]);
            	}
            }
            sb.append("\n");
            // Instances with no non-zero bin are skipped in the output but still counted in
            // numInstances.
            if(atLeastOneNonZero){
            	bw.write(sb.toString());
            }
    	} // Loop over instance "lines"
    	}finally{
    		// The nested finally closes the reader even if closing the writer throws.
    		try{
    			bw.close();
    		}finally{
    			br.close();
    		}
    	}
    	
		// The long cast keeps the product from overflowing int; 100000 instances times 50000
		// features is 5e9.
		long fullFeatureSpaceOriginal = (long)numInstances*featA.size();
		// With no instances this is 0.0/0.0, which yields NaN rather than an exception.
		double proportionNonZeroOriginal = (double)numNonZeroFeaturesOriginal/(double)fullFeatureSpaceOriginal;
		long fullFeatureSpaceHashed = numInstances*hashBins;
		double proportionNonZeroHashed = (double)numNonZeroHashed/(double)fullFeatureSpaceHashed;
		
		// Logged at FATAL so the summary shows at any logger level. The range figure is the span
		// between the lowest and highest bins used, not the count of bins used.
		log.fatal("*     *     *     *     *     *     *     *     *     *     *     *\n\n"+
        	"\tMin hash value=                                      "+minHash+"\n"+
        	"\tMax hash value=                                      "+maxHash+"\n"+
        	"\tNumber of hashBins=                                  "+hashBins+"\n"+
        	"\tHashed dimensionality, range=                        "+(1+maxHash-minHash)+"\n"+
        	"\tNumber of non-zero features (hashed)=                "+numNonZeroHashed+"\n"+
        	"\tNumber of (possible) features in hashed space=       "+fullFeatureSpaceHashed+"\n"+
        	"\tProportion of hashed space non-zero=                 "+proportionNonZeroHashed+"\n\n"+
        	"\tNumber of distinct features hashed=                  "+featA.size()+"\n"+
        	"\tNumber of non-zero features (original)=              "+numNonZeroFeaturesOriginal+"\n"+
        	"\tSize of full feature space=                          "+fullFeatureSpaceOriginal+"\n"+        	
        	"\tProportion of original space non-zero=               "+proportionNonZeroOriginal+"\n"+        	
        	"\n*     *     *     *     *     *     *     *     *     *     *     *");
		
		log.fatal("End.");
		WSpace.endOfRunInfoDisplay(start,log);
		WSpace.memoryUseInfo(log);
	}
	
	/**
	 * An empty protected hook, called before the data pass.
	 */
	protected void initStructs() throws IOException {
	}
	
	/**
	 * Wrapper (but with property parsing).
	 */
	private void parseProperties(TinkerToyServices tts){
		parseProperties(tts.getProperties());
	}
	

	/**
	 * Reads the properties; relative paths are resolved against the data directory.
	 */
	private void parseProperties(Properties props){
		try{
			// An empty property set or a missing path throws into the catch below, which prints
			// the expected template and exits with status 1.
			if(props.isEmpty()){
				throw new Exception();
			}
			
			allpairs = props.getProperty("allPairs");
			hashBins = props.getPropertyLongValue("hashBins");
			outputAllpairs = props.getProperty("outputAllpairs");
			if(allpairs == null || outputAllpairs == null){
				throw new Exception();
			}
			experimentNotes = props.getProperty("experimentNotes","<No experiment notes given.>");
		}catch(Exception e){
			log.fatal("Error in parsing properties.\n"+
					"\tProperties file should look like this (with values, of course :). Note, do not fill in full path, program will do this properly:\n\n"+
					"allPairs =               \n"+
					"hashBins =               \n" +
					"outputAllpairs =         \n" +
					"experimentNotes =        \n\n" +
					"\t(experiment notes are optional, but helpful)\n"+
					"Terminating IMMEDIATELY."
					);
			System.exit(1);
		}
		
		// Problems are collected here so that all of them are reported together before exiting.
		StringBuilder err = new StringBuilder();

		// Paths not starting with '/' are prefixed with the data directory.
		allpairs = (allpairs.charAt(0)=='/') ?
				allpairs :
				WSpace.data()+allpairs;
		// Only the input must already exist; the output path is not checked.
		if(!WSpace.fileExists(allpairs)){
			err.append("ERROR: All-Pairs file does not exist (must be @all-pairs):\n"+
					allpairs+
					"\n\n");
		}	
		
		// A zero would make the modulo in the hash line throw ArithmeticException, and a negative
		// value would make the array size negative.
		if(hashBins < 1){
			err.append("ERROR: Need positive number of dimensions to hash into ("+hashBins+").\n\n");
		}

		outputAllpairs = (outputAllpairs.charAt(0)=='/') ?
				outputAllpairs :
				WSpace.data()+outputAllpairs;
		
		if( err.length() != 0 ){
			log.fatal("ENCOUNTERED ERRORS IN PROPERTIES!!! (double-check precisenes of inputs, please!)\n");
			log.fatal(err.toString());
			log.fatal("\n\nTerminating immedately.");
			System.exit(1);
		}
	}
	
	/**
	 * Logs the input parameters.
	 */
	private void displayInputParameters(){
		StringBuilder sb = new StringBuilder();
		sb.append("\n**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		sb.append("INPUT PROGRAM ARGUMENTS:\n");
		sb.append("All-Pairs Data:             "+allpairs+"\n\n");
		sb.append("Hash Bins:                  "+hashBins+"\n\n");
		sb.append("Output All-Pairs Data:      "+outputAllpairs+"\n\n");
		sb.append("\n**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		log.info(sb.toString());
	}

	/**
	 * Hands a fresh instance and the command-line arguments to the TinkerToy runner, printing
	 * markers before and after.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Main start...");
    	TinkerToyServices.runTinkerToy(new FeatureHash(), args);
		System.out.println("          ...main end.");
	}
}
