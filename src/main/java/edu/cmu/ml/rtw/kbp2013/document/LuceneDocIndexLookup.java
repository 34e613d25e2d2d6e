/*
 * Looks up documents in a Lucene index on disk, either by an exact "doc_id" term or by a parsed
 * query over the "tokens" field, and returns the hits as lazily loaded Doc handles. Each search
 * method collects ScoreDoc hits and passes them, with the searcher, to a DocIterable; its
 * DocIterator builds one Doc per hit, and each Doc reads its stored fields from that searcher only
 * on first access. The searcher therefore has to stay usable for as long as any Doc or iterator
 * built from it is in use. The command-line entry point runs one doc_id lookup and logs each hit.
 * When its second argument names an existing file, it instead runs two queries per file line and
 * writes the union of matched documents to a side file.
 */
package edu.cmu.ml.rtw.kbp2013.document;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.SimpleIterator;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneDocIndexLookup {
	
	/**
	 * Handle on one search hit: it keeps the index-internal document number and the searcher that
	 * can load it, and it does no I/O until a field is asked for.
	 */
	public static class Doc {
		
		// auto-generated internal id; to be differentiated from our system "doc_id" fields
		protected Integer docID;
		
		// Lucene stuff
		protected org.apache.lucene.search.IndexSearcher searcher;
		/**
		 * Stays null until the first getLuceneDocument call, and becomes null again after release.
		 */
		protected org.apache.lucene.document.Document document;

		/**
		 * The constructor only stores its arguments, so building a Doc for every hit costs nothing
		 * until its fields are read.
		 */
		public Doc(int docID, org.apache.lucene.search.IndexSearcher searcher) 
		{
			this.docID = docID;
			this.searcher = searcher;
			document = null; // lazy initialization
		}
		
		// for internal use IMO
		public synchronized org.apache.lucene.document.Document getLuceneDocument() {
			// The method is synchronized so that concurrent first calls load and cache the stored
			// document only once; any failure from searcher.doc is rethrown unchecked.
			try {
				if (document == null) 
					document = searcher.doc(this.docID);
				return document;
			}
			catch (Exception e) {
				throw new RuntimeException("getID() on Lucene document " + this.docID, e);
			}
		}
		
		public String getID() { 
			// Returns the stored "doc_id" field; Lucene's Document.get gives null when the field
			// is absent.
			return getLuceneDocument().get("doc_id");
		}
		
		public String getSource() { 
			return getLuceneDocument().get("source");
		}
		
		public String getContent() { 
			// Reads "annotated_text" as a string field. RunQuery tries this first and falls back
			// to getBinaryContent when the result is null or empty.
			return getLuceneDocument().get("annotated_text");
		}		
		
		public byte[] getBinaryContent() {
			return getLuceneDocument().getBinaryValue("annotated_text");
		}

		/////////////////////////////////////////////////////
		// more internal stuff
		/////////////////////////////////////////////////////
		
		public Integer getInternalID() { return docID; }
		
		// drops the cached Lucene document
		public void release() {
			// The handle stays usable: the next accessor call reloads the document from the
			// searcher.
			document = null;
		}
		
	}

	/**
	 * Hands out one Doc per hit in the order of the hits array; getNext returning null marks the
	 * end.
	 */
	public static class DocIterator extends SimpleIterator<Doc> implements Iterator<Doc> {
		
		protected ScoreDoc[] hits;
		protected org.apache.lucene.search.IndexSearcher searcher;
		protected int i;
		
		public DocIterator(ScoreDoc[] hits, org.apache.lucene.search.IndexSearcher searcher) {
			super();
			this.hits = hits;
			this.searcher = searcher;
			this.i = 0;
			// Called only after the fields that getNext reads have been set.
			primeSimpleIterator();
		}

		@Override
		protected Doc getNext() {
			// A null hits array acts like an empty one. i moves past each hit it consumes, so
			// three hits yield three Docs and then null.
			if ((hits != null) && (i < this.hits.length)) {
				int docId = this.hits[i++].doc;
				try {
					return new Doc(docId, searcher);
				}
				catch (Exception e) {
					throw new RuntimeException("getNext() with docId=" + docId, e);
				}
			}
			else
				return null;
		}

	}
	
	/**
	 * Each call to iterator() starts a fresh pass over the same hits, so the result can be looped
	 * over more than once; size counts hits without loading any document.
	 */
	public static class DocIterable implements Iterable<Doc> {

		protected ScoreDoc[] hits;
		protected org.apache.lucene.search.IndexSearcher searcher;
		
		public DocIterable(ScoreDoc[] hits, org.apache.lucene.search.IndexSearcher searcher) {
			this.hits = hits;
			this.searcher = searcher;
		}
		
		@Override
		public Iterator<Doc> iterator() {
			return new DocIterator(hits, searcher);
		}

		public int size() { return this.hits.length; }
		
	}
	
	private static String outputDir = "";
	/**
	 * Caps how many top-scoring hits a TopScoreDocCollector keeps; the doc_id lookups in
	 * runDocIDQuery do not use this cap.
	 */
	private static int maxNumHits = 3000000;
	private static Logger log = Logger.getLogger(LuceneDocIndexLookup.class);
	
	/**
	 * Opens a new searcher on indexDir for this single call.
	 */
	public static DocIterable runTermQuery(String indexDir,
			 							   String queryStr,
			 							   Boolean isPhraseQuery) {
		return runTermQuery(getIndexSearcher(indexDir), queryStr, isPhraseQuery);
	}
	
	public static DocIterable runTermQuery(org.apache.lucene.search.IndexSearcher searcher,
			 							   String queryStr,
			 							   Boolean isPhraseQuery) {
		// The analyzer gets an empty stop-word set, so no query word is dropped as a stop word.
		// Unqualified terms search the "tokens" field, and a syntax error surfaces as a wrapped
		// ParseException. Hits come back in score order, at most maxNumHits of them.
		try {
			// Query parser, dummy
			StandardAnalyzer analyzer = new org.apache.lucene.analysis.standard.StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
			QueryParser qp =
				    new QueryParser(Version.LUCENE_CURRENT,
				                    "tokens",
				                    analyzer);
			Query q2 = qp.parse(queryStr);
			
			TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
			searcher.search(q2, collector);
			ScoreDoc[] hits = collector.topDocs().scoreDocs;
			return new DocIterable(hits, searcher);
		}
		catch (Exception e) {
			throw new RuntimeException("runTermQuery(<searcher>, \"" + queryStr + "\", " + isPhraseQuery + ")", e);
		}
	}
	
	public static DocIterable runDocIDQuery(String indexDir,
											String id) {
		return runDocIDQuery(getIndexSearcher(indexDir), id);
	}
	
	/** This form of the function lets you hide for how many indices are in play **/
	public static Iterable<Doc> runDocIDQuery(Collection<org.apache.lucene.search.IndexSearcher> searcherList,
			   								  String id) {
		// Concatenates hits in the iteration order of searcherList and keeps duplicates across
		// indexes. Each Doc carries its own searcher, so it loads from the index it was found in.
		List<Doc> allFoundDocs = Lists.newArrayList();
		for (org.apache.lucene.search.IndexSearcher indexSearcher : searcherList) {
			Iterator<LuceneDocIndexLookup.Doc> docs = LuceneDocIndexLookup.runDocIDQuery(indexSearcher, id).iterator();
			while (docs.hasNext())
				allFoundDocs.add(docs.next());
		}
		return allFoundDocs;
	}
	
	/**
	 * Exact lookup of one doc_id across a single index.
	 */
	public static DocIterable runDocIDQuery(org.apache.lucene.search.IndexSearcher searcher,
			 							   String id) {
		try {
			StandardAnalyzer analyzer = new org.apache.lucene.analysis.standard.StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
			// The id is not passed through an analyzer, so it must equal the indexed term
			// character for character.
			Query q = new TermQuery(new Term("doc_id", id));
			// LuceneAllDocsCollector gathers every match, so no maxNumHits limit applies here.
			LuceneAllDocsCollector collector = new LuceneAllDocsCollector();
			searcher.search(q, collector);
			List<ScoreDoc> hitList = collector.getHits();
			ScoreDoc[] hits = hitList.toArray(new ScoreDoc[hitList.size()]);
			return new DocIterable(hits, searcher);
		}
		catch (Exception e) {
			throw new RuntimeException("runDocIDQuery(<searcher>, \"" + id + "\")", e);
		}
	}
	
    /**
     * Despite the parameter name, queryStr is looked up as a doc_id, not parsed as a query. With
     * zero hits the method returns after logging only the index size.
     */
    private static void RunQuery(String indexDir, 
    						     String queryStr,
    						     Boolean isPhraseQuery, 
    						     boolean decompress, 
    						     boolean stanfordPlaintext) { 
      	try {
       		IndexSearcher searcher = getIndexSearcher(indexDir);
       		log.info("Index size: " + searcher.maxDoc());
       		DocIterable docs = runDocIDQuery(searcher, queryStr);
       		if (docs.size() == 0)
       			return;
       		
       		for (Doc doc : docs) {
				String content = "";
				if (decompress) {
					// first try String
					content = doc.getContent();

					// if fail, try binary
					if (content == null || content.length() <= 0) {
						log.info("Failing over to getBinaryContent");
						byte[] contentBytes = doc.getBinaryContent();
						if (contentBytes != null && contentBytes.length > 0)
							content = LuceneDocIndexer.decompress(doc.getBinaryContent());
					}
					else {
						// decompress the string content for string case
						content = LuceneDocIndexer.decompress(content);
					}
				}
				
				// With -s, content is parsed as Stanford XML into a Document and logged, so it
				// must already be decompressed XML.
				if (stanfordPlaintext) {
					log.info("\t" + doc.getID() + ":");
					Document d = Document.fromStanfordXMLString(content, "", false);
					log.info(d.toString());
				}
				else {
					if (stanfordPlaintext) {
						log.info("\t" + doc.getID() + ":");
						List<Annotation> anns = StanfordCoreNLPLoader.parseFromString(content);
						for (Annotation ann : anns) {
							for (CoreMap sentence: ann.get(CoreAnnotations.SentencesAnnotation.class)) {
								StringBuilder sb = new StringBuilder();
								boolean first=true;
								for (CoreLabel cl : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
									String word = cl.get(CoreAnnotations.TextAnnotation.class);
									if (first)
										sb.append(word);
									else
										sb.append(" " + word);
									first=false;
								}
								log.info(sb.toString());
							}
							log.info("---");
						}
					}
					else {
						// Writes one tab-separated line per hit: id, source, content.
						log.info(doc.getID() + "\t" + doc.getSource() + "\t" + content);
					}
				}
			}
			
            // The summary is logged only when at least one hit was found, because the empty case
            // returned earlier.
            log.info("########################");
            log.info("Query: "+ queryStr + " Total_results: " + docs.size());
            log.info("########################");
      	}
      	catch (Exception e) {
			throw new RuntimeException("RunQuery(\"" + indexDir + "\", \"" + queryStr + "\", " + isPhraseQuery + ")", e);
        }
	}
	
   
	/**
	 * Given a query file
	 * Construct a doc_id query and an AND query [every (space separated) query term is required]
	 * And output aggregated set of DocIDs
	 * @throws Exception
	 */
    private static void runBatchQueries(String indexDir, String queryFile, boolean decompress, boolean stanfordPlaintext)
			throws Exception 
    {
		// Batch mode writes raw stored text only, so both flags are rejected before the index is
		// opened.
		if (decompress || stanfordPlaintext)
			throw new RuntimeException("decompress and stanfordPlaintext are not implemented for batch mode");
		
		StandardAnalyzer analyzer = new org.apache.lucene.analysis.standard.StandardAnalyzer(Version.LUCENE_CURRENT, new HashSet<String>());
		IndexSearcher searcher = getIndexSearcher(indexDir); 
		
		// Internal document numbers go into a hash set, so a document matched by both steps, or by
		// several input lines, is written out once.
		TIntHashSet retrievedDocIds = new TIntHashSet();
		// Each line of the file is one query, used both as an exact doc_id and as words for an AND
		// query.
		ArrayList<String> queries = IoUtil.LoadFile(queryFile);
		for (String qs : queries) {
			log.info("Input_query_str:>>" + qs + "<<");
			// Step 1: Get exact Doc_id hits
            Query doc_id_query = new TermQuery(new Term("doc_id", qs));
            TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
            searcher.search(doc_id_query, collector); 
            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            log.info("Query: " + doc_id_query.toString() + " Hits: " + hits.length);
            // add Document ids to our hashmap
            updateRetrievedDocIds(retrievedDocIds, hits);            
            
            // Step 2: Tokenized [AND] query
            String q_or = ConstructANDQuery(NLPUtils.Tokenize(qs));
            
			// A ParseException skips only step 2 for this line; the doc_id hits from step 1 have
			// already been added.
			try {
				log.info("Query: " + q_or);
				// Query <AND> query
	            Query ANDQUERY = new QueryParser(Version.LUCENE_CURRENT,"tokens", analyzer).parse(q_or);
	          	collector = TopScoreDocCollector.create(maxNumHits, true);
	
	            searcher.search(ANDQUERY, collector); 
	            
	            hits = collector.topDocs().scoreDocs;
	            
	            log.info("Query: " + q_or + " Hits: " + hits.length);
	            
	            // add Document ids to our hashmap
	            updateRetrievedDocIds(retrievedDocIds, hits);
			}
			catch (ParseException pe) {
				// we ignore a query if it has parse error due to special characters
				log.info("Parse Exception, skipping query: " + q_or);
			}
			
		}
		// Print distinct doc_ids [retrieved from the hashset]
		log.info("Total unique retrieved docs: " + retrievedDocIds.size());
		
		// Printout the retrieved docs
		BufferedWriter bw = new BufferedWriter(new FileWriter(queryFile + "_retrieved_docs"));
		// The output path is queryFile plus "_retrieved_docs" and is overwritten on each run. The
		// order follows hash-set iteration, not query order, and content is written exactly as
		// stored, still compressed.
		TIntIterator iter = retrievedDocIds.iterator();
		int docsPrinted = 0;
        String content = "";
		while (iter.hasNext()) {
			docsPrinted++;
			// Logs progress every 10000 documents written.
			if (docsPrinted % 10000 == 0)
				log.info("Docs printed: " + docsPrinted);
			
			int docId = iter.next();
            org.apache.lucene.document.Document doc = searcher.doc(docId);
            content = doc.get("annotated_text");
            // still compressed version
 			bw.write(doc.get("doc_id") + "\t" + content + "\n");
		}
		
		bw.close();
	}


	/**
	 * Opens the index read-only. On a corrupt index or an I/O error it logs, prints the stack
	 * trace and exits the process with status 1 instead of throwing.
	 */
	public static IndexSearcher getIndexSearcher(String indexDir) {
		IndexSearcher searcher = null;
		try {
			searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
		} catch (CorruptIndexException e1) {
			log.info("Corrupt index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			log.info("IO Exception at index file " + indexDir);
			e1.printStackTrace();
			System.exit(1);
		}
		return searcher;
	}
    
	/**
	 * Adds each hit's internal document number; the set ignores numbers already present.
	 */
	private static void updateRetrievedDocIds(TIntHashSet retrievedDocIds, ScoreDoc[] hits) {
		for (int hi=0; hi< hits.length; hi++) {
			int docId = hits[hi].doc;
			retrievedDocIds.add(docId);
		}
	}

	/**
	 * Expects at least one token. For example, tokens ["new", "york"] become "+new AND +york", so
	 * every word must occur in a matched document.
	 */
	private static String ConstructANDQuery(String[] args) {
		// Will ensure that all query words appear at the retrieved doc
		String queryStr = "+" + args[0];
		for (int ki=1; ki<args.length; ki++)
			queryStr += " AND +" + args[ki];
		return queryStr;
	}
	
	/**
	 * Opens, writes one line and closes the file on every call; append chooses between extending
	 * and overwriting. Errors are printed to standard output and not rethrown.
	 */
	private static void writeToFile(String toWrite, String filename, boolean append){
		try{
		  // Create file 
			FileWriter fstream = new FileWriter(filename, append);
			
		  BufferedWriter out = new BufferedWriter(fstream);
		  out.write(toWrite + "\n");
		  
		  //Close the output stream
		  out.close();
		  
		}catch (Exception e){//Catch exception if any
			System.out.println("Error: " + e.getMessage());
		}
	  } 	
	
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Requires at least two arguments before any flag parsing.
        if (args.length < 2) {
        	log.info("Invalid arguments. Sample Usage");
        	log.info("<index_dir> <query>");
        	log.info("./src/scripts/invoke.pl LuceneDocIndexLookup /home/someuser/research/data/kbp2013/indexes/LDC2011T07-KBP2013-ID-IDX/ XIN_ENG_20100419.0431");
        	System.exit(1);
        }
        
        int argnum = 0;
        boolean decompress = false;
        boolean stanfordPlaintext = false;
        // Leading -d and -s flags may come in any order and may repeat; scanning stops at the
        // first non-flag. For example, "-d -s idx X" leaves argnum at 2, so indexDir is "idx" and
        // the query is "X".
        while (argnum < args.length) {
        	boolean foundFlag = false;
	        if (args[argnum].equals("-d")) {
	        	foundFlag = true;
	        	decompress = true;
	        }
	        else if (args[argnum].equals("-s")) {
	 	       	foundFlag = true;
	        	stanfordPlaintext = true;
			}
	        if (!foundFlag)
	        	break;
	        argnum++;
        }
        
        // At least two positional arguments must remain after the flags.
        if (args.length - argnum < 2) {
        	log.info("Invalid arguments. Sample Usage");
        	log.info("<index_dir> <query>");
        	System.exit(1);
        }
        String indexDir = args[argnum++];
        String queryStrOrFile = args[argnum++];
        Boolean isPhraseQuery = false;
    
        File f = new File(queryStrOrFile);
        // If the second positional argument names an existing regular file, it is read as a batch
        // of queries; otherwise it is treated as a single doc_id. Exceptions from batch mode are
        // printed, not propagated.
        if (f.isFile()) {
            try {
				runBatchQueries(indexDir, queryStrOrFile, decompress, stanfordPlaintext);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		else {
	        RunQuery(indexDir, queryStrOrFile, isPhraseQuery, decompress, stanfordPlaintext);
		}
    }
}
