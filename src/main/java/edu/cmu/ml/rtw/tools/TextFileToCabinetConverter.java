/*
 * Loads a tab-separated text file of keys and counted patterns into a TCH cabinet as sparse
 * integer feature vectors. Each field after the key has the form pattern -#- count, and a field is
 * kept only when its count exceeds the -c threshold. Each distinct kept pattern gets an integer
 * index the first time it appears, and a key's value is a flat list of (index, count) pairs. After
 * all lines are read, the patterns are written under ##ALPHABET## so indices can be mapped back to
 * text. printCabinet dumps a cabinet's keys and values to standard output.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

public class TextFileToCabinetConverter 
{
	private static Option filePath;
	private static Option cabinetPath;
	private static Option help;
	private static Option countThreshold;

	public static void main(String [] args)
	{
		Options options = new Options();
		help = new Option("help", false, "print help message");
		
		OptionBuilder.withDescription("count threshold to prune extraction patterns");
		OptionBuilder.withArgName("value");
		OptionBuilder.hasArg();
		countThreshold = OptionBuilder.create("c");
		
		OptionBuilder.withDescription("full path of tokyo cabinet file");
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		cabinetPath = OptionBuilder.create("cp");
		
		OptionBuilder.withDescription("full path of flat file in .txt format");
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		filePath = OptionBuilder.create("fp");
		
		options.addOption(cabinetPath);
		options.addOption(filePath);
		options.addOption(help);
		options.addOption(countThreshold);
		
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cl = null;
		CommandLineParser parser = new BasicParser();
		
		try
		{
			cl = parser.parse(options, args);
		}
		catch (ParseException pe)
		{
			System.out.println("Parsing failed : " + pe.getMessage() );
			System.out.println("Use -help for Usage");
			System.exit(1);
		}
		
		if(cl.hasOption("help"))
		{
			formatter.printHelp( TextFileToCabinetConverter.class.getName() ,  options);
			System.exit(0);
		}
		TextFileToCabinetConverter converter = new TextFileToCabinetConverter();
		int count=0;
		if(cl.hasOption("c"))
		{
			// Without -c the threshold stays 0, so any count of 1 or more passes; a non-numeric
			// value throws NumberFormatException here.
			count = Integer.parseInt(cl.getOptionValue("c"));
		}
		
		converter.convert(cl.getOptionValue("fp"),
						  cl.getOptionValue("cp"),
						  count);
		
	}
	
	public void convert(String fp, String cp,int threshold)
	{
		StoreMap<String, RTWListValue> cabinet = new TCHStoreMap();
		cabinet.open(cp,false);
		
		// The map lives for the whole file, so a pattern keeps one index across all lines.
		Map<String, Integer> patternToIndex = new HashMap<String,Integer>();
		int uniquePatternCount = 0;
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(fp));
			String line;
			while((line= br.readLine()) != null)
			{
				// words[0] is the key; the remaining fields are candidate patterns.
				String[] words = line.split("\\t");
				RTWListValue featureVector = new RTWArrayListValue();
				for(int i=1;i<words.length;i++)
				{
					// The separator is the literal " -#- " with its spaces. A field with no
					// separator, or with more than one, yields a length other than 2 and is
					// skipped.
					String[] subwords = words[i].split(" -#- ");
					// The test is strict: with -c 5, a count of 5 is dropped and 6 is kept. A
					// non-numeric count throws NumberFormatException, which the IOException
					// handler below does not catch.
					if(subwords.length == 2 && Integer.parseInt(subwords[1]) > threshold )			
					{
						int index;
						// Patterns that never pass the threshold never get an index, so the
						// alphabet holds only patterns kept at least once.
						if(patternToIndex.containsKey(subwords[0]))
							index = patternToIndex.get(subwords[0]);
						else
						{
							// Indices start at 0 in order of first appearance: a pattern's
							// position in ##ALPHABET##.
							index = uniquePatternCount;
							uniquePatternCount++;
							patternToIndex.put(subwords[0],index);
						}
						featureVector.add(new RTWIntegerValue(index));
						featureVector.add(new RTWIntegerValue(Integer.parseInt(subwords[1])));
					}
				}
			
				// Keys with no surviving field are not stored, so not every input line has an
				// entry in the cabinet.
				if(featureVector.size()>0)
					cabinet.put(words[0], featureVector);
			}
			
			//write the alphabet to the cabinet
			//first convert the map to a list 
			
			List<Map.Entry<String,Integer>> alphabetList = new ArrayList<Map.Entry<String,Integer>>(patternToIndex.entrySet());
			// The alphabet follows MapEntryComparator's order over the (pattern, index) entries.
			Collections.sort(alphabetList,new MapEntryComparator());
			
			RTWListValue alphabet = new RTWArrayListValue();
			for(Map.Entry<String,Integer> entry : alphabetList)
			{
				alphabet.add(new RTWStringValue(entry.getKey()));
			}
			cabinet.put("##ALPHABET##", alphabet);
			
			br.close();
		}
		catch (IOException e)
		{
			// On a read error only the message is printed and the alphabet is never written, since
			// its put sits after the read loop; the finally block still closes the reader and the
			// cabinet.
			System.out.println(e.getMessage());
		}
		finally
		{
			// br is null if opening the file failed; after a normal run it was already closed once
			// and is closed again here, with any IOException ignored.
			if (br != null)
			{
				try { br.close(); } catch (IOException e) { }
			}
			cabinet.close();
		}
	}
	
	
	public void printCabinet(String cp)
	{
		StoreMap<String,RTWListValue> cabinet = new TCHStoreMap();
		cabinet.open(cp, false);
		
		// Each key is looked up and printed with its value's toString, using the same open flag as
		// convert.
		Set<String> keys = cabinet.keySet();
		for(String key : keys)
		{
			System.out.println("key:"+key);
			System.out.println("value:"+cabinet.get(key).toString());
		}
		
		cabinet.close();
	}
}
