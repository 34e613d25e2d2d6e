/*
 * Turns each listed directory of gzipped WARC files into a matching directory of gzipped text
 * files, one page per line. main reads one directory path per line and hands each to
 * processWarcFiles, which streams every response record through processWebPage and owns the writer
 * that kept pages go to. processWebPage strips the record's header lines, gets text from
 * parseHtml, applies the filters and writes the line. One tagging pipeline, built in the
 * constructor, is reused for every page.
 */
package edu.cmu.ml.rtw.clueweb;

import edu.cmu.lemurproject.WarcHTMLResponseRecord;
import edu.cmu.lemurproject.WarcRecord;
import edu.cmu.ml.rtw.mapred.util.BadWordList;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.beans.StringBean;

/**
 * Reads a list of directories of gzipped WARC files and extracts text from each HTML response
 * record. A page is kept only if it passes three checks: the stop-word ratio, the adult-word count
 * and the presence of a verb. Each kept page is written as one line: its TREC id, a tab, its text.
 */
public class ClueWebNLPPipeline {

	private static Logger log = Logger.getLogger(ClueWebNLPPipeline.class);

	/**
	 * Lowercase stop words; tokens are lowercased before lookup, so matching ignores case.
	 */
	private static Set<String> stopWords = new TreeSet<String>();
	static {
		stopWords.add("and");
		stopWords.add("because");
		stopWords.add("by");
		stopWords.add("for");
		stopWords.add("in");
		stopWords.add("of");
		stopWords.add("on");
		stopWords.add("the");
		stopWords.add("to");
		stopWords.add("with");
	}

	StanfordCoreNLP stage1Pipeline;
	
	public ClueWebNLPPipeline() 
	{
	    Properties props1 = new Properties();
	    props1.put("annotators", "tokenize, ssplit, pos");
	    stage1Pipeline = new StanfordCoreNLP(props1, true);
	}
	
	
	public static void main(String[] args) throws Exception {
		String usage = "ClueWebNLPPipeline <ClueWebDirListFile> <outputDirName>";
		if (args.length!=2) {
			System.err.println(usage);
			System.exit(1);
		}
		String clueWebDirListFile = args[0];
		String outputDirName = args[1];
		new File(outputDirName).mkdirs();
		
		ClueWebNLPPipeline cwnp = new ClueWebNLPPipeline();
		BufferedReader br = new BufferedReader(new FileReader(clueWebDirListFile));
		String line = "";
		while((line=br.readLine()) != null)
		{
			// Each list line is a directory path, and its last name component names the output
			// subdirectory, e.g. /data/en0001 writes to <outputDirName>/en0001.
			File f = new File(line);
			System.out.println("processing " + f.getName());
			cwnp.processWarcFiles(line, outputDirName + "/" + f.getName());
		}
	}
	
	//Takes input directory that has warc files and processes their response records; creates one gzipped output file per input file in outputDir
	public void processWarcFiles(String inputDir, String outputDir)
	{
		// An exception anywhere in here is logged and ends processing of the remaining files in
		// this directory; main then moves on to the next directory.
		try {
			// Counts response records across all files of this call, not per file, for the
			// progress line printed every 1000 records.
			int cnt = 0;
			File dir = new File(inputDir);
			File outDir = new File(outputDir);
			outDir.mkdirs();
			for(String file : dir.list())
			{
				GZIPOutputStream gzOutputStream = new GZIPOutputStream(new FileOutputStream(outputDir + "/" + file));
				BufferedWriter bw1 = new BufferedWriter(new OutputStreamWriter(gzOutputStream));
				GZIPInputStream gzInputStream = new 
						GZIPInputStream(new FileInputStream(inputDir + "/" + file));
				DataInputStream inStream = new DataInputStream(gzInputStream); 

				WarcRecord thisWarcRecord; 
				while ((thisWarcRecord = WarcRecord.readNextWarcRecord(inStream)) != null) { 
							if (thisWarcRecord.getHeaderRecordType().equals("response")) { 
								WarcHTMLResponseRecord htmlRecord = new WarcHTMLResponseRecord(thisWarcRecord); 
								String thisTRECID = htmlRecord.getTargetTrecID(); 
								String line = htmlRecord.getRawRecord().getContentUTF8(); 
								processWebPage(line,thisTRECID,bw1);
								cnt++;
								if(cnt%1000 ==0)
									System.err.println(cnt);
							}
				} 
				// Closing the writer finishes the gzip stream, so the output file is complete only
				// after this line.
				bw1.close();
				inStream.close(); 

			}
		} catch(Exception e){
			e.printStackTrace();
			log.error(e.toString());
		}
	}

	/**
	 * Concatenates the text of all HTML nodes; on a parse failure it throws a RuntimeException
	 * whose message holds at most the first 256 characters of the input plus "...".
	 */
	private String parseHtml(String line) {
		StringBean sb = new  StringBean();
		try {
			Parser parser =new Parser(line);
			parser.visitAllNodesWith(sb);
		}
		catch(Exception e) { 
			String tmp = line; 
			if(tmp.length()>256)
				tmp = tmp.substring(0, 256) + "...";
			throw new RuntimeException("parseHtml(\""+tmp+"\")", e); 
		} 
		return sb.getStrings();

	}
	
	private void processWebPage(String htmlStr, String docId, BufferedWriter out) throws java.io.IOException
	{
		
		//ClueWeb09 warc files have a few header lines, skip them
		String[] lines = htmlStr.split("\n");
		StringBuilder sb = new StringBuilder();
		// Header skip: find the first non-blank line, then the first blank line after it;
		// everything after that blank line is the page body.
		int firstNonBlankIndex = -1;
		for(int i =0; i < lines.length; i++)
		{
			if(!lines[i].trim().equals(""))
			{
				firstNonBlankIndex = i;
				break;
			}
		}
		
		// If no blank line follows the header, this stays -1 and the loop below keeps every line
		// from index 0.
		int blankAfterHeaderIndex = -1;
		for(int i = firstNonBlankIndex + 1; i < lines.length; i++)
		{
			if(lines[i].trim().equals(""))
			{
				blankAfterHeaderIndex = i;
				break;
			}
		}
		
		// Body lines are appended with no separator between them.
		for(int i = blankAfterHeaderIndex+1; i < lines.length; i++)
			sb.append(lines[i]);

		htmlStr = sb.toString().replace("\r","");
		
		if(htmlStr == null)
		{
			return;
		}
		
		htmlStr = htmlStr.trim();
		if(!htmlStr.startsWith("<"))
		{
			return;
		}
		
		String text = null;
		try
		{
			text = parseHtml(htmlStr);
		}catch(Exception e_) {System.out.println(e_.toString());}
		
		// text is null only when parseHtml threw; such pages are dropped after the exception is
		// printed.
		if(text == null)
		{
			
			return;
		}
		
		//Check for porn, adult content
		int tokenCount = 0;
		int stopWordCount = 0;
		int adultWordCount = 0;
		Set<String> adultWordsFound = new TreeSet<String>();
		// split always yields at least one element, even for empty text, so tokenCount is at least
		// 1 and the ratio below never divides by zero.
		for(String token : text.split(" "))
		{
			tokenCount++;
			token = token.toLowerCase();
			if(stopWords.contains(token))
				stopWordCount++;

			if(BadWordList.getBadWordList().contains(token))
			{
				adultWordCount++;
				adultWordsFound.add(token);
			}
		}
		// Example: 10 stop words in 200 tokens gives 0.05 and the page is rejected below; 11 gives
		// 0.055 and passes the ratio test.
		double stopWordRatio = ((double)stopWordCount)/tokenCount;
		// Repeats of one adult word count once here, so ten occurrences of a single word give 1.
		int uniqueAdultWords = adultWordsFound.size();
	
		//HEURISTIC: If the stop-word ratio is <= 0.05 OR the unique adult words found is >= 3, IT IS ADULT
		
		if(stopWordRatio <= 0.05 || uniqueAdultWords >= 3) //It is adult, reject
		{
			return;
		}
		else
		{
			// Annotate the page text.
		    Annotation document = stage1Pipeline.process(text);
		    // The page is kept only if some sentence's first token has a part-of-speech tag
		    // starting with VB, such as VB, VBD or VBZ; the search stops at the first such
		    // sentence.
		    List<CoreMap> sents = document.get(CoreAnnotations.SentencesAnnotation.class);
		    boolean hasVerb = false;
		    for(CoreMap sentence: sents) {
		    	List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
		    	// only the first token of each sentence is checked
		    	for(CoreLabel token : tokens)
		    	{
		    		String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
		    		if(pos.startsWith("VB"))
		    			hasVerb = true;
		    		break;
		    	}
		    	
		    	if(hasVerb)
		    		break;
		    	
		    }
		    
		    if(!hasVerb)
		    {
		    	return;
		    }
		}
		// Runs of whitespace, including tabs and newlines, collapse to single spaces, so each page
		// stays on one line and the tab after docId is the only tab.
		out.write(docId + "\t" + text.replaceAll("\\s+", " ").trim() + "\n");
		
		
		
		
		
	}
}
