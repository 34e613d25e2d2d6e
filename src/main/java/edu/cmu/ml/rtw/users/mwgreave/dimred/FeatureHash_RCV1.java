/*
 * Hashes space-separated lines whose first token is an entity and whose tokens from the third
 * onward are "feature:value" pairs into a fixed number of bins, writing the same sparse "bin -#-
 * value" output as the tab-delimited variant. Properties go through parseProperties, either at
 * construction or from tinkerToyRun, and bad settings end the process. doFeatureHash_RCV1 streams
 * the gzipped input once, updates the minHash/maxHash fields and local counters, writes each
 * binned instance, and finally logs statistics for the original and hashed spaces.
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
 *   Same as FeatureHash, but reads the RCV1 data format: space-separated lines whose
 * features ("feature:value") start at the third token.
 */
public class FeatureHash_RCV1 implements TinkerToy {

	/**
	 * The constructor sets this static logger to INFO, so the per-feature debug output in the loop
	 * does not appear by default.
	 */
	protected static Logger log = Logger.getLogger(TrainerAndClassifier.class);
	
	protected Date start = null;
	
	protected boolean loadInputsFromProperties = true;
	
	protected String allpairs, outputAllpairs, experimentNotes;
	// Min/Max Hash codes seen:
	protected int minHash, maxHash;
	// Number of dimensions in the hashed space (hash codes are taken modulo this value).
 	protected long hashBins;
	protected Alphabet featAlph;
	
	/**
	 * Sentinel extremes let the first bin seen set both bounds; on input with no features they
	 * survive into the summary.
	 */
	public FeatureHash_RCV1() {
		log.setLevel(Level.INFO);
		minHash = Integer.MAX_VALUE;
		maxHash = Integer.MIN_VALUE;
		loadInputsFromProperties = true;
	}

	/** Constructor with inputs/properties file.
	 */
	public FeatureHash_RCV1(Properties props) {
		this();
		// Validates immediately; because the load flag stays true, tinkerToyRun still reparses
		// from the services.
		parseProperties(props);
	}
	
public void tinkerToyRun(TinkerToyServices tts) throws Exception{
	if(this.loadInputsFromProperties){	
		parseProperties(tts);
	}
	doFeatureHash_RCV1();
}
	
	/**
	 * Streams are closed in the finally block even when a format error aborts the pass. In that
	 * case no statistics are logged.
	 */
	public void doFeatureHash_RCV1() throws IOException{
		Pair<Date,String> beginInfo = WSpace.dispRunStartInfo("FeatureHash_RCV1",experimentNotes,log);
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
    	Alphabet featA = new Alphabet();
    	
    	int numNonZeroFeaturesOriginal = 0;
    	int numNonZeroHashed = 0;
    	int numInstances = 0;
    	try{
    	while( (line=br.readLine()) != null ){
    		// Splits on a single space, so consecutive spaces yield empty tokens, and an empty
    		// token has no ':' and triggers the feature error below.
    		bits = line.split(" ");
    		for(String b : bits){
    			// Echoes every token of every line to standard output before any validation.
    			System.out.println("\tb= "+b);
    		}

    		// This check allows a line with exactly two tokens. Such a line has no features, gives
    		// an all-zero vector, is counted, and is not written.
    		if(bits.length <= 1){
    			throw new IllegalArgumentException("Input-read: All-pairs format error: Line does not have any features and/or entity:\nline="+line);
    		}

            numInstances++;
            
    		String entity = bits[0].trim();
            double value;
            String context;
    		double[] hashedValues = new double[(int) hashBins];
            // Features start at index 2; the second token is skipped entirely.
            for(int fi= 2;fi<bits.length;fi++){
            	// For "5:0.1" the context is "5" and the value is 0.1; extra colon-separated parts
            	// are ignored.
            	String[] fbits = bits[fi].split(":");
        		if(fbits.length <= 1){
        			throw new IllegalArgumentException("Input-read: All-pairs feature value format error:"+
        				"line="+line+"\n"+
        				"fbits["+fi+"]="+bits[fi]
        				);
        		}

        		context = fbits[0];
        		value = Double.parseDouble(fbits[1]);
        		featA.lookupIndex(context);

        		// HERE IS WHERE WE ACTUALLY SPECIFY THE HASH FUNCTION
        		// Mask off the sign bit so the bin index is non-negative:
        		int hashed = (int) ((0x7FFFFFFFFFFFFFFFL&context.hashCode()) % hashBins);
        		// Each pair counts, even repeats of one context or a value of zero.
        		numNonZeroFeaturesOriginal++;

        		// Collisions are summed, so the output keeps one value per bin.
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
            	// Bins whose summed values cancel to exactly zero are omitted from the line.
            	if( hashedValues[hi] != 0 ){
            		atLeastOneNonZero = true;
            		numNonZeroHashed++;
            		sb.append("\t"+hi+" -#- "+hashedValues[hi]);
            	}
            }
            sb.append("\n");
            // All-zero instances are left out of the output, though they still raise numInstances.
            if(atLeastOneNonZero){
            	bw.write(sb.toString());
            }
    	} // Loop over instance "lines"
    	} finally {
    		// The nested finally closes the reader even if the writer's close fails.
    		try{
    			bw.close();
    		} finally {
    			br.close();
    		}
    	}
    	
		// Long arithmetic avoids int overflow for large instance-by-feature products.
		long fullFeatureSpaceOriginal = (long)numInstances*featA.size();
		// On empty input both proportions are 0.0/0.0, that is NaN.
		double proportionNonZeroOriginal = (double)numNonZeroFeaturesOriginal/(double)fullFeatureSpaceOriginal;
		long fullFeatureSpaceHashed = (long)numInstances*hashBins;
		double proportionNonZeroHashed = (double)numNonZeroHashed/(double)fullFeatureSpaceHashed;
		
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
	 * An empty overridable hook, run before the pass starts.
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
			// Missing input or output paths, or an empty property set, route to the catch, which
			// prints the template and exits with status 1.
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
		
		// Errors accumulate so that every bad setting is reported in one message.
		StringBuilder err = new StringBuilder();

		// Paths not starting with '/' are prefixed with the data directory.
		allpairs = (allpairs.charAt(0)=='/') ?
				allpairs :
				WSpace.data()+allpairs;
		if(!WSpace.fileExists(allpairs)){
			err.append("ERROR: All-Pairs file does not exist (must be @all-pairs):\n"+
					allpairs+
					"\n\n");
		}	
		
		// The bin count must be at least 1, because it is both the modulo divisor and the array
		// length.
		if(hashBins < 1){
			err.append("ERROR: Need positive number of dimensions to hash into ("+hashBins+").\n\n");
		}

		// Relative output paths get the same data-directory prefix; the file itself is created
		// later by the writer.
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
     * Returns the fixed identifier for this TinkerToy.
     */
    public String getName() {
        return "FeatureHash_RCV1";
    }

	/**
	 * Runs a new instance through the TinkerToy runner with the given arguments.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Main start...");
    	TinkerToyServices.runTinkerToy(new FeatureHash_RCV1(), args);
		System.out.println("          ...main end.");
	}
}
