package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.util.files.FileUtility;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;

public class NounAttributeModel {
	
	/**
	 * Principal-component vectors keyed by their 1-based line number in the PC file, filled by
	 * getNounSimilaryAllPairs before any worker thread starts.
	 */
	HashMap<Integer, double[]> mapPCArrays = new HashMap<Integer, double[]> ();

	
	/**
	 * Worker that writes "noun, similar noun, similarity" lines for its own set of row ids to a
	 * single output file, keeping only similarities of at least 0.5.
	 */
	protected class nounLatentSimilarityRunner implements Runnable {
		HashSet<Integer> nouns = null;
		HashMap<Integer, String> rowIDMaps = null;
		protected String outPrefix = "";
		public nounLatentSimilarityRunner(HashSet<Integer> nouns, HashMap<Integer, String> rowIDMaps, String outPrefix){
			this.nouns = nouns;
			this.rowIDMaps = rowIDMaps;
			this.outPrefix = outPrefix;
		}
		@Override
		public void run() {
			try{
				PrintWriter out = new PrintWriter(outPrefix);
				PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
				int done = 0;
				for(int rowid: nouns){
					// Post-increment prints on the first noun and then every 20th; the printed
					// count is one ahead of the nouns finished, and the suffix is the output file
					// name including its leading slash.
					if((done++)%20 == 0 )
						System.out.println(done + "\t" + nouns.size() + outPrefix.substring(outPrefix.lastIndexOf("/")));
					// The queue is emptied before each noun so that hits from the previous noun
					// are not carried over.
					pq.clear();
					PriorityQueue<Hit> pq_sim = getNounVectorSimilarity(rowid, this.rowIDMaps, pq);
					
					while(!pq_sim.isEmpty()){
						Hit hit = pq_sim.remove();
						if(hit.similarity < .50) continue;
						out.println(this.rowIDMaps.get(rowid) + "\t" + hit.seedHit + "\t" + hit.similarity);
					}
				}
				out.close();
			}catch(Exception e){e.printStackTrace();}
		}
		
	}
	public void getNounSimilaryAllPairs() throws IOException{
		
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/user1/PPA/data/partner/attribute_matrix-rownames.tsv");
		HashMap<Integer, String> rowIDMaps = new HashMap<Integer, String>();
		HashMap<String, Integer> invRowIDs = new HashMap<String, Integer>();
		for(String ln: matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i = 0;
			String rowName = parts[i++];
			// The second column is skipped; the row name is column one and the integer id is
			// column three.
			i++;
			int rowId = Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			invRowIDs.put(rowName, rowId);
		}
		
		BufferedReader br = new BufferedReader(new FileReader("/home/user1/PPA/data/partner/attribute_100_pcs-noheaders.tsv"));
		String line = null;
		int lineid = 0;
		while((line = br.readLine())!= null){
			String[] parts = line.split("\t");
			double[] values = new double[parts.length];
			for(int i = 0; i < parts.length; i++)
				values[i] = Double.parseDouble(parts[i]);
			// Pre-increment makes keys start at 1, so row n of the PC file is stored under n; the
			// numeric ids in the row-names file must use the same 1-based numbering to find their
			// vector.
			mapPCArrays.put(++lineid, values);
			
		}
		
		int numThreads = 40;
		ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
		String outDir = "/home/user1/PPA/data/partner/latentNounSim/";
		for(int i = 0; i < numThreads; i++){
			// each thread handles the noun ids that fall into its residue class
			HashSet<Integer> nouns = new HashSet<Integer>();
			for(int nounID: rowIDMaps.keySet()){
				if((nounID%numThreads) != i) continue;
				nouns.add(nounID);
			}
			// outDir already ends with a slash, so the files are named "_0.tsv" through "_39.tsv"
			// inside that directory, the directory readComputedNounSimilarities later lists.
			threadPool.submit(new nounLatentSimilarityRunner(nouns, rowIDMaps, outDir + "_" + i + ".tsv"));
		}
		// shutdown only stops new submissions and does not wait, so this method can return while
		// workers are still writing their files.
		threadPool.shutdown();
	}
	
	public void readComputedNounSimilarities() throws IOException{
		PrintWriter out = new PrintWriter("/home/user1/PPA/data/partner/latentNounSimSelective/noun_sim.tsv");
		String dir = "/home/user1/PPA/data/partner/latentNounSim";
		File[] files = new File(dir).listFiles();
		int lines = 0;
		for(File file: files){
			System.out.println("doing file: " + (++lines) + "\t" + files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while((line = br.readLine())!=null){
				String[] parts = line.split("\t");
				double freq = Double.parseDouble(parts[2]);
				// A second, stricter cut of 0.8 on the third column; kept lines are copied
				// unchanged into one merged file.
				if(freq < .8) continue;
				out.println(line);
			}
		}
		out.close();
	}
	
	public void readComputedNounSimilaritiesIntoMap() throws IOException{
		
		String dir = "/home/user1/PPA/data/partner/latentNounSimSelective";
		File[] files = new File(dir).listFiles();
		HashMap<String, HashSet<String>> nounToSimilarNouns = new HashMap<String, HashSet<String>>();
		int lines = 0;
		for(File file: files){
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while((line = br.readLine())!=null){
				String[] parts = line.split("\t");
				String n1 = parts[0];
				String n2 = parts[1];
				if(nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new HashSet<String>());
				nounToSimilarNouns.get(n1).add(n2);
			}
		}
		

	}
	
	
	
	/**
	 * Maps an upper-cased slot name to its lower-case index field; any other name goes to
	 * MessagePrinter.PrintAndDie.
	 */
	private static String getField(String field){
        String f="";
        if(field.equals("SBJ"))
            f = "sbj";
        else if(field.equals("VERB"))
            f = "verb";
        else if(field.equals("OBJ"))
            f = "obj";
        else
            MessagePrinter.PrintAndDie("Invalid field: "+field);
        return f;
    }
    
    private static int maxNumHits = 300;
    
    /**
     * Each argument has the form "slot:words". Arguments without exactly one colon are ignored,
     * and every other argument becomes a required phrase. The result is the lower-cased second tab
     * field of the stored "triple" for up to maxNumHits matches. On any exception the stack trace
     * is printed and the set gathered so far is returned.
     */
    private HashSet<String> runQueryNounNounRelations(String[] args, IndexSearcher searcher, String arg1, String arg2){
    	HashSet<String> result = new HashSet<String>();
    	 try{
                BooleanQuery q = new BooleanQuery();
                for(int ai = 0; ai < args.length; ai++ ){
                        PhraseQuery q2 = new PhraseQuery();
                        String[] fields = args[ai].split(":");
                        if(fields.length==2){

                                String f = getField(fields[0].toUpperCase());
                                for(String t: NLPUtils.Tokenize(fields[1].toLowerCase()))
                                        q2.add(new Term(f,t));
                                q.add(q2,BooleanClause.Occur.MUST);
                        }
                }
                TopScoreDocCollector collector = TopScoreDocCollector.create(maxNumHits, true);
				
                searcher.search(q, collector);
                ScoreDoc[] hits = collector.topDocs().scoreDocs;
                for(int i = 0; i < hits.length; i++){
                        int docId = hits[i].doc;
                        Document d = searcher.doc(docId);
                        String svoTriple = d.get("triple");
                        String[] parts = svoTriple.split("\t");
                        result.add(parts[1].toLowerCase());
                        
                }
        }catch(Exception e){
                e.printStackTrace();
        }
        return result;
    }
    
    private static IndexSearcher getIndexSearcher(String indexDir){
        IndexSearcher searcher = null;
        try{
                // Opened read-only. Any failure to open ends the JVM rather than returning null.
                searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
        }catch(CorruptIndexException e){e.printStackTrace(); System.exit(1);}
          catch(IOException ioe){ioe.printStackTrace(); System.exit(1);}
        return searcher;
    }

    
    
    /**
     * Sums the integer "F" values per "Rel" over every document whose "O" equals verb and "S"
     * equals object. A missing field or a non-integer F throws out of this method.
     */
    public HashMap<String, Integer> runQueryVerbNounRelations(DBCollection coll, String verb, String object ){
    	HashMap<String, Integer> result = new HashMap<String, Integer>();
       
    	BasicDBObject query = new BasicDBObject();
        PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
        query.clear();
        query.put("O", verb);
        query.put("S", object);

        DBCursor cur = coll.find(query);
      
        

        while (cur.hasNext()) { 
        	DBObject resultObject = cur.next();
            String rel = resultObject.get("Rel").toString();
            int f = Integer.parseInt(resultObject.get("F").toString());
            if(!result.containsKey(rel))
            	result.put(rel, 0);
            result.put(rel, result.get(rel)+f);
        }
        
        
        
        
        return result;
    }
    
    
    

	public void getAttributesOfCertainPrepositions() throws IOException{
    	
    	String indexDir = "/home/user1/PPA/slots/index";
    	
    	String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
    	
    	IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
    	
    	
    	String dir = "/home/user1/PPA/data/PPAAttributeHeadWordsModel";
		File[] files = new File(dir).listFiles();
		int j = 1;
		int total = 0;
		
		String outfile = "/home/user1/PPA/data/svo_prep_prior/_verb";
		
		String training_data_file = "/home/user1/PPA/data/ppa_heads_only_dependency_sorted";
		File file = new File(training_data_file);
		
		HashMap<String, HashMap<String, Integer>> countKnowledgeperPreposition = new HashMap<String, HashMap<String, Integer>> ();
		for(String prep: Preposition.mostFrequentPrepositions)
			countKnowledgeperPreposition.put(prep, new HashMap<String, Integer>());
			
		HashMap<String, HashSet<String>> cacheResults = new HashMap<String, HashSet<String>>(); 
			
			// Lines are lower-cased and tab-separated: attachment site, head word, preposition,
			// noun.
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;
			
			
			
			int allLines = 20750406;
			
			
			while((line = br.readLine())!=null){
				
				
				line = line.toLowerCase();
				
				String parts[] = line.split("\t"); 
				
				int i = 0;
				String attachSite = parts[i++];
				String verb_or_noun = parts[i++];
				String prep = parts[i++];
				String noun = parts[i++];
				
				
				// Only non-noun attachments are counted here.
				if(attachSite.equals("n"))
					continue;
				
				if(!Preposition.isFrequentPreposition(prep))
					continue;
				
			
				try{ 
            		// The head word is searched as the subject and the noun as the object. Results
            		// are cached under "sbj:…|obj:…" so each distinct pair hits the index once.
            		String[] query = new String[]{"sbj:"+verb_or_noun, "obj:"+noun};
            		if(cacheResults.get(query[0]+"|"+query[1])==null)
            			cacheResults.put(query[0]+"|"+query[1], runQueryNounNounRelations(query, rawSVOSearcher, verb_or_noun, noun));
            		
            		
            		HashSet<String> resultQ = cacheResults.get(query[0]+"|"+query[1]);
            		
            		for(String res: resultQ){
            			String rel = res;
                		
                		// Each relation adds 1 per training line, since the result set holds each
                		// relation only once.
                		if(countKnowledgeperPreposition.get(prep).get(rel)==null)
                			countKnowledgeperPreposition.get(prep).put(rel, 0);
                		countKnowledgeperPreposition.get(prep).put(rel, countKnowledgeperPreposition.get(prep).get(rel)+1);
            		}
            		
				}catch(Exception e){
					 System.err.println(" ERROR: "+e.getMessage() + " for "+line);
					 e.printStackTrace();
				}
				// Snapshot every 5000 lines, starting after the first. Each snapshot rewrites
				// every per-preposition file from scratch, and only relations counted more than 5
				// times are written.
				if((total++)%5000== 0){
					
					System.out.println(" ... "+total);
					
					for(String prp: countKnowledgeperPreposition.keySet()){
						PrintWriter out = new PrintWriter(outfile + "_"+prp);
						int top10 = 0;
						PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
						for(String rel: countKnowledgeperPreposition.get(prp).keySet()){
							pq.add(new Hit(rel, countKnowledgeperPreposition.get(prp).get(rel)));
						}	
						
						while(!pq.isEmpty()){
							top10++;
							Hit hit = pq.remove();
							if(hit.similarity() > 5)
								out.println(prp + "\t" + hit.seedHit + "\t"+hit.similarity);
						}
						out.close();
					}
				}
				
			}
			
		System.out.println(" ... done totoal "+total);

    }
    

	
    
    public void deepReadingPPAMaxLikelihoodModel() throws IOException{
    	
    	MongoDBAccess db = new MongoDBAccess();
    	
    	PrintWriter out = new PrintWriter("/home/user1/PPA/data/partner/_latenttypedAttributes_nouns");
    	
    	
    	
    	String dir = "/home/user1/PPA/data/partner/latentNounSimSelective";
		File[] files = new File(dir).listFiles();
		HashMap<String, HashSet<String>> nounToSimilarNouns = new HashMap<String, HashSet<String>>();
		int lines = 0;
		for(File file: files){
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while((line = br.readLine())!=null){
				String[] parts = line.split("\t");
				String n1 = parts[0];
				String n2 = parts[1];
				if(nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new HashSet<String>());
				nounToSimilarNouns.get(n1).add(n2);
			}
		}
    	
    	
    	HashMap<String, HashSet<String>> ppaPairsToRelations = new HashMap<String, HashSet<String>>();
    	File file = new File("/home/user1/PPA/data/all-ppa-pairs-to-relations.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line = null;
		while((line = br.readLine())!=null){
			line = line.toLowerCase();
			String[] items = line.split("\t");
			// Column one is a "word,word" pair key and column two a relation. One pair can map to
			// several relations.
			if(!ppaPairsToRelations.containsKey(items[0]))
				ppaPairsToRelations.put(items[0], new HashSet<String>());
			ppaPairsToRelations.get(items[0]).add(items[1]);
		}
    	
		
        HashMap<String, HashMap<String, Integer>> countKnowledgeperPreposition = new HashMap<String, HashMap<String, Integer>> ();
		for(String prep: Preposition.mostFrequentPrepositions)
				countKnowledgeperPreposition.put(prep, new HashMap<String, Integer>());
    	HashSet<String> similarNouns1 = new HashSet<String>();
		HashSet<String> similarNouns2 = new HashSet<String>();
		
     
        PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
        String training_data_file = "/home/user1/PPA/data/ppa_heads_only_dependency_sorted";
        BufferedReader bf = new BufferedReader(new FileReader(new File(training_data_file)));
        String instance = null;
        int added= 0;
        while((instance = bf.readLine())!=null){ 
        	
        	try{
        		instance = instance.toLowerCase();
        		String[] parts = instance.split("\t");
            	int i = 0;
            	String attachSite = parts[i++];
    			String verb_or_noun = parts[i++];
    			String prep = parts[i++];
    			String noun = parts[i++];
    			i++;
    			// Column five is skipped and the sixth is read as freq. A line with fewer than six
    			// columns throws and ends the whole method through the catch below.
    			String freq = parts[i++];
                
    			
    			if((added++)% 50000==0){
                	System.out.println(" Training Added ... "+added);
                }
    			
    			
    			// Calendar nouns are forced to verb attachment, so the following check drops them.
    			if(MongoDBAccess.Calendar.contains(noun))
                 	attachSite = "v";
    			
    			if(attachSite.equals("v"))
                 	continue;   
    			
    			if(!Preposition.isFrequentPreposition(prep))
    				continue;
    			
    			
    			
    			similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
    			similarNouns2 = nounToSimilarNouns.get(noun);
    			
    			// A line is used only if both the head and the noun have entries in the similarity
    			// map.
    			if(similarNouns1 == null || similarNouns2 == null) continue;
    			
    			System.out.println("N1 Sim:  " + verb_or_noun + "\t"+ similarNouns1.size() + "\tN2 Sim " + noun + "\t" + similarNouns2.size());
    			

    			String pair = verb_or_noun + "," + noun;
    			if(ppaPairsToRelations.get(pair) != null){
    				for(String rel: ppaPairsToRelations.get(pair)){

    					for(String n1: similarNouns1){
    						for(String n2: similarNouns2){
    							String s = n1 + "\t" + rel + "\t" + n2;
    							
    						}
    					}
    				}
    			}
    			
    			// The reversed pair (noun first) is also looked up. Relations found this way are
    			// marked with a leading "--".
    			pair = noun + "," + verb_or_noun;
    			if(ppaPairsToRelations.get(pair) == null) continue;
    			
    			for(String rel: ppaPairsToRelations.get(pair)){

    				for(String n1: similarNouns1){
    					for(String n2: similarNouns2){
    						String s = n1 + "\t--" + rel + "\t" + n2;
    						
    						
    					}
    				}
    			}
    			
    			
    			
        	}catch(Exception e ) {
        		e.printStackTrace();
        		// Any exception on a single line stops processing of all remaining lines.
        		return;
        	}
        }
        out.close();
    }

}
