/*
 * Builds a Lucene index from gzipped newswire files in which each article is a DOC element with an
 * id attribute and HEADLINE, DATELINE and TEXT children. main passes an output directory, an input
 * directory and a file-name regex to BuildIndex. BuildIndex opens the shared IndexWriter, gathers
 * the matching files, indexes each with the lenient jsoup parser, then optimizes and closes the
 * writer. The writer field ties these steps together: IndexInitializer must run before either
 * indexSingleFile method, and closeIndex ends its use. Each article becomes one Lucene document
 * holding its id, a year taken from the id, the headline, the dateline and the text.
 */
package edu.cmu.ml.rtw.time.ngram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GigawordIndexer {

	/**
	 * Created by IndexInitializer and closed by closeIndex; both indexing methods assume it is
	 * open.
	 */
	private IndexWriter writer;
	
	/**
	 * Field names shared with GigawordIndexLookup. Article text goes in the field named ngram,
	 * which is the field the lookup queries.
	 */
	public	class NewswireFields  {
	    // Names of fields
	    public static final String docId = "doc_id";
	    public static final String year = "year";
	    public static final String headLine = "head_line";
	    public static final String dateLine = "date_line";
	    public static final String text = "ngram";
	}

	private static Logger log = Logger.getLogger(GigawordIndexer.class);
	
	/**
	 * A failure to open the index exits with status -1. A failure on one file is logged and the
	 * remaining files are still processed.
	 */
	public void BuildIndex(String inputDir, String inputFileNamePat, String outputDir) {
		long startTime = System.currentTimeMillis();
		try {
			IndexInitializer(outputDir);
		}
		catch(Exception ex){
			log.info("Cannot create index..." + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}
		
		ArrayList<File> fileList = GetFileList(inputDir, inputFileNamePat);
		log.info("Total files to index: " + fileList.size());
		for (int fi=0;fi<fileList.size();fi++) {
			log.info("Going to index file: " + fileList.get(fi).getName());
			try {
				indexSingleFileBestEffortParsing(fileList.get(fi));
			}
			catch(Exception e) {
				log.info("Error indexing " + fileList.get(fi).getName() + " : " + e.getMessage());
			}
		}
		try {
			closeIndex();	
		}
		catch (IOException ioe) {	
			log.info(ioe.getMessage());
			ioe.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		log.info("Total indexing time: (msec) " + (endTime - startTime));
	}
	    
	
	/**
	 * Scans one level down. A top-level entry whose whole name matches the regex is kept, and if
	 * the entry is a directory, its children accepted by RegexFileFilter are added too. With
	 * pattern 196[0-9].txt, both a top-level 1965.txt and a subdirectory's 1961.txt are returned.
	 */
	private ArrayList<File> GetFileList(String inputDir, String inputFileNamePat) {
		File dir = new File(inputDir);
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
		String[] dirList = dir.list();
		ArrayList<File> fileList = new ArrayList<File>();
		for (int di=0;di<dirList.length;di++){
			if (dirList[di]=="." || dirList[di]==".."){ continue; }
			File d = new File(inputDir + "/" + dirList[di]);
			if (d == null) {
				continue;
			}
			if (d.getName().matches(inputFileNamePat)) {
				fileList.add(d);
			}
			// listFiles returns null when d is not a directory, so plain files skip the inner
			// loop.
			if (d.listFiles(fileFilter) == null) {continue;}
			for(File f: d.listFiles(fileFilter)) {
				fileList.add(f);
			}
		}	
		return fileList;
	}
	    
	private void IndexInitializer(String indexDir) throws IOException {
		FSDirectory dir = FSDirectory.open(new File(indexDir));
		// An empty stop-word set keeps common words searchable, matching the analyzer
		// GigawordIndexLookup uses for queries.
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
		IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);

		// Waits up to 60000 ms for the index write lock before failing.
		conf.setWriteLockTimeout(60000);

		log.info("Going to create index ...");
		writer = new IndexWriter(dir, conf);
		log.info("Done creating index ...");
	}

	/**
	 * DOM-based variant: malformed markup or a DOC without an id ends the rest of the file, though
	 * documents already added stay in the writer. Exceptions are logged, not rethrown.
	 */
	public void indexSingleFileStrictParsing(File file) throws IOException  {
		// Read from gzipped file 
		int originalNumDocs = writer.numDocs();
		try {
			// wrap the file contents in a dummy root that declares the entities used in the data.
			EnclosedInputStream eis = new EnclosedInputStream("<?xml version=\"1.0\"?> <!DOCTYPE doc_type [<!ENTITY nbsp \"&#160;\"> <!ENTITY amp \"&#38;\"> <!ENTITY AMP \"&#38;\"> <!ENTITY lambda \"&#923;\">] ><DUMMY_ROOT>",
					new GZIPInputStream(new FileInputStream(file)), "</DUMMY_ROOT>");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false); 

			dbf.setFeature("http://xml.org/sax/features/namespaces", false); 
			dbf.setFeature("http://xml.org/sax/features/validation", false); 

			// DTD and external entity loading are off, so only the entities declared inline in the
			// prolog are resolved.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false); 
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(eis);

			NodeList docList = doc.getElementsByTagName("DOC"); //get the document subtrees.
			for (int ni=0;ni<docList.getLength();ni++) { //iterate over them.
				Node singleDoc = docList.item(ni);
				NamedNodeMap attrs = singleDoc.getAttributes(); 
				assert(attrs != null);
				// A DOC without an id attribute makes getNamedItem return null, and the resulting
				// exception ends the whole file in the catch below.
				String docId = attrs.getNamedItem("id").getNodeValue();
				String year = DocId2Year(docId);
				// Fields missing from a DOC keep the literal string NULL, which is indexed like
				// any other text.
				String headLine = "NULL";
				String dateLine = "NULL";
				String text = "NULL";
				NodeList fields = singleDoc.getChildNodes();
				for (int fi=0;fi<fields.getLength();fi++) {
					if (fields.item(fi).getNodeType() == Node.ELEMENT_NODE) { //only element children.
						Element e = (Element) fields.item(fi);
						
						if (e.getTagName().equals("TEXT")) {
							// Newlines become spaces, runs of spaces shrink to one and the ends
							// are trimmed, so "a\n  b " becomes "a b".
							text = e.getTextContent().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
						}
						if (e.getTagName().equals("HEADLINE")) {
							headLine = e.getTextContent().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
						}
						if (e.getTagName().equals("DATELINE")) {
							dateLine = e.getTextContent().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
						}
					}
				}
				
				// make a new, empty document
				org.apache.lucene.document.Document idxDoc = new org.apache.lucene.document.Document();

				// Add the fields of doc.
				idxDoc.add(new Field(NewswireFields.docId, docId, Field.Store.YES, Field.Index.NO));
				// The id is stored but not indexed, so it can be read from hits but not searched;
				// the other fields are both stored and searchable.
				idxDoc.add(new Field(NewswireFields.year, year, Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(NewswireFields.headLine, headLine, Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(NewswireFields.dateLine, dateLine, Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(NewswireFields.text, text, Field.Store.YES, Field.Index.ANALYZED)); 

				// Write the document to the index
				writer.addDocument(idxDoc);	
			}
			log.info("Total docs: " + docList.getLength());
			// The difference in numDocs counts only the documents added from this file.
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs - originalNumDocs) + " docs added from file " + file.getName());
			log.info("***********************");
		}
		catch (Exception e) {
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Lenient variant used by BuildIndex. jsoup's HTML parser tolerates markup the DOM parser
	 * rejects, and a DOC without an id is counted and skipped instead of ending the file. The
	 * whole decompressed file is held in memory as one string.
	 */
	public void indexSingleFileBestEffortParsing(File file) throws IOException  {
		// Read from gzipped file 
		int originalNumDocs = writer.numDocs();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
			String inpText = "";
			StringBuffer sb = new StringBuffer() ;
			try {
			String line = "";
			int lineNum = 0;
			
			while ((line = br.readLine()) != null) {
				lineNum += 1;	
				// Progress marker, printed every million lines.
				if (lineNum%1000000 == 0) {
					System.out.println(lineNum);
				}
				// Lines are joined with a single space so words on adjacent lines stay separate.
				sb.append(line).append(' ');
			}
			} finally {
				br.close();
			}
			inpText = sb.toString();
			log.info("Done loading file into memory: " + file.getName());
			org.jsoup.nodes.Document doc = Jsoup.parse(inpText);
			// jsoup lower-cases tag names, so this finds DOC elements and the child names below
			// are compared in lower case.
			Elements docs = doc.getElementsByTag("DOC");
			int skippedDocs = 0;
			for (org.jsoup.nodes.Element e: docs) { //iterate over them.
				String docId = e.attr("id");
				if (docId == null || docId.isEmpty()) {
					skippedDocs += 1;
					continue;
				}
				String year = DocId2Year(docId);
				String headLine = "NULL";
				String dateLine = "NULL";
				String text = "NULL";
				// Only direct children are checked; a TEXT element nested deeper is not found and
				// text stays NULL.
				Elements fields = e.children();
				for (org.jsoup.nodes.Element f: fields) {
					if (f.nodeName().equals("text")) {
						text = f.text().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
					}
					if (f.nodeName().equals("headline")) {
						headLine = f.text().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
					}
					if (f.nodeName().equals("dateline")) {
						dateLine = f.text().replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();
					}
				}
				
				// make a new, empty document
				org.apache.lucene.document.Document idxDoc = new org.apache.lucene.document.Document();

				// Add the fields of doc.
				idxDoc.add(new Field(NewswireFields.docId, docId, Field.Store.YES, Field.Index.NO));
				idxDoc.add(new Field(NewswireFields.year, year, Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(NewswireFields.headLine, headLine, Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(NewswireFields.dateLine, dateLine, Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(NewswireFields.text, text, Field.Store.YES, Field.Index.ANALYZED)); 

				// Write the document to the index
				writer.addDocument(idxDoc);	
			}
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs - originalNumDocs) + " docs added from file " + file.getName() + " Skipped: " + skippedDocs);
			log.info("***********************");
		}
		catch (Exception e) {
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the part after the last underscore and keeps its first four characters, so
	 * ABC_ENG_12345678.0001 gives 1234. An id without underscores is used whole, and a part of
	 * four characters or fewer is returned unchanged.
	 */
	private static String DocId2Year(String docId) {
		String[] fields = docId.split("_");
		String retVal = fields[fields.length-1];
		if (retVal.length() > 4) {//e.g., 1998320
			retVal = retVal.substring(0, 4);
		}
		return retVal ;
	}

	/**
	 * optimize merges the index segments. The finally block closes the writer, releasing its lock,
	 * even if optimize throws.
	 */
	public void closeIndex() throws IOException {
		try {
			writer.optimize();
		} finally {
			writer.close();
		}
	}

	public static void main(String[] args) {
		if (args.length != 3 ) {
			log.info("Invalid Arguments!");
			log.info("index_output_dir input_file_directory input_file_regex_pattern");
			log.info("Example usage: 1960s_stop /home/user/timeStamp/yearlyData/ 196[0-9].txt");
			System.exit( -1 );
		}
		// Arguments arrive as output, input, pattern, and are reordered to match BuildIndex's
		// parameters.
		String outputDir = args[0];
		String inputDir = args[1];
		String inputFileNamePat = args[2];
		log.info("Output dir: " + outputDir);
		log.info("input dir: " + inputDir);
		log.info("file pattern: " + inputFileNamePat);

		GigawordIndexer li = new GigawordIndexer();
		li.BuildIndex(inputDir, inputFileNamePat, outputDir);
	}
}
