/*
 * Builds a pairwise similarity matrix over the phrase keys of a cabinet written by
 * TableToTCHConverter and stores it in a second cabinet. main reads the -tch and -sm paths and
 * hands them to convert. convert collects the keys, drops the five reserved list keys and any key
 * containing a digit, and sorts the rest alphabetically. generateSimilarityMatrix then reopens the
 * source cabinet and fills a full n by n matrix with computeSimilarity scores. It writes the
 * phrase order under ##ALPHABET##, then one row per phrase, so row i lines up with position i of
 * that list.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class TableToSimilarityMatrix 
{
	private static Option pathToSMatrix;
	private static Option pathToTCH;
	private static Option help;
	private static Logger logger = Logger.getLogger(TableToSimilarityMatrix.class);
	
	public static void main(String [] args)
	{
		Options options = new Options();
		CommandLineParser parser = new BasicParser();
		CommandLine cl = null;
		
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("full path to where the similarity matrix should be written");
		pathToSMatrix = OptionBuilder.create("sm");
		
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("full path to table in .tch format");
		pathToTCH = OptionBuilder.create("tch");
		
		help = new Option("help", false, "print help message");
		
		options.addOption(pathToSMatrix);
		options.addOption(pathToTCH);
		options.addOption(help);
		
		HelpFormatter formatter = new HelpFormatter();
		
		try
		{
			cl = parser.parse(options, args);
		} catch (ParseException pe)
		{
			System.out.println( "Parsing failed : " + pe.getMessage() );
			System.out.println("Use -help for Usage");
			System.exit(1);
		}
		
		if( cl.hasOption( "help" ) )
		{
			formatter.printHelp( TableToSimilarityMatrix.class.getName() , options, true);
			System.exit(0);
		}
		
		convert(cl.getOptionValue("tch"), cl.getOptionValue("sm"));
	}

	public static void convert(String pathToCabinet, String pathToSM)
	{
		// These five keys are the ones TableToTCHConverter writes after its data rows; they hold
		// id lists rather than phrase feature lists, so they must not become matrix rows.
		String DOCUMENT_KEY1 = "##DOCUMENT1##";  //key for cabinet containing a list of unique document ids
		String DOCUMENT_KEY2 = "##DOCUMENT2##";  //key for cabinet containing a second list of unique document ids
		String DOCUMENT_KEY3 = "##DOCUMENT3##";	 //key for cabinet containing a third list of unique document ids
		String TABLE_KEY 	 = "##TABLE##";		 //key for cabinet containing a list of unique tables ids
		String COLUMN_KEY 	 = "##COLUMN##";	 //key for cabinet containing a list of unique column ids
		
		StoreMap<String, RTWListValue> shellFeatureCabinet =  new TCHStoreMap();
		shellFeatureCabinet.open(pathToCabinet,true);

		((TCHStoreMap) shellFeatureCabinet).setCacheSize(0);
		
		List<String> uniqueNP = new ArrayList<String> (shellFeatureCabinet.keySet());
		
		//remove unwanted entries. Especially the ones that contain digits in them and document key.
		Iterator<String> itr = uniqueNP.iterator();
		// find() matches a digit anywhere in the key, so keys such as "route 66" or "3m" are
		// dropped too, not only all-digit keys.
		String regex = "\\d+";
		Pattern pattern = Pattern.compile(regex);
		while(itr.hasNext())
		{
			String string = itr.next();
			if(	string.equals(DOCUMENT_KEY1) ||  string.equals(DOCUMENT_KEY2) ||
				string.equals(DOCUMENT_KEY3) ||  string.equals(TABLE_KEY) || 
				string.equals(COLUMN_KEY))
			{
				itr.remove();
				continue;
			}
			Matcher m = pattern.matcher(string);
			if(m.find())
			{
				itr.remove();
			}
		}
		
		logger.info("Number of unique noun phrases after filtering:" + uniqueNP.size());
		// Sorting fixes the row and column order, and the same list is written as ##ALPHABET## so
		// a reader can map an index back to its phrase.
		Collections.sort(uniqueNP);  //ordering of phrases along the columns and rows of similarity matrix is by alphabet.
		// The store is closed here and reopened by generateSimilarityMatrix, which takes the path
		// rather than this open store.
		shellFeatureCabinet.close();
		
		generateSimilarityMatrix(uniqueNP, pathToCabinet, pathToSM);
		
	}
	
	public static void generateSimilarityMatrix(	List<String> uniqueNP,
													String pathToCabinet,
													String pathToSM)
	{
		StoreMap<String, RTWListValue> shellFeatureCabinet = new TCHStoreMap();
		shellFeatureCabinet.open(pathToCabinet,true);
		((TCHStoreMap)shellFeatureCabinet).setCacheSize(0);
		
		StoreMap<String, RTWListValue>  smCabinet = new TCHStoreMap();
		smCabinet.open(pathToSM,false);
		((TCHStoreMap)smCabinet).setCacheSize(0);
		
		// The whole matrix is held in memory as n squared doubles; for example, 10,000 phrases
		// need 800,000,000 bytes.
		double [][] similarityMatrix = new double [uniqueNP.size()][uniqueNP.size()];
		
		//add alphabet to the cabinet
		RTWListValue alphabet = new RTWArrayListValue();
		for(int i =0 ; i < uniqueNP.size() ; i++)
		{
			alphabet.add(new RTWStringValue(uniqueNP.get(i)));
		}
		smCabinet.put("##ALPHABET##", alphabet);
		
		for(int i=0 ; i < uniqueNP.size() ; i++)
		{
			// The diagonal is set to 1 without calling computeSimilarity, so a phrase with an
			// empty list still gets 1 here while its other cells can be NaN.
			similarityMatrix[i][i] = 1;
			// Only cells with j greater than i are computed and then mirrored, since the score is
			// symmetric; this makes n(n-1)/2 calls in all.
			for(int j=i+1 ; j < uniqueNP.size(); j++)
			{
				similarityMatrix[i][j] = computeSimilarity(shellFeatureCabinet.get(uniqueNP.get(i)),
															shellFeatureCabinet.get(uniqueNP.get(j)) );
				similarityMatrix[j][i] = similarityMatrix[i][j];
			}
		}
		
		//adjacency matrix written to similarity cabinet. 
		int writtenSoFar = 0; 
		// Each row is stored under its phrase as a list of n doubles in alphabet order, so cell
		// [i][j] is entry j of the value stored for phrase i.
		for(int i=0 ; i < uniqueNP.size() ; i++)
		{
			RTWListValue simList = new RTWArrayListValue();
			for(int j=0 ; j < uniqueNP.size(); j++)
				simList.add(new RTWDoubleValue(similarityMatrix[i][j]));
			smCabinet.put(uniqueNP.get(i),simList);
			writtenSoFar++;
			if(writtenSoFar%10000==0)
			{
				logger.debug(writtenSoFar + " phrases written to similarity matrix cabinet so far . . ."); 
			}
		}
		
		shellFeatureCabinet.close();
		smCabinet.close();
	}
	
	//compute the jaccard similarity between two Lists
	public static double computeSimilarity(RTWListValue list1, RTWListValue list2)
	{
		// The lists alternate as TableToTCHConverter writes them: even positions hold a triple
		// string and odd positions its value. Only even positions are compared, each parsed into a
		// TSTriple and matched by TSTriple's own equality.
		Set<TSTriple> setOfTriples = new HashSet<TSTriple>();
		int i;
		for(i=0;i<list1.size();i+=2)
		{
			TSTriple triple = new TSTriple(list1.get(i).asString());
			if(!setOfTriples.contains(triple))
				setOfTriples.add(triple);		
		}
		
		int count = 0 ; 
		// Every matching entry of list2 is counted, so a triple repeated in list2 counts once per
		// occurrence, while repeats in list1 collapse in the set.
		for(i=0;i<list2.size();i+=2)
		{
			TSTriple triple = new TSTriple(list2.get(i).asString());
			if(setOfTriples.contains(triple))
				count++;;
		}
		// (size+1)/2 is the number of even positions in a list, so the denominator is the union
		// size when neither list repeats a triple. Example: list1 of size 4 with triples A and B,
		// and list2 of size 6 with A, C and D, give count 1 and 1/(2+3-1) = 0.25. Two empty lists
		// give 0.0/0, which is NaN.
		return (double) count/((list1.size()+1)/2+(list2.size()+1)/2-count);
	}
}
