/*
 * Turns a tab-separated table file into a TCH cabinet keyed by the first field of each line. Each
 * further field is split on spaces: its first token is parsed into a Triple through one shared
 * UniqueTriples instance, and its third token is kept beside it. Each stored value is therefore a
 * flat list of (triple string, value) pairs. Once every line is stored, the distinct document,
 * table and column ids gathered by UniqueTriples go under five reserved keys, which
 * TableToSimilarityMatrix later skips.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.util.FileLineIterable;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/* Converts a tab-separated table file into a TCH cabinet. */
public class TableToTCHConverter 
{
	private static Option pathToTable;
	private static Option pathToTCH;
	private static Option help;
	private static Logger logger = Logger.getLogger(TableToTCHConverter.class);
	
	public static void main(String [] args)
	{
		Options options = new Options();
		CommandLineParser parser = new BasicParser();
		
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("full path to compressed tables file");
		pathToTable = OptionBuilder.create("pathToTable");
		
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("full path to where tokyo cabinet should be written");
		pathToTCH = OptionBuilder.create("pathToTCH");
		
		help = new Option("help", false, "print help message");
		
		HelpFormatter formatter = new HelpFormatter();
		
		options.addOption(pathToTCH);
		options.addOption(pathToTable);
		options.addOption(help);
		
		CommandLine cl = null;
		
		try 
		{
			cl = parser.parse(options, args);
		}
		catch (ParseException e) 
		{
			System.out.println( "Parsing failed : " + e.getMessage() );
			System.out.println("Use -help for Usage");
			System.exit(1);
		}
		
		if( cl.hasOption( "help" ) )
		{
			formatter.printHelp( TableToTCHConverter.class.getName() , options, true);
			System.exit(0);
		}
		
		convert(cl.getOptionValue("pathToTable"),
				cl.getOptionValue("pathToTCH"));
		
	}
	
	public static void convert(String pathToTable, String pathToCabinet)
	{
		// TableToSimilarityMatrix filters out these same five names, so renaming one here needs
		// the same change there.
		String DOCUMENT_KEY1 = "##DOCUMENT1##";  //key for cabinet containing a list of unique document ids
		String DOCUMENT_KEY2 = "##DOCUMENT2##";  //key for cabinet containing a second list of unique document ids
		String DOCUMENT_KEY3 = "##DOCUMENT3##";	 //key for cabinet containing a third list of unique document ids
		String TABLE_KEY 	 = "##TABLE##";		 //key for cabinet containing a list of unique tables ids
		String COLUMN_KEY 	 = "##COLUMN##";	 //key for cabinet containing a list of unique column ids
		
		StoreMap<String, RTWListValue> shellFeatureCabinet =  new TCHStoreMap();
		shellFeatureCabinet.open(pathToCabinet,false);

		((TCHStoreMap) shellFeatureCabinet).setCacheSize(0);
	
		// One instance serves every line; progress logs query it for distinct id counts, and its
		// id lists fill the reserved keys after the loop.
		UniqueTriples utriples = new UniqueTriples();
		
		
		// Read in the table file
		FileLineIterable fli = FileLineIterable.fromFilename(pathToTable);
		int linesWrittenSoFar = 0;
		logger.info("Starting to generate cabinet . . .");
		try
		{
		for (String line : fli)
		{
			String[] words = line.split("\t");
			RTWListValue vector  = new RTWArrayListValue();
			// Starting at 1 skips words[0], which becomes the cabinet key for this line.
			for (int i = 1; i < words.length; i++) 
			{
				// A field needs at least three space-separated tokens; token 1 is never read, and
				// fewer than three tokens throw ArrayIndexOutOfBoundsException, ending the run
				// after the finally block closes both stores.
				String[] subwords = words[i].split(" ");
				Triple triple = utriples.StringToTriple(subwords[0]);
				// The triple is stored as the string from Triple.toString, and
				// TableToSimilarityMatrix rebuilds a TSTriple from that string, so each pair is
				// (triple string, third token).
				vector.add(new RTWStringValue(triple.toString()));
				vector.add(new RTWStringValue(subwords[2]));
			}
			// A line holding only a key still stores an empty list under that key.
			shellFeatureCabinet.put(words[0],vector);
			linesWrittenSoFar++;
			if(linesWrittenSoFar%10000==0)
			{
				logger.info(linesWrittenSoFar + " lines written so far . . .");
				logger.info("Uniques Documents so far:" + "("+ utriples.getUDidTriples().NumUniqueDocsToString()+")");
				logger.info("Uniques Tables so far:" + utriples.getNumUniqueTables());
				logger.info("Uniques Columns so far:" + utriples.getNumUniqueColumns());
			}
			
		}
		
		//insert extra keys into the cabinet
		shellFeatureCabinet.put(DOCUMENT_KEY1, utriples.uniqueDocIdsToList().get(0));
		shellFeatureCabinet.put(DOCUMENT_KEY2, utriples.uniqueDocIdsToList().get(1));
		shellFeatureCabinet.put(DOCUMENT_KEY3, utriples.uniqueDocIdsToList().get(2));
		shellFeatureCabinet.put(TABLE_KEY, utriples.uniqueTableIdsToList());
		shellFeatureCabinet.put(COLUMN_KEY, utriples.uniqueColumnIdsToList());
		}
		finally
		{
		// Runs on success and on any exception from the loop, so the reader and the cabinet are
		// both closed either way.
		fli.close();
		shellFeatureCabinet.close();
		}
	}
	
}
