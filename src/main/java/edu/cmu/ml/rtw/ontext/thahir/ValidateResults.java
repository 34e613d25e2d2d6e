/*
 * Compares two result directories by reading files "010" down to "01" of each. Entities with
 * probability above 0.75 are collected per category into the map the caller passes in. Confident
 * relation lines are counted in the static relations map, which is reset for each file, so only
 * counts from the last file read (index 1) remain. main then walks the "food" sets of both runs
 * for items missing from the other.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class ValidateResults {

	/**
	 * Relation name to count of lines with probability above 0.75; printResults reassigns it for
	 * every file.
	 */
	public static HashMap<String, Integer> relations = new HashMap<String, Integer>();
	
	public static void main(String[] args) {
			
		HashMap<String, HashSet<String>> categories1 = new HashMap<String, HashSet<String>>();
		HashMap<String, HashSet<String>> categories2 = new HashMap<String, HashSet<String>>();
		String file_new = "C:/Sample/rtw/theoCommandsFiles2/"; 
		String file = "C:/Sample/rtw/data/Sample1/";
		printResults(categories1, file_new);
		System.out.println("OLD");
		printResults(categories2, file);
		// Both runs must contain a "food" category, or the iterator call below throws.
		HashSet<String> set1 = categories1.get("food");
		HashSet<String> set2 = categories2.get("food");
		Iterator<String> it = set1.iterator();
		while(it.hasNext()) {
			String item = it.next();
			if(!set2.contains(item)) {
				
			}
		}
		it = set2.iterator();
		while(it.hasNext()) {
			String item = it.next();
			if(!set1.contains(item)) {
				
			}
		}
	}

	/**
	 * Draws 60 samples with replacement from each category, so repeats are possible; an empty set
	 * makes nextInt(0) throw.
	 */
	private static void printSet(HashMap<String, HashSet<String>> categories) {
		Iterator<String> it = categories.keySet().iterator();
		Random r = new Random();
		while(it.hasNext()) {
			ArrayList<String> list = new ArrayList<String>();
			String head = it.next();
			System.out.println("CATEGORY = "+head);
			HashSet<String> set = categories.get(head);
			Iterator<String> it1 = set.iterator();
			while(it1.hasNext()) {
				list.add(it1.next());
			}
			for(int i=0;i<60;i++) {
				int index = r.nextInt(list.size());
				System.out.println(head + "/"+list.get(index)); 
			}
		}
	}

	public static void printResults(HashMap<String, HashSet<String>> categories, String file1) {
		try {
			for(int i=10;i>0;i--) {
				// Only two-digit padding is used here: i=10 gives "010" and i=9 gives "09", unlike
				// the three-digit names built in RunRelationExtraction.
				String file = file1+ "0"+i+".CBL.theoCmds.txt";
				relations = new HashMap<String, Integer>();;
				System.out.println("ITERATION "+i);
				// Each reader is closed by try-with-resources; a missing file still throws to the
				// outer catch and stops all remaining files.
				try (BufferedReader br=new BufferedReader(new FileReader(file))) {
				String line = br.readLine();
				while(line != null) {
					// Prints patterns only for categories whose name begins with "hobby".
					if(line.indexOf("<slot>extractionPatterns</slot><entity><s>hobby")>0) {
						int pos1 = line.indexOf("<l><s>")+6;
						int pos2 = line.indexOf("</s><r>");
						String pat = line.substring(pos1,pos2);
						System.out.println("Pattern: "+pat);
					}
					if(line.indexOf("generalizations")>0) {
								// This layout differs from RunRelationExtraction: the category
								// lies between "<value><s>" and "</s></value>", and the entity
								// follows "<entity><l><s>" (14 characters) up to the first "</s>".
								int pos1 = line.indexOf("<value><s>")+10;
								int pos2 = line.indexOf("</s></value>");
								String cat = line.substring(pos1, pos2);
								
								int pos3 = line.indexOf("<probability>");
								int pos4 = line.indexOf("</probability>");
								
								int pos5 = line.indexOf("<entity><l><s>");
								int pos6 = line.indexOf("</s>");
				
								String  prob = line.substring(pos3+13, pos4);
								String entity = line.substring(pos5+14,pos6);
				
								double probab = Double.parseDouble(prob);
				
								cat = cat.trim();
				
								if(probab > 0.75) {
									if(categories.containsKey(cat)) {
										categories.get(cat).add(entity);
									}else {
										HashSet<String> set = new HashSet<String>();
										categories.put(cat, set);
										set.add(entity);
									}
								}
								
					}else {
							// Any other line counts as a relation line only when it has both
							// markers; the relation name is the text between them.
							int pos1 = line.indexOf("</s><s>");
							int pos2 = line.indexOf("</s></l>");
							if(pos1<0 || pos2 < 0) {
								line = br.readLine();
								continue;
							}
							String cat = line.substring(pos1 + 7, pos2);
												
							int pos3 = line.indexOf("<probability>");
							int pos4 = line.indexOf("</probability>");
							
							
							String  prob = line.substring(pos3+13, pos4);
							double probab = Double.parseDouble(prob);
							
							cat = cat.trim();
							
							// count confident instances per relation
							if(probab > 0.75) {
								if(relations.containsKey(cat)) {
									int cnt = relations.get(cat).intValue();
									relations.put(cat, cnt+1);
								}else {
									relations.put(cat, 1);
								}
							}
						}				
						line = br.readLine();
				}				
				}
			}
			int totalcount = 0;
			Iterator<String> it = categories.keySet().iterator();
			while(it.hasNext()) {
				String cat = it.next();
				HashSet<String> set = categories.get(cat);
				Iterator<String> it2 = set.iterator();
				totalcount += categories.get(cat).size();
			}
			it = relations.keySet().iterator();
			while(it.hasNext()) {
				String cat = it.next();
			}
		}catch(Exception e) {
			throw new RuntimeException("Error", e);
		}
	}
}
