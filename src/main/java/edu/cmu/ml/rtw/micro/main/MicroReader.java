package edu.cmu.ml.rtw.micro.main;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.io.BeliefsWriter;
import edu.cmu.ml.rtw.micro.io.DocumentPreProcessor;
import edu.cmu.ml.rtw.micro.io.OpenNLPMaltPreProcessor;
import edu.cmu.ml.rtw.micro.postproc.PostProcessor;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MicroReader {

	static Logger log = Logger.getLogger(MicroReader.class);

	DocumentPreProcessor preProcessor;
	BeliefsWriter beliefsWriter;
	PostProcessor postProc;
	InstanceRecognizer reader;
	Properties p;

	public MicroReader() {
		// Do nothing.
	}

	public void init(Properties p) {
		this.p = p;

		try {
			reader =
				(InstanceRecognizer) (Class.forName(p.get("micro-reader.instanceRecognizerClassName"))
					.newInstance());
			reader.init(p);

			preProcessor =
				(DocumentPreProcessor) (Class.forName(p.get("micro-reader.docPreProcessorClassName"))
					.newInstance());
			preProcessor.init(p);

			beliefsWriter =
				(BeliefsWriter) (Class.forName(p.get("micro-reader.beliefsWriterClassName"))
					.newInstance());
			beliefsWriter.init(p);

			String postProcName = p.get("micro-reader.postProcClassName");
			if (postProcName != null) {
				this.postProc =
					(PostProcessor) (Class.forName(postProcName).newInstance());
				this.postProc.init(p, ((OpenNLPMaltPreProcessor) preProcessor).getNlp());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public List<MicroReaderResult> readDocuments(List<Document> docs) {
		return reader.read(docs);
	}

	public List<MicroReaderResult> readDocumentStrings(List<String> docStrs) {
		List<Document> docs = new ArrayList<Document>();
		for (String docStr : docStrs) {
			docs.add(preProcessor.preProcess(docStr));
		}
		return readDocuments(docs);
	}

	public List<String> readDocumentStringsToStrings(List<String> docStrs) {
		List<String> res = new ArrayList<String>();

		List<MicroReaderResult> mrrs = readDocumentStrings(docStrs);
		for (MicroReaderResult mrr : mrrs) {
			if (postProc != null) {
				postProc.postProcess(mrr);
			}
			res.add(beliefsWriter.writeBeliefs(mrr));
		}

		return res;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 0) {
			System.err.println("USAGE: MicroReader < input > output");
			System.exit(0);
		}
		Properties p =
			PropertiesLoader.loadProps(MicroReader.class.getClassLoader()
				.getResource(MicroReader.class.getName() + ".properties").getPath());

		MicroReader mr = new MicroReader();
		mr.init(p);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			List<String> inputLines = new ArrayList<String>();
			inputLines.add(line);

			for (String outputLine : mr.readDocumentStringsToStrings(inputLines)) {
				System.out.println(outputLine);
			}
		}
		in.close();
	}
}
