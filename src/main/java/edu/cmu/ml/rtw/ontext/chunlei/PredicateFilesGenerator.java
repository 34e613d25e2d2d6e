package edu.cmu.ml.rtw.ontext.chunlei;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Generating predicate training data, files that are needed for Entity extractor.
 */


public class PredicateFilesGenerator {

	private static Option fileDirectory;
	private static Option pathToKb;
	private static Option help;
	
	private static final int KEY_LITERAL = 0;
	private static final int KEY_TOKEN = 1;

	/**
	 * KEY_TOKEN writes the entity token of each example. KEY_LITERAL would write every literal
	 * string of the example instead.
	 */
	private static int keyTypeFlag = PredicateFilesGenerator.KEY_TOKEN;

	// Map of predicate positives per category (each txt file records all the positive examples of that category)
	private Map<RTWValue, List<String>> positives = new HashMap<RTWValue, List<String>>();
	
	
	public static void main(String[] args){
		
		/* For setup the command line parameters */
		Options options = new Options();
		
		// The parameter for the directory where predicate files we going to generate
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("full path of directory where files should be generated");
		fileDirectory = OptionBuilder.create("fd");
		
		help = new Option("help", false, "print help message");
		
		// The parameter for kb file. 
		OptionBuilder.withArgName("file");
		OptionBuilder.withDescription("full path to Kb");
		OptionBuilder.hasArg();
		pathToKb = OptionBuilder.create("kb");
		
		options.addOption(fileDirectory);
		options.addOption(help);
		options.addOption(pathToKb);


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
		
		// Read and store KB.
		PredicateFilesGenerator pg = new PredicateFilesGenerator();
		// readKb must run before generatePredicateFiles. Otherwise the map is empty and no files
		// are written.
		pg.readKb(cl.getOptionValue("kb"));
		
		// output predicate files per category in the given directory
		pg.generatePredicateFiles(cl.getOptionValue("fd"));
	
		
	}
	
	/*
	 * Load all positive training data 
	 */
	public void readKb(String kbFileName){
		
		// point to the Kb file given on the command line
		KbManipulation.setDbFilePath(kbFileName, true);

		// For all categories (specified as token server) read and store their positive examples
		Set<RTWValue> categories = KbUtility.getTokenCategories(false); /* no weighted rules */
		
		// Seeding every category with an empty list gives each category a file even when it has no
		// positives. It also limits collection to these categories.
		for(RTWValue category:categories){
			positives.put(category, new ArrayList<String>());
		}

		

		boolean useTokens = true;

		Iterator<CategoryTrainingExample> trainingDataIter = KbUtility.getCategoryTrainingDataIterator(categories, useTokens, null);
		while(trainingDataIter.hasNext()){
			CategoryTrainingExample trainingInst = trainingDataIter.next();

			Collection<RTWValue> posCats = trainingInst.getPositiveCategories();

			// Examples without a positive category add nothing.
			if(posCats.isEmpty()){
				continue;
			}

			if(keyTypeFlag== PredicateFilesGenerator.KEY_TOKEN){
				String token = trainingInst.getEntity().toString();
				for(RTWValue cat: posCats){
					// Positive categories outside the token-category set are dropped.
					if(positives.containsKey(cat)){
						// Entries are not deduplicated; a token yielded twice is written twice.
						positives.get(cat).add(token);
					}
				}
			}

			if (keyTypeFlag== PredicateFilesGenerator.KEY_LITERAL){ // use literal instead of token as the key 
				Collection<String> literalStrings = trainingInst.getLiterals();
				// Each literal is added once per positive category. Two literals and three
				// categories add six entries.
				for(String literal: literalStrings){

					for(RTWValue cat: posCats){
						if(positives.containsKey(cat)){
							positives.get(cat).add(literal);
						}
					}
				}		
			}

		}
		
		// The KB is closed here; writing the files afterwards only reads the in-memory map.
		KbManipulation.closeDBs();

	}
	
	
	/*
	 * output predicate files per category
	 */
	public void generatePredicateFiles(String fileDir){

		try{
			Set<RTWValue> categories = positives.keySet();
			for(RTWValue category:categories){

				// -fd is concatenated directly, so it needs a trailing separator. Each category
				// gets "<category>.txt".
				String categoryFName = fileDir + category.asString() + ".txt";
				BufferedWriter bw = new BufferedWriter(new FileWriter(categoryFName));

				List<String> tokens = positives.get(category);

				for(String token:tokens){
					bw.write(token);
					bw.write("\n");
				}

				bw.close();
			}
		}catch(IOException ioe){
			throw new RuntimeException("Could not write predicate files: " + ioe.getMessage(), ioe);
		}
	}
	
	

}
