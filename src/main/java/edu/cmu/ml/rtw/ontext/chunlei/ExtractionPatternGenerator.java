package edu.cmu.ml.rtw.ontext.chunlei;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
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
 * Generating exatraction patterns training data that is needed for Category Extractor.
 */

public class ExtractionPatternGenerator {

	private static Option fileDirectory;
	private static Option pathToKb;
	private static Option help;
	
	private static final int KEY_LITERAL = 0;
	private static final int KEY_TOKEN = 1;

	private static int keyTypeFlag = ExtractionPatternGenerator.KEY_LITERAL;
	
	/**
	 * Reads -kb and -fd, then writes one pattern file per token category. -help prints usage and
	 * exits before any file is touched.
	 */
	public static void main(String[] args){
		
		/* For setup the command line parameters */
		Options options = new Options();
		
		// The parameter for the directory where extraction pattern files we going to generate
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
			formatter.printHelp(ExtractionPatternGenerator.class.getName(), options, true);
			System.exit(0);
		}
		
		// output extraction pattern files per category in the given directory
		ExtractionPatternGenerator epg = new ExtractionPatternGenerator();
		// A missing option gives null here. A null -fd makes every file name start with the text
		// "null".
		epg.generateExtractionPatternFiles(cl.getOptionValue("kb"), cl.getOptionValue("fd"));
		
	}
	
	/*
	 * Generate extraction pattern files, one file per category from given file directory.
	 */
	public void generateExtractionPatternFiles(String kbFileName, String fileDir){
		
		// point to the Kb file given on the command line
		KbManipulation.setDbFilePath(kbFileName, true);

		// For all extraction type categories (specified as token server) read and store their positive examples
		Set<RTWValue> categories = KbUtility.getTokenCategories(false); /* no weighted rules */
		System.out.println("Number of categories:" + categories.size());
		
		try{
			for(RTWValue category:categories){
				
				// write pattern to extraction pattern file
				String expatFName = fileDir + category.asString() + "_pattern.txt";
				// FileWriter truncates an existing file of the same name.
				BufferedWriter bw = new BufferedWriter(new FileWriter(expatFName));
				
				// Each value of the category's extractionpatterns slot becomes one line, written
				// with toString().
				for(RTWValue pattern:KbManipulation.getValue("extractionpatterns", category).iter()){
					bw.write(pattern.toString());
					bw.write("\n");
				}
				
				bw.close();
				
			}
		}catch(IOException ioe){
			throw new RuntimeException("Could not write extraction pattern files: " + ioe.getMessage(), ioe);
		}finally{
			KbManipulation.closeDBs();
		}

	}
	
}
