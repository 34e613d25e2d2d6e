/*
 * Builds a Lucene index of subject-verb-object triples from tab-separated text files. main takes
 * an output directory, an input directory and a file-name regex, then calls BuildIndex. BuildIndex
 * opens the writer, gathers matching files, adds one document per line through indexSingleFile,
 * then optimizes and closes the index. The writer field is set only in IndexInitializer, so
 * indexSingleFile and closeIndex work only after it. Each document holds three analyzed, unstored
 * search fields and the whole line stored but unindexed, which LuceneSVOIndexLookup prints.
 */
package edu.cmu.ml.rtw.nlp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/* Builds lucene index on subject, verb, object. 
 * Args:  output index directory, input file directory and input file name pattern.
 */
public class LuceneSVOIndexer {
	private IndexWriter writer;
	
	/**
	 * These names are shared with the lookup, so renaming one leaves existing indexes unreachable
	 * under the new name.
	 */
	public class SVOFields{
		public static final String subject="sbj";
		public static final String verb="verb";
		public static final String object="obj";
		public static final String svo = "triple";
	}
	
	private static Logger log = Logger.getLogger(LuceneSVOIndexer.class);

	/**
	 * A writer that cannot be opened ends the process, while a failure in one file is logged and
	 * the loop moves on to the next.
	 */
	public void BuildIndex(String inputDir, String inputFileNamePat, String outputDir){
		long startTime = System.currentTimeMillis();	
		// Initialize the index
		try {
			this.IndexInitializer(outputDir);
		} catch (Exception ex){
			log.info("Cannot create index..." + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}

		// Get the list of files to index
		ArrayList<File> fileList = GetFileList(inputDir, inputFileNamePat);
	
	      	log.info("Total files to index: "+ fileList.size());
	
      		// Index the file one by one
      		for( int fi=0; fi < fileList.size(); fi++){
		      	log.info("Going to index file: "+ fileList.get(fi).getName());
		      	try{
		          indexSingleFile(fileList.get(fi));
		      	} catch (Exception e2){
		          log.info("Error indexing "+ fileList.get(fi).getName() + " : "+e2.getMessage());
		      	}
      		}
	
	      	// Close the index and report the time taken
	      	try{
		  	this.closeIndex();
	      	}catch(IOException ioe){
		  	log.info(ioe.getMessage());
		  	ioe.printStackTrace();
	      	}
	
	      	long endTime = System.currentTimeMillis();
	      	log.info("Total indexing time: (msec) "+ (endTime-startTime));
	     }	
	 
	/**
	 * Collects files from inputDir and one level below. Top-level entries are kept when the whole
	 * name matches the regex, since String.matches needs a full match. Matching files inside each
	 * subdirectory entry are also kept. For example, part-00001 and sub/part-00002 are both kept
	 * for pattern part-00[0-9]+.
	 */
	private ArrayList<File> GetFileList(String inputDir, String inputFileNamePat){
		File dir = new File(inputDir);
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);

		String dirList[] = dir.list();
		ArrayList<File> fileList = new ArrayList<File>();
		for( int di=0; di < dirList.length; di++){
			if( dirList[di] != "." && dirList[di] != ".."){
				File d = new File(inputDir+"/"+ dirList[di]);
				if( d != null) {

					if( d.getName().matches(inputFileNamePat)){
						fileList.add(d);
					}

					// Also add the matching files inside a subdirectory
					if( (d.listFiles(fileFilter)) != null){
						for(File f: d.listFiles(fileFilter)){
							fileList.add(f);
						}
					}
				}
			}// end of not . or .. check
		} // end of for loop for file name
		return fileList;
	}

	private void IndexInitializer(String indexDir) throws IOException{
	    FSDirectory dir = FSDirectory.open(new File(indexDir));
	    // An empty stop-word set keeps words like "the" and "of" indexed, so phrase queries that
	    // contain them can still match.
	    StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
	   	IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
	   	// Waits up to 60 seconds for the index write lock before failing.
	   	conf.setWriteLockTimeout(60*1000);

	   	log.info("Going to create index ...");
	    writer = new IndexWriter(dir, conf);
	    log.info("Done creating index ...");
	}

	/**
	 * Adds one document per line, with tab fields 0, 1 and 2 as subject, verb and object. A line
	 * with fewer than three fields throws, which ends this file at that line. Documents already
	 * added from the file stay in the index.
	 */
	public void indexSingleFile(File file) throws IOException{
		//index the data line by line
		int originalNumDocs = writer.numDocs();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = "";
			int lineNum = 0, skipped = 0;
			while( (line=br.readLine()) != null ){
				lineNum++;
				// Logs progress every 500000 lines.
				if( lineNum % 500000 == 0 ) {
					log.info("processed: "+ lineNum+" skipped: "+skipped);
				}

				// Build the document
				Document idxDoc = new Document();

				String[] fields = line.split("\t"); // Fields are TAB separated
				idxDoc.add(new Field(SVOFields.subject, fields[0], Field.Store.NO, Field.Index.ANALYZED)); 
				idxDoc.add(new Field(SVOFields.verb, fields[1], Field.Store.NO, Field.Index.ANALYZED)); 
				idxDoc.add(new Field(SVOFields.object, fields[2], Field.Store.NO, Field.Index.ANALYZED)); 
				// The whole raw line is stored but not indexed; it is what a lookup hit returns.
				idxDoc.add(new Field(SVOFields.svo, line, Field.Store.YES, Field.Index.NO)); 

				writer.addDocument(idxDoc);
			}
			br.close();
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs - originalNumDocs) + " docs added from file "+ file.getName() + " Skipped: "+skipped);
			log.info("***********************");
		} catch (Exception e){
			log.info("Could not add file: "+ file.getName());
			log.info(e.toString());
			log.info(e.getMessage()+" " + e.getMessage());
			e.printStackTrace();
		} finally {
			if( br != null ){
				br.close();
			}
		}
	} 
	 
	/**
	 * Optimize merges segments before closing. close runs in finally, so the writer is released
	 * even if optimize throws.
	 */
	public void closeIndex() throws IOException{
		try {
			writer.optimize();
		} finally {
			writer.close();
		}
	}
	
	public static void main(String args[]){
		// Needs exactly the output directory, input directory and file-name regex.
		if( args.length != 3){
			log.info("Invalid Arguments!");
			log.info("index_output_dir input_file_directory input_file_regex_pattern");
			log.info("Example usage: LuceneSVOIndexer  /nell/data/svo/hazy_ClueWebParsed_svo_v+prep/ part-00[0-9][0-9][0-9]");

			System.exit(-1);
		}

		String outputDir = args[0];
		String inputDir = args[1];
		String inputFileNamePat = args[2];

		log.info("Output dir: "+outputDir);
		log.info("input dir: "+inputDir);
		log.info("file pattern: "+inputFileNamePat);

		LuceneSVOIndexer li = new LuceneSVOIndexer();
		li.BuildIndex(inputDir, inputFileNamePat, outputDir);
	}

}
