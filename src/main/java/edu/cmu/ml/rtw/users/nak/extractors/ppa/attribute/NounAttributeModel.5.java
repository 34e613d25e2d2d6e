package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import com.mongodb.BasicDBObject;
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

/**
 * Builds preposition-to-relation statistics from the prepositional attachment training file and a
 * pair-to-relation table, then writes ranked per-preposition files under the shared data
 * directory.
 */
public class NounAttributeModel {
	
	/**
	 * Counts, for verb attachments only, how often each relation of a (head, noun) pair occurs
	 * with each frequent preposition. Training data is read twice because ambiguity is only known
	 * once every pair has been seen.
	 */
	public void deepReadingWorkingCopy_VerbKnowledge() throws IOException {
		
		MongoDBAccess db  = new MongoDBAccess();
		

		PrintWriter out = new PrintWriter("/home/ppauser/PPA/data/shared/_latenttypedAttributes_nouns");
		
		/**
		 * Read similar noun pairs
		 */

		String dir = "/home/ppauser/PPA/data/shared/latentNounSimSelective";
		File[] files = new File(dir).listFiles(); 
		
		HashMap<String, HashSet<String>> nounToSimilarNouns = new HashMap<String, HashSet<String>>();
		int lines  = 0;
		for(File file : files){
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			
			// Each line needs at least two tab-separated fields or the split lookup throws;
			// repeated pairs collapse in the set.
			while ((line = br.readLine()) != null) {
				String[] parts = line.split("\t");
				
				String n1 = parts[0]; String n2 = parts[1];
				if(nounToSimilarNouns.get(n1) == null) nounToSimilarNouns.put(n1, new HashSet<String>());
				nounToSimilarNouns.get(n1).add(n2);
				
			}
		}
		
		/**
		 * Read ppapairs to relations
		 */
		HashMap<String, HashSet<String>> ppaPairsToRelations = new  HashMap<String, HashSet<String>>();
		File file = new File("/home/ppauser/PPA/data/all-ppa-pairs-to-dependencies.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line =null;
		
		while ((line = br.readLine()) != null) {
			// Keys are lowercased so they match the lowercased training instances looked up below.
			line = line.toLowerCase();
			String[] items = line.split("\t");
			if(!ppaPairsToRelations.containsKey(items[0])) ppaPairsToRelations.put(items[0], new HashSet<String>());
			ppaPairsToRelations.get(items[0]).add(items[1]);
		}

		HashMap<String, HashMap<String, Integer>> countKnowledgeperPreposition = new HashMap<String, HashMap<String, Integer>>();
		for(String prep : Preposition.mostFrequentPrepositions) countKnowledgeperPreposition.put(prep, new HashMap<String, Integer>());
		
		HashSet<String> similarNouns1 = new HashSet<String>(); HashSet<String> similarNouns2 = new HashSet<String>();
		
		HashMap<String, HashSet<String>> ppaPairsToSitePrep = new  HashMap<String, HashSet<String>>();
		
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		BufferedReader bf = new BufferedReader(new FileReader(new File(training_data_file)));

		String instance = null;
		int added = 0;
		while ((instance =  bf.readLine()) != null) {
			
			instance = instance.toLowerCase();
			// An instance needs at least six fields: site, head, preposition, noun, one skipped
			// field, then frequency.
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++]; String verb_or_noun = parts[i++];
			String prep = parts[i++];	String noun = parts[i++]; i++;
			String freq = parts[i++];
			
			// The count is taken before incrementing, so progress prints at 1, 50001, 100001 and
			// so on.
			if(added++ % 50000 == 0) System.out.println("1. Training Added ... " + added);
			
			// Nouns in the calendar set are forced to verb attachment before filtering, so this
			// method keeps them and the noun method drops them.
			if(MongoDBAccess.Calendar.contains(noun))
				attachSite = "v";
			
			if (attachSite.equals("n") || !Preposition.isFrequentPreposition(prep)) continue;
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
				String pair = verb_or_noun + "," + noun;
				// Only pairs present in the relations table are recorded, so the second pass,
				// using the same filters, always finds an entry in ppaPairsToSitePrep.
				if(ppaPairsToRelations.get(pair)  == null) { continue; }
				if(ppaPairsToSitePrep.get(pair) == null)  ppaPairsToSitePrep.put(pair, new HashSet<String>());
				ppaPairsToSitePrep.get(pair).add(prep);
				
		}
		
		int ambig = 0;
		// A pair is ambiguous when it occurs with more than one frequent preposition; the second
		// pass skips these.
		for(String pair : ppaPairsToSitePrep.keySet()) if(ppaPairsToSitePrep.get(pair).size() > 1) ambig++;
		System.out.println(ambig + " Ambig pairs of total " + ppaPairsToRelations.size());
		
		
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
		bf = new BufferedReader(new FileReader(new File(training_data_file)));
		instance = null;
		added = 0;
		while ((instance =  bf.readLine()) != null) {
			// Any exception prints its trace and returns from the whole method, so no output files
			// are written.
			try{
			
			instance = instance.toLowerCase();
			
			
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++]; String verb_or_noun = parts[i++];
			String prep = parts[i++];	String noun = parts[i++]; i++;
			String freq = parts[i++];
			
			if(added++ % 50000 == 0) System.out.println("2. Training Added ... " + added);
			
			if(MongoDBAccess.Calendar.contains(noun))
			attachSite = "v";
			
			if (attachSite.equals("n") || !Preposition.isFrequentPreposition(prep)) continue;
			
			
			
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
			String pair = verb_or_noun + "," + noun;	
			if(ppaPairsToRelations.get(pair)  == null) continue;
			
			/**
			 * Account for only unambigous
			 */
			if(ppaPairsToSitePrep.get(pair).size() > 1) continue;
					
			for(String rel: ppaPairsToRelations.get(pair)){
				int relSeenWithSimiarPairs = 0;
					
						if(countKnowledgeperPreposition.get(prep).get(rel) == null) countKnowledgeperPreposition.get(prep).put(rel, 0);
						countKnowledgeperPreposition.get(prep).put(rel, countKnowledgeperPreposition.get(prep).get(rel) + 1);
				}
			
				/**
			 * Flipping Noun, Nouns1
			 */
				pair = noun + "," + verb_or_noun;
			}catch(Exception e){e.printStackTrace(); return;}
		}
		
		out.close();
		String outfile = "/home/ppauser/PPA/data/svo_prep_prior3/";
		HashMap<String, HashMap<String, Integer>> relationalSpecificity = new HashMap<String, HashMap<String, Integer>>();
		for(String prp : countKnowledgeperPreposition.keySet()){
			out = new PrintWriter(outfile + prp);
			pq = new PriorityQueue<Hit>();
			int totalPRPRels = 0; 
			for(String rel :  countKnowledgeperPreposition.get(prp).keySet()){
				// Relations seen fewer than 100 times with a preposition are left out of both the
				// per-preposition file and relationalSpecificity.
				if(countKnowledgeperPreposition.get(prp).get(rel) < 100) continue;
				pq.add(new Hit(rel, countKnowledgeperPreposition.get(prp).get(rel))) ;
				totalPRPRels += countKnowledgeperPreposition.get(prp).get(rel);
				if(relationalSpecificity.get(rel) == null) relationalSpecificity.put(rel, new HashMap<String, Integer>());
				relationalSpecificity.get(rel).put(prp, countKnowledgeperPreposition.get(prp).get(rel));
			}
			// Lines come out in the order Hit's ordering gives, with the count in the similarity
			// column and the preposition total last.
			while(!pq.isEmpty()){
				Hit hit = pq.remove();
				out.println(prp + "\t" + hit.seedHit + "\t" + hit.similarity + "\t" + totalPRPRels);
			}
			out.close();
		}	
	
		pq.clear(); double max =0.0;
		HashMap<String, PriorityQueue<Hit>> specificityByPrep = new HashMap<String, PriorityQueue<Hit>>();
		HashMap<String, Double> maxperPrep = new HashMap<String, Double>();
		for(String prep : Preposition.mostFrequentPrepositions){
			specificityByPrep.put(prep,  new  PriorityQueue<Hit>());
			maxperPrep.put(prep, 0.0);
		}
		// Fills maxperPrep with the highest count any single relation reached for each
		// preposition; every key here came from mostFrequentPrepositions, so the lookup is never
		// null.
		for(String rel : relationalSpecificity.keySet()){
			double totalCount = 0;
			for(String sett : relationalSpecificity.get(rel).keySet()){
				totalCount  += relationalSpecificity.get(rel).get(sett);
				max = maxperPrep.get(sett);
				max = max < relationalSpecificity.get(rel).get(sett)? relationalSpecificity.get(rel).get(sett): max;
				maxperPrep.put(sett, max);
			}
		}
		double support; double confidence; double score; 
		for(String rel : relationalSpecificity.keySet()){
			double totalCount = 0;
			for(String sett:  relationalSpecificity.get(rel).keySet()) totalCount += relationalSpecificity.get(rel).get(sett);
			for(String sett  :  relationalSpecificity.get(rel).keySet()){
				// Support divides by that preposition's maximum and confidence by the relation's
				// total over all prepositions. Example: count 300, maximum 600 and relation total
				// 1000 give support 0.5, confidence 0.3 and score 0.6*0.5 + 0.4*0.3 = 0.42.
				support = relationalSpecificity.get(rel).get(sett)/maxperPrep.get(sett);
				confidence = relationalSpecificity.get(rel).get(sett)/totalCount;
				score = .6*support + .4*confidence;
				specificityByPrep.get(sett).add(new Hit(rel + "\t" + sett + "\t" + relationalSpecificity.get(rel).get(sett) + "\t" + support + "\t" + confidence, score ));
			}
		}
		for(String prep : specificityByPrep.keySet()){
			pq = specificityByPrep.get(prep);
			out = new PrintWriter(outfile + "specificity_" + prep);
			while(!pq.isEmpty()){
				Hit hit = pq.remove();
				out.println(hit.seedHit + "\t" + hit.similarity);
			}
			out.close();
		}	
	}
	
	
	/**
	 * Same counting as the verb method but for noun attachments, with both words required to have
	 * similar-noun entries. Its specificity files are the input of testRelationsOfPrepositions.
	 */
	public void deepReadingWorkingCopy_NounKnowledge() throws IOException {
		
		MongoDBAccess db  = new MongoDBAccess();
		

		PrintWriter out = new PrintWriter("/home/ppauser/PPA/data/shared/_latenttypedAttributes_nouns");
		
		/**
		 * Read similar noun pairs
		 */

		String dir = "/home/ppauser/PPA/data/shared/latentNounSimSelective";
		File[] files = new File(dir).listFiles(); 
		
		HashMap<String, HashSet<String>> nounToSimilarNouns = new HashMap<String, HashSet<String>>();
		int lines  = 0;
		for(File file : files){
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			
			while ((line = br.readLine()) != null) {
				String[] parts = line.split("\t");
				
				String n1 = parts[0]; String n2 = parts[1];
				if(nounToSimilarNouns.get(n1) == null) nounToSimilarNouns.put(n1, new HashSet<String>());
				nounToSimilarNouns.get(n1).add(n2);
				
			}
		}
		
		/**
		 * Read ppapairs to relations
		 */
		HashMap<String, HashSet<String>> ppaPairsToRelations = new  HashMap<String, HashSet<String>>();
		// This reads the pair-to-relations table, whereas the verb method reads the
		// pair-to-dependencies table.
		File file = new File("/home/ppauser/PPA/data/all-ppa-pairs-to-relations.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line =null;
		
		while ((line = br.readLine()) != null) {
			line = line.toLowerCase();
			String[] items = line.split("\t");
			if(!ppaPairsToRelations.containsKey(items[0])) ppaPairsToRelations.put(items[0], new HashSet<String>());
			ppaPairsToRelations.get(items[0]).add(items[1]);
		}

		HashMap<String, HashMap<String, Integer>> countKnowledgeperPreposition = new HashMap<String, HashMap<String, Integer>>();
		for(String prep : Preposition.mostFrequentPrepositions) countKnowledgeperPreposition.put(prep, new HashMap<String, Integer>());
		
		BasicDBObject query2 = new BasicDBObject();
		HashSet<String> similarNouns1 = new HashSet<String>(); HashSet<String> similarNouns2 = new HashSet<String>();
		
		HashMap<String, HashSet<String>> ppaPairsToSitePrep = new  HashMap<String, HashSet<String>>();
		
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		BufferedReader bf = new BufferedReader(new FileReader(new File(training_data_file)));

		String instance = null;
		int added = 0;
		while ((instance =  bf.readLine()) != null) {
			
			instance = instance.toLowerCase();
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++]; String verb_or_noun = parts[i++];
			String prep = parts[i++];	String noun = parts[i++]; i++;
			String freq = parts[i++];
			
			if(added++ % 50000 == 0) System.out.println("1. Training Added ... " + added);
			
			if(MongoDBAccess.Calendar.contains(noun))
				attachSite = "v";
			
			if (attachSite.equals("v") || !Preposition.isFrequentPreposition(prep)) continue;
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
				// Pairs where either word has no similar-noun entry are skipped in both passes,
				// which keeps the later ppaPairsToSitePrep lookup non-null.
				if(similarNouns1 == null || similarNouns2 == null) continue;

				
				// Every kept instance has site "n", so the prefixed strings still count distinct
				// prepositions per pair. The prefix applies only in this pass; the second pass
				// counts under the bare preposition.
				prep = attachSite + ":" + prep;
				String pair = verb_or_noun + "," + noun;
				if(ppaPairsToRelations.get(pair)  == null) { continue; }
				if(ppaPairsToSitePrep.get(pair) == null)  ppaPairsToSitePrep.put(pair, new HashSet<String>());
				ppaPairsToSitePrep.get(pair).add(prep);
		}
		
		
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
		bf = new BufferedReader(new FileReader(new File(training_data_file)));
		instance = null;
		added = 0;
		while ((instance =  bf.readLine()) != null) {
			
			try{
			
			instance = instance.toLowerCase();
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++]; String verb_or_noun = parts[i++];
			String prep = parts[i++];	String noun = parts[i++]; i++;
			String freq = parts[i++];
			
			
			if(added++ % 50000 == 0) System.out.println("2. Training Added ... " + added);
			
			if(MongoDBAccess.Calendar.contains(noun))
			attachSite = "v";
			
			if (attachSite.equals("v") || !Preposition.isFrequentPreposition(prep)) continue;
			
			
			
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
				if(similarNouns1 == null || similarNouns2 == null) continue;
				
			String pair = verb_or_noun + "," + noun;	
			if(ppaPairsToRelations.get(pair)  == null) { continue; }
			if(ppaPairsToSitePrep.get(pair).size() > 1) continue;
			
			for(String rel: ppaPairsToRelations.get(pair)){
				int relSeenWithSimiarPairs = 0;
					
						if(countKnowledgeperPreposition.get(prep).get(rel) == null) countKnowledgeperPreposition.get(prep).put(rel, 0);
						countKnowledgeperPreposition.get(prep).put(rel, countKnowledgeperPreposition.get(prep).get(rel) + 1);
					
					if(relSeenWithSimiarPairs>1) System.out.println(attachSite + "\t" + verb_or_noun +"\t"  +  prep + "\t" + noun + "\t" + freq +"\t" + rel +"\t" + relSeenWithSimiarPairs + "\t" +   similarNouns1.size()*similarNouns2.size());
				}
				pair = noun + "," + verb_or_noun;
			}catch(Exception e){e.printStackTrace(); return;}
		}
		
		out.close();
		// Results go to a separate directory from the verb method, so the two runs do not
		// overwrite each other.
		String outfile = "/home/ppauser/PPA/data/svo_prep_prior2/";
		HashMap<String, HashMap<String, Integer>> relationalSpecificity = new HashMap<String, HashMap<String, Integer>>();
		for(String prp : countKnowledgeperPreposition.keySet()){
			out = new PrintWriter(outfile + prp);
			pq = new PriorityQueue<Hit>();
			int totalPRPRels = 0; 
			for(String rel :  countKnowledgeperPreposition.get(prp).keySet()){
				if(countKnowledgeperPreposition.get(prp).get(rel) < 100) continue;
				pq.add(new Hit(rel, countKnowledgeperPreposition.get(prp).get(rel))) ;
				totalPRPRels += countKnowledgeperPreposition.get(prp).get(rel);
				if(relationalSpecificity.get(rel) == null) relationalSpecificity.put(rel, new HashMap<String, Integer>());
				relationalSpecificity.get(rel).put(prp, countKnowledgeperPreposition.get(prp).get(rel));
			}
			while(!pq.isEmpty()){
				Hit hit = pq.remove();
				out.println(prp + "\t" + hit.seedHit + "\t" + hit.similarity + "\t" + totalPRPRels);
			}
			out.close();
		}	
	
		pq.clear(); double max =0.0;
		HashMap<String, PriorityQueue<Hit>> specificityByPrep = new HashMap<String, PriorityQueue<Hit>>();
		HashMap<String, Double> maxperPrep = new HashMap<String, Double>();
		for(String prep : Preposition.mostFrequentPrepositions){
			specificityByPrep.put(prep,  new  PriorityQueue<Hit>());
			maxperPrep.put(prep, 0.0);
		}
		for(String rel : relationalSpecificity.keySet()){
			double totalCount = 0;
			for(String sett : relationalSpecificity.get(rel).keySet()){
				totalCount  += relationalSpecificity.get(rel).get(sett);
				max = maxperPrep.get(sett);
				max = max < relationalSpecificity.get(rel).get(sett)? relationalSpecificity.get(rel).get(sett): max;
				maxperPrep.put(sett, max);
			}
		}
		double support; double confidence; double score; 
		for(String rel : relationalSpecificity.keySet()){
			double totalCount = 0;
			for(String sett:  relationalSpecificity.get(rel).keySet()) totalCount += relationalSpecificity.get(rel).get(sett);
			for(String sett  :  relationalSpecificity.get(rel).keySet()){
				support = relationalSpecificity.get(rel).get(sett)/maxperPrep.get(sett);
				confidence = relationalSpecificity.get(rel).get(sett)/totalCount;
				score = .6*support + .4*confidence;
				specificityByPrep.get(sett).add(new Hit(rel + "\t" + sett + "\t" + relationalSpecificity.get(rel).get(sett) + "\t" + support + "\t" + confidence, score ));
			}
		}
		for(String prep : specificityByPrep.keySet()){
			pq = specificityByPrep.get(prep);
			out = new PrintWriter(outfile + "specificity_" + prep);
			while(!pq.isEmpty()){
				Hit hit = pq.remove();
				out.println(hit.seedHit + "\t" + hit.similarity);
			}
			out.close();
		}	
	}
	
	
	/**
	 * Scores each noun-attached training triple by summing the specificity scores of its pair's
	 * relations for that preposition, and writes the scored triples per preposition.
	 */
	public void testRelationsOfPrepositions() throws IOException {
		
		
		MongoDBAccess db  = new MongoDBAccess();
		
		

		String outfile = "/home/ppauser/PPA/data/svo_prep_prior2/";
		HashMap<String, HashMap<String, Double>> prepToRelations = new HashMap<String, HashMap<String,Double>>();
		HashMap<String, PriorityQueue<Hit>> orderedTriplesByPrep = new HashMap<String, PriorityQueue<Hit>>();
		for(String prep : Preposition.mostFrequentPrepositions){
			prepToRelations.put(prep, new HashMap<String, Double>());
			orderedTriplesByPrep.put(prep, new PriorityQueue<Hit>());
		}
		String dir = "/home/ppauser/PPA/data/svo_prep_prior2";
		File[] files = new File(dir).listFiles();
		List<String>lines;
		
		for(File file : files){
			// Only the specificity files are read: relation in the first column, preposition in
			// the second, score in the last.
			if(file.getName().indexOf("spec") < 0) continue;
			lines = FileUtility.readFileIntoList(file);
			for(String line : lines){
				String[] parts = line.split("\t");
				String rel = parts[0];
				double score = Double.parseDouble(parts[parts.length -1]);
				// Relations scoring below 0.20 for a preposition are ignored.
				if( score< 0.20) continue;
				// The preposition column must be one of mostFrequentPrepositions, or the map
				// lookup returns null and this line throws.
				prepToRelations.get(parts[1]).put(rel, score);	
			}	
		}
		
		for(String prep : prepToRelations.keySet()) System.out.println(prep + "\t" + prepToRelations.get(prep).size());
		
		
		
		/**
		 * Read ppapairs to relations
		 */
		HashMap<String, HashSet<String>> ppaPairsToRelations = new  HashMap<String, HashSet<String>>();
		File file = new File("/home/ppauser/PPA/data/all-ppa-pairs-to-relations.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line =null;
		
		while ((line = br.readLine()) != null) {
			line = line.toLowerCase();
			String[] items = line.split("\t");
			if(!ppaPairsToRelations.containsKey(items[0])) ppaPairsToRelations.put(items[0], new HashSet<String>());
			ppaPairsToRelations.get(items[0]).add(items[1]);
		}
		String instance;int i; String attachSite; String verb_or_noun; String prep; String noun; String freq;
		String training_data_file = "/home/ppauser/PPA/data/ppa_heads_only_dependency_sorted";
		BufferedReader bf = new BufferedReader(new FileReader(new File(training_data_file)));

		instance = null;
		int added = 0;
		double total; double found;
		while ((instance =  bf.readLine()) != null) {
			
			instance = instance.toLowerCase();
			String[] parts = instance.split("\t");
			 i = 0;
			 attachSite = parts[i++]; verb_or_noun = parts[i++];
			 prep = parts[i++];	 noun = parts[i++]; i++;
			 freq = parts[i++];
			
			if(added++ % 50000 == 0) System.out.println("\t\t1. Training Added ... " + added);
			
			if(MongoDBAccess.Calendar.contains(noun))
				attachSite = "v";
			
			if (attachSite.equals("v") || !Preposition.isFrequentPreposition(prep)) continue;
					String pair = verb_or_noun + "," + noun;
					if(ppaPairsToRelations.get(pair)  == null) continue;
					 total = 0; found =0.0;
					for(String rel : ppaPairsToRelations.get(pair)){
						if (prepToRelations.get(prep).containsKey(rel)){
							total += prepToRelations.get(prep).get(rel);
							found +=1.0;
						}
					}
					// Total sums the matching relations' scores and found counts them. Example:
					// scores 0.5 and 0.3 give total 0.8 and found 2. Triples with no matching
					// relation are not written.
					if(found > 0)
						orderedTriplesByPrep.get(prep).add(new Hit(verb_or_noun + "\t" + prep + "\t" + noun + "\t" + total + "\t" + found, total));
				}
		
		
		PrintWriter out;
		for(String prp : orderedTriplesByPrep.keySet()){
			PriorityQueue<Hit> pq = orderedTriplesByPrep.get(prp);
			out = new PrintWriter(outfile + "results_n_attachs_" + prp);
			while(!pq.isEmpty()){
				Hit hit = pq.remove();
				out.println(hit.seedHit + "\t" + hit.similarity);
			}
			out.close();
		}	
	}
	
	
}
