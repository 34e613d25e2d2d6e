/*
 * Builds a unigram model from a pattern file by counting lowercase alphanumeric words, optionally
 * dropping stop words read from a second file. Each word longer than one character adds to its own
 * count and to a running total. The output file gets one line per word with its count and count
 * divided by the total, and its third column is the value read back by the time-scoping program.
 */
package edu.cmu.ml.rtw.time.ngram;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class buildLanguageModel {

	/**
	 * Set from the third argument; only the exact text "true", in any case, enables stop-word
	 * removal.
	 */
	private static boolean removeStopWords;

	private static ArrayList<String> stopWords;
	
	/**
	 * Word to occurrence count, filled during the pass over all lines and written out afterwards.
	 */
	private static Map<String, Integer> ngramCounts;

	public static void main(String[] args) {
		if (args.length < 3) {
			System.out.println("Invalid Usage!");
			System.out
					.println("Arguments: <pattern_file> <name_of_output_file> <remove_stop_words?> [stop_words_file]");
			System.out
					.println("Example Usage: java buildLanguageModel NELL_pattern.txt NELL.unigrams false\n"
							+ "java buildLanguageModel NELL_pattern.txt NELL.unigrams true stopwords.txt");
			return;
		} 
		
		// whether to drop stop words before counting.
		removeStopWords = args[2].equalsIgnoreCase("true");
		
		if (removeStopWords) {			
			if (args.length < 4) {
				System.out.println("Please specify stop words file!");
				System.out
						.println("Example Usage: java buildLanguageModel NELL_pattern.txt true stopwords.txt");
				return;
			}
			
			// possible stop words.
			stopWords = new ArrayList<String>();
			
			// A missing stop-word file ends the process inside readFile.
			readFile(args[3], stopWords);
		}
		ngramCounts = new HashMap<String, Integer>();
		
		ArrayList<String> lines = new ArrayList<String>();
		readFile(args[0], lines);
		int total = 0;
		for (String s: lines){
			// Non-alphanumerics become spaces, then runs of spaces collapse, so "Hello, World!!"
			// becomes "hello world".
			s = s.replaceAll("[^A-Za-z0-9]", " ").trim().toLowerCase();
			while (s.contains("  "))
				s = s.replaceAll("  ", " ");
			String[] words = s.toLowerCase().split(" ");
			
			for (int i=0;i<words.length;i++){
				String word = words[i];
				
				
				if (removeStopWords){
					// Match is exact against trimmed stop-word lines, so only entries already in
					// lower case can match the lowercased words.
					if (stopWords.contains(word))
						word = "";
					}
					
				// Single characters and blanked stop words are dropped and not counted in the
				// total.
				if (word.length() > 1){
					String ngram = word;								
					if (ngram.length() > 0){
						total++;
						Integer value = ngramCounts.get(ngram);
						if (value != null){
							value = value+1;
						}else{
							value = 1;
						}
						ngramCounts.put(ngram, value);
					}
				}
			}			
		}
		
		// after-reading the entire input pattern file.
		boolean append = false;
		Iterator<Map.Entry<String, Integer>> it = ngramCounts.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<String, Integer> entry = it.next();			
			String ngram = entry.getKey();
			
			int val = (int) entry.getValue();
			// Share of all kept word occurrences, e.g. 3 occurrences out of 60 give 0.05.
			double value = (double)val / total;
			
			writeToFile(ngram + "\t" + val + "\t" + value, args[1], append);
			
			// Only the first write truncates the output file; every later line is appended.
			append = true;
		}
	}

	/**
	 * Reads a file into lines, one trimmed entry per line.
	 */
	private static void readFile(String filename, ArrayList<String> lines) {
		File file = new File(filename);
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;

		String input = null;

		try {

			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(dis));

			while ((input = br.readLine()) != null) {
				lines.add(input.trim());
			}

			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Any read failure ends the whole program with status 1.
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Writes a line to a file.
	 */
	static void writeToFile(String toWrite, String fileName, boolean append) {
		BufferedWriter bw = null;
		try {
			// Create file
			bw = new BufferedWriter(new FileWriter(fileName, append));

			bw.write(toWrite);
			bw.newLine();
			bw.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally { // always close the file
			if (bw != null)
				try {
					bw.close();
				} catch (IOException ioe2) {
					// just ignore it
				}
		} 
	}
}
