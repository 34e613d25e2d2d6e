/*
 * Builds one Lucene index of subject-verb-object triples from tab-separated text files. BuildIndex
 * opens the shared writer through IndexInitializer, collects input files with GetFileList, passes
 * each to indexSingleFile and ends with closeIndex, which optimizes and closes the writer. Each
 * input line becomes a document whose np1, verb and np2 fields are searchable text cleaned by
 * GetText, and whose score is stored but not searchable. indexSingleFile and closeIndex use the
 * writer field, so IndexInitializer must run first.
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

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SVOTripleIndexer {

	private IndexWriter writer;

	/**
	 * Field names that SVOIndexLookup also uses when it queries and reads documents.
	 */
	public class SVOTriple{

		static final String docId = "doc_id";
		static final String np1 = "np1";
		static final String verb = "verb";
		static final String np2 = "np2";
		static final String score = "score";
	}

	private static Logger log = Logger.getLogger(SVOTripleIndexer.class);

	// builds the index from all matching files
	public void BuildIndex(String inputDir, String inputFileNamePat, String outputDir) {
		long startTime = System.currentTimeMillis();
		try {
			// Indexing needs the writer, so failing to open it ends the process with status -1.
			IndexInitializer(outputDir);
		} catch (Exception ex) {
			log.info("Cannot create index..." + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}

		//try to index all the text files in the input dir + the sub-dirs matched
		ArrayList<File> fileList = GetFileList(inputDir, inputFileNamePat);
		log.info("Total files to index: " + fileList.size());
		for (int fi = 0; fi < fileList.size(); fi++) {
			log.info("Going to index file: " + fileList.get(fi).getName());
			try {
				// A failing file is logged and the remaining files are still indexed.
				indexSingleFile(fileList.get(fi));
			} catch (Exception e) {
				log.info("Error indexing " + fileList.get(fi).getName() + " : " + e.getMessage());
			}
		}//end indexing all files in a folder
		//close the index
		try {
			closeIndex();
		} catch (IOException ioe) {
			log.info(ioe.getMessage());
			ioe.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		log.info("Total indexing time: (msec) " + (endTime - startTime));
	}//end method BuildIndex

	private ArrayList<File> GetFileList(String inputDir, String inputFileNamePat){
		File dir = new File(inputDir);
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
		// Only names are returned; each entry is tested itself and, if it is a directory, its
		// direct children are tested too.
		String[] dirList = dir.list();
		ArrayList<File> fileList =new ArrayList<File>();

		for(int di = 0; di < dirList.length; di++){
			if(dirList[di] == "." || dirList[di] == "..")
				continue;
			File d = new File(inputDir+"/"+dirList[di]);
			if(d!=null){
				// With pattern "part-.*", both input/part-1 and input/sub/part-2 are added; deeper
				// levels are not searched.
				if(d.getName().matches(inputFileNamePat))
					fileList.add(d);
				// listFiles returns null for a plain file, which this check skips.
				if(d.listFiles(fileFilter) != null){
					for(File f:d.listFiles(fileFilter))
						fileList.add(f);
				}
			}
		}
		return fileList;
	}
	
	private void IndexInitializer(String indexDir) throws IOException{
		FSDirectory dir = FSDirectory.open(new File(indexDir));
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
		IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
		// A writer waits up to 60000 ms for the index write lock.
		conf.setWriteLockTimeout(1*60*1000);// one minute 
		log.info("Going to create index ...");
		writer = new IndexWriter(dir, conf);
		log.info("Done creating index ...");
	}


	public void indexSingleFile(File file) throws IOException{

		// Taking the count before and after lets the log report how many documents this file
		// added.
		int originalNumDocs = writer.numDocs();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = "";
			int lineNum = 0;
			String inpText = "";
			
			while((line = br.readLine()) != null){
				lineNum++;
				if(lineNum%1000000 == 0)
					System.out.println(lineNum);
				
				// A line needs at least four tab fields; a shorter one throws, which stops this
				// file at that line while the documents already added stay in the index.
				String[] fields = line.split("\t");
				Document idxDoc = new Document();
				idxDoc.add(new Field(SVOTriple.np1, GetText(fields[0]), Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(SVOTriple.verb, GetText(fields[1]), Field.Store.YES, Field.Index.ANALYZED));
				idxDoc.add(new Field(SVOTriple.np2, GetText(fields[2]), Field.Store.YES, Field.Index.ANALYZED));
				// Stored only: readable from hits but not searchable.
				idxDoc.add(new Field(SVOTriple.score, fields[3], Field.Store.YES, Field.Index.NO));
				writer.addDocument(idxDoc);
			}
			
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs-originalNumDocs) + " docs added from file " + file.getName());
			log.info("***********************");
		} catch (Exception e){
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " + e.getMessage());
			e.printStackTrace();			
		} finally {
			if (br != null)
				br.close();
		}
	}// end indexSingleFile

	public void closeIndex() throws IOException {
		try {
			// The finally releases the writer even if merging segments fails.
			writer.optimize();
		} finally {
			writer.close();
		}
	}

	// strip the "/tag" suffix from each token
	private static String GetText(String sent){
		// "the/DT man/NN" becomes "the man"; "a/b/c" keeps "a".
		String[] toks = sent.split("\\s+");
		String op = "";
		for(String t:toks){
			String[] parts = t.split("/");
			// A token made only of slashes splits into no parts and is dropped.
			if(parts.length>0)
				op+= " " + parts[0];
		}
		return op.trim();
	}

	public static void main(String[] args) {
		// Exactly three arguments are needed: output index directory, input directory and
		// file-name regex.
		if(args.length != 3){
			log.info("Invalid Arguments!");
			log.info("index_output_dir input_file_directory input_file_regex_pattern");
			log.info("Example usage: 1960s_stop /home/jdoe/timeStamp/yearlyData/ 196[0-9].txt");
			System.exit(-1);
		}

		String outputDir = args[0];
		String inputDir = args[1];
		String inputFileNamePat = args[2];

		log.info("Output dir: " + outputDir);
		log.info("input dir: " + inputDir);
		log.info("file pattern: " + inputFileNamePat);

		SVOTripleIndexer li = new SVOTripleIndexer();
		li.BuildIndex(inputDir, inputFileNamePat, outputDir);
	}//end main method

}//end class
