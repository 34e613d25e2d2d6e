/*
 * Counts, per year, how often each query's word sequence occurs in the ngram files that
 * GigawordLookup wrote, and writes the totals into one .count file per year. main sets the static
 * state (years, relation name, output directory), readEntity fills queryLines from the query file,
 * and grepNGram then reads each query's .ngrams file, so these steps must run in that order. For
 * each year it keeps a running match total and a count of lines with at least one match. It then
 * writes one tab-separated row per year in the requested range.
 */
package edu.cmu.ml.rtw.time.cots.query;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//glean count for each ngram from outputs of GigawordLookup
public class GigaGrepNGramCount
{
	
	/**
	 * It is joined directly to file names, so it needs a trailing separator, e.g.
	 * "/home/outputs/".
	 */
	private static String outputDir = "";//outputs of GigawordLookup
	/**
	 * This is the query file's base name up to its first dot, and it prefixes every input .ngrams
	 * name and every output .count name.
	 */
	private static String relationName = "";
	private static ArrayList<String> queryLines = new ArrayList<String>();
	private static int startYear;
	private static int endYear;
	
	public static void main(String[] args)
	{
		// At least four arguments are required; any beyond the fourth are ignored.
		if (args.length < 4) {
			System.out.println("Invalid usage!");
			System.out.println("Arguments: <startYear> <endYear> <query_file> <directory_containing_outputs_of_lookup>");
			System.out.println("Example Usage: java GigaGrepNGramCount 1960 2008 "
					+ "/home/inputs/query.txt " +
			"/home/outputs/");
			return;
		}
		startYear = Integer.parseInt(args[0]);
		endYear = Integer.parseInt(args[1]);
		String queryFile = args[2].trim();
		// The path is split on "/" and then on ".", so "/home/inputs/query.txt" gives "query.txt"
		// and then "query".
		String[] temps = queryFile.split("\\/");
		relationName = temps[temps.length - 1].trim();
		temps = relationName.split("\\.");
		relationName = temps[0];
		outputDir = args[3].trim();
		readEntity(queryFile);
		grepNGram();
	}
	
	/**
	 * Each line is trimmed, and blank lines are skipped. On a read error the stack trace is
	 * printed and queryLines keeps whatever was read so far.
	 */
	private static void readEntity(String queryFile) { 
		queryLines.clear();
		File file=new File(queryFile); 
		FileInputStream fis=null; 
		DataInputStream dis=null; 
		BufferedReader br=null; 
		String input = null;
		try { 
			fis=new FileInputStream(file); 
			dis=new DataInputStream(fis); 
			br=new BufferedReader(new InputStreamReader(dis));
			while((input=br.readLine())!=null) {
				input=input.trim();
				// A repeated query line is kept only once, so it is counted and written only once.
				if(input.length() > 0 && !queryLines.contains(input)) {
					queryLines.add(input);
				} 
			} 
			br.close(); 
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} 
	} 
	
	private static String kDelim = "\t"; 
	/**
	 * A query line holds three tab-separated fields: the canonical name, the sequence to count and
	 * the search query. The assert runs only with assertions enabled, so a short line fails at the
	 * array index instead.
	 */
	private static String ReadCanonical(String line) {
		String[] fields = line.split(kDelim);
		assert (fields.length == 3);
		return fields[0];
	}
	private static String ReadSequenceToCount(String line) {
		String[] fields = line.split(kDelim);
		assert (fields.length == 3);
		return fields[1];
	}
	
	
	private static void grepNGram() {
		ArrayList<String> years = new ArrayList<String>();
		ArrayList<Integer> yearEntityCounts = new ArrayList<Integer>();
		ArrayList<Integer> yearHitCounts = new ArrayList<Integer>();
		// This is false only for the first query, so that query's writes truncate each year's
		// .count file and every later query appends to it.
		boolean initialized = false;
		for (int i = 0; i < queryLines.size(); i++) {
			years.clear();
			yearEntityCounts.clear();
			yearHitCounts.clear();
			int yearIdx = -1;
			String queryLine = queryLines.get(i);
			System.out.println("doing " + queryLine);
			String canonicalname = ReadCanonical(queryLine);
			
			//we use this for counting; just remove [brackets] around the canonical name, so for ex. 
			//[citc train] becomes citc train; 
			//(state of mashhad) becomes state of mashhad, etc.
			String querySeq = ReadSequenceToCount(queryLine).toLowerCase();
			// Bracket characters are stripped repeatedly from each end, so "((x))" becomes "x" and
			// a bracket left over on one side is removed too.
			while (querySeq.endsWith(")") || querySeq.endsWith("]") || 
					querySeq.endsWith("}") || querySeq.endsWith("(") || 
					querySeq.endsWith("[") || querySeq.endsWith("{")) {
				querySeq = querySeq.substring(0, querySeq.length() - 1);
			}
			while (querySeq.startsWith("(") || querySeq.startsWith("[") || 
					querySeq.startsWith("{") || querySeq.startsWith(")") || 
					querySeq.startsWith("]") || querySeq.startsWith("}")) {
				querySeq = querySeq.substring(1);
			}
			
			//so we don't miss punctuations as seed words when counting.
			querySeq = querySeq.replaceAll("[^A-Za-z0-9]", ".");
			System.out.println(querySeq);
			Pattern seq = Pattern.compile(querySeq);
			
			// This is the same name that GigawordLookup writes for this canonical name.
			File file = new File(outputDir + relationName + "_" + canonicalname + 
					".ngrams"); 
			FileInputStream fis=null; 
			DataInputStream dis=null; 
			BufferedReader br=null; 
			String input = null;
			try { 
				fis=new FileInputStream(file); 
				dis=new DataInputStream(fis); 
				br=new BufferedReader(new InputStreamReader(dis));
				int count=0;
				while((input=br.readLine())!=null) {
					// The limit -1 keeps trailing empty fields. In GigawordLookup's row order,
					// index 1 is the year, 2 is the head line and 4 is the ngram.
					String[] inputs = input.split("\t", -1);
					if (inputs.length > 4) {
						String year = inputs[1];
						System.out.println(canonicalname + " reading " + year);
						String content = inputs[2] + " " + inputs[4];
						content = content.toLowerCase().trim();
						if (content.length() > 0) {
							// The first time a year is seen, it gets a zero slot at the same index
							// in all three parallel lists.
							yearIdx = years.indexOf(year);
							if (yearIdx < 0) {
								yearIdx = years.size();
								years.add(year);
								yearEntityCounts.add(0);
								yearHitCounts.add(0);
							}
							
							content = content.replaceAll("\t", " ");
							// Runs of spaces are collapsed to one so that each "." in the pattern,
							// which stood for a single space, lines up with the text.
							while (content.contains("  ")) {
								content = content.replaceAll("  ", " ");
							}
							Matcher m = seq.matcher(content);
							count = 0;
							while (m.find())
								count++;
							// The entity count adds every match in the line. The hit count adds
							// one only for a line with at least one match, so two matches in one
							// line give +2 and +1.
							int val = yearEntityCounts.get(yearIdx) + count;
							yearEntityCounts.set(yearIdx, val);
							if (count > 0) {
								val = yearHitCounts.get(yearIdx) + 1;
								yearHitCounts.set(yearIdx, val);
							}
						}
					}
				} 
				br.close(); 
			} catch (FileNotFoundException e) { 
			} catch (IOException e) { 
				e.printStackTrace(); 
			}
			System.out.println(canonicalname + " writing count ");
			//and now write result
			for (int k = startYear; k <= endYear; k++) {
				String year = "" + k;
				yearIdx = years.indexOf(year);
				String s = "";
				if (yearIdx >= 0) {
					int matchCount = yearEntityCounts.get(yearIdx);
					int hitCount = yearHitCounts.get(yearIdx);
					// The row holds the hit count (matching lines) before the match count (total
					// matches), followed by two zero columns.
					s = "count\t" + relationName + "\t" + year + "\t" + 
							canonicalname + "\t" + hitCount + "\t" + matchCount + 
							"\t" + "0\t0";
				}
				writeToFile(s, outputDir + relationName + "_" + year + ".count",
						initialized);
			}
			initialized = true;
		}
	}
	
	private static void writeToFile(String toWrite, String filename, 
			boolean append) {			
		try{
			FileWriter fstream = new FileWriter(filename, append);
			BufferedWriter out = new BufferedWriter(fstream);
			// The newline is added only for a non-empty row, so empty rows add nothing to the
			// file.
			out.write(toWrite + (toWrite.length() > 0 ? "\n" : ""));
			out.close();
		}catch (Exception e){//Catch exception if any
			System.out.println("Error: " + e.getMessage());
			}		
		}
}
