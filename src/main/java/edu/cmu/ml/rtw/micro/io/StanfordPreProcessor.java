package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.mapred.preprocess.StanfordDocumentPreProcessor;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Pre-processes a line from a file containing one document per line, running the Stanford NLP
 * tools.
 */
public class StanfordPreProcessor implements DocumentPreProcessor {

	@Override
	public void init(Properties p) {
		StanfordDocumentPreProcessor.MapMethods.init(p);
	}
	
	public Document preProcess(String docStr) {
		Document doc = null;
		try {
			String xmlStr = StanfordDocumentPreProcessor.MapMethods.processDoc(docStr);
			doc = Document.fromStanfordXMLString(xmlStr, "\t", false);
		} catch (Exception e) {
			System.err.println("Error pre-processing doc: " + docStr);
			e.printStackTrace();
		}
		return doc;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("USAGE: StanfordPreProcessor <propertiesFile> < <input> > <output>");
			System.exit(1);
		}
		
		StanfordPreProcessor dpp = new StanfordPreProcessor();
		dpp.init(PropertiesLoader.loadProps(args[0]));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(System.out));
		
		try {
			String docStr;
			while ((docStr = in.readLine()) != null) {
				Document doc = dpp.preProcess(docStr);
				if (doc == null) {
					continue;
				}
				out.write(doc.toFullString());
				out.write("\n");
			}
			
			in.close();
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
