package edu.cmu.ml.rtw.time.ngram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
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

/**
 * Builds one Lucene index per year under outputDir/<year>. Each ngram row goes to the writer for
 * its own year, so a year's index holds only that year's rows.
 */
public  class MultiLuceneIndexer{

	/**
	 * Keys are years written by Integer.toString, e.g. "1965". Lookups use the raw year text of
	 * each row, so the two must match character for character.
	 */
	HashMap<String, IndexWriter> writer;

	public class GoogleBookNGramFeilds{

		static final String ngram = "ngram";
		static final String year = "year";  
		// the total number of times this ngram appears in this year
		static final String matchCount = "match_count";
		// the total number of pages on which this ngram appears in this year.
		static final String pageCount = "pageCount";
		//the total number of volumes (books) on which this ngram appears in this year.
		static final String volumeCount = "volumeCount";
	}

	private static Logger log = Logger.getLogger(MultiLuceneIndexer.class);

	// builds one index per year from all matching files in the input folder
	public void BuildIndex(String inputDir, String inputFileNamePat, String outputDir, int startYear, int endYear) {
		long startTime = System.currentTimeMillis();
		try {
			// Every row is routed through the writer map, so all writers must exist before any
			// file is read. If any one cannot be opened, the process exits with -1.
			IndexInitializer(outputDir, startYear, endYear);
		} catch (Exception ex) {
			log.info("Cannot create index..." + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}

		//try to index all the text files in one folder
		File dir = new File(inputDir);
		// RegexFileFilter matches the whole file name against the pattern. For example,
		// "196[0-9].txt" matches "1965.txt"; the unescaped "." matches any character.
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
		// inputDir must be an existing directory. Otherwise listFiles returns null and the next
		// line throws.
		File[] files = dir.listFiles(fileFilter);
		log.info("Total files to index: " + files.length);
		for (int fi = 0; fi < files.length; fi++){
			log.info("Going to index file: " + files[fi].getName());
			try {
				// check if it is a zip file
				if(files[fi].getName().endsWith("zip"))
					indexSingleBooksNGramZipFile(files[fi], startYear, endYear);
				else
					indexSingleBooksNGramFile(files[fi]);
			} catch (Exception e) {
				log.info("Error indexing " + files[fi].getName() + " : " + e.getMessage());
			}
		}//end indexing all files in a folder
		//close the index
		try {
			// Runs even when some files failed, so rows already added are still written out.
			closeIndex();
		} catch (IOException ioe) {
			log.info(ioe.getMessage());
			ioe.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		log.info("Total indexing time: (msec) " + (endTime - startTime));
	}//end method BuildIndex

	/**
	 * Opens one writer per year, both ends included. For example, 1960..1969 gives 10 writers in
	 * base/1960 .. base/1969. If startYear > endYear, the map stays empty.
	 */
	private void IndexInitializer(String indexDirBase, int startYear, int endYear) throws IOException{
		writer = new HashMap<String, IndexWriter>();
		for(int yi = startYear; yi <= endYear; yi++){
			String indexDir = indexDirBase + "/" + yi;
			log.info("Going to create index directory: " + indexDir );
			FSDirectory dir = FSDirectory.open(new File(indexDir));
			// An empty stop-word set keeps words that StandardAnalyzer would otherwise drop, so
			// every ngram word stays searchable.
			StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
			IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
			conf.setWriteLockTimeout(1*60*1000);// one minute 
			IndexWriter w = new IndexWriter(dir, conf);
			writer.put(Integer.toString(yi), w);
			log.info("Done creating index directory: " + indexDir );
		}
	}//end indexInitializer

	/**
	 * Exceptions are caught and logged here, not thrown. A failing row stops the rest of this
	 * file, but rows added before it remain in the index.
	 */
	public void indexSingleBooksNGramFile(File file) throws IOException{
		int totalDocsAdded = 0;
		BufferedReader br = null;
		try {
			br=new BufferedReader(new FileReader(file));
			String line;
			int processedLines = 0;

			while((line = br.readLine()) != null){   
				processedLines++;
				if(processedLines%1000== 0)
					log.info("Total lines processed: " + processedLines);

				Document doc = BuildDoc(line);
				if(doc == null)
					continue;// bad line
				
				// get the year
				String yearStr = doc.get(GoogleBookNGramFeilds.year);
				// A row whose year has no writer lies outside startYear..endYear and is skipped, as
				// BuildDoc2 skips it in zip files.
				IndexWriter w = writer.get(yearStr);
				if(w == null)
					continue;// year out of range
				w.addDocument(doc);
				totalDocsAdded++;
			}
			
			log.info("***********************");
			log.info("Total " + totalDocsAdded + " docs added from file " + file.getName());
			log.info("***********************");
		} catch (Exception e) {
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " + e.getMessage());
			e.printStackTrace();
		} finally {
			if(br != null)
				br.close();
		}
	}// end indexSingleBooksNGramFile method
	
	/**
	 * Reads every entry in the archive as text lines. Unlike plain files, any exception here exits
	 * the whole process with status 1.
	 */
	public void indexSingleBooksNGramZipFile(File file, int startYear, int endYear) throws IOException{

		try{
			ZipFile zf = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			int totalDocsAdded = 0;
			
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				BufferedReader br=new BufferedReader(new InputStreamReader(zf.getInputStream(entry)));
				String line;
				int processedLines = 0;

				while((line = br.readLine()) != null){   
					processedLines++;
					// The counter resets for each entry, so progress is reported every million
					// lines within an entry.
					if(processedLines%1000000 == 0)
						log.info("Total lines processed: " + processedLines);

					Document doc = BuildDoc2(line, startYear, endYear);
					if(doc == null)
						continue;// bad line or year out of range
					
					// get the year
					String yearStr = doc.get(GoogleBookNGramFeilds.year);
					IndexWriter w = writer.get(yearStr);
					w.addDocument(doc);
					totalDocsAdded++;
				}

				br.close();
			}
			zf.close();
			log.info("***********************");
			log.info("Total " + totalDocsAdded + " docs added from file " + file.getName());
			log.info("***********************");
		} catch (Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Same row format as BuildDoc, plus an inclusive year filter. With 1960..1969, rows for 1959
	 * and 1970 return null. A non-numeric year throws NumberFormatException.
	 */
	private Document BuildDoc2(String line, int startYear, int endYear) {
		
		// <ngram> <year> <match_count> <page_count> <volume_count>
		String[] fields = line.split("\t");
		// An empty line splits to one field. split drops trailing empty fields, so a row ending in
		// a tab has 4 fields and is rejected.
		if(fields.length != 5)// not a valid row - empty line
			return null;

		// check year range
		int year = Integer.parseInt(fields[1]);
		if(!(year >= startYear && year <= endYear))
			return null;

		Document doc = new Document();
		
		// ngram
		doc.add(new Field(GoogleBookNGramFeilds.ngram, fields[0], Field.Store.YES, Field.Index.ANALYZED));

		// year
		doc.add(new Field(GoogleBookNGramFeilds.year, fields[1], Field.Store.YES, Field.Index.NO));

		// match count
		doc.add(new Field(GoogleBookNGramFeilds.matchCount, fields[2], Field.Store.YES, Field.Index.NO));
		
		// page count
		doc.add(new Field(GoogleBookNGramFeilds.pageCount, fields[3], Field.Store.YES, Field.Index.NO));

		// volume count
		doc.add(new Field(GoogleBookNGramFeilds.volumeCount, fields[4], Field.Store.YES, Field.Index.NO));

		return doc;
	}
	
	/**
	 * No year parse or range check here, so any 5-field row is accepted.
	 */
	private Document BuildDoc(String line) {
		
		// <ngram> <year> <match_count> <page_count> <volume_count>
		String[] fields = line.split("\t");
		if(fields.length != 5)// not a valid row - empty line
			return null;

		Document doc = new Document();
		
		// ngram
		doc.add(new Field(GoogleBookNGramFeilds.ngram, fields[0], Field.Store.YES, Field.Index.ANALYZED));

		// year
		doc.add(new Field(GoogleBookNGramFeilds.year, fields[1], Field.Store.YES, Field.Index.NO));

		// match count
		doc.add(new Field(GoogleBookNGramFeilds.matchCount, fields[2], Field.Store.YES, Field.Index.NO));
		
		// page count
		doc.add(new Field(GoogleBookNGramFeilds.pageCount, fields[3], Field.Store.YES, Field.Index.NO));

		// volume count
		doc.add(new Field(GoogleBookNGramFeilds.volumeCount, fields[4], Field.Store.YES, Field.Index.NO));

		return doc;
	}

	/**
	 * optimize merges segments before each close. If one writer throws, it is still closed, but the
	 * writers after it are left open.
	 */
	public void closeIndex() throws IOException {
		for(String year:writer.keySet()){
			IndexWriter w = writer.get(year);
			try {
				w.optimize();
			} finally {
				w.close();
			}
		}
	}


	/**
	 * Argument order differs from BuildIndex: the output directory comes first.
	 */
	public static void main(String[] args) {
		if(args.length != 5){
			log.info("Invalid Arguments!");
			log.info("index_output_dir input_file_directory input_file_regex_pattern start_year end_year");
			log.info("Example usage: 1960s_stop /home/jdoe/timeStamp/yearlyData/ 196[0-9].txt");
			System.exit(-1);
		}

		String outputDir = args[0];
		String inputDir = args[1];
		String inputFileNamePat = args[2];
		int startYear = Integer.parseInt(args[3]);
		int endYear = Integer.parseInt(args[4]);

		log.info("Output dir: " + outputDir);
		log.info("input dir: " + inputDir);
		log.info("file pattern: " + inputFileNamePat);

		MultiLuceneIndexer li = new MultiLuceneIndexer();
		li.BuildIndex(inputDir, inputFileNamePat, outputDir, startYear, endYear);
	}//end main method

}//end class
