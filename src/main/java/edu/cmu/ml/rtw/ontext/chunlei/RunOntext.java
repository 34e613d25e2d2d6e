/*
 * Loads category training examples from a knowledge base into a per-category list of entity tokens
 * or literal strings. It then builds, for each category, a whitespace-split argument array and
 * passes it to PredicatePatternMatrixGenerator or AnalyzeClusterResult. readKb must run first,
 * because prepareMatrix and printCluster loop over the map keys it fills; with an empty map they
 * do nothing. Per-category paths are the given directory plus the category string and a suffix, so
 * directories need a trailing separator.
 */
package edu.cmu.ml.rtw.ontext.chunlei;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunOntext {
	private final static int KEY_LITERAL = 0;
	private final static int KEY_TOKEN = 1;
	/**
	 * Chooses whether readKb stores entity strings (KEY_TOKEN) or literal strings (KEY_LITERAL).
	 * It is static and non-final, so one setting is shared by every instance.
	 */
	private static int keyTypeFlag = KEY_TOKEN;
	
	// this hash map keeps values of each category;
	// each category corresponds to a list of token or literal values;
	private Map<RTWValue, List<String>> positives = new HashMap<>();

	public static void main(String[] args) {
		String kbfile = "/mnt/md2/varias/NELL.08m.173.checkpoint_kb.converted.tch";
		String predicateDir = "/home/user01/trunk/mycat/";
		String patternDir = "/home/user01/trunk/mypattern/";
		
		RunOntext runOntext = new RunOntext();
		runOntext.readKb(kbfile);
		
		String inputMatrixfile = "/home/user01/data/cat_pairs_np-idx.txt";
		String outputDir = "/home/user01/trunk/mytest/";
		String collapseFlag = "true";
		String combineFlag = "true";
		
		runOntext.prepareMatrix(predicateDir, patternDir, inputMatrixfile, outputDir, collapseFlag, combineFlag);
	}

	public void readKb(String kbFileName){
		KbManipulation.setDbFilePath(kbFileName, true);
		// Each category becomes a key with an empty list, so the containsKey checks below drop
		// positive categories outside this set.
		Set<RTWValue> categories = KbUtility.getTokenCategories(false);
		for(RTWValue category: categories){
			positives.put(category, new ArrayList<String>());
		}
		
		boolean useTokens = true;
		Iterator<CategoryTrainingExample> trainingDataIter = 
				KbUtility.getCategoryTrainingDataIterator( // all the categories
						categories, useTokens, null);
		
		while( trainingDataIter.hasNext() ) {
			CategoryTrainingExample trainingInst = trainingDataIter.next();
			Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
			// Examples with no positive category add nothing.
			if( posCats.isEmpty() )
				continue;
			
			if(keyTypeFlag == KEY_TOKEN){
				// The entity's string form is the token, added once per matching positive
				// category.
				String token = trainingInst.getEntity().toString();
				for(RTWValue cat: posCats){
					if (positives.containsKey(cat)){
						positives.get(cat).add(token);
					}
				}
			}
			
			if(keyTypeFlag == KEY_LITERAL){				
				Collection<String> literalStrings = trainingInst.getLiterals();
				// Every literal goes to every matching positive category, so 2 literals and 3
				// categories add 6 entries; repeats are kept because the values are lists.
				for(String literal: literalStrings) {					
					for(RTWValue cat: posCats){
						if (positives.containsKey(cat)){
							positives.get(cat).add(literal);
						}
					}
				}
			}
		}
		// The database is closed only after the iterator has been fully consumed.
		KbManipulation.closeDBs();
	}
	
	public void prepareMatrix(String predicatefileDir, String patternfileDir, 
			String inputMatrixfile,String outputDir, String collapseFlag,
			String combineFlag){
		
		Set<RTWValue> categories = positives.keySet();
		for(RTWValue category: categories){
			String categoryFName = predicatefileDir + category.asString() + ".txt";
			String patternFName = patternfileDir + category.asString() + "_pattern.txt";  
			String outputDirCat = outputDir + category.asString();
			
			File fcat = new File(categoryFName);
			File fpattern = new File(patternFName);
			File fmatrix = new File(inputMatrixfile);
			// A category is skipped unless its predicate file, its pattern file and the shared
			// input matrix file all exist.
			if (fcat.exists() && fpattern.exists() && fmatrix.exists()){
				PredicatePatternMatrixGenerator pmGenerator = new PredicatePatternMatrixGenerator();
				String cline = "-predicate " + categoryFName;
				cline += " -pattern " + patternFName;
				cline += " -inputmatrix " + inputMatrixfile;
				cline += " -outputdir " + outputDirCat;
				cline += " -collapse " + collapseFlag;
				cline += " -combine " + combineFlag;
				
				// Arguments are recovered by splitting on runs of whitespace, so a path or flag
				// with a space in it becomes two arguments.
				String[] command = cline.split("\\s+");
				pmGenerator.main(command);
			}
		}
		
	}
	
	public void printCluster(String indexDir, String labelDir,  String relationDir, String clusteroutputDir){
		Set<RTWValue> categories = positives.keySet();
		for(RTWValue category: categories){
			String indexfile = indexDir + category.asString() + "_index.txt"; 
			String labelfile = labelDir + category.asString() + "_label.txt";
			String relatoinfile = relationDir + category.asString() + "_relation.txt";
			String clusterfile = clusteroutputDir + category.asString() + "_cluster.txt";

			File findex = new File(indexfile);
			File flabel = new File(labelfile);
			// Only the index and label files decide whether the call runs; the relation and
			// cluster paths are passed as formed.
			if (findex.exists() && flabel.exists()){
				AnalyzeClusterResult clusterVisualization = new AnalyzeClusterResult();
				String cline = "-predicateindex " + indexfile;
				cline += " -predicatelabel " + labelfile;
				cline += " -predicaterelation " + relatoinfile;
				cline += " -clusteroutput " + clusterfile;
				
				String[] command = cline.split("\\s+");
				clusterVisualization.main(command);
			}
			
		}
			
	}
}
