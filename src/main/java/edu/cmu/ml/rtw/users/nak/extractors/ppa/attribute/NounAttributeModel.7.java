package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.users.nak.util.SetOps;
import edu.cmu.ml.rtw.util.files.FileUtility;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import org.apache.lucene.search.IndexSearcher;

/**
 * Learns score thresholds for prepositional attachment and scores and writes out
 * attachment instances.
 */
public class NounAttributeModel 
{

	
	public void findThreshold() throws NumberFormatException, IOException 
	{	
		MongoDBAccess dbAccess  = new MongoDBAccess();
		DB db = dbAccess.getDB(); 
		DBCollection coll_verbsim = db.getCollection("ppa_verb_similarity");
		
		HashMap<String,HashMap<String,Double>> prepToRelations =  new HashMap<String,HashMap<String,Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToRelations.put(prep, new HashMap<String,Double>());
		
		String dir = "/home/researcher/PPA/data/svo_prep_prior3";
		File[] files = new File(dir).listFiles();
		for (File file : files)
		{
			// Only files with "spec" in the name are read. Each line holds the relation in column
			// 0, the preposition in column 1 and the prior in the last column. Column 1 must be
			// one of mostFrequentPrepositions, since only those keys have maps; a relation seen
			// again overwrites the earlier prior.
			if (file.getName().indexOf("spec") >=0)
			{
				List<String> lines = FileUtility.readFileIntoList(file);
				for (String line : lines)
				{
					String[] parts = line.split("\t");
					String rel = parts[0];
					double score = Double.parseDouble(parts[parts.length-1]);
					prepToRelations.get(parts[1]).put(rel, score);	
				}	
			}
		}
		
		HashMap<String,HashMap<String,Double>> prepToNounAttachRelations =  new HashMap<String,HashMap<String,Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToNounAttachRelations.put(prep, new HashMap<String,Double>());
		
		dir = "/home/researcher/PPA/data/svo_prep_prior2";
		files = new File(dir).listFiles();
		for (File file : files)
		{
			if (file.getName().indexOf("spec") >=0)
			{
				List<String> lines = FileUtility.readFileIntoList(file);
				for (String line : lines)
				{
					String[] parts = line.split("\t");
					String rel = parts[0];
					double score = Double.parseDouble(parts[parts.length-1]);
					prepToNounAttachRelations.get(parts[1]).put(rel, score);	
				}	
			}
		}
		
		String instance = null;

		dir = "/home/researcher/PPA/data/partner/latentNounSimSelective";
		files = new File(dir).listFiles();
		
		HashMap<String, PriorityQueue<Hit>> nounToSimilarNouns = new HashMap<String, PriorityQueue<Hit>>();
		for (File file : files)
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) 
			{
				String[] parts = line.split("\t");
				String n1 = parts[0];
				String n2 = parts[1];
				// Self-similarity pairs are skipped.
				if (n1.equals(n2)) continue;
				
				if (nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new PriorityQueue<Hit>());
			
				nounToSimilarNouns.get(n1).add(new Hit(n2, Double.parseDouble(parts[2])));
			}	
		}

		HashMap<String, HashSet<String>> ppaPairsToRelations = new HashMap<String, HashSet<String>>();
		File file = new File("/home/researcher/PPA/data/all-ppa-pairs-to-relations.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line = null;
		while ((line = br.readLine()) != null) 
		{
			// Lowercased so that keys match the lowercased instances.
			line = line.toLowerCase();
			String[] items = line.split("\t");
			if (!ppaPairsToRelations.containsKey(items[0]))
				ppaPairsToRelations.put(items[0], new HashSet<String>());
			// Repeated pair-relation lines collapse into one set entry.
			ppaPairsToRelations.get(items[0]).add(items[1]);
		}
		
		DBCollection coll = db.getCollection("ppa_noun_attributes");
		
		HashMap<String, HashSet<String>> ppaPairsToSitePrep = new HashMap<String, HashSet<String>>();
		String training_data_file = "/home/researcher/PPA/data/ppa_heads_only_dependency_sorted";
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/ppa_heads_only_dependency_scored");
		
		BufferedReader bf = new BufferedReader(new FileReader(new File(training_data_file)));
		String prep = null, noun = null, verb_or_noun = null, freq = null, attachSite= null;
		int added = 0;
		while ((instance = bf.readLine()) != null)
		{
			instance = instance.toLowerCase();
			String[] parts = instance.split("\t");
			
			int i = 0;
			attachSite = parts[i++];
			verb_or_noun = parts[i++];
			
			prep = parts[i++];
			noun = parts[i++];
			String N3 = parts[i++];
			freq = parts[i++];

			// added is incremented after the test, so progress prints at 1, 50001, 100001 and so
			// on.
			if (added++ % 50000 == 0)
				System.out.println("1. Training Added ... "+added);
			
			// Calendar nouns are always treated as verb-attached, so this pass skips them.
			if (MongoDBAccess.Calendar.contains(noun)) 		
				attachSite = "v";
			
			if (attachSite.equals("v")) continue;
			
			if (!Preposition.isFrequentPreposition(prep)) 
					continue;
				
			// The site is prefixed, giving keys such as "n:of".
			prep = attachSite+":"+prep;
			
			String pair = verb_or_noun+","+noun;
			if (ppaPairsToRelations.get(pair) == null) continue;
			
			if (ppaPairsToSitePrep.get(pair)== null)
				ppaPairsToSitePrep.put(pair, new HashSet<String>());
			ppaPairsToSitePrep.get(pair).add(prep);		
		} 
		
		// Reopens the file because the first reader was read to its end.
		bf = new BufferedReader(new FileReader(new File(training_data_file)));
		instance = null;
		added =0;
		int totalInstances = 0;
		
		List<Double> vScores = new ArrayList<Double>(), nScores = new ArrayList<Double>();
		while (((instance = bf.readLine()) != null))
		{
			// The original-case line is what gets written out; only the parsing uses the
			// lowercased copy.
			String instanceUpper = instance;
			instance = instance.toLowerCase();
			String[] parts = instance.split("\t");
		
			int i = 0;
			attachSite = parts[i++];
			String VorN = parts[i++];
			
			String P = parts[i++];
			String N2 = parts[i++];
			String N3 = parts[i++];
			freq = parts[i++];

			if (added++ % 50000 == 0)
				System.out.println("2. Training Added ... "+added);
			
			if (MongoDBAccess.Calendar.contains(N2)) 
			{
				attachSite = "V";
				// Replaces the first character, the site label, with "V" in the line that may be
				// written out.
				instanceUpper = attachSite+instanceUpper.substring(1);
			}
			
			if (!Preposition.isFrequentPreposition(P)) 
				continue;
				
			String pair = VorN+","+N2;
			// Noun-attached instances need a known pair-to-relations entry; verb-attached ones are
			// scored from the database query instead.
			if (attachSite.equals("n") && ppaPairsToRelations.get(pair) == null) continue;
	
			if (attachSite.equals("v"))
			{	
				double total_verbScore = 0;
				HashMap<String, Integer> resultQ = runQueryVerbNounRelations(coll, VorN, N2);
				Set<String> intersect = SetOps.getSetIntersection(prepToRelations.get(P).keySet(), resultQ.keySet());
				
				for (String rel : intersect)
					total_verbScore += prepToRelations.get(P).get(rel) * (double)resultQ.get(rel);
			
				vScores.add(total_verbScore);
				// Only instances with a positive score are written, so zero-scored ones are absent
				// from the output.
				if (total_verbScore > 0) 
					out.println(instanceUpper+"\t"+total_verbScore);
			
			}
			else
			{
				double totalNounScore = 0;
				
				HashSet<String> resultQNounAttach = ppaPairsToRelations.get(pair);
				Set<String> intersect = SetOps.getSetIntersection(prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);
				
				for (String rel : intersect)
					totalNounScore += prepToNounAttachRelations.get(P).get(rel);
			
				nScores.add(totalNounScore);
				if (totalNounScore > 0)
					out.println(instanceUpper+"\t"+totalNounScore);
			}
		} 
		out.close();
				
	}

	public void thresholdWSJ() throws IOException
	{
		MongoDBAccess dbAccess  = new MongoDBAccess();
		DB db = dbAccess.getDB(); 
		DBCollection coll_verbsim = db.getCollection("ppa_verb_similarity");
		
		HashMap<String,HashMap<String,Double>> prepToRelations =  new HashMap<String,HashMap<String,Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToRelations.put(prep, new HashMap<String,Double>());
		
		String dir = "/home/researcher/PPA/data/svo_prep_prior3";
		File[] files = new File(dir).listFiles();
		for (File file : files)
		{
			if (file.getName().indexOf("spec") >=0)
			{
				List<String> lines = FileUtility.readFileIntoList(file);
				for (String line : lines)
				{
					String[] parts = line.split("\t");
					String rel = parts[0];
					double score = Double.parseDouble(parts[parts.length-1]);
					
					prepToRelations.get(parts[1]).put(rel, score);	
				}	
			}
		}
		
		HashMap<String,HashMap<String,Double>> prepToNounAttachRelations =  new HashMap<String,HashMap<String,Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToNounAttachRelations.put(prep, new HashMap<String,Double>());
		
		dir = "/home/researcher/PPA/data/svo_prep_prior2";
		files = new File(dir).listFiles();
		for (File file : files)
		{
			if (file.getName().indexOf("spec") >=0)
			{
				List<String> lines = FileUtility.readFileIntoList(file);
				for (String line : lines)
				{
					String[] parts = line.split("\t");
					String rel = parts[0];
					// Noun priors here take the score from column 2 and the specificity from the
					// second-to-last column. Relations with specificity below 0.3 are dropped.
					double score = Double.parseDouble(parts[2]);
					double specificity = Double.parseDouble(parts[parts.length-2]);
						
					if (specificity < 0.3) continue;

					prepToNounAttachRelations.get(parts[1]).put(rel, score);	
				}	
			}
		}
		
		String instance = null;
		
		dir = "/home/researcher/PPA/data/partner/latentNounSimSelective";
		files = new File(dir).listFiles();
	
		HashMap<String, PriorityQueue<Hit>> nounToSimilarNouns = new HashMap<String, PriorityQueue<Hit>>();
		for (File file : files)
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) 
			{
				String[] parts = line.split("\t");
				String n1 = parts[0];
				String n2 = parts[1];
				if (n1.equals(n2)) continue;
				
				if (nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new PriorityQueue<Hit>());
			
				nounToSimilarNouns.get(n1).add(new Hit(n2, Double.parseDouble(parts[2])));
			}	
		}

		HashMap<String, HashSet<String>> ppaPairsToRelations = new HashMap<String, HashSet<String>>();
		File file = new File("/home/researcher/PPA/data/all-ppa-pairs-to-relations.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line = null;
		while ((line = br.readLine()) != null) 
		{
			line = line.toLowerCase();
			String[] items = line.split("\t");
			if (!ppaPairsToRelations.containsKey(items[0]))
				ppaPairsToRelations.put(items[0], new HashSet<String>());
			ppaPairsToRelations.get(items[0]).add(items[1]);
		}
		
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/ppa_heads_only_dependency_scored_wsj_nosmooth_raw_0.3");
	
		DBCollection coll = db.getCollection("ppa_noun_attributes");
		
		String[] testinstances_data_files =  {"/home/researcher/PPA/data/wsj/ppa/training","/home/researcher/PPA/data/wsj/ppa/test","/home/researcher/PPA/data/wsj/ppa/devset"};
		String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
		IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
		int insId = 0;
		int foundins = 0;
		for (String testinstances_data_file : testinstances_data_files)
		{
			BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
			instance = null;
			while ((instance = bf.readLine()) != null)
			{
				instance = instance.toLowerCase();
				// Fields are space-separated; column 0 is skipped, followed by V, N1, P and N2.
				String[] parts = instance.split(" ");
			
				int i = 1; 
				String V = parts[i++].trim();
				String N1 = parts[i++].trim(); 
				String P = parts[i++].trim();
				String N2 = parts[i++].trim();
				
				// Skips infrequent prepositions, to-be verbs, and nouns that begin with a digit.
				if (!Preposition.isFrequentPreposition(P) || Preposition.istoBeVerb(V) || Character.isDigit(N1.charAt(0)) || Character.isDigit(N2.charAt(0))) 
					continue;
				
				PriorityQueue<Hit> similarN1s = nounToSimilarNouns.get(N1);
				PriorityQueue<Hit> similarN2s = nounToSimilarNouns.get(N2);
				
				findVerbSimilarity(V, coll_verbsim);
					
				double total_verbScore = 0;
				HashMap<String, Integer> resultQ = runQueryVerbNounRelations(coll, V, N2);
				Set<String> intersect = SetOps.getSetIntersection(prepToRelations.get(P).keySet(), resultQ.keySet());
				
				for (String rel : intersect)
					total_verbScore += prepToRelations.get(P).get(rel) * (double)resultQ.get(rel);
			
				
				double totalNounScore = 0;
				String[] svoquery = {"sbj:"+N1, "obj:"+N2};
				StringBuilder sb = new StringBuilder();
				HashSet<String> resultQNounAttach = runQueryNounNounRelations(svoquery, rawSVOSearcher, N1, N2);
				intersect = SetOps.getSetIntersection(prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);
				
				PriorityQueue<Hit> sortInterset = new PriorityQueue<Hit>();
				for (String rel : intersect)
				{	
					sortInterset.add(new Hit(rel, prepToNounAttachRelations.get(P).get(rel)));
					
					// Each shared relation adds 1 regardless of its prior, so three shared
					// relations give a noun score of 3.0. The prior only orders the relations
					// listed after the scores.
					totalNounScore += 1.0;
				}
				
				// Builds "relation:prior" entries, tab-separated, in the drain order of the Hit
				// queue.
				while (!sortInterset.isEmpty())
				{
					Hit hit = sortInterset.remove();
					sb.append(hit.seedHit+":"+hit.similarity+"\t");
				}
				
				double mainVerbScore = total_verbScore;
				double mainNounScore = totalNounScore;
				// Rows with both scores zero are not written but are still printed to the console.
				if (mainVerbScore > 0 || mainNounScore >0)
				{	
					out.println(instance+" "+mainVerbScore+" "+mainNounScore+" "+sb.toString());
					// Flushed per line so that rows already written survive an interrupted run.
					out.flush();
					foundins++;
				}	
				System.out.println(+ ++insId+"].\t["+foundins+"]\t"+instance+"\t"+mainVerbScore+"\t"+mainNounScore);
			}
		}
		
		out.close();	
	}
	
	public void computeOtsuWSJ()
	{
		List<String> lines = FileUtility.readFileIntoList("/home/researcher/PPA/data/ppa_heads_only_dependency_scored_wsj_nosmooth");
		// Lines are expected as id, V, N1, P, N2, attachment label, verb score, noun score.
		double train = 0.2*lines.size();
		List<String> trainLines = new ArrayList<String>();
		List<String> testLines = new ArrayList<String>();
		for (int i=0; i < lines.size(); i++)
		{
			// The boundary index is included, so 100 lines put indices 0 through 20 (21 lines) in
			// trainLines.
			if (i <= train)
				trainLines.add(lines.get(i));
			else
				testLines.add(lines.get(i));
		}
		
		HashMap<String, Double> learnedThresholds = new HashMap<String, Double>();
		
		System.out.println("train "+trainLines.size());
		System.out.println("test "+testLines.size());
		int totalSeen = 0;
		double totalCorrect = 0;
		for (String currentPrep : Preposition.mostFrequentPrepositions)
		{
			HashMap<String,Integer> attachSites = new HashMap<String, Integer>();
			attachSites.put("v", 0);
			attachSites.put("n", 0);
			HashMap<String,List<Double>> siteToScores = new HashMap<String, List<Double>>();
			siteToScores.put("v", new ArrayList<Double>());
			siteToScores.put("n", new ArrayList<Double>());
			
			HashMap<String,List<Double>> siteToScoresNeg = new HashMap<String, List<Double>>();
			siteToScoresNeg.put("v", new ArrayList<Double>());
			siteToScoresNeg.put("n", new ArrayList<Double>());
			
			HashMap<String,Integer> insPerPrep = new HashMap<String, Integer>();
			insPerPrep.put(currentPrep, 0);
		
			double correct = 0;
			
			for (String line : lines)
			{
				String[] parts = line.split(" ");
	
				int i = 1; 
				String V = parts[i++].trim();
				String N1 = parts[i++].trim(); 
				String P = parts[i++].trim();
				String N2 = parts[i++].trim();
				String attachSite = parts[i++].trim();
			
				if (!P.equals(currentPrep))
					continue;
				
				if (!Preposition.isFrequentPreposition(P)) 
						continue;
		
				double verbScore = Double.parseDouble(parts[i++]);
				double nounScore = Double.parseDouble(parts[i++]);
		
				
				if (attachSite.equals("v"))
				{
					// Both attachment classes are separated on the noun score. Only the secondary
					// lists record the verb score for verb-attached instances.
					siteToScores.get(attachSite).add(nounScore);
					siteToScoresNeg.get(attachSite).add(verbScore);
				}	
				else
				{
					siteToScores.get(attachSite).add(nounScore);
					siteToScoresNeg.get(attachSite).add(nounScore);
				}
				
				insPerPrep.put(P, insPerPrep.get(P) + 1);
				attachSites.put(attachSite, attachSites.get(attachSite) + 1);
				totalSeen++;
					
				// The larger score decides the site. A tie yields "?", which never matches a label
				// and counts as wrong.
				String res = "?";
				if (verbScore > nounScore)
					res = "v";
				if (nounScore > verbScore)
					res = "n";
				if (res.equals(attachSite))
					correct++;
			}
	
			for (String prep : insPerPrep.keySet())
				System.out.println(prep+"\t"+insPerPrep.get(prep));
			for (String prep : attachSites.keySet())
				System.out.println(prep+"\t"+attachSites.get(prep));
				
			// With no instances for this preposition this is 0/0, giving NaN.
			double directprec = correct / (attachSites.get("v") + attachSites.get("n"));
			System.out.println("\tdirectprec "+directprec);
			
			Double[] vScores = new Double[siteToScores.get("v").size()];
			Double[] nScores = new Double[siteToScores.get("n").size()];
			
			siteToScores.get("v").toArray(vScores);
			siteToScores.get("n").toArray(nScores);
		
			Arrays.sort(vScores);
			Arrays.sort(nScores);
		
			// sums the original scores while shifting each stored score by one
			double avgVScore = 0, avgNScore = 0;
			// After these loops every stored score is one higher than read, so the candidate
			// thresholds and the printed max and min are shifted by one, while the averages use
			// the unshifted values.
			for (int i=0; i < vScores.length; i++)
				avgVScore += vScores[i]++;
			for (int i=0; i < nScores.length; i++)
				avgNScore += nScores[i]++;
			
			double aVneg = 0, aNneg = 0;
			for (double val : siteToScoresNeg.get("v"))
				aVneg += val;
			for (double val : siteToScoresNeg.get("n"))
				aNneg += val;
			
			// Indexing vScores[1] requires at least two verb-attached instances for the
			// preposition, and the max/min lookups require at least one of each class.
			System.out.println("vScores max: "+vScores[vScores.length-1]+" min: "+vScores[0]+":"+vScores[1]+"\t avg: "+(avgVScore/vScores.length) + "\t"+(aVneg/siteToScoresNeg.get("n").size()));
			System.out.println("nScores max: "+nScores[nScores.length-1]+" min: "+nScores[0]+"\t avg: "+(avgNScore/nScores.length) + "\t"+ (aNneg/siteToScoresNeg.get("v").size()));
				
			List<Double> allScores = new ArrayList<Double>();
			// Collects the distinct scores of both classes as candidate thresholds.
			for (double val : vScores)
				if (!allScores.contains(val)) allScores.add(val);
			for (double val : nScores)
				if (!allScores.contains(val)) allScores.add(val);
			
			Double[] allScoresArray = new Double[allScores.size()];
			allScores.toArray(allScoresArray);
			Arrays.sort(allScoresArray);
			
			double sumV = 0, sumN = 0;
			int wV = 0, wN = 0;
			double max = 0.0;
			double between = 0;
			double threshold1 = 0, threshold2 = 0;
			
			double maxWV = 0, maxWN = 0;
			double prec = 0.0;
			int correctOnes = 0;
			// Otsu sweep over the distinct candidate scores: verb instances at or below the
			// threshold and noun instances above it count as correctly split, and a threshold is
			// skipped when either side is empty. Example: v scores {1,1,3}, n scores {1,2,4}, t=1
			// gives wV=2, mV=1, wN=2, mN=3, between=2*2*(1-3)^2=16.
			for (int i=0; i < allScoresArray.length; i++)
			{
				double threshold = allScoresArray[i];
				
				wV = 0; 
				for (double val : vScores)
					if (!(val > threshold)) wV++;
					
				if (wV == 0) continue;
				wN = 0;
				for (double val : nScores)
					if (!(val <= threshold)) wN++;
				
				if (wN == 0)  continue;
				
				sumV = 0;
				for (int j=0; j < vScores.length; j++)
					if (!(vScores[j] > threshold)) sumV += vScores[j];
					
				sumN = 0;
				for (int j=0; j < nScores.length; j++)
					if (!(nScores[j] <= threshold)) sumN += nScores[j];
					
				double mV = sumV / wV;
				double mN = sumN / wN;
				
				// Otsu's between-class variance for this threshold
				between = wV * wN * Math.pow(mV - mN, 2);
				// Because of the >= test, threshold1 ends at the last candidate reaching the
				// maximum, while threshold2 (strict >) stays at the first. The learned threshold
				// is their midpoint, and is 0 when no candidate splits both classes.
				if (between >= max)
				{
					threshold1 = allScoresArray[i];
					if (between > max)
						threshold2 = allScoresArray[i];
					
					max = between;
					// Fraction of all verb-attached instances that fall at or below the best
					// threshold; maxWN is the same for noun-attached instances above it.
					maxWV = wV / (double) attachSites.get("v");
					maxWN = wN / (double) attachSites.get("n");
					
					correctOnes = wV + wN;
					prec = (wV + wN) / (double) (attachSites.get("v") + attachSites.get("n"));
				}	
		
			}
			
			double threshold = (threshold1 + threshold2) / 2;
				
			int totaln = 0, totalv = 0;
			for (int i=0; i < nScores.length; i++)
				if (!(nScores[i] <= threshold)) totaln++;
					
			for (int i=0; i < vScores.length; i++)
				if (!(vScores[i] > threshold)) totalv++;
					
			// Adds the correctly split count at this preposition's best threshold. Line 587
			// divides the sum by all instances seen, giving NaN if none were seen.
			totalCorrect += correctOnes;
			System.out.println(totalSeen+"\tprec-V: "+maxWV+" Prec-N: "+maxWN+"\tprec-VN: "+prec);
			learnedThresholds.put(currentPrep, threshold);
		}
		
		System.out.println("ALL preposition precision: "+(totalCorrect / totalSeen));
		
		for (String prep : learnedThresholds.keySet())
		{
			System.out.println(prep+"\t"+learnedThresholds.get(prep));
		}	
	}

}
