package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;

/**
 * Provides part-of-speech tagging using OpenNLP
 * and parsing using Maltparser.
 * 
 * There are three different steps. The first is 'getDocument' that determines what kind of document to produce
 * from the input string. Then we will pass that Document on to be tagged using OpenNLP if desired. Finally the
 * Documents are parsed using MaltParser to produce the final result.
 */
public class OpenNLPMaltPreProcessor implements DocumentPreProcessor {
	OpenNLPProcessor nlp;
	edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase dp;
	static Logger log = Logger.getLogger(DocumentPreProcessor.class);
	
	boolean includesDocId = false;
	boolean tagInput = false;
	boolean parseInput = false;

	public void init(Properties p) {
		// Each flag keeps its false default when the property is absent.
		if(p.get("OpenNLPMaltPreProcessor.includesDocId") != null) {
			this.includesDocId = p.getPropertyBooleanValue("OpenNLPMaltPreProcessor.includesDocId");
	  } 
		if(p.get("OpenNLPMaltPreProcessor.tagInput") != null) {
			this.tagInput = p.getPropertyBooleanValue("OpenNLPMaltPreProcessor.tagInput");
	  } 
		if(p.get("OpenNLPMaltPreProcessor.parseInput") != null) {
			this.parseInput = p.getPropertyBooleanValue("OpenNLPMaltPreProcessor.parseInput");
	  } 
	}
	
	public void initNlp() {
		nlp = new OpenNLPProcessor();
	}
	
	public void initDp() {
		// Paths are relative to the working directory. shutDown calls terminate on this parser.
		dp = new DependencyParserBase("java", "engmalt.mco", "data/../lib/malt-new.jar");
		dp.kickOff();
	}
	
	public OpenNLPProcessor getNlp() {
		return nlp;
	}
	
	public void shutDown() {
		if(dp != null)
			dp.terminate();
	}
	
	/** reads the input string with Document.fromString at PreProcessingLevel.PARSED */
	public Document getDocument(String doc) {
		return Document.fromString(doc, Document.PreProcessingLevel.PARSED, "\t", includesDocId);
	}

	public Document preProcess(String docStr) {
		// Tagger and parser are created on the first document, and only if enabled.
		if(tagInput && nlp == null) {
			initNlp();
		}
		if(parseInput && dp == null) {
			initDp();
		}

		Document doc = getDocument(docStr);
		for(Sentence sent : doc.getSentences()) {
			
			String taggedSent = null;
			String parsedSent = null;
			try {
				String sentence = sent.getStr();
				String fixedSentence = sentence.replace("http://", "URL_").replace("/", "_SLASH_"); // mask URL prefixes and slashes
				log.debug("fixed sentence: " + fixedSentence);

				if(tagInput) {
					taggedSent = nlp.tagTokenizedSentence(fixedSentence.split(" "));
					log.debug("tagged sentence: " + taggedSent);
					Sentence tagged = Sentence.fromString(taggedSent);
					sent.addAnnotationsFrom(tagged, false, true, false, false, false);
					log.debug("sentence after tagging: " + sent);
				}

				if(parseInput) {
					parsedSent = dp.parse(taggedSent);
					log.debug("parsed sentence: " + parsedSent);
					Sentence parsed = Sentence.fromString(parsedSent);
					sent.addAnnotationsFrom(parsed, false, false, true, true, false);
					log.debug("sentence after parsing: " + sent);
				}
				
			} catch(Exception e) {
				// A failing sentence is reported and left as far as it got, and the remaining
				// sentences still run.
				System.err.println("ERROR: " + sent + "\t" + taggedSent + "\t" + parsedSent);
				e.printStackTrace();
			}
		}
		return doc;
	}
	
	/**
	 * Reads one document per stdin line and writes one output line per document.
	 */
	public static void main(String[] args, OpenNLPMaltPreProcessor dpp) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));

		String docStr;
		
		try {
			// loop over input documents
			while ((docStr = in.readLine()) != null) {
				out.write(dpp.preProcess(docStr).toFullString());
				out.write("\n");
			}
						
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs whether or not reading and writing succeed; the output is flushed before the
			// parser is stopped.
			try {
				in.close();
				out.close();
			} finally {
				dpp.shutDown();
			}
		}
	}
}
