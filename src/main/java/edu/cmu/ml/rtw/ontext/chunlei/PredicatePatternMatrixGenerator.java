/*
 * Builds a sparse NP-by-pattern count matrix for one category from text files named on the command
 * line. main parses the options and derives three output paths from one output prefix. It then
 * drives the helper in a fixed order: first the NP index (with or without morphology collapsing),
 * then the pattern index, and only then the matrix pass. The matrix pass keeps just the NPs and
 * patterns already indexed, and the two index maps are the only state passed between these steps.
 */
package edu.cmu.ml.rtw.ontext.chunlei;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PredicatePatternMatrixGenerator {
	// command line options
	private static Option predicateFile;
	private static Option patternFile;
	private static Option inputMatrixFile;
	private static Option outputDir;
	private static Option predicateCollapse;
	private static Option predicateCombine;
	private static Option help;

	
	public static void main(String[] args){
		// get command line
		Options options = new Options();
		
		help = new Option( "help", false, "print help message" );
		
		OptionBuilder.withArgName( "predicateFile" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "file with all predicates for a category" );
		predicateFile = OptionBuilder.create("predicate");
		
		OptionBuilder.withArgName( "patternFile" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "file of extraction pattersn for a category" );
		patternFile = OptionBuilder.create("pattern");
	
		OptionBuilder.withArgName( "inputMatrixFile" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "file of big np-pattern matrix for all categories" );
		inputMatrixFile = OptionBuilder.create("inputmatrix");	
		
		OptionBuilder.withArgName( "outputDir" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Path of stroing all out put files for a category" );
		outputDir = OptionBuilder.create("outputdir");	
		
		OptionBuilder.withArgName( "predicateCollapse" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "check if do the morphology clustering in a category" );
		predicateCollapse = OptionBuilder.create("collapse");
		
		OptionBuilder.withArgName( "predicateCombine" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "check if combine statistcs after doing morphology clustering in a category" );
		predicateCombine = OptionBuilder.create("combine");
		
		options.addOption(predicateFile);
		options.addOption(patternFile);
		options.addOption(inputMatrixFile);
		options.addOption(outputDir);
		options.addOption(predicateCollapse);
		options.addOption(predicateCombine);
		options.addOption(help);

		CommandLine cl = null;

		// This parser parses command line parameters given by user against
		// Options defined above. 
		CommandLineParser parser = new BasicParser();
		HelpFormatter formatter = new HelpFormatter();

		try{
			cl = parser.parse(options, args);
		}catch(ParseException pe){
			System.out.println("Parsing failed : " + pe.getMessage() );
			System.out.println("Use -help for Usage");
			System.exit(1);
		}

		// Print program usage
		if (cl.hasOption("help")){
			formatter.printHelp(PredicateFilesGenerator.class.getName(), options, true);
			System.exit(0);
		}
		String predicatefile= cl.getOptionValue("predicate");
		String patternfile= cl.getOptionValue("pattern");
		String inputmatrix= cl.getOptionValue("inputmatrix");
		// The outputdir value is used as a filename prefix, not a directory: no separator is
		// added, so "/out/city" yields "/out/city_matrix.txt", "/out/city_index.txt" and
		// "/out/city_morphologycluster.txt".
		String outputmatrix= cl.getOptionValue("outputdir")+"_matrix.txt";
		String predicateindex= cl.getOptionValue("outputdir")+"_index.txt";
		String morphologycluster= cl.getOptionValue("outputdir")+"_morphologycluster.txt";
		String collapse= cl.getOptionValue("collapse");
		String combine= cl.getOptionValue("combine");
		System.out.println(predicatefile);
		System.out.println(patternfile);
		System.out.println(inputmatrix);
		System.out.println(outputmatrix);
		System.out.println(predicateindex);
		System.out.println(morphologycluster);
		System.out.println(collapse);
		System.out.println(combine);
				
		// Main function
		PredicatePatternMatrixGeneratorHelper helper = new PredicatePatternMatrixGeneratorHelper();

		StoreMap<String, RTWListValue>  cabinet = new TCHStoreMap();
		String ALPHABET_KEY = "##ALPHABET##";
		Alphabet alphabet = new Alphabet();
		// With usecabinet set to false the cabinet is not opened and the alphabet stays empty;
		// when true, each string in the stored alphabet list is registered with
		// Alphabet.lookupIndex in list order, and new entries get consecutive ids from 0.
		Boolean usecabinet=false;
		if (usecabinet==true){
			cabinet.open(inputmatrix, true);
			RTWListValue rtwDict = cabinet.get(ALPHABET_KEY);
			for (RTWValue str : rtwDict) {
				alphabet.lookupIndex(str.toString());
			}
		}
		
		

		Map<String, Integer> map_np_index = new HashMap<String, Integer>();
		// Both flags default to true when their option is absent, and any given value other than
		// the exact lowercase string "true" turns the flag off, so "True" or "yes" disables it.
		Boolean npcollapse = true;
		Boolean npcollapse_combine = true;
		if(collapse!=null){
			npcollapse = "true".equals(collapse);
		}
		if(combine!=null){
		npcollapse_combine = "true".equals(combine);
		}
		// The collapse path groups singular/plural and head-word variants under one index and also
		// writes the morphology cluster file; the plain path gives each distinct normalized line
		// its own index.
		if (npcollapse==true){
			helper.ReadNPCollapse(predicatefile, predicateindex,morphologycluster, map_np_index, npcollapse_combine);
			System.out.println(map_np_index.size());
		}else{
			helper.ReadNP(predicatefile, predicateindex, map_np_index);
			System.out.println(map_np_index.size());
		}
		
		
		Map<String, Integer> map_feature_index = new HashMap<String, Integer>();
		// Pattern indices, like NP indices, start at 1 and follow first appearance in the file.
		helper.ReadFeature(patternfile,map_feature_index);
		System.out.println(map_feature_index.size());
		
		// Must run after both maps are filled: only matrix lines whose NP is in map_np_index, and
		// only contexts found in map_feature_index, produce output rows.
		helper.ReadStats(inputmatrix,outputmatrix, map_np_index, map_feature_index);
		
		
		System.out.println("end of main");	

	}
	

}
