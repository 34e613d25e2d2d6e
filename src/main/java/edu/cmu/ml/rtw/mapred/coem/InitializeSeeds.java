/*
 * Builds the seed input for co-EM from two directories of plain files, each file named after a
 * predicate and listing one item per line. Items from seedsDir get score 1, those from
 * seedsDir-neg score 0. The sorted positive predicate names go to preds-list.txt, and each item's
 * scores go to seeds.txt as item, a tab, then ||pred^^score pairs.
 */
package edu.cmu.ml.rtw.mapred.coem;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitializeSeeds {

	/**
	 * 
	 * Read all the files in a directory and use them as seed items.
	 * 
	 * Each file in the directory is named after a predicate and consists of a list of
	 * items (i.e. data points) that belong to that predicate.
	 * 
	 */
	
	private List<String> readItems(String seedsDir, String score, Map<String, List<String>> seeds) {
		File dir = new File(seedsDir);
		List<String> preds = new ArrayList<String>();
		// Both seedsDir and seedsDir-neg must be existing directories: File.list returns null
		// otherwise and this loop throws.
		for(String pred : dir.list()) {
			preds.add(pred);
			System.out.println(pred);
			for(String item : FileUtility.readFileIntoList(seedsDir + "/" + pred)) {
				List<String> list = seeds.get(item);
				if(list == null) {
					list = new ArrayList<String>();
					seeds.put(item, list);
				}
				list.add(pred + "::" + score);
			}
		}
		Collections.sort(preds);
		return preds;
	}
	
	public void initializeFromFiles(String seedsDir) throws Exception {
		Map<String, List<String>> seeds = new HashMap<String, List<String>>();
		List<String> preds = readItems(seedsDir, "1", seeds);
		FileUtility.writeListToFile(preds, "preds-list.txt");
		readItems(seedsDir + "-neg", "0", seeds);
		printSeeds(seeds, preds);
	}
	
	private void printSeeds(Map<String, List<String>> seeds, List<String> preds) throws Exception {
		BufferedWriter outf = new BufferedWriter(new FileWriter("seeds.txt"));
		for(String seed : seeds.keySet()) {
			outf.write(seed);
			outf.write("\t");
			for(String predAndScore : seeds.get(seed)) {
				// lastIndexOf splits at the final "::", so "city::1" gives predicate city and
				// score 1 even if a predicate name contains "::".
				int sepInd = predAndScore.lastIndexOf("::");
				String pred = predAndScore.substring(0,sepInd);
				String score = predAndScore.substring(sepInd+2);
				outf.write("||");
				outf.write(pred);
				outf.write("^^");
				outf.write(score);
			}
			outf.write("\n");
		}
		outf.close();
	}

	public static void main(String[] args) throws Exception {
		InitializeSeeds is = new InitializeSeeds();
		is.initializeFromFiles(args[0]);
	}
	
}
