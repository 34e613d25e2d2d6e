/*
 * Estimates a start and end year for each entity listed in an input file, using per-entity yearly
 * tf-idf vectors and yearly unigram counts stored under the output directory, plus a unigram
 * language model. main loads the entity list and the language model into static state, then calls
 * computeChange once per entity and prints the two years. computeChange finds years whose vector
 * is closer to the next year than to the previous one and ranks them by how little the surrounding
 * windows resemble each other. It then picks the candidate whose following window scores best
 * against the language model. Finally it groups similar years and reports the run of years
 * starting at the chosen one.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TfidfLMTimeScoping {
	
	/**
	 * Years on each side of a candidate that are averaged in the tf-idf window comparison;
	 * separate from dur, which sizes the unigram windows.
	 */
	private final static int DURATION = 2;

	/**
	 * Year span taken from the command line; each unigram window built in readUnigram covers dur +
	 * 1 years.
	 */
	private static int dur;
	
	private static String languageFile = "";
	
	/**
	 * N-gram to summed third-column value of the language file; it must be filled by readLanguage
	 * before computeChange reads it through computeLanguage.
	 */
	private static Map<String, Double> languages = new HashMap<String, Double>();
	
	private static String outputDirectory = "";
	
	public static void main(String[] args){
		if (args.length < 4){
			System.out.println("Invalid Usage!");
			System.out.println("Usage: java TfidfLMTimeScoping <file_containing_instances_" +
					"of_relations_to_time_stamp> <file_containing_unigram_language_model_of" +
					"_supplied_patterns> <event_duration> <output_directory>");
			System.out.println("Example: java TfidfLMTimeScoping /home/inputs/toTimeStamp.txt lang" +
					"uageModel/NELL.unigrams 4 /home/outputs/");
			return;
		}
		
		String relationToTimeStamp = args[0].trim();
		languageFile = args[1].trim();
		// Throws NumberFormatException when the duration is not an integer.
		dur = Integer.parseInt(args[2]);
		outputDirectory = args[3].trim();
		
		// Both loads must happen before the loop, since computeChange reads the entity list and
		// the language map.
		readEntity(relationToTimeStamp);
		readLanguage(languages);
	    // Keeps only the last path segment, so "/home/inputs/toTimeStamp.txt" and entity "new
	    // york" give the prefix "/home/outputs/toTimeStamp.txt_new_york"; the output directory is
	    // concatenated directly and so needs a trailing separator.
	    String[] temps = relationToTimeStamp.split("\\/");
	    String relationName = temps[temps.length - 1].trim();
		for (int i=0;i<entities.size();i++){
			String entity = entities.get(i);
			
			// per-entity file prefix.
			String inputFile = outputDirectory + relationName + "_" + entity.replaceAll(" ", "_");
			
			// lifespan results.
			String[] timeScope = computeChange(inputFile);
			// Either year prints as "null" when computeChange could not pick a year.
			System.out.println(entity + "\t" + timeScope[0] + " " + timeScope[1]);
		}
	}
	
	/**
	 * One entry per trimmed line of the instances file, empty lines included; shared between
	 * readEntity and main.
	 */
	private static ArrayList<String> entities = new ArrayList<String>();	
	private static void readEntity(String relationToTimeStamp){
		// Cleared first so a repeated call does not accumulate entities.
		entities.clear();
		
		File file = new File(relationToTimeStamp);
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;

		String input = null;
		try {

			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(dis));

			while ((input = br.readLine()) != null) {
				entities.add(input.trim());
			}

			br.close();
		} catch (FileNotFoundException e) {
			// On a read failure the list keeps whatever was read and main continues with it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Estimates the start and end year of an entity's time scope.
	 */
	private static String[] computeChange(String inputFile) {
		// Both entries stay null unless a year is chosen; index 0 gets the start year and index 1
		// the end year.
		String[] result = new String[2];
		// Each line holds a year followed by space-separated tf-idf values; lines are used in file
		// order, which later steps treat as chronological.
		File file = new File(inputFile + ".tfidf");
		Vector<String> years = new Vector<String>();
		Vector<String> yearlyInputs = new Vector<String>();
		
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;

		String input = null;
		try {

			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(dis));

			while ((input = br.readLine()) != null) {
				years.add(input.split(" ")[0]);				
				yearlyInputs.add(input);
			}
			br.close();
		} catch (FileNotFoundException e) {
			// A missing tf-idf file makes the entity report two nulls.
			e.printStackTrace();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		
		// Candidate year to the cosine similarity between the windows before and from that year; a
		// repeated year string overwrites the earlier entry.
		Map<String, Double> results = new HashMap<String, Double>();
				
		// Step 0. find candidate change years by comparing each year with its neighbours.
		for (int i=1;i<yearlyInputs.size()-1;i++){
			
			// Single-line windows; the loop skips the first and last lines, so those years are
			// never candidates.
			Vector<String> prev = new Vector<String>();
			prev.add(yearlyInputs.get(i-1));
			
			Vector<String> curr = new Vector<String>();
			curr.add(yearlyInputs.get(i));
			
			Vector<String> next = new Vector<String>();
			next.add(yearlyInputs.get(i+1));
			
			double result1 = computeTFIDFChange(curr, prev);
			double result2 = computeTFIDFChange(curr, next);
			
			// Candidate when year i looks more like the following year than the preceding one,
			// e.g. 0.4 against its predecessor and 0.7 against its successor marks year i as the
			// start of something new.
			if (result1 < result2){
				// we have a candidate!
				int count = 0;		
				curr.clear();
				// Reuses curr for up to DURATION lines before i, newest first; order does not
				// matter because the vectors are averaged. At i = 1 only one earlier line exists.
				for (int j=i-1;j>=0 && count<DURATION;j--){
					curr.add(yearlyInputs.get(j));
					count++;
				}
				
				int countA = 0;		
				next.clear();
				// Up to DURATION lines starting at the candidate itself, so with DURATION 2 this
				// holds years i and i + 1.
				for (int j=i;j<yearlyInputs.size() && countA<DURATION;j++){
					next.add(yearlyInputs.get(j));
					countA++;
				}
				
				// similarity between the years before the candidate and the years starting at it.
				results.put(years.get(i) + "", computeTFIDFChange(curr, next));
			}
		}
		
		// Step 1. rank candidates based on cosine similarity between vectors.
		results = sortByValue(results);
		
		// Order is ascending, so the candidate with the least similarity, the sharpest change,
		// comes first; NaN values sort last under Double.compareTo.
		List sortedQueries = new LinkedList(results.entrySet());
		Vector<Map.Entry<String, Double>> temp = new Vector<Map.Entry<String, Double>>();		
		Iterator it = sortedQueries.iterator();		
		while (it.hasNext()) {
			Map.Entry<String, Double> entry = (Map.Entry<String, Double>) it.next();
			temp.add(entry);			
		}					
		
		// Step 2. use the first three candidates from this ranking.
		String chosenYear = null;
		Double maxDiff = null;
		// At most the three sharpest changes are scored against the language model.
		for (int i=0;i<3 && i<temp.size();i++){
			Map.Entry<String, Double> entryOne = temp.get(i);
			String year = entryOne.getKey();
			// With dur 4 and year 2005 this reads counts for 2001 to 2005, and the call with 1
			// reads 2006 to 2010.
			Map<String, Integer> trig = readUnigram(inputFile, year, -1);
			Double val1 = computeLanguage(trig, languages);
			
			trig = readUnigram(inputFile, year, 1);
			Double val2 = computeLanguage(trig, languages);
			
			// A candidate whose following window contains no n-gram known to the model is skipped;
			// otherwise the score is the rise in average log-probability across the year, or the
			// after score alone.
			if (val2 != null){
				double val3;
				if (val1 != null)
					val3 = val2 - val1;
				else
					val3 = val2;
				
				// Strict comparison keeps the earlier, sharper candidate on a tie.
				if (maxDiff == null || maxDiff < val3){
					maxDiff = val3;
					chosenYear = year;
				}
			}
		}
		
		// No candidate scored, e.g. when fewer than three yearly lines exist, so both years stay
		// null.
		if (chosenYear == null)
			return result;
		
		// Step 3. move the chosen year to the front and pair each candidate with its most similar one.
		Map.Entry<String, Double> firstPlace = temp.get(0);
		for (int i=0;i<temp.size();i++){
			Map.Entry<String, Double> entryOne = temp.get(i);
			String year = entryOne.getKey();
			if (year.equalsIgnoreCase(chosenYear)){
				temp.set(0, entryOne);
				temp.set(i, firstPlace);
				break;
			}
		}
		
		Vector<String> one = new Vector<String>();
		Vector<String> two = new Vector<String>();
		Vector<String> chosenPartner = new Vector<String>();
		// For each candidate, finds the other candidate whose single-year vector is most similar;
		// on equal similarity the earliest one in temp is kept.
		for (int i=0;i<temp.size();i++){
			Map.Entry<String, Double> entryOne = temp.get(i);
			one.clear();
			
			// (A) vector for the first year.
			int indexOne = years.indexOf(entryOne.getKey());
			one.add(yearlyInputs.get(indexOne));
			
			Double maxSim = null;
			String partner = "";
			for (int j=0;j<temp.size();j++){
				if (i != j){
					Map.Entry<String, Double> entryTwo = temp.get(j);
					two.clear();
					
					// (B) vector for the second year.
					int indexTwo = years.indexOf(entryTwo.getKey());
					two.add(yearlyInputs.get(indexTwo));
					
					// now computing both.
					double d = computeTFIDFChange(one, two);
					
					if (maxSim == null){
						maxSim = d;
						partner = entryTwo.getKey();
					}else if (maxSim < d){
						// update partner with larger values.
						maxSim = d;
						partner = entryTwo.getKey();
					}
				}
			}			
			// chosenPartner is index-aligned with temp.
			chosenPartner.add(partner);
		}	
		
		// One flag per year index, where 0 means ungrouped; group ids count up from 1.
		int flag = 1;	
		Vector<Integer> flags = new Vector<Integer>();
		for (int i=0;i<years.size();i++)
			flags.add(0);
		
		for (int i=0;i<temp.size();i++){
			String entryOne = temp.get(i).getKey();
			String entryTwo = chosenPartner.get(i);
			
			int indexOne = years.indexOf(entryOne);
			int indexTwo = years.indexOf(entryTwo);
			
			// Two ungrouped years open a new group and a single grouped year lends its group to
			// the other; when both are already grouped nothing changes, so groups are never
			// merged.
			if (flags.get(indexOne) == 0){
				if (flags.get(indexTwo) == 0){							
					// mark both years with flag.
					flags.set(indexOne, flag);
					flags.set(indexTwo, flag);
					
					// increment the flag.
					flag++;
				}else{
					// take the flag of the second year. 							
					int flagToUse = flags.get(indexTwo);
					flags.set(indexOne, flagToUse);
				}
			}else{
				if (flags.get(indexTwo) == 0){
					int flagToUse = flags.get(indexOne);
					flags.set(indexTwo, flagToUse);
				}
			}																	
		}

		// The first nonzero flag is used for any ungrouped years before it.
		int startFlag = -1;
		for (int i=0;i<years.size();i++){
			if (flags.get(i) != 0){
				startFlag = flags.get(i);
				break;
			}
		}			
		
		// Forward fill: an ungrouped year takes the flag of the year before it, so [0,1,0,0,2,0]
		// becomes [1,1,1,1,2,2].
		for (int i=0;i<years.size();i++){
			if (flags.get(i) == 0){
				flags.set(i, startFlag);
			}else{
				startFlag = flags.get(i);
			}
		}
		
		// Step 4: final decision.
		Vector<String> flagged = new Vector<String>();
		
		// The chosen year switches "on" and the run continues through later years until a year's
		// flag changes from the year before.
		boolean on = false;
		Integer prevFlag = null;
		for (int i=0;i<years.size();i++){
			if (chosenYear.equalsIgnoreCase(years.get(i))){
				on = true;
			}else if (on){
				if (flags.get(i) != prevFlag){
					on = false;
				}
			}
									
			if (on){
				flagged.add("on");
			}else{
				// Years outside the run keep their group id as text, which never equals "on".
				flagged.add(flags.get(i) + "");
			}

			prevFlag = flags.get(i);
		}

		// final computation of time intervals.
		String current = null;
		String previous = null;
		String next = null;
		// A year is the start when it is on and the previous is not, and the end when it is on and
		// the next is not; e.g. flagged 1,2,on,on,3 over 2000 to 2004 gives 2002 and 2003.
		for (int i=0;i<years.size();i++){
			
			current = flagged.get(i);
			if (i<years.size()-1){
				next = flagged.get(i+1);
			}else{
				next = null;
			}
			
			if (current.equalsIgnoreCase("on") && !current.equalsIgnoreCase(previous)){
				result[0] = years.get(i);
			}			
			
			if (current.equalsIgnoreCase("on") && !current.equalsIgnoreCase(next)){
				result[1] = years.get(i);
			}
			
			previous = current;
		}	
		
		return result;
	}
	
	private static Map<String, Integer> readUnigram(String inputFile, String year, int beforeAfter){
		Map<String, Integer> result = new HashMap<String, Integer>();
		
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;

		String input = null;
		
		// for before vs after cases.
		int startYear = Integer.parseInt(year);
		// Window before the year is [year - dur, year]; after is [year + 1, year + dur + 1]; 0
		// reads only the year itself; bounds are inclusive.
		int endYear = startYear + dur;
		
		if (beforeAfter < 0){
			endYear = startYear;
			startYear = endYear - dur;
		}
			
		if (beforeAfter == 0){
			endYear = startYear;		
		}
		
		if (beforeAfter > 0){
			startYear++;
			endYear++;
		}
		
		try {
			// Each line holds year, n-gram and count separated by tabs; a short or non-numeric
			// line throws an unchecked exception that is not caught here.
			fis = new FileInputStream(inputFile + ".unigrams");
			dis = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(dis));

			while ((input = br.readLine()) != null) {
				String[] temps = input.split("\t");
				
				int yearFile = Integer.parseInt(temps[0]);				
				String ngram = temps[1];
				
				int matchValue = Integer.parseInt(temps[2]);
				
				if (yearFile >= startYear && yearFile <= endYear){
					Integer val = result.get(ngram);
					if (val != null){
						// Counts for the same n-gram within the window are summed across years.
						val += matchValue;
					}else{
						val = matchValue;
					}
					result.put(ngram, val);
				}
			}

			br.close();
		} catch (FileNotFoundException e) {
			// A missing file yields an empty map, which makes computeLanguage return null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Computes the cosine similarity between the averaged vectors of one and two (their vectors should be sized equally).
	 */
	private static double computeTFIDFChange(Vector<String> one,
			Vector<String> two) {
		// Each array is sized from the first line in its list, so every line must carry the same
		// number of values; callers always pass at least one line.
		double[] inputsOne = null;
		double[] inputsTwo = null;
		
		for (int i=0;i<one.size();i++){
			String[] sOne = one.get(i).split(" ");
			
			if (inputsOne == null){
				inputsOne = new double[sOne.length - 1];
			}
			
			for (int j=1;j<sOne.length;j++){
				inputsOne[j-1] += Double.parseDouble(sOne[j]);
			}						
		}
		
		for (int i=0;i<two.size();i++){
			String[] sTwo = two.get(i).split(" ");
			if (inputsTwo == null){
				inputsTwo = new double[sTwo.length - 1];
			}
			for (int j=1;j<sTwo.length;j++){
				inputsTwo[j-1] += Double.parseDouble(sTwo[j]);
			}						
		}
		
		// average the vectors before computing the cosine similarity.
		for (int j=0;j<inputsOne.length;j++){
			// Averages over the number of lines so windows of different sizes compare fairly.
			inputsOne[j] /= (double)one.size();
		}
		
		for (int j=0;j<inputsTwo.length;j++){
			inputsTwo[j] /= (double)two.size();
		}
		
		double numer = 0.0;
		double denom1 = 0.0;
		double denom2 = 0.0;
		for (int i=0;i<inputsOne.length;i++){
			double dOne = inputsOne[i];
			double dTwo = inputsTwo[i];
			
			numer += dOne * dTwo;
			denom1 += dOne * dOne;
			denom2 += dTwo * dTwo;
		}
		
		// An all-zero vector gives 0/0, which is NaN.
		return numer / (Math.sqrt(denom1) * Math.sqrt(denom2));
	}
			
	// sorting in increasing order.
	static Map sortByValue(Map<String, Double> map) {
	    // Sorts the entries by value in ascending order and rebuilds a LinkedHashMap so iteration
	    // keeps that order.
	    List list = new LinkedList(map.entrySet());
	    Collections.sort(list, new Comparator() {
	         public int compare(Object o1, Object o2) {
	            return ((Comparable) ((Map.Entry) (o1)).getValue()).compareTo(((Map.Entry) (o2)).getValue());
	         }
	    });

	    Map result = new LinkedHashMap();
	    for (Iterator it = list.iterator(); it.hasNext();) {
	        Map.Entry entry = (Map.Entry)it.next();
	        result.put(entry.getKey(), entry.getValue());
	    }
	    return result;
	}
	
	static void writeToFile(String toWrite, String filename, boolean append){
		try{
            // Create file 
            FileWriter fstream = new FileWriter(filename, append);
            BufferedWriter out = new BufferedWriter(fstream);            
            out.write(toWrite + "\n");            
            out.close();
        }catch (Exception e){//Catch exception if any
        	System.out.println("Error: " + e.getMessage());
        }
	}
	
	private static void readLanguage(Map<String, Double> languages) {
		File file = new File(languageFile);
		FileInputStream fis = null;
		DataInputStream dis = null;
		BufferedReader br = null;

		String input = null;		

		try {

			fis = new FileInputStream(file);
			dis = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(dis));

			while ((input = br.readLine()) != null) {
				// Only the first and third tab-separated fields are used; in files written by
				// buildLanguageModel the third is the n-gram's share of all counted words, summed
				// here across repeated n-grams.
				String[] temps = input.split("\t");
				
				String ngram = temps[0];
				
				Double value = languages.get(ngram);				
				if (value == null){
					value = Double.parseDouble(temps[2]);
				}else{
					value = value + Double.parseDouble(temps[2]);
				}
				languages.put(ngram, value);
			}

			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static Double computeLanguage(Map<String, Integer> one,
			Map<String, Double> languages) {
		// Returns the count-weighted average of log2 of the model value over the n-grams the model
		// knows, e.g. counts a=2, b=1 with a=0.5, b=0.25 give (2·-1 + 1·-2) / 3 ≈ -1.33.
		double totalOne = 0.0;
		double total = 0.0;
				
		// normalization.
		Iterator<Map.Entry<String, Integer>> itN = one.entrySet().iterator();
		while (itN.hasNext()){
			Map.Entry<String, Integer> entryN = itN.next();
			String ngram = entryN.getKey();
			int val = entryN.getValue();
			
			// count only n-grams known to the language model.
			if (languages.get(ngram) != null){
				total += val;
			}				
		}	
		
		Iterator<Map.Entry<String, Integer>> itWeighted = one.entrySet().iterator();
		while (itWeighted.hasNext()){
			Map.Entry<String, Integer> entryN = itWeighted.next();
			String ngram = entryN.getKey();
			double val = entryN.getValue();
			
			Double val2 = languages.get(ngram);
			
			if (val2 != null){
				totalOne += val * Math.log(val2) / Math.log(2);				
			}				
		}	
				
		// Null when no n-gram in the window is known to the model, which callers treat as no
		// score.
		if (total > 0)
			return totalOne/total;
		else
			return null;
	}
}
