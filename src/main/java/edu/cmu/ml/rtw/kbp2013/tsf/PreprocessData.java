package edu.cmu.ml.rtw.kbp2013.tsf;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class PreprocessData {
	/**
	 * Annotates the fourth field of every line with the full CoreNLP pipeline (or with the
	 * annotators of an annotators=... setting, e.g. "tokenize, ssplit", which need no models). Each original line
	 * is written with its XML appended as one more tab field to file_name + ".stnf".
	 */
	public static void applyStandforStackCUNYData(Hashtable<String,String> config){
		Properties props = new Properties();
        props.put("annotators", Defaults.GetValueOrDefault(config.get("annotators"), "tokenize, ssplit, pos, lemma, ner, parse, dcoref"));
        // SUTime (ner) reads its holidays through JAXB 2.2, whose accessor injection Java 17 forbids
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        StanfordCoreNLP ap = new StanfordCoreNLP(props);
        String fileName = Defaults.GetValueOrDie(config, "file_name");
        try(FileOutputStream fos = new FileOutputStream(fileName+".stnf")){
        	ArrayList<String> lines = IoUtil.LoadFile(fileName);
        	System.out.println("Total lines loaded: "+lines.size());
        	int processed =0;
        	for(String l : lines){
        		// the fourth tab-separated field holds the text to annotate
        		String[] fields = l.split("\t");
        		// A line with fewer than four tab fields throws an index exception, which the
        		// IOException handler does not catch.
        		Annotation doc = new Annotation(fields[3]);
        		ap.annotate(doc);
        		processed++;
        		if(processed % 1000 == 0){
        			System.out.println("Processed: "+processed);
        		}
        		StringWriter writer = new StringWriter();
        		ap.xmlPrint(doc, writer);
        		// Keeps one record per output line by dropping "\r\n" and the spaces between tags,
        		// e.g. "> <" becomes "><".
        		String docXmlString = writer.toString().replaceAll("\r\n", "").replaceAll("> [ ]*<", "><");
        		fos.write((l+"\t"+docXmlString + "\n").getBytes());	
        		// Flushing each line keeps finished records on disk if a later line fails.
        		fos.flush();		
        	}
        	fos.close();
        }catch(IOException ioe){
        	ioe.printStackTrace();
        	throw new RuntimeException(ioe);
        }
		
	}
	public static void main(String[] args){
		Hashtable<String,String> config = ConfigReader.read_config(args);
		applyStandforStackCUNYData(config);
	}

}
