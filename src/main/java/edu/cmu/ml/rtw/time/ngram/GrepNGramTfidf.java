/*
 * Builds per-entity yearly text statistics for a list of entities in passes run by main, which
 * must load the entity list first because every later pass uses its order for array indexes and
 * output names. grepNGram scans one tab-separated n-gram file per year and keeps rows whose entity
 * field exactly matches a listed entity. For each entity it writes a .grams file of cleaned
 * n-grams of five or more words and a .word-match-volume file of per-word summed counts.
 * computeTFIDF reads each .word-match-volume file back and turns each year into a TF-IDF vector
 * over that entity's own vocabulary, and getLanguageModel reads each .grams file back into
 * per-year unigram counts, with optional stop-word removal. The static entities list, stopWords
 * list and outputDir are shared by all passes, and each path joins outputDir, the relation file's
 * last path segment and the entity with spaces turned into underscores.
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
import java.util.Vector;

public class GrepNGramTfidf {
	
	/**
	 * Joined by plain string concatenation to every input and output path, so it needs a trailing
	 * separator for files to land inside the directory.
	 */
	private static String outputDir = "";
	private static boolean removeStopWords  = true;
	
	/**
	 * Opens, writes and closes the file on every call and adds a newline after the text; append
	 * false truncates the file first. A failure is printed and swallowed, so the caller carries on
	 * and that write is lost.
	 */
	private static void writeToFile(String toWrite, String filename, boolean append) {
	    try{
	    	FileWriter fstream = new FileWriter(filename, append);
	    	BufferedWriter out = new BufferedWriter(fstream);
	    	out.write(toWrite+"\n");
	    	
	        out.close();
	    }catch (Exception e){//Catch exception if any
	      System.out.println("Error: " + e.getMessage());
	    }		
	}
	
	/**
	 * Holds one trimmed line per entity, in file order; a position here is the index into every
	 * per-entity array in grepNGram and picks the output file names in all passes.
	 */
	private static ArrayList<String> entities = new ArrayList<String>();
	/**
	 * Filled only when removeStopWords is true; getLanguageModel tests removeStopWords first, so
	 * this list is not read while null.
	 */
	private static ArrayList<String> stopWords; 
	/**
	 * Replaces the entity list with the lines of the given file; if the file cannot be opened the
	 * list stays empty and the later passes write nothing.
	 */
	private static void readEntity(String relationToTimeStamp) {
		//read in entities, and store them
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
            // dispose all the resources after using them.
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * For each year in the inclusive range, reads that year's n-gram file, groups matching rows by
	 * entity and writes two per-entity outputs. Parallel lists per entity hold the kept n-grams
	 * with their counts and a word list with running sums. They are cleared each year so no counts
	 * carry across years, and a missing year file is printed and skipped.
	 */
	private static void grepNGram(String relationToTimeStamp, int startYear,
			int endYear) {
		
		String[] temps = relationToTimeStamp.split("\\/");
		String relationName = temps[temps.length - 1].trim();
		@SuppressWarnings("unchecked")
		ArrayList<String>[] ngram = new ArrayList[entities.size()];
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] ngramMatchCounts = new ArrayList[entities.size()];
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] ngramVolCounts = new ArrayList[entities.size()];
		@SuppressWarnings("unchecked")
		ArrayList<String>[] ngramWord = new ArrayList[entities.size()];
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] ngramWordMatchCounts = new ArrayList[entities.size()];
		@SuppressWarnings("unchecked")
		ArrayList<Integer>[] ngramWordVolCounts = new ArrayList[entities.size()];
		for(int i=0; i<entities.size(); i++) {
			ngram[i] = new ArrayList<String>();
			ngramWord[i] = new ArrayList<String>();
			ngramMatchCounts[i] = new ArrayList<Integer>();
			ngramWordMatchCounts[i] = new ArrayList<Integer>();
			ngramVolCounts[i] = new ArrayList<Integer>();
			ngramWordVolCounts[i] = new ArrayList<Integer>();
		}
		
		// Each per-entity output is truncated by its first write in this run and appended to
		// afterwards, so each file holds one block per year in year order.
		boolean[] gramsWritten = new boolean[entities.size()];
		boolean[] wordsWritten = new boolean[entities.size()];
		for(int year=startYear; year<=endYear; year++) {
			//clear out the storages
			for(int i=0; i<entities.size(); i++) {
				ngram[i].clear();
				ngramWord[i].clear();
				ngramMatchCounts[i].clear();
				ngramWordMatchCounts[i].clear();
				ngramVolCounts[i].clear();
				ngramWordVolCounts[i].clear();
			}
			
			// The yearly input, e.g. toTimeStamp.txt_1990_5gram, is read from the output directory
			// itself.
			File file = new File(outputDir + relationName + "_" + year + "_5gram");
			FileInputStream fis = null;
	        DataInputStream dis = null;
	        BufferedReader br = null;
	        String input = null;
	        try {
	            fis = new FileInputStream(file);
	            dis = new DataInputStream(fis);
	            br = new BufferedReader(new InputStreamReader(dis));
	            while ((input = br.readLine()) != null) {
	            	// Columns used: 3 is the entity, 4 the n-gram text, 6 the match count and 8
	            	// the volume count; a row with fewer fields or a non-numeric count throws an
	            	// unchecked exception that these catches do not handle.
	            	String[] inputs = input.split("\t");
	            	String entity = inputs[3];
	            	if(entities.contains(entity)) {
	            		// indexOf returns the first match, so for a duplicated entity only its
	            		// first position ever receives counts.
	            		int indexEntity = entities.indexOf(entity);
	            		
	            		// Each non-alphanumeric character becomes a space and runs of spaces are
	            		// then collapsed, e.g. New-York 's becomes new york s, three words.
	            		String gram = inputs[4].replaceAll("[^A-Za-z0-9]", " ").trim().toLowerCase();
	            		while(gram.contains("  ")) {
	            			gram = gram.replaceAll("  ", " ");
	            		}
	            		String[] words = gram.split(" ");
	            		int hitcount = Integer.parseInt(inputs[6]);
	            		int volcount = Integer.parseInt(inputs[8]);
	            		
	            		// Only n-grams of at least five cleaned words go to the .grams output; the
	            		// word sums below still use every matching row.
	            		if(words.length >= 5) {
		            		ngram[indexEntity].add(gram);
		            		ngramMatchCounts[indexEntity].add(hitcount);
		            		ngramVolCounts[indexEntity].add(volcount);
	            		}
	            		
	            		// Words come from the raw text split on single spaces and are cleaned one
	            		// by one, so a token a-b stays one entry, a b, and a token made only of
	            		// punctuation is dropped.
	            		words = inputs[4].split(" ");
	            		for(int i=0; i<words.length; i++) {
	            			String word = words[i].replaceAll("[^A-Za-z0-9]", " ").trim().toLowerCase();
	            			if(word.length() > 0) {
		            			// A word already seen for this entity this year gets the row's
		            			// match and volume counts added to its sums, and a new word starts
		            			// with them; indexOf makes this a linear search of the word list.
		            			int indexWord = ngramWord[indexEntity].indexOf(word);
		            			if(indexWord>=0) {
		            				int wordHitCount = hitcount + ngramWordMatchCounts[indexEntity].get(indexWord);
		            				int wordVolCount = volcount + ngramWordVolCounts[indexEntity].get(indexWord);
		            				ngramWordMatchCounts[indexEntity].set(indexWord, wordHitCount);
		            				ngramWordVolCounts[indexEntity].set(indexWord, wordVolCount);
		            			} else {
		            				ngramWord[indexEntity].add(word);
		            				ngramWordMatchCounts[indexEntity].add(hitcount);
		            				ngramWordVolCounts[indexEntity].add(volcount);
		            			}
	            			}
	            		}
	            	}
	            }
	            // dispose all the resources after using them.
	            br.close();
	            
	            //write format:
	            //year	aa bb cc	count1	vol1
	            for(int i=0; i<entities.size(); i++) {
	            	// Builds one tab-separated line per kept n-gram (year, gram, match count,
	            	// volume count); the last newline is trimmed because writeToFile adds one
	            	// back.
	            	String s = "";
	            	for(int j=0; j<ngram[i].size(); j++) {
	            		s += year + "\t" + ngram[i].get(j) + "\t" + ngramMatchCounts[i].get(j) + "\t" + ngramVolCounts[i].get(j) + "\n";
	            	}
	            	s = s.trim();
	            	// An entity with no kept n-grams this year gets no write, so its file is
	            	// neither created nor truncated until it first has data.
	            	if(s.length() > 0) {
	            		writeToFile(s, outputDir + relationName + "_" + entities.get(i).replaceAll(" ", "_") + ".grams" , gramsWritten[i]);
	            		gramsWritten[i] = true;
	            	}
	            	//year   word1:count1:vol1   word2:count2:vol2
	            	s = "";
	            	for(int j=0; j<ngramWord[i].size(); j++) {
	            		// All of the entity's words for the year go on one line as
	            		// word:matchsum:volsum entries separated by tabs, and the year is put in
	            		// front after trimming.
	            		s += ngramWord[i].get(j) + ":" + ngramWordMatchCounts[i].get(j) + ":" + ngramWordVolCounts[i].get(j) + "\t";
	            	}
	            	s = s.trim();
	            	if(s.length() > 0) {
		            	s = year + "\t" + s;
		            	writeToFile(s, outputDir + relationName + "_" + entities.get(i).replaceAll(" ", "_") + ".word-match-volume" , wordsWritten[i]);
		            	wordsWritten[i] = true;
	            	}
	            }
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }        
		}
	}
	
	/**
	 * For each entity, reads its .word-match-volume file twice: first to collect that entity's
	 * vocabulary in first-seen order, then to turn each year line into a TF-IDF vector over it.
	 * The vocabulary and all vectors are cleared after each entity, so columns line up only with
	 * that entity's own .bag-of-words file.
	 */
	private static void computeTFIDF(String relationToTimeStamp) {
		//first go through word frequency file to identify the number of word types
		
		String[] temps = relationToTimeStamp.split("\\/");
		String relationName = temps[temps.length - 1].trim();
		
		//for each entity, go through word frequency file to obtain windows (one tf-idf vector per year)
				
		Vector<String> wordTypes = new Vector<String>();
		Vector<double[]> windows = new Vector<double[]>();
		Vector<String> years = new Vector<String>();
		Vector<Double> numerators = new Vector<Double>();
		Vector<Double> totalNumbers = new Vector<Double>();
		
		for(int j=0; j<entities.size(); j++) {
			String inputFile = outputDir + relationName + "_" + entities.get(j).replaceAll(" ", "_") + ".word-match-volume";
			// Strips the suffix so the three outputs share one base name, e.g. rel_Paris.tfidf
			// beside rel_Paris.word-match-volume.
			String filename =  inputFile.split("\\.word-match-volume")[0]; 
			File file = new File(inputFile);
			FileInputStream fis = null;
	        DataInputStream dis = null;
	        BufferedReader br = null;
	        String input = null;
	        try {
	            fis = new FileInputStream(file);
	            dis = new DataInputStream(fis);
	            br = new BufferedReader(new InputStreamReader(dis));
	            while ((input = br.readLine()) != null) {
	            	// format: year	word1:count1:vol1	word2:count2:vol2
	            	String[] inputs = input.split("\t");
	            	
	            	for(int i=1; i<inputs.length; i++) {
	            		String[] components = inputs[i].split(":");
	            		String word = components[0];
	            		// Vector.contains is a linear scan, so building the vocabulary grows
	            		// quadratically with its size.
	            		if(!wordTypes.contains(word)) {
	            			wordTypes.add(word);
	            		}	            		
	            	}
	            }
	            // dispose all the resources after using them.
	            br.close();
	            
	 
	            // The file is opened again because the vocabulary must be complete before any
	            // vector is sized.
	            fis = new FileInputStream(file);
	            dis = new DataInputStream(fis);
	            br = new BufferedReader(new InputStreamReader(dis));
					
				while ((input = br.readLine()) != null) {
	            	// format: year	word1:count1:vol1	word2:count2:vol2
	            	String[] inputs = input.split("\t");
	            	//create bag of word
					double[] words = new double[wordTypes.size()];
					double[] idfs = new double[wordTypes.size()];
					double total = (double)0;
					double avePerVol = 0;
					
					// Every term starts with count zero and an idf denominator of one, so words
					// absent this year weigh zero and the log never divides by zero.
					for(int i=0; i<wordTypes.size(); i++) {
						words[i] = Double.parseDouble("0");
						idfs[i] = Double.parseDouble("1");
					}
					
					// count is the word's summed match count and volCount its summed volume count;
					// total sums counts, avePerVol sums count per volume, and volCount raises the
					// word's idf denominator.
					for(int i=1; i<inputs.length; i++) {
						String[] components = inputs[i].split(":");
	            		String word = components[0];
	            		int idx = wordTypes.indexOf(word);
						
						double count = Double.parseDouble(components[1]);
						double volCount = Double.parseDouble(components[2]);
						total += count;
						
						//Collect the statistics to compute D1
						avePerVol += count/volCount;
						
						words[idx] = count;
						idfs[idx] += volCount;
					}
					//Average number of words per volume
					avePerVol /= (inputs.length-1);
					double D1 = total/avePerVol + wordTypes.size();
					
					//computes TF-IDF
					for(int i=0; i<wordTypes.size(); i++) {
						// Term frequency is count over the year's total, scaled by ln(D1 / (1 +
						// volume count)); a word whose denominator exceeds D1 gets a negative
						// weight.
						words[i] /= total;
						words[i] *= Math.log(D1/idfs[i]);
					}
					
					
					
					windows.add(words);
					years.add(inputs[0]);
					totalNumbers.add(total);
					
					total =  Double.parseDouble("0");
					// Computes the Euclidean norm of the weighted vector, stored in numerators
					// beside the year's raw total.
					for(int i=0; i<wordTypes.size(); i++) {
						double v = words[i] * words[i];
						v = Double.parseDouble(v+"");
						total += v;
					}
					total = Double.parseDouble(""+total);
					total = Math.sqrt(total);
									
					//numerator
					numerators.add(Double.parseDouble(""+total));
				}
				//dispose all the resources after using them.
	            br.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			
			//go through each instance, and print out the feature vector
	        int vocabSize = wordTypes.size();
			int docSize = windows.size();
			
			boolean append = false;
			// Writes .tfidf as the year followed by one space-separated weight per vocabulary
			// column; the first write truncates the file and later ones append.
			for(int i=0; i<docSize; i++) {
				String s = years.get(i) + " ";
				double[] doc = windows.get(i);
				for(int k=0; k<vocabSize; k++) {
					s += doc[k] + " ";
				}
				s = s.trim();
				writeToFile(s, filename +".tfidf", append);
				append = true;
			}
			
			append = false;
			// Writes .years as year and raw total match count, in the same order as the .tfidf
			// lines.
			for(int i=0; i<years.size(); i++)
			{
				writeToFile(years.get(i) + " " + totalNumbers.get(i), filename + ".years", append);
				append = true;
			}
			
			append = false;
			// Writes .bag-of-words with one word per line, so line k names column k of the .tfidf
			// vectors.
			for(String word: wordTypes)
			{
				writeToFile(word, filename + ".bag-of-words", append);
				append = true;
			}
			
			//clear out the storages
			wordTypes.clear();
			windows.clear();
			years.clear();
			numerators.clear();
			totalNumbers.clear();
		}
		
	}
	
	/**
	 * Appends each trimmed line of the file to the caller's list without clearing it; on a missing
	 * or unreadable file it prints the error and leaves the list as it was.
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
            // dispose all the resources after using them.
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * For each entity, reads its .grams file, sums the match counts of each word per year and
	 * writes year, word, count and a trailing tab per line to a .unigrams file. The shared lines
	 * list and the map are cleared after each entity so counts never mix between entities.
	 */
	private static void getLanguageModel(String relationToTimeStamp) {
		String[] temps = relationToTimeStamp.split("\\/");
		String relationName = temps[temps.length - 1].trim();
		
		//for each entity and for each year, store the ngram
		Map<String, Map<String, Integer>> ngramCounts = new HashMap<String, Map<String, Integer>>();
		
		ArrayList<String> lines = new ArrayList<String>();
		
		
		for(int j=0; j<entities.size(); j++) {
			String inputFile = outputDir + relationName + "_" + entities.get(j).replaceAll(" ", "_") + ".grams";
			String filename =  inputFile.split("\\.grams")[0]; 
				
			readFile(inputFile, lines);
				
			for(String s: lines) {
				temps = s.split("\t");
				String year = temps[0];
				String gram = temps[1];
				int matchCount = Integer.parseInt(temps[2]);
				// grepNGram cleaned the grams to lowercase alphanumerics joined by single spaces,
				// so splitting on a space gives clean words.
				String[] words = gram.split(" ");
				for(int i=0; i<words.length; i++) {
					String word = words[i];
					// A stop word is blanked rather than skipped, so the length test below drops
					// it along with every one-character word.
					if(removeStopWords && stopWords.contains(word))
						word = "";
					if(word.length() > 1) {
						String ngram = word;
						if(ngram.length() > 0) {
							if(ngramCounts.get(year) == null)
								ngramCounts.put(year, new HashMap<String, Integer>());
							// A word seen earlier in the same year adds this row's match count to
							// its total, or the total starts at it; e.g. two 1990 rows with counts
							// 3 and 5 containing paris give paris 8.
							Integer value = ngramCounts.get(year).get(ngram);
							if(value != null) {
								value += matchCount;
							} else {
								value = matchCount;
							}
							ngramCounts.get(year).put(ngram, value);
						}
					}
				}
			}
				
			//write out the ngram counts
			boolean append = false;
			// Years come out in HashMap iteration order, not sorted, and so do the words within
			// each year.
			Iterator<Map.Entry<String, Map<String, Integer>>> it = ngramCounts.entrySet().iterator();
			while (it.hasNext()) {
		        Map.Entry<String, Map<String, Integer>> entry = it.next();
		        String year = entry.getKey();
		        Map<String, Integer> mapN = entry.getValue();
				Iterator<Map.Entry<String, Integer>> itN = mapN.entrySet().iterator();
				while (itN.hasNext()) {
					Map.Entry<String, Integer> entryN = itN.next();
					String ngram = entryN.getKey();
					int val = (int) entryN.getValue();
					writeToFile(year + "\t" + ngram + "\t" + val + "\t", filename + ".unigrams", append);
					append = true;
				}
		    }
			
			//clear out the storages
			ngramCounts.clear();
			lines.clear();
				
		}
		
	}
	
	/**
	 * Needs at least five arguments, plus a readable sixth stop-word file when the fifth is true
	 * (case-insensitive; any other value turns removal off). The passes run in fixed order:
	 * entities load first, then grepNGram writes the files that computeTFIDF and getLanguageModel
	 * read back.
	 */
	public static void main(String[] args) {
		if(args.length < 5) {
			System.out.println("Invalid usage!");
			System.out.println("Arguments: <start_year> <end_year> <file_containing_instances_of_relations_to_time_stamp> <output_directory> <remove_stop_words?> [stop_words_file]");
			System.out.println("Example Usage: ./src/scripts/invoke.pl GrepNGramTfidf 1950 2008 /home/inputs/toTimeStamp.txt /home/outputs/ true /home/language/stopwords.txt\n"
					+ "./src/scripts/invoke.pl GrepNGramTfidf 1950 2008 /home/inputs/toTimeStamp.txt /home/outputs/ false");
			return;
		}
		
		int startYear;
		try {
			startYear = Integer.parseInt(args[0]);
		} catch(NumberFormatException e) {
			System.out.println("Start year is not a number!" + " "+ args[0]);
			e.printStackTrace();
			return;
		}
		int endYear;
		try {
			endYear = Integer.parseInt(args[1]);
		} catch(NumberFormatException e) {
			System.out.println("End year is not a number!" + " " +  args[1]);
			e.printStackTrace();
			return;

		}
		String relationToTimeStamp = args[2].trim();
		outputDir = args[3].trim();
		removeStopWords = args[4].equalsIgnoreCase("true");
		if(removeStopWords) {
			if(args.length < 6) {
				System.out.println("Please specify stop words file!");
				System.out.println("Example Usage: ./src/scripts/invoke.pl GrepNGramTfidf 1950 2008 /home/inputs/toTimeStamp.txt /home/outputs/ true /home/language/stopwords.txt");
				return;
			}
			if(!new File(args[5]).canRead()) {
				System.out.println("Cannot read stop words file! " + args[5]);
				return;
			}
			stopWords = new ArrayList<String>();
			readFile(args[5], stopWords);
		}
		
		readEntity(relationToTimeStamp);
		
		grepNGram(relationToTimeStamp, startYear, endYear);
		
		computeTFIDF(relationToTimeStamp);
		
		getLanguageModel(relationToTimeStamp);
		
	}
}
