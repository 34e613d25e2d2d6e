/*
 * Expands subject-verb-object count rows using noun-phrase types. For each row of arg1, verb, arg2
 * and frequency in the selected files, it writes variants that replace arg1, arg2 or both with
 * each of their known types, prefixed "type-", keeping the verb and the frequency. Files are the
 * input directory's entries whose names match a regex, plus matching files one level inside its
 * subdirectories. main takes three arguments or falls back to built-in paths.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.users.nak.inference.NounPhraseAnnotations;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;

public class SVOSlotFiller {

    private static Logger log = Logger.getLogger(SVOSlotFiller.class);

    private ArrayList<File> GetFileList(String inputDir,
	    String inputFileNamePat) {

	File dir = new File(inputDir);

	FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);

	// list returns null when inputDir is not a readable directory, and the loop below then throws
	// NullPointerException.
	String[] dirList = dir.list();
	ArrayList<File> fileList = new ArrayList<File>();

	for (int di = 0; di < dirList.length; di++) {

	    if ((dirList[di] == ".") || (dirList[di] == "..")) {
		continue;
	    }

	    File d = new File(inputDir + "/" + dirList[di]);

	    if (d != null) {
		/**
		 * Take either the matching files inside a folder or the entry itself if it matches.
		 */

		if (d.getName().matches(inputFileNamePat)) {
		    fileList.add(d);
		}

		// listFiles returns null for a plain file, so only directories contribute children; a
		// directory whose own name matches is added as well as its matching files.
		if (d.listFiles(fileFilter) != null) {
		    for (File f : d.listFiles(fileFilter)) {

			fileList.add(f);
		    }
		}

	    }

	}

	return fileList;
    }

    public void emitSlotFillerInformation(String inputDir,
	    String inputFileNamePat, String outputFile)
	    throws NumberFormatException, IOException {

	// The output is created or truncated before any input is read, and the finally block closes it
	// even when a row throws.
	PrintWriter out = new PrintWriter(outputFile);
	try {

	HashMap<String, HashSet<String>> np_type_annotations = NounPhraseAnnotations
		.getNounPhraseTypes();

	ArrayList<File> fileList = GetFileList(inputDir, inputFileNamePat);
	log.info("Total files to process: " + fileList.size());

	for (int fi = 0 ; fi < fileList.size(); fi++) {

	    // Logs progress as a fraction of files started: the third of four files shows 0.5.
	    log.info("Going to process file: " + ((double) fi / fileList.size()));
	    
	    List<String> linesInFile = FileUtility.readFileIntoList(fileList.get(fi));
	    
	    for (int li = 0 ; li < linesInFile.size(); li++) {
		
		// Each row needs at least four tab-separated fields, or an ArrayIndexOutOfBoundsException
		// ends the run; extra fields are ignored, and freq is copied as text without parsing.
		String[] parts = linesInFile.get(li).split("\t");
		int i=0;
		
		String arg1 = parts[i++];
		String  verb = parts[i++];
		String  arg2 = parts[i++];
		String  freq = parts[i++];
		
		if(np_type_annotations.get(arg1) == null && np_type_annotations.get(arg2) == null)
		    continue;

		// emit <type ::> r pairs for arg1
		if(np_type_annotations.get(arg1) != null){
			for(String type1: np_type_annotations.get(arg1))
			{
		
				out.println("type-" + type1 + "\t" + verb 
					+ "\t" + arg2 + "\t" + freq);
			}
		}

		// emit <type ::> r pairs for arg2
		if(np_type_annotations.get(arg2) != null){
			for(String type2: np_type_annotations.get(arg2))
			{
		
				out.println(arg1 + "\t" + verb 
					+ "\t" + "type-" + type2 + "\t" + freq);
			}
		}
		
		
		
		
		// emit <type :: type> r pairs
		if(np_type_annotations.get(arg1) != null && np_type_annotations.get(arg2) != null){
			
			// For a row whose arg1 has 2 types and whose arg2 has 3, the three blocks together
			// write 2 + 3 + 6 = 11 lines.
			for(String type1: np_type_annotations.get(arg1))
			{
				for(String type2: np_type_annotations.get(arg2))
				{
					
					out.println("type-" + type1 + "\t" + verb 
									+ "\t" + "type-" + type2 + "\t" + freq);
				}
			}
			
		}
	    }
	}
	
	} finally {
	    out.close();
	}
    }

    public static void main(String[] args) throws NumberFormatException, IOException {
	
	String inputDir = "";
	String outputFile = "";
	String  inputFileNamePat = "";
	
	// Any argument count other than three falls back to the built-in input, pattern and output
	// paths.
	if(args.length != 3){
	    
	    inputDir = "/nell/data/svo/hazy_ClueWebParsed_svo_v+prep/";
	    inputFileNamePat = "part-00[0-9][0-9][0-9]";

	    outputFile = "/home/exampleuser/PPA/slotFillerStats.tsv";
	}
	else{
		inputDir = args[0];
		inputFileNamePat = args[1];
		outputFile = args[2];
	}
	
	SVOSlotFiller slotfiller = new SVOSlotFiller();
	slotfiller.emitSlotFillerInformation(inputDir,inputFileNamePat, outputFile);
	
    }
}
