/*
 * Turns a directory of per-method classifier outputs into label matrices, exiting with status 3
 * when no directory is given. Category names and example counts come from the .txt files in its
 * CPL subdirectory. Every subdirectory, CPL included, is then treated as one method holding a
 * tab-separated file per category. For each category it writes a realLabels file of 0/1 true
 * labels, taken from the first method folder read, and a computedLabels file with one row per
 * example and one column per method. Any exception is printed and ends the remaining work.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassifiersOutputs {
	public static void main(String[] args) { 
		List<String> categories = new ArrayList<String>();
		Map<String,Integer> categoriesExampleNumbers = new HashMap<String,Integer>();
		if (args.length == 0)	{
			System.out.println("Need a directory with all of the classifier results!");
			System.exit(3);
		} else	{
			try	{
				File CPLDirectory = new File(args[0]+"/CPL");
				for (File textFile : CPLDirectory.listFiles())	{
					String textFileName = textFile.getName();
					if ( getFileExtension(textFileName).equals("txt") )	{
						// The category is the file name without its extension, e.g. "city.txt"
						// gives "city".
						String category = textFileName.substring(0,textFileName.lastIndexOf('.'));
						int categoryExamplesNumber = 0;
						categories.add(category);
						String filename = textFile.getCanonicalPath();
						// Open the file
						FileInputStream inputFileStream = new FileInputStream(filename);
						BufferedReader inputFileReader = new BufferedReader(new InputStreamReader(inputFileStream));
						String line;
						// Only lines are counted; this count fixes the row count of the label
						// matrix built later, so each method's file for this category should have
						// no more lines than the CPL one.
						while ((line = inputFileReader.readLine())!=null)	{
							categoryExamplesNumber++;
						}
						categoriesExampleNumbers.put(category, categoryExamplesNumber);
						inputFileReader.close();
					}
				}
				// Counts every subdirectory, so CPL itself becomes one of the method columns.
				int numberOfMethods = 0;
				for (File methodFolder : new File(args[0]).listFiles()) {
					if (methodFolder.isDirectory())	{
						numberOfMethods++;
					}
				}
				for (String category : categories)	{
					Boolean doneWithRealLabels = false;
					// Only the first letter is capitalized here, e.g. "city" gives
					// realLabelsCity.txt, while the computed file below uses the whole name in
					// upper case.
					FileWriter realLabelsFileWriter = new FileWriter(args[0]+"/realLabels"+category.substring(0, 1).toUpperCase()+category.substring(1)+".txt");
					BufferedWriter realLabelsBufferedWriter = new BufferedWriter(realLabelsFileWriter);
					try {
					String[][] computedLabels = new String[categoriesExampleNumbers.get(category)][numberOfMethods];
					int methodIndex = 0;
					// Column order follows this listing; the flag makes only the first folder read
					// supply the real labels.
					for (File methodFolder : new File(args[0]).listFiles()) {
						if (methodFolder.isDirectory())	{
							String filename = methodFolder.getCanonicalPath()+"/"+category+".txt";
							// Open the file
							FileInputStream inputFileStream = new FileInputStream(filename);
							BufferedReader inputFileReader = new BufferedReader(new InputStreamReader(inputFileStream));
							try {
							String line;
							int lineCounter = 0;
							while ((line = inputFileReader.readLine())!=null)	{
								String[] lineParts = line.split("\t");
								if (!doneWithRealLabels)	{
									// A second column containing "not " marks a negative example
									// (0); anything else is positive (1).
									if (lineParts[1].contains("not "))	{
										realLabelsBufferedWriter.write("0"+"\n");
									} else {
										realLabelsBufferedWriter.write("1"+"\n");
									}
								}
								computedLabels[lineCounter][methodIndex] = lineParts[2];
								lineCounter++;
							}
							} finally {
								inputFileReader.close();
							}
							methodIndex++;
							doneWithRealLabels = true;
						}
					}
					FileWriter computedLabelsFileWriter = new FileWriter(args[0]+"/computedLabels"+category.toUpperCase()+".txt");
					BufferedWriter computedLabelsBufferedWriter = new BufferedWriter(computedLabelsFileWriter);
					try {
					// Cells never filled because a method file was shorter print as "null".
					for (String[] computedLabelsSample : computedLabels)	{
						for (String computedLabelsValue : computedLabelsSample)	{
							computedLabelsBufferedWriter.write(computedLabelsValue+"\t");
						}
						computedLabelsBufferedWriter.write("\n");
					}
					} finally {
						computedLabelsBufferedWriter.close();
					}
					} finally {
						realLabelsBufferedWriter.close();
					}
				}
			} catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	
	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the only dot
	 * starts the name, e.g. ".txt" gives "".
	 */
	private static String getFileExtension(String filename) { 
		int i = filename.lastIndexOf('.'); if (i > 0) {
			return filename.substring(i+1); 
			}
			return ""; 
	}
}
