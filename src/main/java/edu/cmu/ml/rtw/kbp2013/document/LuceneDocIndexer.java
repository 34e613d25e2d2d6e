package edu.cmu.ml.rtw.kbp2013.document;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.stanford.nlp.pipeline.Annotation;

import gnu.trove.TByteArrayList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
 * - Indexes documents using lucene
 * - Supports:	indexing parsed, compressed documents (parsed using stanford corenlp)
 * 				indexing raw documents from KBP
 */
public class LuceneDocIndexer {

	/**
	 * Opened by IndexInitializer, which BuildIndex calls first. The indexSingle* methods need it
	 * open, and closeIndex closes it.
	 */
	private IndexWriter writer;
	
	/**
	 * Lucene document fields
	 */
	public class DocFields{
		/**
		 * These names are what stored indices hold. Lookups use the same strings, so renaming them
		 * breaks reading existing indices. The constant text maps to "tokens".
		 */
		public static final String docId = "doc_id";
		public static final String source = "source";
		public static final String text = "tokens";
		public static final String annotated_text = "annotated_text";
	}

	private static Logger log = Logger.getLogger(LuceneDocIndexer.class);
	
	public LuceneDocIndexer(){ }

	/**
	 * Build index from the input files
	 * Important: Each line of a parsed input file has docId and parsed output separated by a mode dependent delimiter. Format is compressed.
	 * @param mode: raw_kbp, stanford_parsed or sem_parsed
	 * @param inputDir: absolute path to input directory
	 * @param inputFileNamePat: file name pattern to index. Use recursive to index all files
	 * @param indexTokens
	 * @param outputDir: output directory
	 */
	public void BuildIndex(String mode, String inputDir, String inputFileNamePat, boolean indexTokens, String outputDir){
		long startTime = System.currentTimeMillis();
		try{
			// If the index cannot be opened, the process exits with -1 before any file is read.
			IndexInitializer(outputDir);
		}catch(Exception ex){
			log.info("Cannot create index..." + ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}
		ArrayList<File> fileList = new ArrayList<File>();
		
		// The literal "recursive" walks all subdirectories and matches every file. Any other value
		// is a regex applied to file names in inputDir only.
		if(inputFileNamePat.equals("recursive")){
			GetFileListRecursive(inputDir, fileList);
		}else{
			fileList = GetFileList(inputDir, inputFileNamePat);
		}
		
		log.info("Total files to index: " + fileList.size());
		
		// Errors are caught per file, so one bad file does not stop the run.
		for(int fi=0; fi<fileList.size(); fi++){
			log.info("Going to index file: " + fileList.get(fi).getAbsolutePath());
			try{
				if(mode.equals("raw_kbp"))
					indexSingleRawKBPFile(fileList.get(fi));
				else if(mode.equals("stanford_parsed") )
					indexSingleFile(fileList.get(fi), "\t", indexTokens);
				else if(mode.equals("sem_parsed"))
					indexSingleFile(fileList.get(fi), "   ", indexTokens);
				else
					MessagePrinter.PrintAndDie("Invalid mode: " + mode);
				
			}catch(Exception e){
				log.info("Error indexing " + fileList.get(fi).getName() + " : " + e.getMessage());
				e.printStackTrace();
			}
		}
		try {
			closeIndex();
		} catch (IOException ioe) {
			log.info(ioe.getMessage());
			ioe.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		log.info("Total indexing time: (msec) " + (endTime-startTime));
	}
	
	/**
	 * Get all files matching inputFileNamePat from a directory
	 * @param inputDir : absolute path to the input directory
	 * @param inputFileNamePat: file pattern e.g ^*.txt
	 * @return List of files in the directory (not directories themselves)
	 */
	private static ArrayList<File> GetFileList(String inputDir, String inputFileNamePat){
		File dir = new File(inputDir);
		FileFilter fileFilter = new RegexFileFilter(inputFileNamePat);
		// inputDir must be an existing, readable directory, because listFiles returns null
		// otherwise and .length then throws.
		File[] dirList = dir.listFiles(fileFilter);
		ArrayList<File> fileList = new ArrayList<File>();
		
		for (int di = 0; di < dirList.length; di++) {
			// The regex can also match directory names, so only plain files are kept.
			if(dirList[di].isFile())
				fileList.add(dirList[di]);
		}
		log.info("Total " + fileList.size() +" from dir " + inputDir + " with pattern " + inputFileNamePat);
		return fileList;
	}

	/**
	 * Get all files from directory and its children
	 * @param dir
	 * @param files
	 */
	private void GetFileListRecursive(String dir, ArrayList<File> files){
		File d = new File(dir);
		for(File f: d.listFiles()){
			if(!f.getName().equals(".") && !f.getName().equals(".."))
				if(f.isDirectory()) GetFileListRecursive(f.getAbsolutePath(), files);
				else files.add(f.getAbsoluteFile());
		}
	}

	/**
	 * Initialize index directory
	 * @param indexDir : absolute path to the indexing directory
	 * @throws IOException
	 */
	private void IndexInitializer(String indexDir) throws IOException {
		FSDirectory dir = FSDirectory.open(new File(indexDir));
		// With an empty stop-word set, common words are indexed too, so phrases containing them
		// can still match.
		StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>()); //no stop words
		IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_CURRENT, analyzer);
		// Waits up to 60 s for a write lock held by another writer before failing.
		conf.setWriteLockTimeout(60000L);
		
		log.info("Going to create index ...");
		// By default IndexWriterConfig opens in CREATE_OR_APPEND mode, so an existing index in
		// outputDir gets new documents added to it.
		writer = new IndexWriter(dir, conf);
		log.info("Done creating index ...");

	}

	
	/**
	 * Read raw KBP file (or zipped) and add documents to the index
	 * @param file
	 * @throws IOException
	 */
	public void indexSingleRawKBPFile(File file) throws IOException{
		// Taken before indexing so the log can report how many documents this file added.
		int originalNumDocs = writer.numDocs();
		int skipped = 0;
		
		try{
			byte[] fileData = null;
			// Any path ending in "gz" is read as gzip. Other files are read whole into memory.
			if(file.getAbsolutePath().endsWith("gz")){
				fileData = loadGZipFileBytes(file.getAbsolutePath());
			}else{
				fileData = new byte[(int) file.length()];
				DataInputStream dis = new DataInputStream(new FileInputStream(file));
				dis.readFully(fileData);
				dis.close();
			}
			
			int totalBytes = fileData.length;
			
			//Read data
			int bi=0;
			String docId = "UnknownDocId";
			
			// bi is the scan cursor. Each pass either adds one document and jumps past its closing
			// tag, or advances one byte when no id is found. The loop ends when no further opening
			// or closing tag exists.
			while(bi < totalBytes){

				// Matching is case-insensitive. The bare <DOC> form is tried first, and its id is
				// taken from a <DOCID> child element.
				int docTagStartIndex = getFirstMatchIndex(fileData, bi, totalBytes-1, "<DOC>", true);
				int docTagClosureEndIndex=-1;
				byte[] docBytes = null;
				
				if (docTagStartIndex != -1){
					int docTagClosureStart = getFirstMatchIndex(fileData, docTagStartIndex+5, totalBytes-1, "</DOC>", true);
					
					if (docTagClosureStart == -1) {
						break;
					}
					
					docId = getDocumentId(fileData, docTagStartIndex+5, (docTagClosureStart-1));
					if (docId.equals("UnkownDocId")) {
						skipped += 1;
						bi += 1;
						continue;
					}
	
					// "</DOC>" is 6 bytes long, so its last byte is at start+5. With "<DOC>" at
					// 100 and "</DOC>" at 200, the span is 100..205 and docBytes holds 106 bytes,
					// both tags included.
					docTagClosureEndIndex = docTagClosureStart + 5;
					
					docBytes = new byte[docTagClosureEndIndex - docTagStartIndex + 1];
					for (int idx=docTagStartIndex; (idx<totalBytes && idx<=docTagClosureEndIndex); idx++){
						docBytes[idx-docTagStartIndex]= fileData[idx];
					}
					
				}else {
					// Guess <DOC id=..> or <DOC    id=..>
					int startOffset=5;
					// No bare <DOC> remains after bi, so the attribute forms with one space or
					// four spaces before id= are tried instead.
					docTagStartIndex = getFirstMatchIndex(fileData, bi, totalBytes-1, "<DOC id=", true);
					if (docTagStartIndex == -1){
						startOffset=8;
						docTagStartIndex = getFirstMatchIndex(fileData, bi, totalBytes-1, "<DOC    id=", true);
					}
					
					if (docTagStartIndex == -1){
						break;
					}
					
					int docTagClosureStart = getFirstMatchIndex(fileData, docTagStartIndex+startOffset, totalBytes-1, "</DOC>", true);
					if (docTagClosureStart == -1) {
						break;
					}
					
					// startOffset+3 skips past "id=" to the value. For "<DOC id=" that is 5+3 = 8
					// bytes, and for "<DOC    id=" it is 8+3 = 11 bytes, which is the length of
					// each tag prefix.
					docId = getDocumentIdFromAttribute(fileData, docTagStartIndex + startOffset + 3, docTagClosureStart - 1);
					if (docId.equals("UnkownDocId")) {
						skipped += 1;
						bi += 1;
						continue;
					}
	
					docTagClosureEndIndex = docTagClosureStart + 5;
					
					docBytes = new byte[docTagClosureEndIndex - docTagStartIndex + 1];
					for (int idx=docTagStartIndex; (idx<totalBytes && idx<=docTagClosureEndIndex); idx++){
						docBytes[idx-docTagStartIndex]= fileData[idx];
					}
					
				}
				
				log.info(file.getAbsoluteFile() + "\t" + docTagStartIndex + "\t" + docTagClosureEndIndex + "\t" + docId);
				
				if(docTagStartIndex == -1){
					break;
				}else{
					if(docTagClosureEndIndex==-1){
						bi += 1; // just skip
					}else{
						//add doc to index 
						Document idxDoc = new Document();
						// The id is stored untokenized so it can be looked up as one exact term.
						// Source is stored but not searchable. annotated_text holds the gzipped
						// <DOC>..</DOC> bytes as a stored binary field.
						idxDoc.add(new Field(DocFields.docId, docId.trim(), Field.Store.YES, Field.Index.NOT_ANALYZED));
						idxDoc.add(new Field(DocFields.source, file.getAbsolutePath(), Field.Store.YES, Field.Index.NO));
						idxDoc.add(new Field(DocFields.annotated_text, compressToBytes(docBytes)));
						writer.addDocument(idxDoc);
						// The next search resumes right after the closing tag, so each document is
						// indexed once.
						bi = docTagClosureEndIndex+1;
					}	
			
				}
			}
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs - originalNumDocs)+ " docs added from file " + file.getName() + " Skipped: " + skipped);
			log.info("***********************");
		}catch(Exception e){
			e.printStackTrace();
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " + e.getMessage());
		}
	}
	
	/**
	 * Get documentId for the document. On failure, returns "UnkownDocId"
	 * @param fileData byte buffer of file (actually only a section)
	 * @param startIdx start index for extraction
	 * @param endIdx end index for extraction
	 * @return documentId
	 */
	private static String getDocumentId(byte[] fileData, int startIdx, int endIdx){
		String docId = "UnkownDocId"; 
		
		try{
			
			int docIdTagStart = getFirstMatchIndex(fileData, startIdx, endIdx, "<DOCID>", true);
 
			if (docIdTagStart != -1){
				int docIdClosureTagStart = getFirstMatchIndex(fileData, startIdx, endIdx, "</DOCID>", true);
				if (docIdClosureTagStart != -1 && (docIdClosureTagStart-docIdTagStart)>=1){
					// "<DOCID>" is 7 bytes long, so the value starts at docIdTagStart+7. With the
					// tag at 10 and "</DOCID>" at 25, bytes 17..24 are copied (8 bytes).
					byte[] docIdBytes = new byte[(docIdClosureTagStart-(docIdTagStart+7))];
					for (int idx=(docIdTagStart+7); idx<fileData.length && idx<docIdClosureTagStart; idx++){
						docIdBytes[idx-(docIdTagStart+7)] = fileData[idx];
					}
					docId= new String(docIdBytes, "UTF-8");
				}
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return docId.trim();
	}

	/**
	 * Get document Id from attribute
	 * @param fileData byte buffer of file (actually only a section)
	 * @param startIdx start index for extraction
	 * @param endIdx end index for extraction
	 * @return documentId
	 */
	private static String getDocumentIdFromAttribute(byte[] fileData, int startIdx, int endIdx){
		String docId = "UnkownDocId"; 
		
		try{

			//<DOC id=...>, the value may be in quotes
			TByteArrayList docIdBytes = new TByteArrayList();
			boolean quoteMarksSeen = false;
			
			int idx=startIdx;
			// The value ends at the first space, tab or newline, at a quote that follows an
			// opening quote, or at endIdx (exclusive). Quote bytes are never copied, so "ABC"
			// yields ABC.
			while(idx<endIdx){
				if(quoteMarksSeen && fileData[idx] == 34)
					break;
				if(fileData[idx] == 32 || fileData[idx] == 9 || fileData[idx] == 10) //space, tab or newline
					break;
				else if(fileData[idx] == 34){ //"
					quoteMarksSeen = true;
				}else{
					docIdBytes.add(fileData[idx]);
				}
				idx++;
			}
			docId= new String(docIdBytes.toNativeArray(), "UTF-8");
			docId = docId.trim();
			if(docId.length() == 0)
				docId = "UnkownDocId";
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return docId.trim();
	}

	/**
	 * Get very first index of the pattern occurrence in data
	 * Assumes all strings are in UTF-8
	 * @param data
	 * @param startIdx
	 * @param endIdx
	 * @param pattern
	 * @param ignoreCase
	 * @return first index of pattern in data
	 */
	private static int getFirstMatchIndex(byte[] data, int startIdx, int endIdx, String pattern, boolean ignoreCase){
		if(ignoreCase)
			pattern = pattern.toLowerCase();
		int retIdx=-1;
		int totalBytes = data.length;
		int patLen = (pattern).length();
		
		int bi = startIdx;
		try{
			for(; bi<totalBytes && bi<=endIdx; bi++){
				// The first character is compared exactly against the raw byte, so ignoreCase only
				// covers the remaining characters. Every pattern passed here starts with '<',
				// which has no case.
				if(data[bi] == pattern.charAt(0)){
					byte[] candBytes = new byte[patLen];
					// The window is clipped at endIdx and the unfilled bytes stay zero, so a match
					// must lie wholly inside startIdx..endIdx. Byte length equals character length
					// only for ASCII patterns.
					for(int lai=bi; (lai < (bi + patLen)) && (lai <= endIdx); lai++){
						candBytes[lai-bi] = data[lai];
					}
					String cand = new String(candBytes, "UTF-8");
					if(ignoreCase) cand = cand.toLowerCase();
					if(cand.equals(pattern)){
						retIdx = bi;
						break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return retIdx;
	}
	
	/**
	 * Read a gzipped file line by line and add each line as a document to the index
	 * @param file path to gzipped file
	 * @param delim column delimiter
	 * @param indexTokens Set this true to also index the document tokens. Disabling this causes much lower memory usage.
	 * @throws IOException
	 */
	public void indexSingleFile(File file, String delim, boolean indexTokens) throws IOException{
		int originalNumDocs = writer.numDocs();
		BufferedReader br = null;
		try{
			// The whole file must be gzip, whatever its name.
			br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
			String line="";
			int lineNum = 0;
			int skipped = 0;
			
			while ((line = br.readLine()) != null){
				lineNum++;
				if(lineNum%500000 == 0)
					log.info("processed: " + lineNum + " skipped: " + skipped);
				//Example line: <doc_id>\t<DOCUMENT><sentence id='1'> --sgm line--</sentence></DOCUMENT>
				String[] fields = line.split(delim);
				if(fields.length != 2){
					skipped++;
					continue;
				}
				
				//add doc to index 
				Document idxDoc = new Document();
				idxDoc.add(new Field("doc_id", fields[0].trim(), Field.Store.YES, Field.Index.NOT_ANALYZED));
				
				if(indexTokens){ //add tokens of this document
					List<Annotation> annotatedDocs = StanfordCoreNLPLoader.parseFromString(fields[1]);
					String docTokens = StanfordCoreNLPUtils.getDocumentsAsString(annotatedDocs);
					// Tokens are searchable but not stored.
					idxDoc.add(new Field(DocFields.text, docTokens, Field.Store.NO, Field.Index.ANALYZED));
				}
				// The gzip bytes are stored as an ISO-8859-1 String, which maps each byte 0-255 to
				// one char and back. decompress(String) reverses this. Raw KBP mode stores byte[]
				// instead, which decompress(byte[]) reads.
				idxDoc.add(new Field(DocFields.annotated_text, compress(fields[1]), Field.Store.YES, Field.Index.NO));
				writer.addDocument(idxDoc);
			}
			br.close();
			int newNumDocs = writer.numDocs();
			log.info("***********************");
			log.info("Total " + (newNumDocs - originalNumDocs)+ " docs added from file " + file.getName() + " Skipped: " + skipped);
			log.info("***********************");
		}catch(Exception e){
			log.info("Could not add file: " + file.getName());
			log.info(e.toString());
			log.info(e.getMessage() + " " + e.getMessage());
			e.printStackTrace();
			if(br != null) br.close();
		}
	}

	/**
	 * Compress a string using gzip
	 * @param inpStr
	 * @return compressed string
	 */
	private static String compress(String inpStr) throws IOException{
		ByteArrayOutputStream bArray = new ByteArrayOutputStream();
		GZIPOutputStream  gzip = new GZIPOutputStream(bArray);
		// getBytes and the InputStreamReader in decompress both use the platform default charset,
		// so compression and decompression must run with the same default.
		gzip.write(inpStr.getBytes());
		gzip.close();
		return bArray.toString("ISO-8859-1");
	}
	
	/**
	 * Compress bytes using gzip
	 * @param inpStrBytes
	 * @return compressed string
	 */
	@SuppressWarnings("unused")
	private static String compress(byte[] inpStrBytes) throws IOException{
		ByteArrayOutputStream bArray = new ByteArrayOutputStream();
		GZIPOutputStream  gzip = new GZIPOutputStream(bArray);
		gzip.write(inpStrBytes);
		gzip.close();
		return bArray.toString("ISO-8859-1");
	}
	
	/**
	 * Compress bytes using gzip, return bytes
	 * @param inpStrBytes 
	 * @return compressed bytes
	 */
	private static byte[] compressToBytes(byte[] inpStrBytes) throws IOException{
		ByteArrayOutputStream bArray = new ByteArrayOutputStream();
		GZIPOutputStream  gzip = new GZIPOutputStream(bArray);
		gzip.write(inpStrBytes);
		gzip.close();
		return bArray.toByteArray();

	}

	/**
	 * Convert zipped content to the original content
	 * @param zippedStr
	 * @return decompressed string
	 * @throws IOException
	 */
	public static String decompress(String zippedStr) throws IOException{
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zippedStr.getBytes("ISO-8859-1")));
		BufferedReader bfr = new BufferedReader(new InputStreamReader(gzip));
		StringBuilder opStr = new StringBuilder();

		String line;
		while((line=bfr.readLine())!=null){
			// Lines are concatenated without line breaks. decompress(byte[]) instead appends "\n"
			// after every line, including the last.
			opStr.append(line);
		}
		return opStr.toString();
	}
	
	/**
	 * Read a gzipped file into a byte array
	 * @param fileName
	 * @return a gzipped file as a byte array
	 * @throws IOException
	 */
	public static byte[] loadGZipFileBytes(String fileName) throws IOException{
		
		GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(fileName));
		int len = 0;
		// On a GZIPInputStream, available() stays 1 until the end of the stream is reached and
		// then drops to 0. This first pass therefore counts the decompressed length one byte at a
		// time, and the file is decompressed twice in total.
		while(gzip.available() == 1){
			if(gzip.read() != -1)
				len++;
		}
		gzip.close();
		
		byte[] val = new byte[len];
		gzip = new GZIPInputStream(new FileInputStream(fileName));
		int bytesRead = 0;
		while( bytesRead < len){
			// read may return fewer bytes than asked for, so the loop keeps reading until exactly
			// len bytes fill the array.
			bytesRead += gzip.read(val, bytesRead, len-bytesRead);
		}
		gzip.close();
		
		log.info("Bytes retrieved: " + val.length + " attempted: " + len);
		return val;
	}
	
	/**
	 * Convert zipped content to the original content
	 * @param zippedStrBytes
	 * @return decompressed string
	 * @throws IOException
	 */
	public static String decompress(byte[] zippedStrBytes) throws IOException{
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zippedStrBytes));
		BufferedReader bfr = new BufferedReader(new InputStreamReader(gzip));
		String opStr = "";

		String line;
		while((line=bfr.readLine())!=null){
			opStr+=line+"\n";
		}
		return opStr;
	}
	
	/**
	 * Decompress the string if needed. Check for compression is very rudimentary
	 * @param possiblyZippedString compressed (or not) string to be decompressed (if needed)
	 * @return decompressed string
	 * @throws IOException
	 */
	public static String decompressIfNecessary(String possiblyZippedString) throws IOException{
		// Uncompressed input is recognized only by a leading '<'. Gzip output begins with byte
		// 0x1f, never '<'. An empty string throws StringIndexOutOfBoundsException.
		if(possiblyZippedString.charAt(0) == '<') //if it is not compressed
			return possiblyZippedString;
		else
			return decompress(possiblyZippedString);
	}
	
	/**
	 * Returns year information from a docId
	 */
	private static String DocId2Year(String docId){
		// Example: "AFP_ENG_20070101.0001" gives "2007", the first 4 characters of the last "_"
		// field.
		String[] fields = docId.split("_");
		String retVal = fields[fields.length-1];
		if(retVal.length() > 4)
			retVal = retVal.substring(0, 4);
		return retVal;
	}

	/**
	 * Closes the index and optimizes it
	 * Index files are no longer accessible
	 */
	public void closeIndex() throws IOException{
		// optimize merges segments before close commits. BuildIndex opens a new writer on each
		// call.
		try {
			writer.optimize();
		} finally {
			writer.close(); //Have to close!!
		}
	}

	public static void main(String[] args){
		
		Hashtable config = ConfigReader.read_config(args);
		
		String outputDir = Defaults.GetValueOrDie(config, "output_dir");
		String inputDir = Defaults.GetValueOrDie(config, "input_dir");
		String inputFileNamePat = Defaults.GetValueOrDie(config, "file_pattern");
		// Defaults are index_tokens false and mode stanford_parsed.
		boolean indexTokens = Defaults.GetValueOrDefault((String)config.get("index_tokens"), false);
		String mode = Defaults.GetValueOrDefault((String)config.get("mode"), "stanford_parsed");
		log.info("mode: " + mode);

		log.info("Output dir: " + outputDir);
		log.info("input dir: " + inputDir);
		log.info("file pattern: " + inputFileNamePat);
		log.info("index tokens: " + indexTokens);

		LuceneDocIndexer li = new LuceneDocIndexer();
		li.BuildIndex(mode, inputDir, inputFileNamePat, indexTokens, outputDir);
	}

}
