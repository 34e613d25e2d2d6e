/*
 * Builds the full set of CPL settings as a sorted name-to-value map and writes such settings out
 * as a plain "key = value" text file. makeCPLProperties puts a fixed set of defaults for the
 * category and relation learners into the map first, then applies overrides parsed from an
 * experiment string made of '+'-separated name=value pairs. writePropertiesFile then turns a map
 * or Properties object into one line per key. The map's keys are the property names that the CPL
 * run reads, prefixed "cat" or "rel" for the two learners.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 
 *         <p>
 *         Builds CPL property maps from default values overridden by an
 *         experiment string, and writes them out as properties files.
 *         </p>
 */
public class MakePropertiesFiles {
	
	/**
	 * makeCPLProperties splits with the regex text of PROPERTY_DELIM and PROPERTY_VALUE. The '+'
	 * is escaped, so it is taken as a literal separator and not as a quantifier.
	 */
	public final static Pattern	
		PROPERTY_DELIM   = Pattern.compile("\\+"),
		PROPERTY_VALUE   = Pattern.compile("="),
		RELATION_START   = Pattern.compile("_*SWITCH*_"),
		IS_CATEGORY = Pattern.compile("isCategory=(false|true)"),
		
		CONTEXTS_PATH	 = Pattern.compile("contexts=[._0-9a-zA-Z/-]*"),
		TRAIN_PATH       = Pattern.compile("train=[._0-9a-zA-Z/-]*"),
		TEST_PATH        = Pattern.compile("test=[._0-9a-zA-Z/-]*"),
		CORRECT_LABELING = Pattern.compile("cdir=[._0-9a-zA-Z/-]*"),
		CAT_EVAL_KB      = Pattern.compile("categoryKB"),
		REL_EVAL_KB      = Pattern.compile("relationKB"),
		
		PP_METHOD	     = Pattern.compile("pp=[a-zA-Z]*"),
		FS_METHOD		 = Pattern.compile("fsm=[a-zA-Z]*"),
		FEAT_CAP         = Pattern.compile("fsc=[0-9]*"),		
		FREQUENCY_THRESHOLD = Pattern.compile("fq=[0-9]*.[0-9]*"),
		UNIQUNESS_THRESHOLD = Pattern.compile("uq=[0-9]*.[0-9]*"),
		MIN_POSTERIOR	   = Pattern.compile("post=[0-9]*.[0-9]*"),
		CONSTANT_PRIORS = Pattern.compile("constPri=(false|true)"),
		
		
		ALPHA			   = Pattern.compile("alpha=[0-9]*.[0-9]*"),
		PSUEDO_COUNT =       Pattern.compile("psuedo=[0-9]*");

	
	/**
	 * @param experiment name=value pairs separated by '+' that override the defaults
	 */
	public static Map<String,String> makeCPLProperties(String experiment){
		
		// A TreeMap keeps the property names in sorted order, and a later put under the same name
		// replaces the earlier value.
		Map<String,String> props = new TreeMap<String,String>();
		
		String catTrainDir = WSpace.data() + "cat/freebase_cross_validation/freebase_eval_37030/";
		String catTestDir  = WSpace.data() + "cat/freebase_cross_validation/freebase_eval_5000/";
		String catSpecialContxPlus = WSpace.data() + "cat/freebase_cross_validation/freebase_eval_37030/cat_contexts_plus.txt.gz";
		
		String relSpecialContxPlus = WSpace.data() + "rel/freebase_eval_9994/rel_contexts_plus.txt.gz";
		String relTrainDir	       = WSpace.data()  + "rel/freebase_eval_9994/";
		String relTestDir		   = WSpace.data() + "rel/freebase_eval_750/";
		
		String workingDir = WSpace.rtw() + "CPL_WD/";
		String catCorrectDir = WSpace.rtw() + "FREEBASE_knowledge/test/known_instances_by_category/";
		String relCorrectDir = WSpace.rtw() + "FREEBASE_knowledge/test/known_instances_by_relation/";
		
		String catPreprocessing = "TFIDF";
		String relPreprocessing = "TFIDF";
		int catFrequencyThreshold = 35;
		int catUniquenessThreshold = 7;
		
		int relFrequencyThreshold = 2;
		int relUniquenessThreshold = 1;
		
		String catFeatSelectMethod = "mutualInformation";
		String relFeatSelectMethod = "mutualInformation";
		
		int catFeatSelectCap = 750;
		int relFeatSelectCap = 200;
		
		// The string "none" is the value these defaults use for a precomputed file that is not
		// given.
		String catPrecompPriors = "none";
		String catPrecompLikelihoods = "none";
		String catPrecompFeatures = WSpace.rtw() + "mutual_information_tables/cat_lblFeatCounts.txt";
		
		String relPrecompPriors = "none";
		String relPrecompLikelihoods = "none";
		String relPrecompFeatures = "none";
		
		boolean catConstantPriors = true;
		boolean relConstantPriors = false;
		
		String mutexReasonName = "none";
		String optimizationFunction = "none";
		
		// The thread, search-state, optimization and mutex settings are shared: each value is
		// stored under both its "cat" and its "rel" key below, and an override of one key leaves
		// the other unchanged.
		int numThreads = 1;
		int maxStatesOverall = 1;
		int maxStatesPerTree = 1;
		int optiParam = 0;
		int mutexParam = 0;
		
		double catAlpha = 1.0;
		double catMinPosterior = 0.81;
		int catPsuedoCount	= 1;
		
		double relAlpha = 1.0;
		double relMinPosterior = 0.60;
		int relPsuedoCount  = 1;

		props.put("catTrainDir", catTrainDir);
		props.put("catTestDir",  catTestDir);
		
		props.put("catSpecialContxPlus", catSpecialContxPlus);
		props.put("relSpecialContxPlus", relSpecialContxPlus);
		
		props.put("relTrainDir",relTrainDir);
		props.put("relTestDir", relTestDir);
		
		props.put("workingDir",workingDir);
		props.put("catCorrectDir", catCorrectDir);
		props.put("relCorrectDir", relCorrectDir);
		
		props.put("catPreprocessing",catPreprocessing);
		props.put("relPreprocessing", relPreprocessing);
		
		props.put("catFrequencyThreshold",""+catFrequencyThreshold);
		props.put("catUniquenessThreshold", "" + catUniquenessThreshold);
		
		props.put("relFrequencyThreshold", ""+relFrequencyThreshold);
		props.put("relUniquenessThreshold", "" + relUniquenessThreshold);
		
		props.put("catFeatSelectMethod", catFeatSelectMethod);
		props.put("relFeatSelectMethod", relFeatSelectMethod);
		
		props.put("catFeatSelectCap", ""+catFeatSelectCap);
		props.put("relFeatSelectCap", ""+relFeatSelectCap);
		
		props.put("catPrecompPriors",catPrecompPriors);
		props.put("catPrecompLikelihoods",catPrecompLikelihoods);
		props.put("catPrecompFeatures", catPrecompFeatures);
		
		props.put("relPrecompPriors",relPrecompPriors);
		props.put("relPrecompLikelihoods",relPrecompLikelihoods);
		props.put("relPrecompFeatures", relPrecompFeatures);
		
		props.put("catMinPosterior", "" + catMinPosterior);
		props.put("relMinPosterior", "" + relMinPosterior);
		
		props.put("catConstantPriors", "" + catConstantPriors);
		props.put("relConstantPriors", "" + relConstantPriors);
		
		props.put("catNumThreads","" + numThreads);
		props.put("catMaxStatesOverall", "" + maxStatesOverall);
		props.put("catMaxStatesPerTree", "" + maxStatesPerTree);
		props.put("catOptiParam", "" + optiParam);
		props.put("catOptimizationFunction", optimizationFunction);
		props.put("catMutexReasonName", mutexReasonName);
		props.put("catMutexParam","" + mutexParam);
		
		props.put("relNumThreads","" + numThreads);
		props.put("relMaxStatesOverall", "" + maxStatesOverall);
		props.put("relMaxStatesPerTree", "" + maxStatesPerTree);
		props.put("relOptiParam", "" + optiParam);
		props.put("relOptimizationFunction", optimizationFunction);
		props.put("relMutexReasonName", mutexReasonName);
		props.put("relMutexParam","" + mutexParam);
		
		props.put("catAlpha",""+catAlpha);
		props.put("catPsuedoCount", ""+catPsuedoCount);
		
		props.put("relAlpha", "" + relAlpha);
		props.put("relPsuedoCount", ""+relPsuedoCount);
		
		// override the defaults with the experiment's name=value pairs
		String[] bits = experiment.split(MakePropertiesFiles.PROPERTY_DELIM.toString());
		
		for(int i = 0; i < bits.length; i++){
			// Trailing empty strings are dropped by split, so a piece with no '=' or an empty
			// value such as "catAlpha=" yields fewer than two parts and is skipped. In "a=b=c"
			// only "b" is kept as the value.
			String[] propBit = bits[i].split(MakePropertiesFiles.PROPERTY_VALUE.toString());
			if(propBit.length < 2) continue;
			String propName = propBit[0];
			String propVal  = propBit[1];
			// Any name is accepted, not just the defaults, and a name that appears twice takes its
			// last value, so "catAlpha=1+catAlpha=2" leaves "2".
			props.put(propName, propVal);
		}
		
		return props;
	}
	
	/**
	 * Wraps the map in the project's Properties type and delegates to the overload below, so both
	 * forms write the same way.
	 */
	public static void writePropertiesFile(String propFileLoc, Map<String,String> properties){
		writePropertiesFile(propFileLoc,new Properties(properties));
	}
	
	
	public static void writePropertiesFile(String propFileLoc, Properties prop){
		
		try {
			// Writes one "key = value" line for each key, in the key order that the Properties
			// object returns.
			BufferedWriter bw = IO.writer(propFileLoc);
			for(String key : prop.keySet()){
				bw.write(key + " = " + prop.get(key) + "\n");
			}
			bw.close();
		} catch (IOException ioe) {
			String error = "[IOException encountered when writing to " + propFileLoc + "]\n" + ioe.getMessage();
			System.err.println(error);
			ioe.printStackTrace();
			throw new RuntimeException(error);
		}
			
	}
	
	

}
