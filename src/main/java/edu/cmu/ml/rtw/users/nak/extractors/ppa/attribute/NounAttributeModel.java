package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;
import edu.cmu.ml.rtw.users.nak.extractors.NounPhrase;
import edu.cmu.ml.rtw.users.nak.extractors.SimpeNPChuncks;
import edu.cmu.ml.rtw.users.nak.extractors.WordSequence;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.ling.Word;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphFactory;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;
import edu.stanford.nlp.trees.GrammaticalRelation;
import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.PennTreebankLanguagePack;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreebankLanguagePack;
import edu.stanford.nlp.trees.TypedDependency;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;

// Finds noun phrases in text and extracts noun attribute relations from their dependency parses.
public class NounAttributeModel {

	private LexicalizedParser lp;

	private GrammaticalStructureFactory gsf;
	private final String POSSTag = "poss";
	private final String aMODTag = "amod";
	private final String advMODTag = "advmod ";
	private final String NounTag = "nn";
	private final String SBJTag = "nsubj";

	private final String DOBJTag = "dobj";
	private final String POBJTag = "pobj";
	private final String APPOSTag = "appos";
	private final String ACOMPTag = "acomp";
	private final String PASSIVETag = "nsubjpass";
	protected static final String NATTACH = "N";
	protected static final String VATTACH = "V";

	IntWritable one = new IntWritable(1);
	private final double nounExtractionBiasOffSetdivisor=2;
	Text attribute = new Text();
	TreebankLanguagePack tlp;
	
	SimpeNPChuncks chunker;
	MaxentTagger tagger;
	
	public NounAttributeModel() {
		try {
			chunker = new SimpeNPChuncks();
			lp = LexicalizedParser
					.loadModel("edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz");

			tlp = new PennTreebankLanguagePack();
			gsf = tlp.grammaticalStructureFactory();
			tagger = new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
		} catch (Exception e) {
			
		}

	}

	/**
	 * Processes one gzipped tar of documents. Entries and sentences are handled in order, and a
	 * failure in one entry is printed and the next entry follows.
	 */
	protected class extratcorRunner implements Runnable {

		protected String NYTCMonthTar;
		protected String outPrefix = "";

		public extratcorRunner(String NYTCMonthTar, String outPrefix) {
			this.NYTCMonthTar = NYTCMonthTar;
			this.outPrefix = outPrefix;
		}

		@Override
		public void run() {

			TarArchiveInputStream input;

			try {

				input = new TarArchiveInputStream(new GZIPInputStream(
						new BufferedInputStream(new FileInputStream(NYTCMonthTar))));
				TarArchiveEntry entry = null;

				while ((entry = input.getNextTarEntry()) != null) {
					try {

						if (entry.isDirectory())
						    continue;
					
						
						// Each entry is read into an array of its declared size and decoded with
						// the platform default charset.
						byte[] b = new byte[(int) entry.getSize()];
						input.read(b, 0, b.length);
						String doctext = new String(b);
						String docBody = "";
					
						try
						{
						// A document without <body> or </body> makes indexOf return -1, substring
						// throw, and the entry be skipped. The kept text starts with the "<body>"
						// tag itself, which the tag-stripping step removes.
						docBody = doctext.substring(doctext.indexOf("<body>"),
								doctext.indexOf("</body>"));
						}
						catch(Exception e)
						{
							continue;
						}
						// The non-greedy pattern removes each tag separately instead of everything
						// between the first "<" and the last ">".
						docBody = docBody.replaceAll("\\<.*?\\>", ""); // remove XML tags
						
						List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(docBody));
						
						for(List<HasWord> sentence:sentences)
						{
							List<TaggedWord> taggedSentence = tagger.tagSentence(sentence);
							WordSequence wordSequence = new WordSequence();
							for(int twPos=0;twPos<taggedSentence.size();twPos++)
							{
								TaggedWord tw = taggedSentence.get(twPos);
								wordSequence.appendTag(tw.tag());
								wordSequence.appendWord(tw.word());
							}
							List<NounPhrase> nps=chunker.locateNounPhrasePosition(wordSequence);
							findNounsAndTheirAttributes(wordSequence, nps);
						}
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void processNYT() throws IOException {

		// With a single worker thread, month archives run one at a time in submission order.
		// shutdown() returns without waiting for them to finish.
		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		String mainDir = "/home/user/data/NYTC/data";
		String outDir = "/home/user/PPA/NYC_instances_events_withcommonnouns/";
	
		// listFiles returns null when the path is not a directory, so mainDir and every entry
		// under it must be directories.
		File[] yearDirs = ((new File(mainDir)).listFiles());
		
		for (File year : yearDirs) {
			for (File monthtar : (year.listFiles())) {
				
				threadPool.submit(new extratcorRunner(monthtar
						.getAbsolutePath(), outDir 
						+ year.getName()+"_"+ monthtar.getName() + ".tsv"));
			}
		}
		threadPool.shutdown();
	}

	/**
	 * Same extraction as findNounAttributes for one tagged sentence, with no length limits. The
	 * sentence and the items found are printed only when at least one item is found.
	 */
	public List<String> findNounsAndTheirAttributes(WordSequence wordSequence,List<NounPhrase> nps)
	{
		WordSequence updatedwordSequence = new WordSequence();
		
		List<String> sentenceWords = new ArrayList<String>();
		int i=0;
		ArrayList<Integer> entityPositions = new ArrayList<Integer>();
		ArrayList<NounPhrase> NounPhrasePositions = new ArrayList<NounPhrase>();
		List<HasWord> newSentenceWords = new ArrayList<HasWord>();
		updatedwordSequence.appendWord("dumy");
		updatedwordSequence.appendTag(NATTACH);
		for(;i<wordSequence.size();i++)
		{
				
				StringBuilder sb = new StringBuilder(wordSequence.getWord(i));
				boolean entityAdded=false;
				
				for (NounPhrase np : nps) {

					if (i == np.startInWordSequence()) {
						
						StringBuilder sbTag = new StringBuilder();
						
						entityPositions.add(sentenceWords.size() + 1);  // add 1 for extra dummy word
						
						for (; i < np.endInWordSequence()&& i<wordSequence.size() ; i++)
						{
							sbTag.append(wordSequence.getTag(i)+" ");
						}
						sbTag.append(wordSequence.getTag(i)+" ");
						newSentenceWords.add(new Word(np.toString()));
						sentenceWords.add(np.toString());
						NounPhrasePositions.add(np);
						updatedwordSequence.appendWord(np.toString());
						updatedwordSequence.appendTag(sbTag.toString().trim());
						entityAdded=true;
						break;
					
					}
				}
				
				
				if(!entityAdded) {
					String word = sb.toString();
					sentenceWords.add(word);
					updatedwordSequence.appendWord(word);
					updatedwordSequence.appendTag(wordSequence.getTag(i));
					newSentenceWords.add(new Word(word));
				}
				
		}
		
		Tree parse = lp.apply(newSentenceWords);
		
		GrammaticalStructure gs = gsf.newGrammaticalStructure(parse);
		SemanticGraph sg = SemanticGraphFactory.generateUncollapsedDependencies(parse);
		
		List<String> foundItems = new ArrayList<String>(); 
		
		for (TypedDependency atp : gs.typedDependencies()) {

			IndexedWord dep = atp.dep();
			IndexedWord gov = atp.gov();

			String dep_word = dep.value().replaceAll("[^a-zA-Z@]", "");
			String gov_word = gov.value().replaceAll("[^a-zA-Z@]", "");

			if (dep_word.length() < 2 || gov_word.length() < 2)
				continue;

			if (dep.value().indexOf("http") >= 0
					|| gov.value().indexOf("http") >= 0)
				continue;

			/**
			 * Infer pairs
			 */
			String relation = gs.getGrammaticalRelation(gov, dep).toString();

			if ((relation.equals(POSSTag) || relation.equals(ACOMPTag))
					&& entityPositions.contains(dep.index()))
				{
				foundItems.add(dep.value() + "\t" + gov.value() + "\t" + relation);
				}
			else if ((relation.equals(aMODTag) || relation.equals(advMODTag))
					&& entityPositions.contains(gov.index()))
				{
				foundItems.add(gov.value() + "\t" + dep.value() + "\t" + relation);
				}
			else if (relation.equals(SBJTag)
					|| (relation.equals(DOBJTag) && entityPositions.contains(dep.index()))) {

				if (updatedwordSequence.getTag(gov.index()).startsWith("V")
						&& !Preposition.istoBeVerb(gov.value())) {
					foundItems.add(dep.value() + "\t" + gov.value() + "\t" + relation);
				}
			}
			else if ((relation.equals(NounTag))
					&& entityPositions.contains(gov.index())) {
				foundItems.add(gov.value() + "\t" + dep.value()+"\t"+relation);
			}
			else if ((relation.equals(POBJTag))
					&& entityPositions.contains(dep.index())) {

				for (IndexedWord gov_ofPrep : sg
						.getParentsWithReln(gov, GrammaticalRelation.GOVERNOR)) {
					if (updatedwordSequence.getTag(gov_ofPrep.index()).startsWith("V")
							&& !Preposition.istoBeVerb(gov_ofPrep.value())){
						foundItems.add(dep.value() + "\t" + gov_ofPrep.value()
							+ " " + gov.value()+"\t"+relation);
					}
				}
			}
			

		}
		if (foundItems.size() > 0)
		{
			System.out.println(wordSequence.WordTagToString());
			System.out.println(sentenceWords);
			System.out.println();
			
			for(String fs:foundItems)
				System.out.println("\t\t"+fs);
		}
		return foundItems;
		}

	
	/**
	 * Tags, chunks and parses each sentence of text and returns the attribute entries of all
	 * sentences in order. Returns an empty list for empty text.
	 */
	public List<String> findNounAttributes(String text) {

		List<String> result = new ArrayList<String>();
		List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(text));

		int i=0;
		for(List<HasWord> sentence:sentences)
		{
			
			try {
				// Sentences over 300 tokens, or over 100 tokens after collapsing, are skipped to
				// keep PCFG parse time bounded.
				if(sentence.size()>300) continue;
			
			
			List<TaggedWord> taggedSentence = tagger.tagSentence(sentence);
			
			WordSequence wordSequence = new WordSequence();
			for(int twPos=0;twPos<taggedSentence.size();twPos++)
			{
				TaggedWord tw = taggedSentence.get(twPos);
				wordSequence.appendTag(tw.tag());
				wordSequence.appendWord(tw.word());
			}
			List<NounPhrase> nps=chunker.locateNounPhrasePosition(wordSequence);
			
			WordSequence updatedwordSequence = new WordSequence();
			
			List<String> sentenceWords = new ArrayList<String>();
			i=0;
			ArrayList<Integer> entityPositions = new ArrayList<Integer>();
			ArrayList<NounPhrase> NounPhrasePositions = new ArrayList<NounPhrase>();
			List<HasWord> newSentenceWords = new ArrayList<HasWord>();
			// The dummy word at position 0 lines this sequence up with the parser's 1-based word
			// indices, so getTag(gov.index()) reads the tag of the same token. Its tag "N" never
			// starts with "V", so it is never taken for a verb.
			updatedwordSequence.appendWord("dumy");
			updatedwordSequence.appendTag(NATTACH);
			for(;i<wordSequence.size();i++)
			{
					
					StringBuilder sb = new StringBuilder(wordSequence.getWord(i));
					boolean entityAdded=false;
					
					for (NounPhrase np : nps) {

						if (i == np.startInWordSequence()) {
							
							StringBuilder sbTag = new StringBuilder();
							
							entityPositions.add(sentenceWords.size() + 1);  // add 1 for extra dummy word
							
							// A noun phrase collapses into one token, so the parser sees it as a
							// single word. Its tag joins the tags from start to end inclusive: the
							// loop stops at end, and the line after it adds the tag at end. For a
							// phrase over positions 3 to 5 tagged DT, JJ and NN, the tag is "DT JJ
							// NN", and i is left at 5 so the outer i++ moves past the phrase.
							for (; i < np.endInWordSequence()&& i<wordSequence.size() ; i++)
							{
								sbTag.append(wordSequence.getTag(i)+" ");
							}
							sbTag.append(wordSequence.getTag(i)+" ");
							newSentenceWords.add(new Word(np.toString()));
							sentenceWords.add(np.toString());
							NounPhrasePositions.add(np);
							updatedwordSequence.appendWord(np.toString());
							updatedwordSequence.appendTag(sbTag.toString().trim());
							entityAdded=true;
							// Only the first noun phrase that starts at i is used.
							break;
						
						}
					}
					
					
					if(!entityAdded) {
						String word = sb.toString();
						updatedwordSequence.appendWord(word);
						updatedwordSequence.appendTag(wordSequence.getTag(i));
						newSentenceWords.add(new Word(word));
					}
					
			}
			
			if(newSentenceWords.size()>100) continue;
			
			Tree parse = lp.apply(newSentenceWords);

			GrammaticalStructure gs = gsf.newGrammaticalStructure(parse);
			SemanticGraph sg = SemanticGraphFactory.generateUncollapsedDependencies(parse);
			
			
			for (TypedDependency atp : gs.typedDependencies()) {

				IndexedWord dep = atp.dep();
				IndexedWord gov = atp.gov();

				// Only letters and '@' count. A word pair is skipped unless both sides keep at
				// least two such characters, so "3.5" (nothing left) or "'s" (only "s") drops the
				// pair.
				String dep_word = dep.value().replaceAll("[^a-zA-Z@]", "");
				String gov_word = gov.value().replaceAll("[^a-zA-Z@]", "");

				if (dep_word.length() < 2 || gov_word.length() < 2)
					continue;

				if (dep.value().indexOf("http") >= 0
						|| gov.value().indexOf("http") >= 0)
					continue;

				/**
				 * Infer pairs
				 */
				String relation = gs.getGrammaticalRelation(gov, dep).toString();
				String val = null;
				// Each entry is "entity TAB attribute TAB relation". The noun phrase goes first:
				// it is the dependent for poss and acomp, and the governor for amod, advmod and
				// nn.
				if ((relation.equals(POSSTag) || relation.equals(ACOMPTag))
						&& entityPositions.contains(dep.index()))
					{
					val = dep.value() + "\t" + gov.value() + "\t" + relation;
					}
				
				else if ((relation.equals(aMODTag) || relation.equals(advMODTag))
						&& entityPositions.contains(gov.index()))
					{
					val = gov.value() + "\t" + dep.value() + "\t" + relation;
					}
				else if (relation.equals(SBJTag)
						|| (relation.equals(DOBJTag) && entityPositions.contains(dep.index()))) {

					if (updatedwordSequence.getTag(gov.index()).startsWith("V")
							&& !Preposition.istoBeVerb(gov.value())) {
						val = dep.value() + "\t" + gov.value() + "\t" + relation;
					}
				}
				else if ((relation.equals(NounTag))
						&& entityPositions.contains(gov.index())) {
					val = gov.value() + "\t" + dep.value()+"\t"+relation;
				}
				else if ((relation.equals(POBJTag))
						&& entityPositions.contains(dep.index())) {

					for (IndexedWord gov_ofPrep : sg
							.getParentsWithReln(gov, GrammaticalRelation.GOVERNOR)) {
						if (updatedwordSequence.getTag(gov_ofPrep.index()).startsWith("V")
								&& !Preposition.istoBeVerb(gov_ofPrep.value())){
							val  = dep.value() + "\t" + gov_ofPrep.value()
								+ " " + gov.value()+"\t"+relation;
							result.add(val);
							// The item has just been added here, so val is cleared to keep the
							// check after the chain from adding it twice.
							val = null;
						}
					}
				}
				
				if(val!=null)	
					result.add(val);
						

			}
			
			
			} catch (Exception e) {
			}

		}

		
		return result;
		
		
	}

	/**
	 * Same extraction as findNounAttributes(String), but each entry goes to the collector as a key
	 * with count 1. The shared attribute and one fields are reused for every call, so two threads
	 * using one instance would overwrite each other's key.
	 */
	public void findNounAttributes(String text,
			OutputCollector<Text, IntWritable> output) {

		List<List<HasWord>> sentences = MaxentTagger
				.tokenizeText(new StringReader(text));

		int i=0;
		for(List<HasWord> sentence:sentences)
		{
			
			try {
				if(sentence.size()>300) continue;
			
			
			List<TaggedWord> taggedSentence = tagger.tagSentence(sentence);
			
			WordSequence wordSequence = new WordSequence();
			for(int twPos=0;twPos<taggedSentence.size();twPos++)
			{
				TaggedWord tw = taggedSentence.get(twPos);
				wordSequence.appendTag(tw.tag());
				wordSequence.appendWord(tw.word());
			}
			List<NounPhrase> nps=chunker.locateNounPhrasePosition(wordSequence);
			
			WordSequence updatedwordSequence = new WordSequence();
			
			List<String> sentenceWords = new ArrayList<String>();
			i=0;
			ArrayList<Integer> entityPositions = new ArrayList<Integer>();
			ArrayList<NounPhrase> NounPhrasePositions = new ArrayList<NounPhrase>();
			List<HasWord> newSentenceWords = new ArrayList<HasWord>();
			updatedwordSequence.appendWord("dumy");
			updatedwordSequence.appendTag(NATTACH);
			for(;i<wordSequence.size();i++)
			{
					
					StringBuilder sb = new StringBuilder(wordSequence.getWord(i));
					boolean entityAdded=false;
					
					for (NounPhrase np : nps) {

						if (i == np.startInWordSequence()) {
							
							StringBuilder sbTag = new StringBuilder();
							
							entityPositions.add(sentenceWords.size() + 1);  // add 1 for extra dummy word
							
							for (; i < np.endInWordSequence()&& i<wordSequence.size() ; i++)
							{
								sbTag.append(wordSequence.getTag(i)+" ");
							}
							sbTag.append(wordSequence.getTag(i)+" ");
							newSentenceWords.add(new Word(np.toString()));
							sentenceWords.add(np.toString());
							NounPhrasePositions.add(np);
							updatedwordSequence.appendWord(np.toString());
							updatedwordSequence.appendTag(sbTag.toString().trim());
							entityAdded=true;
							break;
						
						}
					}
					
					
					if(!entityAdded) {
						String word = sb.toString();
						updatedwordSequence.appendWord(word);
						updatedwordSequence.appendTag(wordSequence.getTag(i));
						newSentenceWords.add(new Word(word));
					}
					
			}
			
			if(newSentenceWords.size()>100) continue;
			
			Tree parse = lp.apply(newSentenceWords);

			GrammaticalStructure gs = gsf.newGrammaticalStructure(parse);
			SemanticGraph sg = SemanticGraphFactory.generateUncollapsedDependencies(parse);
			
			
			for (TypedDependency atp : gs.typedDependencies()) {

				IndexedWord dep = atp.dep();
				IndexedWord gov = atp.gov();

				String dep_word = dep.value().replaceAll("[^a-zA-Z@]", "");
				String gov_word = gov.value().replaceAll("[^a-zA-Z@]", "");

				if (dep_word.length() < 2 || gov_word.length() < 2)
					continue;

				if (dep.value().indexOf("http") >= 0
						|| gov.value().indexOf("http") >= 0)
					continue;

				/**
				 * Infer attribute
				 */
				String relation = gs.getGrammaticalRelation(gov, dep).toString();
				String val = null;
				
				/**
				 * Infer pairs
				 */
				 if ((relation.equals(POSSTag) || relation.equals(ACOMPTag))
						&& entityPositions.contains(dep.index()))
					{
					val = dep.value() + "\t" + gov.value() + "\t" + relation;
				} else if ((relation.equals(aMODTag) || relation.equals(advMODTag))
						&& entityPositions.contains(gov.index()))
					{
					val = gov.value() + "\t" + dep.value() + "\t" + relation;
				} else if (relation.equals(SBJTag)
						|| (relation.equals(DOBJTag) && entityPositions.contains(dep.index()))) {
					if (updatedwordSequence.getTag(gov.index()).startsWith("V")
							&& !Preposition.istoBeVerb(gov.value())) {
						val = dep.value() + "\t" + gov.value() + "\t" + relation;
					}
				}
				else if ((relation.equals(NounTag))
						&& entityPositions.contains(gov.index())) {
					 val = gov.value() + "\t" + dep.value()+"\t"+relation; 
				}
				else if ((relation.equals(POBJTag))
						&& entityPositions.contains(dep.index())) {


					for (IndexedWord gov_ofPrep : sg
							.getParentsWithReln(gov, GrammaticalRelation.GOVERNOR)) {
						if (updatedwordSequence.getTag(gov_ofPrep.index()).startsWith("V")
								&& !Preposition.istoBeVerb(gov_ofPrep.value())){
							val = dep.value() + "\t" + gov_ofPrep.value()
								+ " " + gov.value()+"\t"+relation; 
							// The key is set immediately before each collect because the same Text
							// object is reused.
							attribute.set(val);
							output.collect(attribute, one);
							val=null;
						}
					}
				}
				if(val!=null)	{		
					attribute.set(val);
					output.collect(attribute, one);
				}

			}
			} catch (Exception e) {
			}

		}
	}



	/**
	 * Runs the extraction on a fixed passive sentence and prints what is found.
	 */
	public void parse() throws Exception {
		
		String textDocument = "Shrimp was eaten by Harry.";
		
		int pos1 = 2, pos2 = 9;	
		
		List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(textDocument));
		for(List<HasWord> sentence:sentences)
		{
			List<TaggedWord> taggedSentence = tagger.tagSentence(sentence);
			
			WordSequence wordSequence = new WordSequence();
			for(int twPos=0;twPos<taggedSentence.size();twPos++)
			{
				TaggedWord tw = taggedSentence.get(twPos);
				wordSequence.appendTag(tw.tag());
				wordSequence.appendWord(tw.word());
			}
			
			List<NounPhrase> nps=chunker.locateNounPhrasePosition(wordSequence);
			
			findNounsAndTheirAttributes(wordSequence, nps);
		}
		
}
	
	/**
	 * Drops the first character of each word longer than one character that starts in lowercase,
	 * when the phrase's second character is uppercase. For example, "iPhone" gives "Phone". Words
	 * are rejoined with single spaces.
	 */
	public static String getCleanedWikiPediaNP(String noun)
	{
		String[] words=noun.split(" ");
		StringBuilder sb = new StringBuilder();
		for(String word:words)
		{
			if(word.length()>1 && Character.isLowerCase(word.charAt(0)) && Character.isUpperCase(noun.charAt(1)))
					sb.append(word.substring(1)+" ");
			else
				sb.append(word+" ");
		}
		return sb.toString().trim();
		
	}

	/**
	 * Returns a phrase whose first and last words are capitalized unchanged, such as "New York".
	 * Otherwise it returns the last word, so "the red car" gives "car". Returns null for text that
	 * is only "%", contains "http", or contains "/". Empty input throws, because words[0] has no
	 * first character.
	 */
	public static String getHeadWordShallow(String word) {

		word = word.trim();
		String[] words = word.split(" ");
		if (Character.isUpperCase(words[0].charAt(0))
				&& Character.isUpperCase(words[words.length - 1].charAt(0)))
			return word;
		
		if (word.trim().startsWith("%")) {
			word = word.replaceAll("%", " ").trim();
			if (word.length() == 0)
				return null;
		}

		if (word.indexOf("http") >= 0)
			return null;
		
		
		if (word.indexOf("/") >= 0)
			return null;
		
		
		// words was split before "%" was removed, so a leading "%" can remain when the phrase has
		// one word.
		return words[words.length - 1];
	}

}
