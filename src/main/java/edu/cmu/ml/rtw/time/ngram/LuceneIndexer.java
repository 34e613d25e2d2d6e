/*
 * Builds a Lucene index of tab-separated n-gram count lines, one document per line, from the files
 * in a directory whose names match a regular expression. BuildIndex opens the shared IndexWriter,
 * sends zip files through a path that keeps only an inclusive year range and other files through
 * one with no year filter, then optimizes and closes the writer. A line is kept only with exactly
 * five fields: n-gram, year, match count, page count and volume count. Only the n-gram is analyzed
 * for search; the other fields are stored. IndexInitializer must open the writer before either
 * indexing method is called.
 */
package edu.cmu.ml.rtw.time.ngram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndexer {
	/**
	 * Shared by all indexing methods; null until IndexInitializer runs and closed by closeIndex.
	 */
	IndexWriter writer;
	/**
	 * Holds the field names for every document; the string values, not the constant names, are
	 * what the index stores.
	 */
	public class GoogleBookNGramFeilds
	{
		public static final String ngram = "ngram";
		public static final String year = "year";
		public static final String matchCount = "match_count";
		public static final String pageCount = "pageCount";
		public static final String volumeCount = "volumeCount";
	}
	private static Logger log = Logger.getLogger(LuceneIndexer.class);
	
	/**
	 * A failure to open the index exits the process with -1, while an error returned from one file
	 * is logged and the loop goes on to the next.
	 */
	public void BuildIndex(String inputDir, String inputFileNamePat, String outputDir, int startYear, int endYear)
	{
		long startTime = System.currentTimeMillis();
		
		try {
			IndexInitializer(outputDir, startYear, endYear);
		} catch (Exception ex) {
			log.info("Cannot create index..." + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}

		File dir = new File(inputDir);
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
		// The pattern is matched against file names only; files are indexed in the order listFiles
		// returns them.
		File[] files = dir.listFiles(fileFilter);

		log.info("Total files to index: " + files.length);

		for (int fi = 0; fi < files.length; fi++) {

			log.info("Going to index file: " +  files[fi].getName());

			try {
				// Only names ending in zip get the year filter; plain files keep every well-formed
				// line whatever its year.
				if (files[fi].getName().endsWith("zip"))
					indexSingleBooksNGramZipFile(files[fi], startYear, endYear);
				else
					indexSingleBooksNGramFile(files[fi]);
			} catch (Exception e) {

				log.info("Error indexing " + files[fi].getName() + " : "
						+ e.getMessage());

			}
		}

		try {
			closeIndex();
		} catch (IOException ioe) {
			log.info(ioe.getMessage());
			ioe.printStackTrace();
		}
		
		
		long endTime = System.currentTimeMillis();
		log.info("Total indexing time: (msec) " + (endTime -startTime));
	}
	
	
	
	
	/*
	 * This is where we allocate and initialize an index
	 */
	private void IndexInitializer(String indexDir, int startYear, int endYear) throws IOException {
		FSDirectory dir = FSDirectory.open(new File(indexDir));
		// An empty stop-word set keeps every token of the n-gram text, so common words stay
		// searchable.
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT,new HashSet<String>());
		IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
		// Waits up to 60000 ms for the index write lock before failing.
		conf.setWriteLockTimeout(60000);
		log.info("Going to create index ...");
		writer = new IndexWriter(dir, conf);
		log.info("Done creating index ...");
	}
	
	public void indexSingleBooksNGramFile(File file ) throws IOException {
		// The document counts before and after give the number this file added, for the log.
		int originalNumDocs = writer.numDocs();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			int processedLines = 0;
			while ((line = br.readLine()) != null){
				processedLines++;
				if(processedLines %  1000000 == 0)
					log.info("Total lines processed: " + processedLines);
				Document doc = BuildDoc(line);
				// Lines without exactly five tab-separated fields give null and are skipped.
				if (doc == null)
					continue;
				writer.addDocument(doc);
			} 
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs - originalNumDocs ) + " docs added from file " + file.getName());
			log.info("***********************");
	
			
		} catch (Exception e) {
			// An error mid-file is logged and ends this file; documents already added stay in the
			// writer.
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " +  e.getMessage());
			e.printStackTrace();
		} finally {
			if (br != null)
				br.close();
		}
	}	
	public void indexSingleBooksNGramZipFile(File file , int startYear, int endYear) throws IOException {
		// originalNumDocs is taken once per zip, so the count logged after each entry is
		// cumulative since the start of the zip. Any error prints a trace and exits the process
		// with 1.
		int originalNumDocs = writer.numDocs();	
		try
        {
			ZipFile zf = new ZipFile(file);
            Enumeration<?> entries =  zf.entries();
            while (entries.hasMoreElements()){
            	ZipEntry   entry = (ZipEntry) entries.nextElement();
				
            	
            	BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)));
            	
            	
            	String line;
    			int processedLines = 0;
    			while ((line = br.readLine()) != null){
    				processedLines++;
    				if(processedLines %  1000000 == 0)
    					log.info("Total lines processed: " + processedLines);
    				Document doc = BuildDoc2(line, startYear , endYear);
    				if (doc == null)
    					continue;
    				writer.addDocument(doc);
    			} 
    			int newNumDocs = writer.numDocs();
    			log.info("***********************");
    			log.info("Total " + (newNumDocs - originalNumDocs ) + " docs added from file " + file.getName());
    			log.info("***********************");
    			br.close();	  
            }
            
            zf.close();
    	}
    	catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
    }


	private Document BuildDoc2(String line, int startYear, int endYear) {
		String[] fields = line.split("\t");
		if (fields.length != 5)
			return null;
		
		// A non-numeric year throws NumberFormatException, which ends the run through the zip
		// method's exit.
		int year = Integer.parseInt(fields[1]);
		// The range is inclusive: with 1960 and 1969, lines from both end years are kept.
		if (year < startYear || year > endYear)
			return null;
		
		Document doc = new Document();
		doc.add(new Field(GoogleBookNGramFeilds.ngram, fields[0], Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field(GoogleBookNGramFeilds.year, fields[1], Field.Store.YES, Field.Index.NO));
		doc.add(new Field(GoogleBookNGramFeilds.matchCount, fields[2], Field.Store.YES, Field.Index.NO));
		doc.add(new Field(GoogleBookNGramFeilds.pageCount, fields[3], Field.Store.YES, Field.Index.NO));
        doc.add(new Field(GoogleBookNGramFeilds.volumeCount, fields[4], Field.Store.YES, Field.Index.NO));		
		return doc;
        
	}




	private Document BuildDoc(String line) {
		String[] fields = line.split("\t");
		if (fields.length != 5)
			return null;
		Document doc = new Document();

		doc.add(new Field(GoogleBookNGramFeilds.ngram, fields[0], Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field(GoogleBookNGramFeilds.year, fields[1], Field.Store.YES, Field.Index.NO));
		doc.add(new Field(GoogleBookNGramFeilds.matchCount, fields[2], Field.Store.YES, Field.Index.NO));
		doc.add(new Field(GoogleBookNGramFeilds.pageCount, fields[3], Field.Store.YES, Field.Index.NO));
        doc.add(new Field(GoogleBookNGramFeilds.volumeCount, fields[4], Field.Store.YES, Field.Index.NO));
		
		return doc;
        
	}

    public void closeIndex() throws IOException {
		try {
			// optimize merges segments first; the finally still closes the writer and frees its
			// lock if optimize throws.
			writer.optimize();
		} finally {
			writer.close();
		}
	}

	public static void main(String[] args)
	{
		// Expects exactly five arguments, in the order output index dir, input dir, file-name
		// regex, start year, end year; a non-numeric year throws before indexing starts.
		if (args.length != 5)
		{
			log.info("Invalid Arguments!");
			log.info("index_output_dir input_file_directory input_file_regex_pattern start_year end_year");
			log.info("Example usage: 1960s_stop /home/jdoe/timeStamp/yearlyData/ 196[0-9].txt");
			System.exit(-1);
		}
		String outputDir = args[0];
		String inputDir  = args[1];
		String inputFileNamePat = args[2];
		
		int startYear = Integer.parseInt(args[3]);
		int endYear = Integer.parseInt(args[4]);
		
		
		log.info("Output dir: " + outputDir);
		log.info("input dir: " + inputDir);
		log.info("file pattern: " + inputFileNamePat);
		LuceneIndexer li = new LuceneIndexer();
		li.BuildIndex(inputDir, inputFileNamePat, outputDir, startYear, endYear);
	}
}
