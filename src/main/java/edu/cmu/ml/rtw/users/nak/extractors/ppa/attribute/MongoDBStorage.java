/*
 * Loads prepositional-phrase attachment training tuples and background knowledge into MongoDB
 * collections through MongoDBAccess, and also converts some text files into other text files. Each
 * public method is a separate batch job. The jobs share only the parser, the grammatical structure
 * factory and the set of interesting types that the constructor loads. Most jobs read a
 * tab-separated training file whose columns are attachment site, verb or first noun, preposition,
 * noun, one skipped column and frequency. getRelationalKnowledgeOfPPATrainingData writes the
 * pairs-to-relations file that storeRelationalKnowledge later loads, so it must run first.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.users.nak.util.TreePath;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.EnglishGrammaticalStructureFactory;
import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Stores PPA training data and background knowledge in the mongo DB.
 */
public class MongoDBStorage {
	
	/**
	 * Stanford lexicalized PCFG model, loaded from the classpath when each instance is created;
	 * getHeadWord uses it to parse noun phrases.
	 */
	private LexicalizedParser lp = LexicalizedParser
			.loadModel(
					"edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz",
					new String[] {});
	/**
	 * Turns parse trees into English dependency structures, so TreePath can pick out the head
	 * word.
	 */
	private GrammaticalStructureFactory gsf;
	/**
	 * Type names from the interesting-classes file; every tab-separated cell on every line counts
	 * as a type. storeTrainingDataInDB passes this set to getTypesFiltered to limit which types a
	 * noun gets.
	 */
	private HashSet<String> typesOfInterest;

	/**
	 * Besides loading the types, construction also loads the parser model through the field
	 * initializer, so even jobs that never parse pay that cost.
	 */
	public MongoDBStorage() {
		gsf = new EnglishGrammaticalStructureFactory();
		this.typesOfInterest = new HashSet<String>();
		String interestingclassesPath = "/home/ppauser/PPA/data/interesting_yagoclasses";
		List<String> types = FileUtility.readFileIntoList(interestingclassesPath);
		for (String line : types) {
			String[] parts = line.split("\t");
			for (String type : parts) {
				this.typesOfInterest.add(type);
			}
		}	
	}
	
	/**
	 * Normalizes a noun phrase. "%Foo%" becomes "Foo", and a phrase that is all '%' yields null.
	 * Any phrase containing "http" also yields null. The rest is split on single spaces, and any
	 * word that starts lowercase-then-uppercase loses its first character: "xFoo bar" gives "Foo
	 * bar".
	 */
	public String getCleanedWikiPediaNP(String noun) {
		if (noun.startsWith("%")) {
			noun = noun.replaceAll("%", " ").trim();
			if (noun.length() == 0) {
				return null;
			}
		}
		if (noun.indexOf("http") >= 0) {
			return null;
		}
		String[] words = noun.split(" ");
		
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			// The length guard keeps charAt(1) from running on one-letter words.
			if (word.length() > 1 && Character.isLowerCase(word.charAt(0)) && Character.isUpperCase(word.charAt(1))) {
				sb.append(word.substring(1) + " ");
			}
			else {
				sb.append(word + " ");
			}
		}
		return sb.toString().trim();
		
	}
	
	/**
	 * True when no space-separated word starts with a lowercase letter. This class does not call
	 * it itself.
	 */
	public boolean isUpperCase(String noun) {
		String[] words = noun.split(" ");
		for (String word : words) {
			if (Character.isLowerCase(word.charAt(0))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the dependency head of a phrase, or null when it is rejected. A phrase whose first
	 * and last words both start uppercase is returned whole as a name, before the '%', "http" and
	 * '/' checks.
	 */
	public String getHeadWord(String word) {
		word = word.trim();
		String[] words = word.split(" ");
		
		if (Character.isUpperCase(words[0].charAt(0)) && 
			Character.isUpperCase(words[words.length - 1].charAt(0))) {
			return word;
		}
		
		if (word.startsWith("%")) {
			word = word.replaceAll("%", " ").trim();
			if (word.length() == 0) {
				return null;
			}
		}
		if (word.indexOf("http") >= 0) {
			return null;
		}
		
		if (word.indexOf("/") >= 0) {
			return null;
		}
		
		// Parse, then convert to dependencies. TreePath.findHeadWord may find several candidates,
		// and only an answer with exactly one head is accepted.
		Tree parse = lp.parse(word);
		GrammaticalStructure gs = gsf.newGrammaticalStructure(parse);
		List<String> heads = TreePath.findHeadWord(gs, word);
		if (heads.size() != 1) return null;
		return heads.get(0);
		
	}

	
	/**
	 * A cheaper version of getHeadWord that does not parse: it takes the last space-separated word
	 * as the head. The name rule and the rejections are the same as in getHeadWord.
	 */
	public String getHeadWordShallow(String word) {
		word = word.trim();
		String[] words = word.split(" ");
		
		if (Character.isUpperCase(words[0].charAt(0)) && 
			Character.isUpperCase(words[words.length - 1].charAt(0))) {
			return word;
		}
		
		if (word.trim().startsWith("%")) {
			word = word.replaceAll("%", " ").trim();
			if (word.length() == 0) {
				return null;
			}
			// Split again after the '%' replacement, so the last word comes from the cleaned text:
			// "%red car%" gives "car".
			words = word.split(" ");
		}
		if (word.indexOf("http") >= 0) {
			return null;
		}
		
		if (word.indexOf("/") >= 0) {
			return null;
		}
		
		
		return words[words.length - 1];
	}

	
	/**
	 * Get head words
	 * @throws IOException 
	 * @throws NumberFormatException 
	 */
	public void convertTrainingDataToHeadWords() throws NumberFormatException, IOException {
		// Input columns are site, verb or noun, preposition, noun and an integer frequency. Unlike
		// the other readers in this class, this one does not lowercase lines or skip a column.
		String training_data_file = "/home/ppauser/PPA/data/ppa_training_data";
		
		// The writer is opened before the reader, so the finally block can close it even when
		// reading fails. A bad frequency throws NumberFormatException out of the method.
		PrintWriter out = new PrintWriter(training_data_file+ "_headwords_only");
		try {
		
		BufferedReader bf = new BufferedReader(new FileReader(new File
				(training_data_file)));

		String instance = null;
		while ((instance = bf.readLine()) != null) {
			
			String parts[] = instance.split("\t");
			int i = 0;
			String attachSite  = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			int freq = Integer.parseInt(parts[i++]);
			
			// Only noun attachments ("N", uppercase here) have their first argument reduced to a
			// head word. Verbs are kept as they are.
			if (attachSite.equals("N")) {
				verb_or_noun = getCleanedWikiPediaNP(verb_or_noun);
				String N1 = verb_or_noun == null ? null : getHeadWord(verb_or_noun);
				verb_or_noun = N1;
			}
			noun = getCleanedWikiPediaNP(noun);
			String N2 = noun == null ? null : getHeadWord(noun);
			noun = N2;
				
			// A row is dropped when cleaning or head finding rejects either argument.
			if ( verb_or_noun == null || noun == null || 
				 verb_or_noun.length() == 0 || noun.length() == 0) continue;
			
			out.println(attachSite+"\t"+verb_or_noun+"\t"+prep+"\t"+noun+"\t"+freq);
    	}
		bf.close();
		} finally {
		out.close();
		}
	}
	
	/**
	 * No NP cleaning or anything of that sort.
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public void storeRawTrainingDataInDB() throws NumberFormatException, IOException {
		// Each store job drops its collection first, so a rerun replaces the data rather than
		// adding to it.
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki_nohead");
		coll.drop();
		
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		
		BufferedReader bf = new BufferedReader(new FileReader(new File
				(training_data_file)));

		String instance = null;
		int added = 0;
		while ((instance = bf.readLine()) != null) {
			try {
			// Lowercasing first is why the later comparisons in these jobs use "v" and "n".
			instance = instance.toLowerCase();
			String parts[] = instance.split("\t");
			int i = 0;
			String attachSite  = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			// The fifth column is skipped, so the frequency is taken from the sixth column and
			// stored as a string.
			i++; /* skipping the head word */
				
			String freq = parts[i++];
			// Rows whose noun is in MongoDBAccess.Calendar are forced to verb attachment.
			if (MongoDBAccess.Calendar.contains(noun)) {
				attachSite = "v";
			}
			
			BasicDBObject doc = new BasicDBObject();
			doc.put("attachSite", attachSite);
			doc.put("VN",verb_or_noun);
			doc.put("P", prep);
			doc.put("N2", noun);
			doc.put("F", freq);
			
			coll.insert(doc);
			// The post-increment means the message prints when the count was 0, 50000 and so on,
			// showing 1, 50001 and so on.
			if (added++ % 50000 == 0) {
				System.out.println(" Training Added ... "+added );
			} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		System.out.println(" Training done, now indexing ... ");
		// Indexes are built after all inserts, on the three fields that lookups use.
		coll.createIndex(new BasicDBObject("VN", 1));
		coll.createIndex(new BasicDBObject("P", 1));
		coll.createIndex(new BasicDBObject("N2", 1));
		System.out.println(" Training done, also indexing done. ");
		dbAccess.close();
		
	}
	
	/**
	 * Stores the cleaned training data, plus variants where the nouns are
	 * replaced by their types of interest.
	 * @throws IOException 
	 * @throws NumberFormatException 
	 */
	public void storeTrainingDataInDB() throws NumberFormatException, IOException {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki");
		DBCollection coll_types = db.getCollection("ppa_training_data_wiki_types");
		coll.drop();
		coll_types.drop();
		
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		
		
		// Maps each cleaned noun to its filtered types for the whole run, so getTypesFiltered runs
		// once per distinct noun rather than once per row.
		HashMap<String,HashSet<String>> cacheTypes = new HashMap<String,HashSet<String>>();
		
		
		BufferedReader bf = new BufferedReader(new FileReader(new File
				(training_data_file)));

		String instance = null;
		int added = 0;
		HashSet<String> n1Types= new HashSet<String>();
		HashSet<String> n2Types = new HashSet<String>();
		while ((instance = bf.readLine()) != null) {
			try {
			instance = instance.toLowerCase();
			String parts[] = instance.split("\t");
			int i = 0;
			String attachSite  = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			i++; /* skipping the head word */
				
			String freq = parts[i++];
			
			if (MongoDBAccess.Calendar.contains(noun.toLowerCase())) {
				attachSite = "v";
			}
			
			// fresh sets, so the cached type sets are never cleared
			n1Types = new HashSet<String>();
			n2Types = new HashSet<String>();
			// The first argument gets types only when the attachment is to a noun. For verb rows
			// n1Types stays the empty set created above.
			if (attachSite.equals("n")) {
				verb_or_noun = getCleanedWikiPediaNP(verb_or_noun);
				
				if (cacheTypes.get(verb_or_noun) == null) {
					cacheTypes.put(verb_or_noun,dbAccess.getTypesFiltered(verb_or_noun,this.typesOfInterest)); 
				}
				n1Types = cacheTypes.get(verb_or_noun);
				
			}
			noun = getCleanedWikiPediaNP(noun);	
			if (cacheTypes.get(noun) == null) {
				cacheTypes.put(noun,dbAccess.getTypesFiltered(noun,this.typesOfInterest));
			}
			
			n2Types = cacheTypes.get(noun);	
			
				
			// This check comes after the type lookups, so rows rejected here still cause lookups
			// and fill the cache.
			if (verb_or_noun == null || noun == null || 
				 verb_or_noun.length() == 0 || noun.length() == 0) {
					continue;
			}
			
			
			
			BasicDBObject doc = new BasicDBObject();
			doc.put("attachSite", attachSite);
			doc.put("VN",verb_or_noun);
			doc.put("P", prep);
			doc.put("N2", noun);
			doc.put("F", freq);
			
			// The plain row always goes into the main collection. The typed variants below go into
			// a separate collection.
			coll.insert(doc);
			
			// With types on both sides, every pairing is stored: 2 first-noun types and 3 noun
			// types give 6 documents. With types on one side only, that side is replaced and the
			// other word is kept. With no types, no variant is written.
			if ( n1Types.size() > 0 && n2Types.size() > 0) {
				for (String t1 : n1Types) {
					for (String t2 : n2Types) {
						doc = new BasicDBObject();
						doc.put("attachSite", attachSite);
						doc.put("VN",t1);
						doc.put("P", prep);
						doc.put("N2", t2);
						doc.put("F", freq);
						coll_types.insert(doc);
					}
				}
			}
			else if (n1Types.size() > 0) {
				for (String t1 : n1Types) {
					doc = new BasicDBObject();
					doc.put("attachSite", attachSite);
					doc.put("VN",t1);
					doc.put("P", prep);
					doc.put("N2", noun);
					doc.put("F", freq);
					coll_types.insert(doc);
				}
			}
			else if (n2Types.size() > 0) {
				for (String t2 : n2Types) {
					doc = new BasicDBObject();
					doc.put("attachSite", attachSite);
					doc.put("VN",verb_or_noun);
					doc.put("P", prep);
					doc.put("N2", t2);
					doc.put("F", freq);
					coll_types.insert(doc);
				}
			}
			if (added++ % 50000 == 0) {
				System.out.println("Added ... "+added );
			} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		bf.close();
		try {
		coll.createIndex(new BasicDBObject("VN", 1));
		coll.createIndex(new BasicDBObject("P", 1));
		coll.createIndex(new BasicDBObject("N2", 1));
		
		coll_types.createIndex(new BasicDBObject("VN", 1));
		coll_types.createIndex(new BasicDBObject("P", 1));
		coll_types.createIndex(new BasicDBObject("N2", 1));
		} finally {
		dbAccess.close();
		}
		
	}
	
	/**
	 * Each line has six columns: two verbs, each verb's set size, their intersection and their
	 * Jaccard score. All six are stored as strings.
	 */
	public void storeVerbSimilarity() throws IOException{
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_verb_similarity");
		coll.drop();
		
		String verbSimFile = "/home/ppauser/PPA/data/svoVerbPairWiseSim/verbSimSorted.tsv";
		BufferedReader br = new BufferedReader(new FileReader(new File(verbSimFile)));
		String line = null;
		while ((line = br.readLine()) != null) {
			String items[] = line.split("\t");
			int i = 0;
			String V1 = items[i++];
			String V2 = items[i++];
			String V1Size = items[i++];
			String V2_Size = items[i++];
			String intersect = items[i++];
			String jaccard = items[i++];
			BasicDBObject doc = new BasicDBObject();
			doc.put("V1",V1);
			doc.put("V2",V2);
			doc.put("V1S",V1Size);
			doc.put("V2S",V2_Size);
			doc.put("intersect",intersect);
			doc.put("jaccard",jaccard);
			coll.insert(doc);
		}
		
		br.close();
		// V1 is indexed because searcSimilarVerbsDBData looks verbs up by V1.
		coll.createIndex(new BasicDBObject("V1", 1));
		coll.createIndex(new BasicDBObject("V2", 1));
		dbAccess.close();
	}
	
	/**
	 * Prints every stored training row whose noun is "monday", in the same tab order as the
	 * training file.
	 */
	public void searchMongoDBTestData() {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_training_data_wiki");
		
		BasicDBObject query = new BasicDBObject();
		query.put("N2", "monday");

		DBCursor cur = coll.find(query);
		while(cur.hasNext()) {
			DBObject resultObject = cur.next();
			String attachSite = resultObject.get("attachSite").toString();
			String verb_or_noun = resultObject.get("VN").toString();
			String prep = resultObject.get("P").toString();
			String noun = resultObject.get("N2").toString();
			String freq = resultObject.get("F").toString();
			System.out.println(attachSite+"\t"+verb_or_noun+"\t"+prep+"\t"+noun+"\t"+freq);
		}
		cur.close();
		dbAccess.close();
	}
	
	public void searcSimilarVerbsDBData() {
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_verb_similarity");
		
		BasicDBObject query = new BasicDBObject();
		
		// A fixed list of probe verbs, each looked up in turn with the same query object cleared
		// between lookups.
		String[] words = new String[]{"respect","earned","hired","communicated","lived","fired",
				"talked","married","announced","visited","chatted","hated",
				"admired", "played"};
		
		
		for (String word : words) {
			query.clear();
			query.put("V1", word);
			
			DBCursor cur = coll.find(query);
			// Hits are ordered by Hit's own comparison on the Jaccard score parsed from the stored
			// string.
			PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
			while(cur.hasNext()) {
				DBObject resultObject = cur.next();
				String V1 = resultObject.get("V1").toString();
				String V2 = resultObject.get("V2").toString();
				String intersect = resultObject.get("intersect").toString();
				String jaccard = resultObject.get("jaccard").toString();
				pq.add(new Hit(V1+"\t"+V2,Double.parseDouble(jaccard)));
			}
			cur.close();
			
			int top50 = 0;
			
			// The counter lets values 0 to 14 pass, so at most 15 hits are printed per verb, fewer
			// when the queue runs out.
			while (!pq.isEmpty() && top50++ < 15) {
				Hit hit = pq.remove();
				System.out.println(hit.seedHit+"\t"+hit.similarity);
			}
		}
		dbAccess.close();
	}
	
	public void storeAttributesData() throws IOException {
		
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_noun_attributes");
		coll.drop();
		
		// Every file in this directory is read as tab-separated source, target, relation and
		// frequency, lowercased.
		String dir = "/home/ppauser/PPA/data/PPAAttributeHeadWordsModel";
		File[] files = new File(dir).listFiles();
		
		int j = 1;
		int total = 0;
		for (File file : files) {
			System.out.println("doing "+ (j++) +" of "+ files.length);
			
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line =  null;
			while ((line = br.readLine())!=null) {
				line = line.toLowerCase();
				String parts[] = line.split("\t");
				int i = 0;
				String source = parts[i++];
				String target = parts[i++];
				String rel = parts[i++];
				String freq = parts[i++];
				
				// Only sources of 3 to 100 characters are stored, and total counts just those
				// stored rows.
				if (source.length() >= 3 && source.length() <= 100) {
					total++;
					BasicDBObject doc = new BasicDBObject();
					doc.put("S", source);
					doc.put("O",target);
					doc.put("Rel",rel);
					doc.put("F",freq);
					coll.insert(doc);
				}
				
			}
			br.close();
		}
		System.out.println("indexing: "+total);
		coll.createIndex(new BasicDBObject("S", 1));
		coll.createIndex(new BasicDBObject("Rel", 1));
		dbAccess.close();
		
		System.out.println("Total found: "+ total);
	}
	
	
	/**
	 * Filters the ClueWeb SVO triples and writes them out, together with
	 * an id for each subject, verb and object.
	 * @throws IOException
	 */
	public void storeDictCompressSVO() throws IOException {
		// One file receives the kept triple lines unchanged. The other receives one line per
		// distinct subject, verb or object string with its integer id.
		PrintWriter out = new PrintWriter(new File("/home/ppauser/PPA/data/svo/triples.tsv"));
		PrintWriter out2 = new PrintWriter(new File("/home/ppauser/PPA/data/svo/ids_of_SVO_consituents.tsv"));
		String dataset = "/nell/data/svo/hazy_ClueWebParsed_svo_v+prep";
		
		File[] files = new File(dataset).listFiles();
		HashMap<String,Integer> itemsToIds = new HashMap<String,Integer>();
		int j = 0;
		int itemID = 0;
		for (File file :  files) {
			
			if (file.getName().startsWith("part")) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.toLowerCase();
					String items[] = line.split("\t");
					
					// A line needs at least four columns, and the subject must start with a
					// letter.
					if (items.length < 4 || !Character.isLetter(items[0].charAt(0))) {
						continue;
					}
					
					
					
					String verb = items[1];
					String arg1 = items[0];
					String arg2 = items[2];
					
					// The verb must have at most two words and at least three characters. It may
					// contain only letters and '@', because the replaceAll would shorten it if it
					// held any other character.
					if (verb.split(" ").length > 2 || verb.length() < 3 
					  || verb.length() != verb.replaceAll("[^a-zA-Z@]","").length()) 
						continue;
					
					// Arguments must be 3 to 100 characters long, and the next check also limits
					// them to four words each.
					if (arg1.length() < 3 || arg2.length() < 3 || arg1.length() > 100 || arg2.length() > 100
					)
						continue;
					
					if ( arg1.split(" ").length > 4 || arg2.split(" ").length > 4	) {
						continue;
					}
					
					if (arg1.length() < 3 || arg2.length() < 3) 
						continue;
					
					out.println(line);
					// Ids are given to columns 0 to 2 in the order first seen, starting at 0. If
					// the first kept line is "dog, eat, bone", then dog is 0, eat is 1 and bone is
					// 2. Later repeats keep their first id.
					for (int i = 0; i < 3; i++) {
						if (itemsToIds.get(items[i]) == null) {
							itemsToIds.put(items[i], itemID++);
						}
					}
					
				}
				br.close();
				// j counts only the "part" files, so it can end below files.length.
				System.err.println("j files "+j++ + " /"+files.length +"\t"+ itemsToIds.size());
			}
		}
		
		out.close();
		
		// The id file is written only after every triple has been seen, in HashMap iteration order
		// rather than id order.
		for (String item : itemsToIds.keySet()) {
			out2.println(item+"\t"+itemsToIds.get(item));
		}
		out2.close();
	}
	
	
	
	
	public void getRelationalKnowledgeOfPPATrainingData() throws IOException {
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		
		// Each verb-or-noun and noun pair is stored in both orders, such as "eat,fork" and
		// "fork,eat". The scan below can then match a triple whichever way round its arguments
		// appear.
		HashSet<String> allPairs = new HashSet<String>();
		BufferedReader bf = new BufferedReader(new FileReader(new File
				(training_data_file)));
		
		String instance = null;
		while ((instance = bf.readLine()) != null) {
			try {
			instance = instance.toLowerCase();
			String parts[] = instance.split("\t");
			int i = 0;
			String attachSite  = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			
			i++; /* skipping the head word */
				
			String freq = parts[i++];
			
			
			String pair = verb_or_noun+","+noun;
			allPairs.add(pair);
			String reverse = noun+","+verb_or_noun;
			allPairs.add(reverse);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		
		
		bf.close();
		System.out.println(" ALL PPA attachment pairs: "+ allPairs.size());
		
		String dataset = "/nell/data/svo/hazy_ClueWebParsed_svo_v+prep";
		
		File[] files = new File(dataset).listFiles();
		HashMap<String,HashSet<String>> pairsToRelations = new HashMap<String,HashSet<String>>();
		
		PrintWriter out = new PrintWriter("/home/ppauser/PPA/data/all-ppa-pairs-to-relations.tsv");
		
		int j = 0;
		int itemID = 0;
		for (File file :  files) {
			
			if (file.getName().startsWith("part")) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.toLowerCase();
					String items[] = line.split("\t");
					
					if (items.length < 4 ) {
						continue;
					}
					
					
					String verb = items[1];
					String arg1 = items[0];
					String arg2 = items[2];
					
					// Unlike storeDictCompressSVO, the only filter here is on the verb's first
					// character.
					if (!Character.isLetter(verb.charAt(0))) {
						continue;
					}
					
					
					// Both orders are tested. Since allPairs holds both orders, a matching triple
					// adds its verb under both keys.
					String pair = arg1 + "," + arg2;
					
					if ( allPairs.contains(pair)) {
						if (!pairsToRelations.containsKey(pair)) {
							pairsToRelations.put(pair, new HashSet<String>());
						}
						pairsToRelations.get(pair).add(verb);
					}
					
					
					
					pair = arg2 + "," + arg1;
					if ( allPairs.contains(pair)) {
						if (!pairsToRelations.containsKey(pair)) {
							pairsToRelations.put(pair, new HashSet<String>());
						}
						pairsToRelations.get(pair).add(verb);
					}
				}
				br.close();
				System.out.println("done "+ (++j) +"/"+files.length);
			}
		}
		
		System.out.println(" pairsToRelations: "+ pairsToRelations.size());
		
		// Writes one "pair<TAB>verb" line per distinct verb. storeRelationalKnowledge reads this
		// file into the relational collection.
		for (String pair : pairsToRelations.keySet()) {
			for (String rel : pairsToRelations.get(pair)) {
				out.println(pair+"\t"+rel);
			}
		}
		
		out.close();
	}
	
	/**
	 * Counts which attribute relations link each verb-attached training pair, and writes
	 * "pair<TAB>relation<TAB>count" lines.
	 */
	public void getAttributeKnowledgeOfPPATrainingData() throws IOException {
		MongoDBAccess dbAccess = new MongoDBAccess();
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		
		HashSet<String> allPairs = new HashSet<String>();
		BufferedReader bf = new BufferedReader(new FileReader(new File
				(training_data_file)));

		
		String instance = null;
		int added = 0;
		
		while ((instance = bf.readLine()) != null) {
			
			
			instance = instance.toLowerCase();
			// The progress counter counts every line read, including those skipped below.
			if (added++ % 50000 == 0) {
				System.out.println("2. Training Added ... "+added );
			} 
			String parts[] = instance.split("\t");
			int i = 0;
			String attachSite  = parts[i++];
			String verb_or_noun = parts[i++];
			String prep = parts[i++];
			String noun = parts[i++];
			
			i++; /* skipping the head word */
				
			String freq = parts[i++];
				
			if (MongoDBAccess.Calendar.contains(noun)) {
				attachSite = "v";
			}
			
			// Noun attachments are dropped, after the Calendar rule has had its chance to turn
			// them into verb attachments.
			if (attachSite.equals("n")) continue;
			
			
			// Unlike the relational job, only this one order is stored.
			String pair = verb_or_noun+","+noun;
			allPairs.add(pair);
			
		}
		bf.close();
		
		
		
		System.out.println("All pairs: "+ allPairs.size());
		
		HashMap<String,HashMap<String,Integer>> pairsToRelations = new HashMap<String,HashMap<String,Integer>>();
		
		PrintWriter out = new PrintWriter("/home/ppauser/PPA/data/all-ppa-pairs-to-dependencies.tsv");
		
		String dir = "/home/ppauser/PPA/data/PPAAttributeHeadWordsModel";
		File[] files = new File(dir).listFiles();
		
		int j = 1;
		for (File file : files) {
			System.out.println("doing "+ (j++) +" of "+ files.length);
			
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line =  null;
			while ((line = br.readLine())!=null) {
				line = line.toLowerCase();
				String items[] = line.split("\t");
				int i = 0;
				String source = items[i++];
				String target = items[i++];
				String rel = items[i++];
				String freq = items[i++];
				
				
					// The attribute key is built as target then source, so the target is matched
					// against the verb or first noun and the source against the noun.
					String pair = target + "," + source;
					if (!allPairs.contains(pair)) continue;
					if ( !pairsToRelations.containsKey(pair)) {
						pairsToRelations.put(pair, new HashMap<String,Integer>());
					}
					
					HashMap<String,Integer> map = pairsToRelations.get(pair);
					if (!map.containsKey(rel)) {
						map.put(rel,0);
					}
					// Each matching line adds one, whatever its frequency column says: two lines
					// with the same target, source and relation give a count of 2.
					map.put(rel,map.get(rel)+1);
					
			}
			br.close();
		}
		
		
		for (String pair : pairsToRelations.keySet()) {
			for (String rel : pairsToRelations.get(pair).keySet()) {
				int freq = pairsToRelations.get(pair).get(rel);
				out.println(pair+"\t"+rel+"\t"+freq);
			}
		}
		dbAccess.close();
		
		out.close();
	}
	
	/**
	 * Loads the pairs-to-relations file into MongoDB, with the pair kept as one "a,b" string. It
	 * needs getRelationalKnowledgeOfPPATrainingData to have written that file first.
	 */
	public void storeRelationalKnowledge() throws IOException{
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll = db.getCollection("ppa_relational_background");
		coll.drop();
		
		File file = new File("/home/ppauser/PPA/data/all-ppa-pairs-to-relations.tsv");
		BufferedReader br = new BufferedReader (new FileReader(file));
		String line = null;
		while ((line = br.readLine()) != null) {
			line = line.toLowerCase();
			String items[] = line.split("\t");
			BasicDBObject doc = new BasicDBObject();
			
			doc.put("pair",items[0]);
			doc.put("rel", items[1]);
			
			coll.insert(doc);
		}
		br.close();
		System.out.println(" indexing rk");
		// The pair and relation fields are indexed so either can be used for lookups.
		coll.createIndex(new BasicDBObject("pair", 1));
		coll.createIndex(new BasicDBObject("rel", 1));
		
		dbAccess.close();
		System.out.println(" Done adding relation knowledge");
		
	}

	/**
	 * Building the instance loads the parser and the types file. Only the relational-knowledge
	 * file job is then run, and the other jobs are started by changing this call.
	 */
	public static void main(String[] args) throws NumberFormatException, IOException {
		MongoDBStorage me = new MongoDBStorage();
		me.getRelationalKnowledgeOfPPATrainingData();
		
	}
	

}
