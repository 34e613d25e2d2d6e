/*
 * Filters tab-separated noun-verb-noun-preposition-noun extractions, read from every file in a
 * fixed directory, and writes them with the POS columns dropped to fixed output files. Each method
 * repeats the same parse of an 11-column line (noun, tag, verb, tag, noun, tag, preposition, tag,
 * noun, tag, sentence). It drops calendar nouns and capitalized or copular verbs, lemmatizes the
 * verb with Stanford's Morphology and keeps it according to verb lists read from disk. Results go
 * either into the shared instance maps with frequency counts or into a per-preposition sample of
 * at most 50 lines.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.PredicateRelatedness;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.process.Morphology;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public class AnalyzeAttachmentData {

	/**
	 * Keyed by lowercased first noun, raw verb, second noun, lowercased preposition and third
	 * noun, so repeated tuples collapse and the last line read supplies the stored value; only
	 * postProcessNYTCExtractions fills this map and the two below.
	 */
	HashMap<String, String> attachments = new HashMap<String, String>();
	/**
	 * Counts of kept lines per verb lemma, stored as doubles and handed to Hit as its score.
	 */
	HashMap<String, Double> verbDistribution = new HashMap<String, Double>();
	/**
	 * Counts of kept lines per lowercased preposition.
	 */
	HashMap<String, Double> prepositionDistribution = new HashMap<String, Double>();

	/**
	 * Lowercase weekday and month names; the noun tests compare raw tokens, so only all-lowercase
	 * mentions such as "monday" are excluded, and a lowercase noun token "may" is excluded too.
	 */
	Set<String> Calendar = new HashSet<String>();
	public AnalyzeAttachmentData() {
		Calendar.add("monday");Calendar.add("tuesday");Calendar.add("wednesday");Calendar.add("thursday");Calendar.add("friday");Calendar.add("saturday");Calendar.add("sunday");
		Calendar.add("january");Calendar.add("february");Calendar.add("march");Calendar.add("april");Calendar.add("may");Calendar.add("june");Calendar.add("july");Calendar.add("august");Calendar.add("september");
		Calendar.add("october");Calendar.add("november");Calendar.add("december");
	}
	
	/**
	 * Keeps the three nouns, the verb, the preposition and the sentence in that order, drops the
	 * five POS columns and does no lowercasing; e.g. tab-separated "team NN won VBD title NN in IN
	 * city NN text" becomes "team won title in city text". A line with fewer than 11 fields throws
	 * ArrayIndexOutOfBoundsException, and fields past the eleventh are ignored.
	 */
	private String getPPAParts(String line){
		int i = 0 ;
		String [] parts = line.split("\t");
		String N0 = parts[i++]; String N0_POS = parts[i++]; String Verb = parts[i++]; String Verb_POS = parts[i++]; String N1 = parts[i++];
		String N1_POS = parts[i++]; String Prep = parts[i++]; String Prep_POS = parts[i++]; String N2 = parts[i++]; String N2_POS = parts[i++];
		String Sentence = parts[i++];
		return N0 + "\t" + Verb + "\t" + N1 + "\t" + Prep + "\t" + N2 + "\t" + Sentence;
	}
	
	/**
	 * Collects extractions whose verb lemma passes the list filter into the shared maps, then
	 * writes the attachments, the verb counts and the preposition counts, picking the count file
	 * names by ppaVerbsOnly. Counts accumulate across calls because the maps are fields that
	 * nothing clears.
	 */
	public void postProcessNYTCExtractions(boolean ppaVerbsOnly) throws FileNotFoundException{
		
		List<String> ignore_prepositions = Arrays.asList("from", "with", "for");
		List<String> trivialVerbs =  Arrays.asList("is", "was", "were", "are");
		List<String> VerbNet_verbs =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetVerbs");
		List<String> VerbNet_verbsPPA =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetPPAVerbs");
		
		Morphology lemmatizer = new  Morphology();
		
		String extractionFile =  "/home/researcher/PPA/NYC_instances_events/";

		// Files are visited in the order listFiles returns, which is unspecified; for a duplicate
		// tuple that order decides which sentence is kept in the map.
		for (File file : new File(extractionFile).listFiles()) {
			List<String> lines = FileUtility.readFileIntoList(file);
			for(String line : lines){
				int i = 0 ;
				String [] parts = line.split("\t");
				String N0 = PredicateRelatedness.toLowerCase(parts[i++]); String N0_POS = parts[i++]; String Verb = parts[i++]; String Verb_POS = parts[i++]; String N1 = parts[i++];
				String N1_POS = parts[i++]; String Prep = PredicateRelatedness.toLowerCase(parts[i++]); String Prep_POS = PredicateRelatedness.toLowerCase(parts[i++]); String N2 = parts[i++]; String N2_POS = parts[i++];
				// Drops tuples whose second or third noun is a day or month name.
				if(Calendar.contains(N1) || Calendar.contains(N2) ) continue;
				if(Character.isUpperCase(Verb.charAt(0)) || trivialVerbs.contains(PredicateRelatedness.toLowerCase(Verb))) continue; /* ignore capitalized and trivial verbs */
				String stemmedVerb = lemmatizer.stem(PredicateRelatedness.toLowerCase(Verb));
				// With ppaVerbsOnly the lemma must be in the PPA verb list; otherwise it must be
				// in the general VerbNet list and absent from the PPA list, so the two modes
				// select disjoint verb sets.
				if((ppaVerbsOnly && !VerbNet_verbsPPA.contains(stemmedVerb)) || (!ppaVerbsOnly && (!VerbNet_verbs.contains(stemmedVerb) || VerbNet_verbsPPA.contains(stemmedVerb)))) continue;
				// A duplicate key replaces the value, yet the counts below still grow, so totals
				// can exceed the number of distinct attachments written.
				attachments.put(N0+"\t" + Verb + "\t" + N1 + "\t" + Prep + "\t" + N2, getPPAParts(line));
				if(prepositionDistribution.get(Prep) == null) prepositionDistribution.put(Prep, 0.0);
				prepositionDistribution.put(Prep, prepositionDistribution.get(Prep) + 1.0);
				if(verbDistribution.get(stemmedVerb) == null) verbDistribution.put(stemmedVerb, 0.0);
				verbDistribution.put(stemmedVerb, verbDistribution.get(stemmedVerb) + 1.0);
			}
		}
		
		/* write PPA attachments */
		PrintWriter out = new PrintWriter("/home/researcher/PPA/VerbNounNYCAttachments");
		// Output order follows HashMap iteration, not input order.
		for(String ppa : attachments.keySet())
			out.println(attachments.get(ppa));
		out.close();
		
		/* verb distribution */
		PriorityQueue<Hit> sortedVerbsQ = new PriorityQueue<Hit>();
		// Line order comes from Hit's comparison; each line is the verb lemma and its count.
		for(String verb : verbDistribution.keySet()) 
			sortedVerbsQ.add(new Hit(verb, verbDistribution.get(verb)));
		if(!ppaVerbsOnly) out = new PrintWriter("/home/researcher/PPA/VerbDistrNYTPPA");
		else out =  new PrintWriter("/home/researcher/PPA/VerbDistrNYTPPA_VBPPAVerbs");
		while(!sortedVerbsQ.isEmpty()){
			Hit hit = sortedVerbsQ.remove();
			out.println(hit.seedHit + "\t" + hit.similarity);
		}
		out.close();
		
		/* preposition distribution */
		sortedVerbsQ = new PriorityQueue<Hit>();
		// The queue variable is reused for prepositions; draining it above left it empty before
		// this new queue replaced it.
		for(String verb : prepositionDistribution.keySet()) 
			sortedVerbsQ.add(new Hit(verb, prepositionDistribution.get(verb)));
		if(!ppaVerbsOnly) out = new PrintWriter("/home/researcher/PPA/VerbPrepDistrNYTPPA");
		else out =  new PrintWriter("/home/researcher/PPA/VerbPrepDistrNYTPPA_VBPPAVerbs");
		while(!sortedVerbsQ.isEmpty()){
			Hit hit = sortedVerbsQ.remove();
			out.println(hit.seedHit + "\t" + hit.similarity);
		}
		out.close();
		// Reports the number of distinct verb lemmas counted so far.
		System.out.println("Total verbs: " + verbDistribution.keySet().size());
	}
	
	/**
	 * Groups distinct reduced lines by preposition, read from the directory that includes common
	 * nouns, and writes at most 50 per preposition, each prefixed by the preposition, to a file
	 * chosen by ppaVerbsOnly. Of the instance state it reads only the calendar set.
	 */
	public void generateGoldStandard(boolean ppaVerbsOnly) throws FileNotFoundException{
		
		// Eleven prepositions are accepted; any other preposition drops the line.
		List<String> topTenPrepositions = Arrays.asList("of", "in", "on", "at", "as", "for", "from", "with", "by", "over", "into");
		List<String> trivialVerbs =  Arrays.asList("is", "was", "were", "are");

		List<String> VerbNet_verbs =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetVerbs");
		List<String> VerbNet_verbsPPA =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetPPAVerbs");

		
		HashMap<String,HashSet<String>> attachmentsPerPresition = new HashMap<String,HashSet<String>>();
		
		Morphology lemmatizer = new  Morphology();
		
		String extractionFile =  "/home/researcher/PPA/NYC_instances_events_withcommonnouns/";

		for (File file : new File(extractionFile).listFiles()) {
			List<String> lines = FileUtility.readFileIntoList(file);
			for(String line : lines){
				int i = 0 ;
				String [] parts = line.split("\t");
				String N0 = PredicateRelatedness.toLowerCase(parts[i++]); String N0_POS = parts[i++]; String Verb = parts[i++]; String Verb_POS = parts[i++]; String N1 = parts[i++];
				String N1_POS = parts[i++]; String Prep = PredicateRelatedness.toLowerCase(parts[i++]); String Prep_POS = PredicateRelatedness.toLowerCase(parts[i++]); String N2 = parts[i++]; String N2_POS = parts[i++];
				if(Calendar.contains(N1) || Calendar.contains(N2) ) continue;
				if(! topTenPrepositions.contains(Prep)) continue; /* ignore prepositions not in topTenPrepositions */
				if(Character.isUpperCase(Verb.charAt(0)) || trivialVerbs.contains(PredicateRelatedness.toLowerCase(Verb))) continue; /* ignore capitalized and trivial verbs */
				String stemmedVerb = lemmatizer.stem(PredicateRelatedness.toLowerCase(Verb));
				// Same verb-list filter as in postProcessNYTCExtractions.
				if((ppaVerbsOnly && !VerbNet_verbsPPA.contains(stemmedVerb)) || (!ppaVerbsOnly && (!VerbNet_verbs.contains(stemmedVerb) || VerbNet_verbsPPA.contains(stemmedVerb)))) continue;
				/* skip "tell/say that" and the verb "review" */
				if((stemmedVerb.compareTo("tell") ==0 || stemmedVerb.compareTo("say") ==0) && Prep.compareTo("that") == 0) continue;
				// Lines whose lemma is review are always skipped.
				if(stemmedVerb.compareTo("review") ==0 ) continue;
				
				if(attachmentsPerPresition.get(Prep) == null)
					attachmentsPerPresition.put(Prep, new HashSet<String>());
				// The HashSet removes only identical reduced lines; since the sentence is part of
				// the line, one tuple seen in two sentences is kept twice.
				attachmentsPerPresition.get(Prep).add(getPPAParts(line));
			}
		}
		
		/* write PPA attachments */
		PrintWriter out;
		
		if(ppaVerbsOnly)
			out = new PrintWriter("/home/researcher/PPA/VerbNounNYCAttachments_GoldStandard_PPA_Verbs.tsv");
		else
			out = new PrintWriter("/home/researcher/PPA/VerbNounNYCAttachments_GoldStandard_NonPPA_Verbs.tsv");
		
		for(String prep : attachmentsPerPresition.keySet()){
			// The counter starts at 1 and is checked after printing: the 50th line makes 50>=50
			// true and breaks, so each preposition gets at most 50 lines, and which 50 depends on
			// HashSet iteration order.
			int i  = 1;
			for(String attachment : attachmentsPerPresition.get(prep)) {
				out.println(prep+"\t"+attachment);
				if(i++>=50) break; /* at most 50 attachments per preposition */
			}
		}
			
		
		out.close();
		System.out.println("verbNetVerbsPPA " + VerbNet_verbsPPA.size());
	}
	
	
	
	/**
	 * Same pass as generateGoldStandard, but the verb lemma must occur together with the line's
	 * preposition in a verb-preposition table read first, rather than merely appear in a verb
	 * list.
	 */
	public void trainingDataFromVerbNEt() throws FileNotFoundException{
		
		
		// The first two tab-separated fields of each line are taken as verb and preposition; a
		// line with fewer than two fields throws.
		List<String> liness =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetFrames_test");
		Set<String> verbPrepositionCombination = new HashSet<String>();
		for(String line : liness) {
			int i = 0;
			String [] parts = line.split("\t");
			String verb = parts[i++];
			String prep = parts[i++];
			// Joined with a tab to match the lemma-tab-preposition probe below.
			verbPrepositionCombination.add(verb+"\t"+prep);
		}
		// Fixed true, so the pair test decides and the first output file is always used; the
		// VerbNet lists are still read, and only the PPA list's size is printed.
		boolean ppaVerbsOnly = true;
		List<String> topTenPrepositions = Arrays.asList("of", "in", "on", "at", "as", "for", "from", "with", "by", "over", "into");
		List<String> trivialVerbs =  Arrays.asList("is", "was", "were", "are");

		List<String> VerbNet_verbs =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetVerbs");
		List<String> VerbNet_verbsPPA =  FileUtility.readFileIntoList("/home/researcher/PPA/VerbNetPPAVerbs");

		
		HashMap<String,HashSet<String>> attachmentsPerPresition = new HashMap<String,HashSet<String>>();
		
		Morphology lemmatizer = new  Morphology();
		
		String extractionFile =  "/home/researcher/PPA/NYC_instances_events_withcommonnouns/";

		for (File file : new File(extractionFile).listFiles()) {
			List<String> lines = FileUtility.readFileIntoList(file);
			for(String line : lines){
				int i = 0 ;
				String [] parts = line.split("\t");
				String N0 = PredicateRelatedness.toLowerCase(parts[i++]); String N0_POS = parts[i++]; String Verb = parts[i++]; String Verb_POS = parts[i++]; String N1 = parts[i++];
				String N1_POS = parts[i++]; String Prep = PredicateRelatedness.toLowerCase(parts[i++]); String Prep_POS = PredicateRelatedness.toLowerCase(parts[i++]); String N2 = parts[i++]; String N2_POS = parts[i++];
				if(Calendar.contains(N1) || Calendar.contains(N2) ) continue;
				if(! topTenPrepositions.contains(Prep)) continue; /* ignore prepositions not in topTenPrepositions */
				if(Character.isUpperCase(Verb.charAt(0)) || trivialVerbs.contains(PredicateRelatedness.toLowerCase(Verb))) continue; /* ignore capitalized and trivial verbs */
				String stemmedVerb = lemmatizer.stem(PredicateRelatedness.toLowerCase(Verb));
				// Exact string match against the table: a table line "put<TAB>on" keeps an
				// extraction with verb "puts" and preposition "On" when Morphology stems the verb
				// to "put".
				if((ppaVerbsOnly && !verbPrepositionCombination.contains(stemmedVerb + "\t" + Prep)) || (!ppaVerbsOnly && (!VerbNet_verbs.contains(stemmedVerb) || VerbNet_verbsPPA.contains(stemmedVerb)))) continue;
				/* skip "tell/say that" and the verb "review" */
				if((stemmedVerb.compareTo("tell") ==0 || stemmedVerb.compareTo("say") ==0) && Prep.compareTo("that") == 0) continue;
				if(stemmedVerb.compareTo("review") ==0 ) continue;
				
				if(attachmentsPerPresition.get(Prep) == null)
					attachmentsPerPresition.put(Prep, new HashSet<String>());
				attachmentsPerPresition.get(Prep).add(getPPAParts(line));
			}
		}
		
		/* write PPA attachments */
		PrintWriter out;
		
		if(ppaVerbsOnly)
			out = new PrintWriter("/home/researcher/PPA/VerbNounNYCAttachments_GoldStandard_PPA_VerbAttachmentOnly.tsv");
		else
			out = new PrintWriter("/home/researcher/PPA/VerbNounNYCAttachments_GoldStandard_NonPPA_Verbs.tsv");
		
		// Same 50-line cap per preposition as in generateGoldStandard.
		for(String prep : attachmentsPerPresition.keySet()){
			int i  = 1;
			for(String attachment : attachmentsPerPresition.get(prep)) {
				out.println(prep+"\t"+attachment);
				if(i++>=50) break; /* at most 50 attachments per preposition */
			}
		}
			
		
		out.close();
		System.out.println("verbNetVerbsPPA " + VerbNet_verbsPPA.size());
	}
	
	
	
	
	/**
	 * Runs only the verb-preposition table pass; the other two methods run only when called
	 * explicitly.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		AnalyzeAttachmentData me = new AnalyzeAttachmentData();
		me.trainingDataFromVerbNEt();
	}

}
