/*
 * Helpers for KBP document collections, each usable on its own. getKBPDocPaths lists every file
 * under three fixed directory trees. getGZKBPDocumentContent returns the second tab-separated
 * field of each line of a gzip file. getTaggedSentences passes one such string to
 * StanfordCoreNLPLoader.parseFromString and turns the sentence, token, text and part-of-speech
 * annotations of the returned documents into lines of text.
 */
package edu.cmu.ml.rtw.users.nak.data;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class KBPDocs {

	public List<String> getGZKBPDocumentContent(String inputFileName) throws FileNotFoundException, IOException 
	{
	    List<String> result = new ArrayList<String>();
	    
	    //only work on gz files
	    if(!inputFileName.endsWith("gz"))
	    	return result;
	   
	    GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(inputFileName));
	    BufferedReader reader = new BufferedReader(new InputStreamReader(gzip));
	    
	    String line;
	    while((line = reader.readLine())!=null)
	    {
	    	String[] parts = line.split("\t");
	    	// Every line needs at least one tab, or indexing throws
	    	// ArrayIndexOutOfBoundsException; fields after the second are ignored.
	    	String xmlString = parts[1];
	    	result.add(xmlString);
	    }
	    return result;
	}
	
	/**
	 * Depth-first walk that appends the absolute path of every non-directory to the given list and
	 * returns that same list.
	 */
	private List<String> listFiles(File dir, List<String> fileVectorList)
	{
		if(dir.isDirectory())
		{
			File[] files = dir.listFiles();
			for(int i=0;i<files.length;i++)
			{
				listFiles(files[i],fileVectorList);
			}
		}
		else
		{
			// A path that is not a directory, including one that does not exist, is added as if it
			// were a file.
			fileVectorList.add(dir.getAbsolutePath());
		}
		
		return fileVectorList;
	}
	
	public List<String> getKBPDocPaths() throws FileNotFoundException, IOException 
	{
	    List<String> result = new ArrayList<String>();	
	    String[] paths = {"/nell/data/parses/LDC2011T07-KBP2013","/nell/data/parses/LDC2012E23-/","/nell/data/parses/LDC2013E45"};
	    
	    //check each folder: paths
	    for(String path: paths){
	    	// Each root gets its own list and is appended in array order, so result groups files
	    	// by root.
	    	List<String> files = listFiles(new File(path),new ArrayList<String>());
	    	result.addAll(files);
	    }
	    
	    return result;
	}

	/**documentContent: parsed xml in a String. Returns the tagged sentences of the last parsed document.*/
	public String getTaggedSentences(String documentContent)
	{
		String result = "";
		  
		List<Annotation> documents = StanfordCoreNLPLoader.parseFromString(documentContent, false);
		 
		for(Annotation document : documents) 
		{
		  List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		  
		  // sb is recreated for each document and result is overwritten after each one, so a list
		  // with no documents leaves result as initialised.
		  StringBuilder sb = new StringBuilder();
		  //create string for each sentence
		  for (CoreMap sentence : sentences) 
		  {
			  //form: words tab part-of-speech tags
			  List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
			  StringBuilder sbWords = new StringBuilder();
			  StringBuilder sbPos = new StringBuilder();
			  for(CoreLabel token: tokens)
			  {
				  String word = token.get(CoreAnnotations.TextAnnotation.class);
				  String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
			      sbWords.append(word + " ");
			      sbPos.append(pos + " ");
			  }		  
			  // One line per sentence: space-joined words, a tab, then space-joined tags, each
			  // with a trailing space. For example, tokens The/DT cat/NN give "The cat ", tab, "DT
			  // NN ", newline.
			  sb.append(sbWords.toString() + "\t" + sbPos.toString() + "\n");  
		  }
		  result = sb.toString();
		}
		return result;

	}

}
