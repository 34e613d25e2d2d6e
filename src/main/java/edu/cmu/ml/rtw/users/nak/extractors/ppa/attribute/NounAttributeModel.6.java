package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.users.nak.util.SetOps;
import edu.cmu.ml.rtw.util.files.FileUtility;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import org.apache.lucene.search.IndexSearcher;

/**
 * Scores prepositional phrase attachment on the gold NYC instances, comparing noun-attachment and
 * verb-attachment evidence built from per-preposition relation priors.
 */
public class NounAttributeModel {
	
	/**
	 * Counts how many gold instances not labelled "v" have a similar-noun entry for N1 or N2, and
	 * prints that count over the number of such instances.
	 */
	public void testKnowledgeNYCDataSet() throws IOException {
		/*
		 * For every preposition keep a map of relations and their respective strength. 
		 */
		HashMap<String, HashMap<String, Double>> prepToNounAttachRelations = new HashMap<String, HashMap<String, Double>>();
		// Every frequent preposition gets an empty map up front, so the prior files may only name
		// prepositions from that list in their second column; any other preposition gives a null
		// map and the put fails.
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToNounAttachRelations.put(prep,
					new HashMap<String, Double>());

		String dir = "/home/researcher/PPA/data/svo_prep_prior2";	
		File[] files = new File(dir).listFiles();
		
		for (File file : files) {
			// Only files whose name contains "spec" hold priors.
			if (file.getName().indexOf("spec")<0 ) continue;
			List<String> lines = FileUtility.readFileIntoList(file);
			for (String line : lines) {
				String[] parts = line.split("\t");
				String rel = parts[0];
				// The relation is the first column and the score is the last, so lines may carry
				// extra columns in between.
				double score = Double.parseDouble(parts[parts.length - 1]);
				prepToNounAttachRelations.get(parts[1]).put(rel, score);
			}
		}
		
		String testinstances_data_file = "/home/researcher/PPA/data/gold_NYC.tsv";
		
		BufferedReader bf = new BufferedReader(new FileReader(new File(
				testinstances_data_file)));
		String instance = null;
		/*
		 * Read the resource files.
		 */
		
		/**
		 * Similar nouns
		 */
		
		dir = "/home/researcher/PPA/data/collaborator/latentNounSimSelective";
		files = new File(dir).listFiles();
		HashMap<String, HashSet<String>> nounToSimilarNouns = new HashMap<String, HashSet<String>>();
		int lines = 0;
		
		for (File file : files) {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			
			/*
			 * Reading all the similar noun files
			 */
			while ((line = br.readLine()) != null) 
			{
				String[] parts = line.split("\t");
				String n1 = parts[0];
				String n2 = parts[1];
				if (nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new HashSet<String>());	
				nounToSimilarNouns.get(n1).add(n2);
			}
		}
	
		/**
		 * Query handles
		 */
		String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";	
		IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
		
		
		/**
		 * Main Driver Code
		 */
		int totalnouns = 0;
		int totalfound = 0;
		while( (instance = bf.readLine()) != null )
		{
			instance = instance.toLowerCase();
			String[] parts = instance.split("\t");
			// Column 0 is skipped; columns 1 to 6 must be answer, N0, V, N1, P and N2, so every
			// gold line needs at least seven fields.
			int i = 1;
			String ans = parts[i++];
			String N0 = parts[i++];
			String V = parts[i++];
			String N1 = parts[i++];
			String P = parts[i++];
			String N2 = parts[i++]; 	
			
			/*
			 * Getting the nouns similar to n1 and n2.
			 */
			HashSet<String> similarN1s = nounToSimilarNouns.get(N1);
			HashSet<String> similarN2s = nounToSimilarNouns.get(N2);
			
			if (N1 == null | N2 == null) continue;
			
			N1 = getHeadWordShallow(N1);
			N2 = getHeadWordShallow(N2);
			
			// Instances whose head word comes back null are dropped before they are counted.
			if (N1 == null | N2 == null) continue;
			// Gold verb-attachment instances are excluded, so totalnouns counts every other label.
			if (ans.equals("v")) continue;
			
			totalnouns++;
			boolean found = false;

			if (similarN1s != null || similarN2s != null)
				totalfound++;
			/*
			 * Priors for noun attachment
			 */
			
			String[] svoquery = new String[] {"sbj:"+N1, "obj:"+N2 };
			HashSet<String> resultQ = runQueryNounNounRelations(
					svoquery, rawSVOSearcher, N1, N2);
			
			if (resultQ.size() > 0) {
				Set<String> intersect = SetOps.getSetIntersection( prepToNounAttachRelations.get(P).keySet(), resultQ);
				if(intersect.size() > 0)
				{
					double total  = 0;
					for(String rel : intersect)
					{
						total += prepToNounAttachRelations.get(P).get(rel);
					}
					// The label carries the number of shared relations and their mean prior, while
					// the queue orders by the sum; priors 0.4 and 0.6 give label mean 0.5 and
					// score 1.0.
					pq.add(new Hit(N0+"\t"+V+"\t"+N1+"\t"+P+"\t"+N2+"\t"+intersect.size()+"\t"+total/intersect.size(), total));
					for(String s : intersect)
					{
					}
					found = true;
				}
			}
						
		}
	
		
		System.out.println("total found "+totalfound+" |"+totalnouns);
	}

	/**
	 * Returns every V2 stored for this verb in the V1 field, scored by its jaccard value; the
	 * queue is empty, never null, when nothing matches.
	 */
	public PriorityQueue<Hit> findVerbSimilarity(String verb, DBCollection coll)
	{
		BasicDBObject query = new BasicDBObject();
		query.put("V1", verb);

		DBCursor cur = coll.find(query);
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			String V2 = resultObject.get("V2").toString();
			String jaccard = resultObject.get("jaccard").toString();
			pq.add(new Hit(V2, Double.parseDouble(jaccard)));

		}
		return pq;
	}
	/**
	 * Evaluates only "on" instances, printing accuracy of a direct score and of a score taken from
	 * similar verbs and nouns, then the secondary accuracy for each preposition.
	 */
	public void testKnowledgeNYCDataSetVerb() throws IOException {
		
		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();
		DBCollection coll_verbsim = db.getCollection("ppa_verb_similarity");
		/*
		 * For every preposition keep a map of relations and their respective strength. 
		 */

		HashMap<String, HashMap<String, Double>> prepToRelations = new HashMap<String, HashMap<String, Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToRelations.put(prep,
					new HashMap<String, Double>());

		String dir = "/home/researcher/PPA/data/svo_prep_prior3";	
		File[] files = new File(dir).listFiles();
		
		for (File file : files) {
			if (file.getName().indexOf("spec")<0 ) continue;
			List<String> lines = FileUtility.readFileIntoList(file);
			for (String line : lines) {
				String[] parts = line.split("\t");
				String rel = parts[0];
				double score = Double.parseDouble(parts[parts.length - 1]);
				prepToRelations.get(parts[1]).put(rel, score);
			}
		}
		
		/*
		 * For every preposition keep a map of relations and their respective strength. 
		 */

		HashMap<String, HashMap<String, Double>> prepToNounAttachRelations = new HashMap<String, HashMap<String, Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToNounAttachRelations.put(prep,
					new HashMap<String, Double>());

		dir = "/home/researcher/PPA/data/svo_prep_prior2";	
		files = new File(dir).listFiles();
		
		for (File file : files) {
			if (file.getName().indexOf("spec")<0 ) continue;
			List<String> lines = FileUtility.readFileIntoList(file);
			for (String line : lines) {
				String[] parts = line.split("\t");
				String rel = parts[0];
				double score = Double.parseDouble(parts[parts.length - 1]);
				prepToNounAttachRelations.get(parts[1]).put(rel, score);
			}
		}
		
		
		String testinstances_data_file = "/home/researcher/PPA/data/gold_NYC.tsv";
		
		BufferedReader bf = new BufferedReader(new FileReader(new File(
				testinstances_data_file)));
		String instance = null;
		/*
		 * Read the resource files.
		 */
		
		/**
		 * Similar nouns
		 */
		
		dir = "/home/researcher/PPA/data/collaborator/latentNounSimSelective";
		files = new File(dir).listFiles();
		HashMap<String, PriorityQueue<Hit>> nounToSimilarNouns = new HashMap<String, PriorityQueue<Hit>>();
		
		for (File file : files) {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			
			/*
			 * Reading all the similar noun files
			 */
			while ((line = br.readLine()) != null) 
			{
				
				String[] parts = line.split("\t");
				String n1 = parts[0];
				String n2 = parts[1];
				// Self-pairs are skipped so a noun never counts as its own neighbour.
				if (n1.equals(n2)) continue;
				if (nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new PriorityQueue<Hit>());	
				
				// The third column is the similarity used to order the neighbours.
				nounToSimilarNouns.get(n1).add(new Hit(n2, Double.parseDouble(parts[2])));
			}
		}
	
		/**
		 * Query handles
		 */
		String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";	
		IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
		
		testinstances_data_file = "/home/researcher/PPA/data/gold_NYC.tsv";
		bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
		instance = null;
		
		DBCollection coll = db.getCollection("ppa_noun_attributes");
		
		HashMap<String, Integer> totalperPreposition = new HashMap<String, Integer>();
		HashMap<String, Integer> correctperPreposition = new HashMap<String, Integer>();
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
		/**
		 * Main Driver Code
		 */
		int totalInstances = 0;
		int totalfound = 0;
		int totalfoundByOne = 0;
		int totalCorrectBasedOnMain = 0;
		int totalCorrectBasedOnMainPSecondary = 0;
		while( (instance = bf.readLine()) != null )
		{
			
			String[] parts = instance.toLowerCase().split("\t");
			instance.split("\t");
			int i = 1;
			String ans = parts[i++];
			String N0 = parts[i++];
			String V = parts[i++];
			String N1 = parts[i++];
			String P = parts[i++];
			String N2 = parts[i++]; 	
			
			// Only "on" is evaluated, so the per-preposition totals and the final report cover
			// "on" alone.
			if (!P.equals("on")) continue;
			
			/*
			 * Getting the nouns similar to n1 and n2.
			 */
			PriorityQueue<Hit> similarN1s = nounToSimilarNouns.get(N1);
			PriorityQueue<Hit> similarN2s = nounToSimilarNouns.get(N2);
			
			// Looked up before the head-word check; since findVerbSimilarity never returns null,
			// the similarVs block below always runs.
			PriorityQueue<Hit> similarVs = findVerbSimilarity(V, coll_verbsim);
			N1 = getHeadWordShallow(N1);
			N2 = getHeadWordShallow(N2);
			
			if (N1 == null | N2 == null) continue;
			
			
			if (!totalperPreposition.containsKey(P))
				totalperPreposition.put(P, 0);
			totalperPreposition.put(P, totalperPreposition.get(P)+1);
			
			totalInstances++;
		
			
			/*
			 * scoring verb attachment using direct connection
			 */
			
			boolean foundVerb = false;
			double total_verbScore = 0;

			HashMap<String, Integer> resultQ;
			// Each shared relation adds its learned prior times the corpus count of that relation
			// for V and N2.
			resultQ = runQueryVerbNounRelations(coll, V, N2);
				
			if (resultQ.size() > 0) {
				Set<String> intersect = SetOps.getSetIntersection( prepToRelations.get(P).keySet(), resultQ.keySet() );
				if(intersect.size() > 0)
				{
					foundVerb = true; 
					for(String rel : intersect)
					{
						total_verbScore += prepToRelations.get(P).get(rel) * resultQ.get(rel); // relation count * learned attachment score
					}
					pq.add(new Hit(N0+"\t"+V+"\t"+N1+"\t"+P+"\t"+N2+"\t"+intersect.size()+"\t"+total_verbScore/intersect.size(), total_verbScore));
					
				}
			}
			/*
			 * Scoring nounattachment using direct connections
			 */
			boolean foundNoun = false;
			double totalNounScore = 0;
			
			String[] svoquery = new String[] {"sbj:"+N1, "obj:"+N2 };
			HashSet<String> resultQNounAttach = runQueryNounNounRelations(
					svoquery, rawSVOSearcher, N1, N2);		
			
			if (resultQNounAttach.size() > 0) {
				Set<String> intersect = SetOps.getSetIntersection( prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);
				if(intersect.size() > 0)
				{
					for(String rel : intersect)
					{
						totalNounScore += prepToNounAttachRelations.get(P).get(rel);
					}
					pq.add(new Hit(N0+"\t"+V+"\t"+N1+"\t"+P+"\t"+N2+"\t"+intersect.size()+"\t"+totalNounScore/intersect.size(), totalNounScore));
					for(String s : intersect)
					{
					}
					foundNoun = true;
				}
			}
			
			/*
			 * immediate score for n and v
			 */
			
			double mainVerbScore = total_verbScore;
			double mainNounScore = totalNounScore;
			System.out.println(totalInstances +"].\t"+N0+"\t"+V+"\t"+N1+"\t"+P+"\t"+N2+" ANS: "+ans+"\t| Nscore: "+totalNounScore+"\t| Vscore"+total_verbScore);
			
			/*
			 * Scoring and triangulating verb attachemnts
			 */
			double tokVVerbScore = 0;
			if (similarVs != null)
			{	
				System.out.println("\t VV " + similarVs.size());
				/*
				 * scoring all the similar verbs
				 */
				PriorityQueue<Hit> similarVScores = new PriorityQueue<Hit>();
				// A for-each over a PriorityQueue visits elements in heap order, not sorted order,
				// so the verbs scored here are not necessarily the most similar ones.
				for(Hit hit : similarVs)
				{
					resultQ = runQueryVerbNounRelations(coll, hit.seedHit, N2);
					Set<String> intersect = SetOps.getSetIntersection( prepToRelations.get(P).keySet(), resultQ.keySet() );
					// Reset for each similar verb so scores do not accumulate across verbs.
					total_verbScore = 0;
					for(String rel : intersect)
					{
						total_verbScore += prepToRelations.get(P).get(rel) * resultQ.get(rel); // relation count * learned attachment score
					}
					similarVScores.add(new Hit(hit.seedHit, total_verbScore));
					// The loop stops once the queue holds more than 10, so at most 11 neighbours
					// are scored.
					if(similarVScores.size() > 10) break;
				}
				
				/*
				 * extract top-3 similar verb scores and take the average of the positive ones
				 */
				int cc = 3;
				total_verbScore = 0;
				double totalCC = 0;
				// At most three hits are removed, in the order Hit defines. All three are summed,
				// but only positive ones are counted, so scores 4, 2 and 0 give 6 / 2 = 3.
				while (!similarVScores.isEmpty() && cc-- > 0) {
					Hit hit = similarVScores.remove();
					System.out.println("\t\tVV: " + hit.seedHit + "\t"+hit.similarity);
					if (hit.similarity > 0) { totalCC++;  foundVerb = true; }
					total_verbScore += hit.similarity;
				}
				// Yields 0 rather than dividing by zero when no neighbour scored above zero.
				tokVVerbScore = totalCC > 0 ? total_verbScore / (totalCC) : 0;
			}
			
			/*
			 * Scoring and traingulating verb-noun attachments
			 */
			double tokN2VerbScore = 0;
			if (similarN2s != null) {
				
				System.out.println("\t VN2 " + similarN2s.size());
			
				PriorityQueue<Hit> similarVScores = new PriorityQueue<Hit>();
				
				for(Hit hit : similarN2s)
				{
					total_verbScore = 0;
					resultQ = runQueryVerbNounRelations(coll, V, hit.seedHit);
					Set<String> intersect = SetOps.getSetIntersection( prepToRelations.get(P).keySet(), resultQ.keySet() );
					for(String rel : intersect)
					{
						total_verbScore += prepToRelations.get(P).get(rel) * resultQ.get(rel); // relation count * learned attachment score
					}
					similarVScores.add(new Hit(hit.seedHit, total_verbScore));
					if(similarVScores.size() > 10) break;
				}
				
				int cc = 3;
				total_verbScore = 0;
				double totalCC = 0;
				while (!similarVScores.isEmpty() && cc-- > 0) {
					Hit hit = similarVScores.remove();
					System.out.println("\t\tVN2: " + hit.seedHit + "\t"+hit.similarity);
					if (hit.similarity > 0) { foundVerb = true; totalCC++; }
					total_verbScore += hit.similarity;
				}
				tokN2VerbScore = totalCC > 0 ? total_verbScore / (totalCC) : 0;
				
			}
			
			// The secondary verb score is the stronger of the two neighbour-based averages.
			double secondVerbscore = Math.max(tokVVerbScore, tokN2VerbScore);
			
			
			
			
			System.out.println("\t\t\t\t: tokVVerbScore "+tokVVerbScore+"\t"+tokN2VerbScore+"\ttokN2VerbScore "+secondVerbscore);
			
			/*
			 * Scoring and traingulating noun attachements
			 */
			
			
			double tokN1NounScore = 0;
			if (similarN1s != null)
			{
				System.out.println("\t NN1 " + similarN1s.size());
				PriorityQueue<Hit> similarN1Scores = new PriorityQueue<Hit>();
				
				for(Hit hit : similarN1s)
				{
					totalNounScore = 0;
					svoquery = new String[] {"sbj:"+hit.seedHit, "obj:"+N2 };
					resultQNounAttach = runQueryNounNounRelations(
							svoquery, rawSVOSearcher, hit.seedHit, N2);
					
					Set<String> intersect = SetOps.getSetIntersection( prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);
					for(String rel : intersect)
					{
						totalNounScore += prepToNounAttachRelations.get(P).get(rel);
					}
					similarN1Scores.add(new Hit(hit.seedHit, totalNounScore));
					if(similarN1Scores.size() > 10) break;
				}
				int cc = 3;
				totalNounScore = 0;
				double totalCC = 0;
				while (!similarN1Scores.isEmpty() && cc-- > 0) {
					Hit hit = similarN1Scores.remove();
					System.out.println("\t\t\tNN1: " + hit.seedHit + "\t"+hit.similarity);
					if (hit.similarity > 0) {  foundNoun = true; totalCC++; }
					totalNounScore += hit.similarity;
				}
				tokN1NounScore = totalCC > 0 ? totalNounScore / (totalCC) : 0;
				
			}	
			
			
			double tokN2NounScore = 0;
			if (similarN2s != null) {
				System.out.println("\t N2 " + similarN2s.size());
				PriorityQueue<Hit> similarN2Scores = new PriorityQueue<Hit>();
				for(Hit hit : similarN2s)
				{
					totalNounScore = 0;
					
					svoquery = new String[] {"sbj:"+N1, "obj:"+hit.seedHit };
					resultQNounAttach = runQueryNounNounRelations(
							svoquery, rawSVOSearcher, N1, hit.seedHit);
					
					Set<String> intersect = SetOps.getSetIntersection( prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);
					for(String rel : intersect)
					{
						totalNounScore += prepToNounAttachRelations.get(P).get(rel);
					}
					similarN2Scores.add(new Hit(hit.seedHit, totalNounScore));
					if(similarN2Scores.size() > 10) break;
				}
				
				int cc = 3;
				totalNounScore = 0;
				double totalCC = 0;
				while (!similarN2Scores.isEmpty() && cc-- > 0) {
					Hit hit = similarN2Scores.remove();
					System.out.println("\t\t\tNN2: " + hit.seedHit + "\t"+hit.similarity);
					if (hit.similarity > 0) {  foundNoun = true; totalCC++; }
					totalNounScore += hit.similarity;
				}
				tokN2NounScore = totalCC > 0 ? totalNounScore / (totalCC) : 0;
			}
			
			double secondNounScore = Math.max(tokN1NounScore, tokN2NounScore);
			
			System.out.println("\t\t\t\t: tokN1NounScore "+tokN1NounScore+"\t"+tokN2NounScore+"\tsecondNounScore "+secondNounScore);
			
			// Counts instances with evidence for both attachments; the next counter needs evidence
			// for either one.
			if(foundNoun && foundVerb) totalfound++;
			
			if(foundNoun || foundVerb) totalfoundByOne++;
			
			/*
			 * Compute main results
			 */
			String result = "?";
			// Equal scores, including both zero, leave "?", which matches neither "v" nor "n" and
			// so counts as incorrect for those labels.
			if (mainVerbScore > mainNounScore) result = "v";
			if (mainVerbScore < mainNounScore) result = "n";
			
			if (result.equals(ans)) totalCorrectBasedOnMain++;
	
			/*
			 * Compute secondary results
			 */
			result = "?";
			// The direct scores are overwritten here, so anything that still needs them must come
			// before this line.
			mainVerbScore = secondVerbscore;
			mainNounScore = secondNounScore;
			
			if (mainVerbScore > mainNounScore) result = "v";
			if (mainVerbScore < mainNounScore) result = "n";
			
			if (result.equals(ans)) 
			{
				totalCorrectBasedOnMainPSecondary++;
				
				if (!correctperPreposition.containsKey(P))
					correctperPreposition.put(P, 0);
				// Only secondary-score correctness is tallied per preposition.
				correctperPreposition.put(P, correctperPreposition.get(P)+1);
			}
			
			// totalInstances is at least 1 here because it is incremented before this point in the
			// same iteration.
			System.out.println(totalfoundByOne+"<- found by one,"+" -->  found  in both cases: "+totalfound+" |"+totalInstances+"\t main: "+
								((double)totalCorrectBasedOnMain/totalInstances)+" \tsec: "+((double)totalCorrectBasedOnMainPSecondary/totalInstances));
			
			
		}
		
		// Prepositions with no correct secondary answer are absent from correctperPreposition and
		// are not printed.
		for(String P : correctperPreposition.keySet())
		{
			System.out.println(P+"\t"+(double)correctperPreposition.get(P)/totalperPreposition.get(P));
		}
	}

	
}
