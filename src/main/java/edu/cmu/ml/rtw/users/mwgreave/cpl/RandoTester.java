/*
 * Builds a set of CPL configuration entries whose directories sit under a home directory plus
 * research/rtw/, and writes them as key = value lines to edu.cmu.ml.rtw.cpl.CPL.properties in the
 * parent of the working directory. Because the entries sit in a TreeMap, the file lists keys in
 * sorted order whatever order they were put in. main calls the generator with a fixed home path.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.users.mwgreave.util.IO;

import java.io.BufferedWriter;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RandoTester{
	public static Logger log = Logger.getLogger(RandoTester.class);
	
	/**
	 * Generate CPL.properties via this program
	 * @param home String - root directory the input and output paths are built from
	 * @throws Exception
	 */
	public static void AllPairsIteratorTester(String home) throws Exception {
		// Each put overwrites any earlier value for the same key, so each key appears once in the
		// file.
		Map<String, String> props = new TreeMap<String, String>();
		/////
		String rtw = "research/rtw/";
		///// inputs

		String folder = "10_unittest";


		// home is concatenated with no separator added, so it must end with a slash; with home
		// "/h/" this gives "/h/research/rtw/all-pairs/cat/10_unittest/".
		String catTrainDir = home + rtw + "all-pairs/cat/"+folder+"/";
		props.put("catTrainDir", catTrainDir);

		// Built from the same folder as the training path, so catTrainDir and catTestDir hold
		// identical strings; the same holds for the relation pair below.
		String catTestDir = home + rtw + "all-pairs/cat/"+folder+"/";
		props.put("catTestDir", catTestDir);
		
		String relTrainDir = home + rtw + "all-pairs/rel/"+folder+"/";
		props.put("relTrainDir", relTrainDir);

		String relTestDir = home + rtw + "all-pairs/rel/"+folder+"/";
		props.put("relTestDir", relTestDir);
		
		////
		String workingDir = home + rtw + "NaiveBayes/cplWorkingDir";
		// Unlike the other directories this has no trailing slash, which matters because the
		// output path below appends "/../" to it.
		props.put("workingDir", workingDir);

		/////
		String catCorrectDir = home + rtw + "FREEBASE_knowledge/test/known_instances_by_category/";
		props.put("catCorrectDir", catCorrectDir);

		String relCorrectDir = home + rtw + "FREEBASE_knowledge/test/known_instances_by_relation/";
		props.put("relCorrectDir", relCorrectDir);
		
		String catPreprocessing = "TFIDF";
		props.put("catPreprocessing", catPreprocessing);

		String relPreprocessing = "TFIDF";
		props.put("relPreprocessing", relPreprocessing);
		
		int catFrequencyThreshold = 0;
		int catUniquenessThreshold = 0;
		// Numbers become text by concatenation with an empty string, so 0 is written as "0".
		props.put("catFrequencyThreshold", catFrequencyThreshold+"");
		props.put("catUniquenessThreshold", catUniquenessThreshold+"");

		int relFrequencyThreshold = 0;
		int relUniquenessThreshold = 0;
		props.put("relFrequencyThreshold", relFrequencyThreshold+"");
		props.put("relUniquenessThreshold", relUniquenessThreshold+"");
		
		String catFeatSelectMethod = "mutualInformation";
		String relFeatSelectMethod = "mutualInformation";

		props.put("catFeatSelectMethod", catFeatSelectMethod);
		props.put("relFeatSelectMethod", relFeatSelectMethod);

		int catFeatSelectCap = 50;
		int relFeatSelectCap = 50;
		
		props.put("catFeatSelectCap", catFeatSelectCap+"");
		props.put("relFeatSelectCap", relFeatSelectCap+"");
		
		////
		String catPrecompPriors = "none";
		String catPrecompLikelihoods = "none";	
		String catPrecompFeatures = "none";	

		props.put("catPrecompPriors", catPrecompPriors);
		props.put("catPrecompLikelihoods", catPrecompLikelihoods);
		props.put("catPrecompFeatures", catPrecompFeatures);

		String relPrecompPriors =  "none";
		String relPrecompLikelihoods = "none";
		String relPrecompFeatures = "none";

		props.put("relPrecompPriors", relPrecompPriors);
		props.put("relPrecompLikelihoods", relPrecompLikelihoods);
		props.put("relPrecompFeatures", relPrecompFeatures);
		
		double catMinPosterior = 0.1d;
		double relMinPosterior = 0.1d;

		// Doubles are written in Double.toString form, so 0.1d appears as "0.1" and alpha's 1.0d
		// as "1.0".
		props.put("catMinPosterior", catMinPosterior+"");
		props.put("relMinPosterior", relMinPosterior+"");
		
		String catConstantPriors =	"false";
		String relConstantPriors = "true";
		
		props.put("catConstantPriors", catConstantPriors);
		props.put("relConstantPriors", relConstantPriors);

		String mutexReasonName = "none";

		String optimizationFunction = "none"; //"Average" "AverageSmooth" "GlobalWeightedAverage"
		props.put("optimizationFunction", optimizationFunction);
		
		int numThreads = 1;
		int maxStatesOverall = 1;
		int maxStatesPerTree = 1;
		int optiParam = 0;
		int mutexParam = 0;
		
		// These search settings are stored as decimal strings under the same names as their local
		// variables.
		props.put("numThreads", numThreads+"");
		props.put("maxStatesOverall", maxStatesOverall+"");
		props.put("maxStatesPerTree", maxStatesPerTree+"");
		props.put("optiParam", optiParam+"");
		props.put("mutexReasonName", mutexReasonName);
		props.put("mutexParam", mutexParam+"");
		
		double alpha = 1.0d;			// smoothing LaPlace for text
		double minPosterior = 0.1d;
		int psuedoCount = 0;
		
		props.put("alpha", alpha+"");
		props.put("psuedoCount", psuedoCount+"");
				
		// workingDir plus "/../" points at the parent of cplWorkingDir, so with home "/h/" the
		// file lands in "/h/research/rtw/NaiveBayes/".
		BufferedWriter bw = IO.writer(workingDir +"/../edu.cmu.ml.rtw.cpl.CPL.properties");
		for (String p : props.keySet()) {
			// One "key = value" line per entry, each ended by a newline.
			bw.write(p+" = " +props.get(p)+"\n");
		}
		// Closing flushes the buffered text; without it the file could be left incomplete.
		bw.close();
		System.out.println("...done!! =D");
	}

	/**
	 * Raises this class's logger to DEBUG, then generates the file for a fixed home directory.
	 */
	public static void main(String[] args) throws Exception {
		log.setLevel((Level) Priority.DEBUG);
		AllPairsIteratorTester("/Users/someuser/");
	}

}
