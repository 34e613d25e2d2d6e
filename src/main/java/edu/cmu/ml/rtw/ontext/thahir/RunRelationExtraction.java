/*
 * Runs the relation-extraction pipeline: it collects confident category instances and category
 * patterns from a directory of result files into the two shared static maps and writes each map to
 * a file in the output directory. It then passes those files, with the corpus files, to
 * PruneRelations, PruneCategoryData and FindNewRelationsSeq in that order, each through its own
 * main. Later stages get file names built from the output directory and fixed suffixes, so every
 * stage depends on the names used by the stages before it.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class RunRelationExtraction {

	/**
	 * Category name to entity set, filled by processFile. Files are read in index order and a low
	 * probability removes an entity again, so a later file decides: an entity at 0.9 in file 003
	 * and 0.5 in file 007 ends up absent.
	 */
	public static HashMap<String, HashSet<String>> categories = new HashMap<String, HashSet<String>>();
	/**
	 * Category to pattern set, filled by processPatterns; entries are only ever added, never
	 * removed.
	 */
	public static HashMap<String, HashSet<String>> patterns = new HashMap<String, HashSet<String>>();
	/**
	 * Bare file names here; main rewrites both fields into paths under the output directory before
	 * any stage uses them.
	 */
	public static String extractedInstances = "extractedInstances.csv";
	public static String extractedPatterns = "extractedPatterns.csv";
	
	public static void main(String[] args) {
		
		// All eight positional arguments are required; with fewer, only the usage text is printed
		// and nothing is read or written.
		if (args.length < 8) {
			usage();
			return;
		}

		String relFile = args[0];
		String catFile = args[1];
		String outputDir = args[2];
		String CBLResultsDir = args[3];
		String curRelations = args[4];
		String tagDic = args[5];
		String tagFile = args[6];
		String batch = args[7];

		try {
			// The directory is created only when none exists; mkdir makes just the last level of
			// the path.
			File f = new File(outputDir);
			if (!f.isDirectory()) {
				f.mkdir();
			}
		}catch(Exception e) {
			throw new RuntimeException("Caught excption setting up "+outputDir, e);
		}
		
		extractedInstances = outputDir + "/"+extractedInstances;
		extractedPatterns = outputDir + "/"+extractedPatterns;
		
		// The instances file must exist before pruning, since both prune steps take it as their
		// first argument.
		extractCategoryInstances(CBLResultsDir, extractedInstances);
		System.out.println("DONE EXTRACTING CATEGORY INSTANCES");
		extractPatterns(CBLResultsDir, extractedPatterns);
		System.out.println("DONE EXTRACTING PATTERNS");
		String[] args_prune_rel = {extractedInstances, relFile, outputDir};
		System.out.println("IN PRUNE RELATIONS");
		PruneRelations.main(args_prune_rel);
		System.out.println("DONE PRUNE RELATIONS");
		String[] args_prune_cat = {extractedInstances, catFile, outputDir};
		System.out.println("IN PRUNE CATEGORY DATA");
		PruneCategoryData.main(args_prune_cat);
		System.out.println("DONE PRUNE CATEGORY DATA");
		
		// The names below come from the corpus base names: relFile "data/rel.txt" with outputDir
		// "out" gives "out/rel.txt.prune1" and "out/rel.txt.prune2", and these are handed to
		// FindNewRelationsSeq.
		File f1 = new File(relFile);
		File f2 = new File(catFile);
		String rFile = outputDir + "/"+f1.getName()+".prune1";
		String rpFile = outputDir + "/"+f1.getName()+".prune2";
		String cFile = outputDir + "/"+f2.getName()+".prune.txt";
		File f = new File(outputDir + "/clusters");
		f.mkdir();
		System.out.println("CAT FILE = "+cFile);
		// Positions in this array are what FindNewRelationsSeq reads; newRelations.csv and
		// relationFeatures.txt are new paths in the output directory, and batch is passed on as
		// the raw string.
		String[] args_newrel = 
			{	rFile, rpFile, extractedInstances, curRelations, 
				outputDir + "/clusters/", tagDic, tagFile, extractedPatterns,
				cFile, outputDir+"/newRelations.csv", outputDir + "/relationFeatures.txt", batch					
			};		
		FindNewRelationsSeq.main(args_newrel);
		
	}
	
	/**
	 * The lines are printed in the same order in which main reads args[0] to args[7].
	 */
	private static void usage() {
		System.out.println("THE FOLLOWING 8 ARGUMENTS NEED TO BE INPUT");
		System.out.println("Relations corpus file containing entity pairs and the contextual patterns in which they occur");
		System.out.println("Category corpus file containing entities and the context in which they occur");
		System.out.println("Directory to output the results (preferably use a differnt folder name for different iterations)");
		System.out.println("Folder containing the extracted instances and patterns in theo command files format");
		System.out.println("Relations file containing the list of relations currently present in the ontology");
		System.out.println("Tag dictionary file for use with the POS tagger");
		System.out.println("tag file for use with the POS tagger");
		System.out.println("Number of relation to be evaluated in each iteration. If number is low then time of processing will be high but will use lower memory. If large, time is low but uses higher memory");
	}

	/**
	 * Reads every entry of the directory in listFiles order, then writes one
	 * "category<TAB>pattern" line per stored pair. Any exception, including a null listing for a
	 * path that is not a directory, prints one message and returns.
	 */
	private static void extractPatterns(String resultsDir, String extractedPatterns) {
		
		try {
			File dir = new File(resultsDir);			
			File[] list = dir.listFiles();
			for(int i=0;i<list.length;i++) {	
				processPatterns(list[i]);
			}
			PrintWriter pw = new PrintWriter(new FileWriter(extractedPatterns));
			Iterator<String> it_cats = patterns.keySet().iterator();
			int cnt_cat = 0;
			while(it_cats.hasNext()) {
				cnt_cat++;
				String cat = it_cats.next();
				HashSet<String> set = patterns.get(cat);
				Iterator<String> it_set = set.iterator();
				int cnt_entity=0;
				while(it_set.hasNext()) {
					cnt_entity++;
					String entity = it_set.next();
					String line = cat+"\t"+entity;
					pw.println(line);
				}				
			}
			pw.close();
		}catch(Exception e) {
			System.out.println("Error in reading theo command output files");
		}
		
	}

	/**
	 * Uses only lines where "extractionPatterns" occurs after the first character. The pattern
	 * lies between "<l><s>" and "</s><r>" and the category between "<entity><s>" and
	 * "</s></entity>"; +6 and +11 are the lengths of those opening markers. A missing marker makes
	 * substring throw, which ends this file, but lines already stored stay in the map.
	 */
	private static void processPatterns(File file) {
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			while(line != null) {
				if(line.indexOf("extractionPatterns")>0) {
					int pos1 = line.indexOf("<l><s>")+6;
					int pos2 = line.indexOf("</s><r>");
					String pattern = line.substring(pos1, pos2);				
					pos1 = line.indexOf("<entity><s>")+11;
					pos2 = line.indexOf("</s></entity>");
					String cat = line.substring(pos1, pos2);					
					if(patterns.containsKey(cat)) {
						patterns.get(cat).add(pattern);
					}else {
						HashSet<String> set = new HashSet<String>();
						patterns.put(cat, set);
						set.add(pattern);
					}
				}
				line = br.readLine();
			}
		}catch(Exception e) {
			System.out.println("Error in processing file = "+file+" error = "+e.getClass().getName());
		}finally {
			if(br != null) {
				try {
					br.close();
				}catch(Exception e) {
				}
			}
		}
	}

	/**
	 * The first dot-separated token of every name in the directory must parse as an integer
	 * ("12.CBL.theoCmds.txt" gives 12); any other name throws, and the whole step ends in the
	 * catch with nothing written.
	 */
	private static void extractCategoryInstances(String cblDir, String extractedIns) {
		try {
			File dir = new File(cblDir);
			if(dir.isDirectory()) {
				// the highest numeric file name prefix decides how many result files are read
				int max = 0;
				File[] files = dir.listFiles();
				for(int i=0;i<files.length;i++) {
					StringTokenizer st = new StringTokenizer(files[i].getName(),".");
					int cnt = 0;
					while(st.hasMoreTokens()) {
						cnt++;
						String token = st.nextToken();
						if(cnt == 1) {
							System.out.println(token);
							int val = Integer.parseInt(token);
							if(val>max) {
								max = val;
							}
						}
					}
				}
				System.out.println("Max file index = "+max);
				// Indices 0 to max are read. Names are zero-padded to three digits: i=3 gives
				// "003" and i=12 gives "012".
				for(int i=0;i<=max;i++) {
					// Numbers from 100 to 999 keep their own three digits, and 1000 or more are
					// used unpadded.
					String prefix = i < 100 ? "0" : "";
					if(i<10) {
						prefix = prefix + "0"+i;
					}else {
						prefix = prefix + i+"";
					}
					String file = cblDir+"/"+prefix+".CBL.theoCmds.txt";
					
					// A missing index only prints an error inside processFile and the loop goes
					// on.
					processFile(file);
				}				
				PrintWriter pw = new PrintWriter(new FileWriter(extractedIns));
				Iterator<String> it_cats = categories.keySet().iterator();
				int cnt_cat = 0;
				while(it_cats.hasNext()) {
					cnt_cat++;
					String cat = it_cats.next();
					HashSet<String> set = categories.get(cat);
					Iterator<String> it_set = set.iterator();
					int cnt_entity=0;
					while(it_set.hasNext()) {
						cnt_entity++;
						String entity = it_set.next();
						// cnt_cat and cnt_entity are 1-based counters in HashMap iteration order,
						// so the second entity of the first category gives
						// "specializations:city,1,2,paris,1".
						String line = "specializations:"+cat+","+cnt_cat+","+cnt_entity+","+entity+",1";
						pw.println(line);
					}				
				}
				pw.close();
			}else {
				System.out.println("Input is not directory");
			}
		}catch(Exception e) {
			System.out.println("Error in reading theo command output files "+e.getClass().getName());	
		}
	}
	
	/**
	 * On each "generalizations" line it reads the category between "<l><s>" and "</s><s>", the
	 * probability between its tags (+13 is the length of "<probability>"), and the entity after a
	 * 41-character marker up to the first "</s></value>". An exception on any line stops the rest
	 * of the file, but changes from earlier lines remain.
	 */
	private static void processFile(String file) {
		
		System.out.println("Processing file = "+file);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			
			String line = br.readLine();
			while(line != null) {
				if(line.indexOf("generalizations")>0) {
					int pos1 = line.indexOf("<l><s>")+6;
					int pos2 = line.indexOf("</s><s>");
					
					String cat = line.substring(pos1, pos2);
												
					int pos3 = line.indexOf("<probability>");
					int pos4 = line.indexOf("</probability>");
					
					int pos5 = line.indexOf("</entity><value type=\"literal entity\"><s>")+41;
					int pos6 = line.indexOf("</s></value>");
					
					String  prob = line.substring(pos3+13, pos4);
					String entity = line.substring(pos5,pos6);
					
					double probab = Double.parseDouble(prob);
					
					cat = cat.trim();
					
					// keep confident instances, drop ones whose probability fell below the threshold
					if(probab > 0.75) {
						if(categories.containsKey(cat)) {
							categories.get(cat).add(entity);
						}else {
							HashSet<String> set = new HashSet<String>();
							categories.put(cat, set);
							set.add(entity);
						}
					}else {
						// A low-probability line removes an entity only from a category that
						// already exists; it never creates an empty set.
						if(categories.containsKey(cat)) {
							if(categories.get(cat).contains(entity)) {
								categories.get(cat).remove(entity);
							}
						}
					}
				}				
				line = br.readLine();
			}
		}catch(Exception e) {
			System.out.println("Error in processing file = "+file+" error = "+e.getClass().getName());
		}finally {
			if(br != null) {
				try {
					br.close();
				}catch(Exception e) {
				}
			}
		}
	}
}
