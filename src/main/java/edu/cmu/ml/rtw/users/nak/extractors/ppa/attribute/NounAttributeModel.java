/*
 * Turns raw text into noun-phrase-aware dependency triples, then builds, trains and tests models
 * that decide whether a prepositional phrase attaches to a verb or to a noun. The extraction path
 * tokenizes and tags each sentence, collapses each chunked noun phrase into one token, parses the
 * shorter sentence and keeps selected typed dependencies as tab-separated triples. Later methods
 * read those triples and other tab-separated resources from disk, MongoDB collections and a Lucene
 * index. From them they compute per-preposition relation priors, neighbour lists and column-scaled
 * sparse matrices, and feed these to Stanford linear classifiers or score comparisons against gold
 * labels. The parser, tagger and chunker loaded in the constructor are shared by every extraction
 * method, and mapPCArrays is shared state that the similarity loaders fill before
 * getNounVectorSimilarity reads it.
 */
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
import edu.stanford.nlp.trees.EnglishGrammaticalStructureFactory;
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
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.CastingGenerics;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.users.nak.util.SetOps;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.classify.LinearClassifier;
import edu.stanford.nlp.classify.LinearClassifierFactory;
import edu.stanford.nlp.classify.RVFDataset;
import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.BasicDatum;
import edu.stanford.nlp.ling.Datum;
import edu.stanford.nlp.ling.RVFDatum;
import edu.stanford.nlp.stats.ClassicCounter;
import edu.stanford.nlp.stats.Counter;
import edu.stanford.nlp.stats.Distribution;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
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

// Finds noun phrases in text and extracts noun attribute relations from their dependency parses.
public class NounAttributeModel {

	/**
	 * Shared PCFG parser loaded once in the constructor. Every extraction method applies it to the
	 * sentence after noun phrases have been collapsed into single tokens, so parser positions
	 * refer to the collapsed sentence, not to the tagger's tokens.
	 */
	private LexicalizedParser lp;

	/**
	 * Converts each parse tree into a GrammaticalStructure; its typedDependencies and the strings
	 * from getGrammaticalRelation are what the extraction rules test.
	 */
	private GrammaticalStructureFactory gsf;
	/**
	 * Relation labels matched against the string form of each dependency's relation. A rule fires
	 * only on an exact character match, so these must stay in the naming scheme that gsf produces.
	 */
	private final String POSSTag = "poss";
	private final String aMODTag = "amod";
	private final String advMODTag = "advmod";
	private final String NounTag = "nn";
	private final String SBJTag = "nsubj";

	private final String DOBJTag = "dobj";
	private final String POBJTag = "pobj";
	private final String APPOSTag = "appos";
	private final String ACOMPTag = "acomp";
	private final String PASSIVETag = "nsubjpass";
	/**
	 * Attachment-site labels. NATTACH also tags the placeholder at position 0 of each rebuilt word
	 * sequence; because it does not start with V, the verb checks in the extraction rules never
	 * treat the placeholder as a verb.
	 */
	protected static final String NATTACH = "N";
	protected static final String VATTACH = "V";

	/**
	 * Constant count emitted with every triple by the OutputCollector variant of
	 * findNounAttributes, so summing the values per key downstream gives triple frequencies.
	 */
	IntWritable one = new IntWritable(1);
	private final double nounExtractionBiasOffSetdivisor=2;
	/**
	 * Reusable output key for the OutputCollector variant. It is overwritten with set before each
	 * collect, so it holds only the most recent triple, and every caller of that method on this
	 * object shares it.
	 */
	Text attribute = new Text();
	TreebankLanguagePack tlp;
	
	/**
	 * Chunker that returns NounPhrase spans over a tagged WordSequence; the extraction methods use
	 * each span's start and end positions to collapse the phrase into one parser token.
	 */
	SimpeNPChuncks chunker;
	/**
	 * Tagger whose tagSentence output supplies both the words and the part-of-speech tags copied
	 * into each WordSequence.
	 */
	MaxentTagger tagger;
	
	/**
	 * Loads the chunker, the English PCFG parser and the left3words tagger from model paths
	 * resolved by the Stanford loaders, so each new instance repeats all of that loading work.
	 */
	public NounAttributeModel() {
		try {
			chunker = new SimpeNPChuncks();
			lp = LexicalizedParser
					.loadModel("edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz");

			tlp = new PennTreebankLanguagePack();
			// Stanford (not Universal) dependencies: the relation names below are poss, amod, nn, pobj, ...
			gsf = new EnglishGrammaticalStructureFactory();
			tagger = new MaxentTagger("edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger");
		} catch (Exception e) {
			// Any load failure aborts construction with the original exception kept as the cause,
			// so no instance exists with a null parser, tagger or chunker.
			throw new IllegalStateException("Could not load the parser, tagger or chunker models", e);
			
		}

	}

	/**
	 * Runnable that handles one gzip-compressed tar archive of marked-up documents. For each file
	 * entry it takes the text between the body tags, strips markup, splits it into sentences, and
	 * passes each tagged and chunked sentence to findNounsAndTheirAttributes on the enclosing
	 * instance, whose parser, tagger and chunker it shares.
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

			// Declared outside the try so the finally block can close the archive stream whether
			// reading ends normally or with an exception.
			TarArchiveInputStream input = null;

			try {

				// Layers are applied innermost first: raw file bytes, then buffering, then gunzip,
				// then splitting into tar entries.
				input = new TarArchiveInputStream(new GZIPInputStream(
						new BufferedInputStream(new FileInputStream(NYTCMonthTar))));
				TarArchiveEntry entry = null;

				// getNextTarEntry positions the stream at the next entry's data and returns null
				// after the last entry, which ends the loop.
				while ((entry = input.getNextTarEntry()) != null) {
					try {

						// Directory entries carry no data, so nothing is read for them.
						if (entry.isDirectory())
						    continue;
					
						
						// The buffer is sized from the entry header. The loop keeps reading
						// because a single read may return fewer bytes than requested; for
						// example, a 10,000-byte entry might arrive in reads of 8,192 and 1,808
						// bytes.
						byte[] b = new byte[(int) entry.getSize()];
						int off = 0;
						while (off < b.length) {
							int n = input.read(b, off, b.length - off);
							// A negative count means the data ended before the declared size. off
							// then holds the number of bytes actually read, and only those bytes
							// are decoded below.
							if (n < 0)
								break;
							off += n;
						}
						// Decodes with the platform default charset before the body is cut out.
						String doctext = new String(b, 0, off);
						String docBody = "";
					
						try
						{
						// The slice starts at the opening body tag itself and stops just before
						// the closing tag. If either tag is absent, indexOf returns -1 and
						// substring throws, so the catch skips the whole document.
						docBody = doctext.substring(doctext.indexOf("<body>"),
								doctext.indexOf("</body>"));
						}
						catch(Exception e)
						{
							continue;
						}
						// The reluctant pattern removes each tag separately, including the opening
						// body tag kept by the slice above; a greedy pattern would delete
						// everything from the first tag to the last.
						docBody = docBody.replaceAll("\\<.*?\\>", ""); // remove XML tags
						
						// tokenizeText splits the body into sentences, each a list of tokens,
						// which is the unit passed to the tagger, chunker and parser.
						List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(docBody));
						
						for(List<HasWord> sentence:sentences)
						{
							List<TaggedWord> taggedSentence = tagger.tagSentence(sentence);
							// WordSequence holds words and tags in parallel. Appending both for
							// each tagged token keeps word k aligned with tag k, which the
							// chunker's spans rely on.
							WordSequence wordSequence = new WordSequence();
							for(int twPos=0;twPos<taggedSentence.size();twPos++)
							{
								TaggedWord tw = taggedSentence.get(twPos);
								wordSequence.appendTag(tw.tag());
								wordSequence.appendWord(tw.word());
							}
							List<NounPhrase> nps=chunker.locateNounPhrasePosition(wordSequence);
							// The returned triples are not collected here; this path's only
							// visible output is what findNounsAndTheirAttributes prints for
							// sentences that yield at least one triple.
							findNounsAndTheirAttributes(wordSequence, nps);
						}
					
					} catch (Exception e) {
						// A failure in one entry is printed, and the loop moves on to the next
						// entry of the same archive.
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				// Failures opening the file or reading tar headers end processing of this archive
				// only.
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Submits one extraction task per archive file found in each year directory under a fixed
	 * root. With a pool of one thread, the archives run one at a time in submission order.
	 * shutdown stops new submissions but does not wait, so the method returns while tasks may
	 * still be running.
	 */
	public void processNYT() throws IOException {

		ExecutorService threadPool = Executors.newFixedThreadPool(1);
		String mainDir = "/home/user/data/NYTC/data";
		String outDir = "/home/user/PPA/NYC_instances_events_withcommonnouns/";
	
		// listFiles returns null when the path does not exist or is not a directory; in that case
		// the loop below throws a NullPointerException.
		File[] yearDirs = ((new File(mainDir)).listFiles());
		
		for (File year : yearDirs) {
			for (File monthtar : (year.listFiles())) {
				
				// The second argument joins the year and archive names; for example, year y and
				// archive a.tgz give y_a.tgz.tsv under outDir.
				threadPool.submit(new extratcorRunner(monthtar
						.getAbsolutePath(), outDir 
						+ year.getName()+"_"+ monthtar.getName() + ".tsv"));
			}
		}
		threadPool.shutdown();
	}

	/**
	 * Extracts attribute triples from one tagged sentence whose noun-phrase spans are given. It
	 * rebuilds the sentence so each noun phrase becomes a single token, parses that shorter
	 * sentence, and keeps dependencies where a collapsed phrase plays a chosen role. Each kept
	 * triple is a tab-separated string that is printed and returned. Example: The/DT old/JJ man/NN
	 * ate/VBD soup/NN with spans 0..2 and 4..4 becomes three parser tokens (the two phrases and
	 * ate), with entityPositions [1, 3].
	 */
	public List<String> findNounsAndTheirAttributes(WordSequence wordSequence,List<NounPhrase> nps)
	{
		// Mirror of the collapsed sentence with a placeholder at position 0. This makes getTag(k)
		// give the tag of the parser token whose IndexedWord.index() is k, since parser indices
		// start at 1.
		WordSequence updatedwordSequence = new WordSequence();
		
		// String form of each collapsed token, in order. Its size before an append is the count of
		// earlier tokens, which is how a phrase's parser index is derived.
		List<String> sentenceWords = new ArrayList<String>();
		int i=0;
		// 1-based parser indices of the collapsed noun phrases. The extraction rules test
		// dependency endpoints against this list to decide whether an endpoint is a phrase.
		ArrayList<Integer> entityPositions = new ArrayList<Integer>();
		ArrayList<NounPhrase> NounPhrasePositions = new ArrayList<NounPhrase>();
		// The token list actually given to the parser: one Word per collapsed phrase or
		// passed-through token.
		List<HasWord> newSentenceWords = new ArrayList<HasWord>();
		updatedwordSequence.appendWord("dumy");
		updatedwordSequence.appendTag(NATTACH);
		for(;i<wordSequence.size();i++)
		{
				
				StringBuilder sb = new StringBuilder(wordSequence.getWord(i));
				boolean entityAdded=false;
				
				// Only a phrase that starts exactly at i is collapsed, and the break keeps at most
				// one phrase per starting position.
				for (NounPhrase np : nps) {

					if (i == np.startInWordSequence()) {
						
						StringBuilder sbTag = new StringBuilder();
						
						entityPositions.add(sentenceWords.size() + 1);  // add 1 for extra dummy word
						
						// Advances i through the phrase while recording tags. The end position is
						// treated as inclusive: the loop stops at the end and the next line adds
						// the tag at the end, so span 0..2 contributes three tags.
						for (; i < np.endInWordSequence()&& i<wordSequence.size() ; i++)
						{
							sbTag.append(wordSequence.getTag(i)+" ");
						}
						// After the break, the outer loop's i++ moves past the phrase's last
						// token, so the phrase's words are not emitted again.
						sbTag.append(wordSequence.getTag(i)+" ");
						newSentenceWords.add(new Word(np.toString()));
						sentenceWords.add(np.toString());
						NounPhrasePositions.add(np);
						updatedwordSequence.appendWord(np.toString());
						// The stored tag joins the phrase's tags with spaces, for example DT JJ
						// NN. Tests such as startsWith V therefore see only the phrase's first
						// tag.
						updatedwordSequence.appendTag(sbTag.toString().trim());
						entityAdded=true;
						break;
					
					}
				}
				
				
				// Tokens outside any phrase pass through unchanged with their own tag, which keeps
				// the three sequences the same length.
				if(!entityAdded) {
					String word = sb.toString();
					sentenceWords.add(word);
					updatedwordSequence.appendWord(word);
					updatedwordSequence.appendTag(wordSequence.getTag(i));
					newSentenceWords.add(new Word(word));
				}
				
		}
		
		// The parser receives phrase strings that contain spaces as single words, so each phrase
		// gets one index and one tree leaf.
		Tree parse = lp.apply(newSentenceWords);
		
		// gs supplies the typed dependencies and their relation names. sg is a separate
		// uncollapsed graph, used only by the pobj rule to find what governs a preposition.
		GrammaticalStructure gs = gsf.newGrammaticalStructure(parse);
		SemanticGraph sg = SemanticGraphFactory.generateUncollapsedDependencies(parse);
		
		List<String> foundItems = new ArrayList<String>(); 
		
		for (TypedDependency atp : gs.typedDependencies()) {

			IndexedWord dep = atp.dep();
			IndexedWord gov = atp.gov();

			// Only ASCII letters and @ count toward the length test, and an endpoint with fewer
			// than two such characters is skipped. Example: 3.5 reduces to nothing and is dropped,
			// while U.S. reduces to US and stays.
			String dep_word = dep.value().replaceAll("[^a-zA-Z@]", "");
			String gov_word = gov.value().replaceAll("[^a-zA-Z@]", "");

			if (dep_word.length() < 2 || gov_word.length() < 2)
				continue;

			// Endpoints whose text contains http anywhere are dropped.
			if (dep.value().indexOf("http") >= 0
					|| gov.value().indexOf("http") >= 0)
				continue;

			/**
			 * Infer pairs
			 */
			String relation = gs.getGrammaticalRelation(gov, dep).toString();

			// For poss and acomp, the collapsed phrase is the dependent, and the triple lists it
			// first, then its governor, then the relation.
			if ((relation.equals(POSSTag) || relation.equals(ACOMPTag))
					&& entityPositions.contains(dep.index()))
				{
				foundItems.add(dep.value() + "\t" + gov.value() + "\t" + relation);
				}
			else if ((relation.equals(aMODTag) || relation.equals(advMODTag))
					&& entityPositions.contains(gov.index()))
				{
				// For amod and advmod, the phrase is the governor, so governor and dependent are
				// swapped to keep the phrase in the first column.
				foundItems.add(gov.value() + "\t" + dep.value() + "\t" + relation);
				}
			else if (relation.equals(SBJTag)
					|| (relation.equals(DOBJTag) && entityPositions.contains(dep.index()))) {

				// nsubj fires for any subject, phrase or not, while dobj needs a phrase as its
				// object. Either way the governor must carry a tag starting with V and must not be
				// a form of to be. The placeholder at position 0 keeps gov.index() valid for
				// getTag.
				if (updatedwordSequence.getTag(gov.index()).startsWith("V")
						&& !Preposition.istoBeVerb(gov.value())) {
					foundItems.add(dep.value() + "\t" + gov.value() + "\t" + relation);
				}
			}
			else if ((relation.equals(NounTag))
					&& entityPositions.contains(gov.index())) {
				// For nn with a phrase as governor, the compound modifier goes in the second
				// column.
				foundItems.add(gov.value() + "\t" + dep.value()+"\t"+relation);
			}
			else if ((relation.equals(POBJTag))
					&& entityPositions.contains(dep.index())) {

				// Handles pobj with a phrase as the object of a preposition. For each parent that
				// sg links to the preposition by the GOVERNOR relation and that is a verb other
				// than to be, the middle column joins that verb and the preposition, as in phrase,
				// walked in, pobj. One triple is emitted per qualifying parent.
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
		// Sentences with no triples print nothing. For the rest, the tagged original, the
		// collapsed token list, a blank line and each triple are printed.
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
	 * Same extraction as findNounsAndTheirAttributes, but over free text: triples from every
	 * sentence go into one list and nothing is printed. Sentences over 300 tokens are skipped
	 * before tagging, and collapsed sentences over 100 tokens are skipped before parsing. Any
	 * exception inside a sentence silently stops that sentence, and triples it already added stay
	 * in the result.
	 */
	public List<String> findNounAttributes(String text) {

		List<String> result = new ArrayList<String>();
		List<List<HasWord>> sentences = MaxentTagger.tokenizeText(new StringReader(text));

		int i=0;
		for(List<HasWord> sentence:sentences)
		{
			
			try {
				// This limit counts raw tokens, before any phrase collapsing.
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
			// i is reused from the outer scope and reset for each sentence's collapsing pass.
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
						sentenceWords.add(word);
						updatedwordSequence.appendWord(word);
						updatedwordSequence.appendTag(wordSequence.getTag(i));
						newSentenceWords.add(new Word(word));
					}
					
			}
			
			// Collapsing only merges tokens, so this second limit applies to the token count the
			// parser would actually see.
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
				 * Infer pairs
				 */
				String relation = gs.getGrammaticalRelation(gov, dep).toString();
				// val holds at most one triple per dependency and is added after the rule chain,
				// except in the pobj rule, which can yield several.
				String val = null;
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
							// The pobj rule adds each match directly and resets val to null, so
							// the shared add below does not add the last match a second time.
							result.add(val);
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
	 * Streaming variant for a map-style job, with identical filtering and rules. Each triple is
	 * emitted as a key with count one instead of being returned, so summing values per key gives
	 * triple frequencies. Per-sentence exceptions, including failures inside collect, are
	 * swallowed.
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
						sentenceWords.add(word);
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
							// The shared Text key is reset before each collect, so the collector
							// receives the same object every time with new contents.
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
	 * Runs the printing extraction path on one fixed passive sentence; the triples appear only as
	 * console output.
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
	 * Scans each space-separated word and drops a leading lowercase letter when the next letter is
	 * uppercase, then rejoins the words with spaces. Example: aBc de becomes Bc de. Words of one
	 * character, or with any other casing, are kept as they are.
	 */
	public static String getCleanedWikiPediaNP(String noun)
	{
		String[] words=noun.split(" ");
		StringBuilder sb = new StringBuilder();
		for(String word:words)
		{
			if(word.length()>1 && Character.isLowerCase(word.charAt(0)) && Character.isUpperCase(word.charAt(1)))
					sb.append(word.substring(1)+" ");
			else
				sb.append(word+" ");
		}
		return sb.toString().trim();
		
	}

	/**
	 * Reduces a phrase to a head word by shape alone. A phrase whose first and last words both
	 * start with an uppercase letter is kept whole; otherwise the last word is returned. Returns
	 * null for text containing http or a slash, and for text that is only percent signs. Examples:
	 * New York stays whole, the big dog gives dog, and %% gives null. Empty or all-space input
	 * makes charAt throw.
	 */
	public static String getHeadWordShallow(String word) {

		word = word.trim();
		String[] words = word.split(" ");
		if (Character.isUpperCase(words[0].charAt(0))
				&& Character.isUpperCase(words[words.length - 1].charAt(0)))
			return word;
		
		// When the phrase starts with a percent sign, every percent sign becomes a space and words
		// is recomputed, so the last word comes from the cleaned text. Example: %foo bar% gives
		// bar.
		if (word.trim().startsWith("%")) {
			word = word.replaceAll("%", " ").trim();
			if (word.length() == 0)
				return null;
			words = word.split(" ");
		}

		// These checks use the whole cleaned text, so a slash or http in any word rejects the
		// phrase.
		if (word.indexOf("http") >= 0)
			return null;
		
		
		if (word.indexOf("/") >= 0)
			return null;
		
		
		return words[words.length - 1];
	}


	/**
	 * Rewrites every file in a fixed directory into one output file. The first column of each
	 * tab-separated line is replaced by its shallow head word, cleaned by getCleanedWikiPediaNP,
	 * and the other columns are kept. Lines whose phrase does not begin with a letter, or whose
	 * head word is null, are dropped.
	 */
	public void cleanAttributesData() throws IOException {
		String attributeFile = "/home/user/PPA/data/PPAAttributeModel_file";
		PrintWriter out = new PrintWriter(attributeFile);
		try {
		String datadir = "/home/user/PPA/data/PPAAttributeModel";
		File[] files = new File(datadir).listFiles();
		for (File file : files) {
			BufferedReader bf = new BufferedReader(new FileReader(file));
			try {
			String instance = null;
			while ((instance = bf.readLine()) != null) {
				String[] parts = instance.split("\t");
				String word = parts[0];
				// The last column must parse as an integer. A line where it does not throws
				// NumberFormatException, which ends the method after the finally blocks close both
				// files.
				int Score = Integer.parseInt(parts[parts.length - 1]);
				if (!Character.isLetter(word.charAt(0)))
					continue;

				word = getHeadWordShallow(word);
				if (word == null)
					continue;
				word = getCleanedWikiPediaNP(word);

				StringBuilder sb = new StringBuilder(word);
				// Columns after the first are copied as they are, so the output keeps the input's
				// column count.
				for (int i = 1; i < parts.length; i++) {
					sb.append("\t" + parts[i]);
				}
				out.println(sb.toString());
			}
			} finally {
				bf.close();
			}
		}
		} finally {
			out.close();
		}
	}

	/**
	 * Collects the properties of one item from documents whose S field equals it; each property is
	 * written as Rel/O and ranked by its F count. The queue is drained in Hit's order until the
	 * set holds more than 2000 entries or the queue empties. Equal strings collapse in the set, so
	 * duplicates do not count toward the limit. An item with no documents yields an empty set.
	 */
	public HashSet<String> getPropertiesOfItem(DBCollection coll, String item) {
		HashSet<String> result = new HashSet<>();
		BasicDBObject query = new BasicDBObject();
		PriorityQueue<Hit> pq = new PriorityQueue<>();
		query.clear();
		query.put("S", item);
		DBCursor cur = coll.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();

			String target = resultObject.get("O").toString();
			String rel = resultObject.get("Rel").toString();
			// F must parse as an integer; a document where it does not makes this method throw.
			int f = Integer.parseInt(resultObject.get("F").toString());
			pq.add(new Hit(rel + "/" + target, f));

		}
		int topK = 2000;
		while (result.size() <= topK && !pq.isEmpty()) {
			Hit hit = pq.remove();
			result.add(hit.seedHit);
		}

		return result;
	}

	/**
	 * Builds one binary-feature instance from the verb-or-noun word, the noun, and every property
	 * of each side. Properties are prefixed N1- or N2-, so an identical property on both sides
	 * becomes two distinct features. Example: prop1 {amod/red} gives the feature N1-amod/red.
	 */
	protected Datum<String, String> makeInstance(String VN, String N, HashSet<String> prop1, HashSet<String> prop2, String label) {
		List<String> features = new ArrayList<>();
		features.add("VerbNoun=" + VN);
		features.add("Noun=" + N);
		for (String prop : prop1)
			features.add("N1-" + prop);
		for (String prop : prop2)
			features.add("N2-" + prop);
		return new BasicDatum<String, String>(features, label);
	}

	public void TrainModel(String prep) throws IOException {

		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();

		DBCollection coll = db.getCollection("ppa_noun_attributes");

		String datadir = "/home/user/PPA/data/attrib/";
		String posFile = datadir + prep + "_pos";
		String negFile = datadir + prep + "_neg";
		List<Datum<String, String>> trainingData = new ArrayList<Datum<String, String>>();
		// Property sets are fetched once per distinct word and reused across both label loops, so
		// each word costs one database query.
		HashMap<String, HashSet<String>> cacheProperties = new HashMap<>();
		List<String> lines = FileUtility.readFileIntoList(posFile);
		List<String> linesNeg = FileUtility.readFileIntoList(negFile);
		// The int cast rounds down, so with fewer than four lines the test share is zero and every
		// line trains.
		int testLines = (int) (0.33 * lines.size());
		int test_negLines = (int) (0.33 * linesNeg.size());
		PrintWriter test_posLines = new PrintWriter(posFile + "_test");
		PrintWriter train_posLines = new PrintWriter(posFile + "_train");
		for (int j = 0; j < lines.size(); j++) {
			if (j < testLines)
				test_posLines.println(lines.get(j));
			else
				train_posLines.println(lines.get(j));
		}
		test_posLines.close();
		train_posLines.close();

		test_posLines = new PrintWriter(negFile + "_test");
		train_posLines = new PrintWriter(negFile + "_train");
		for (int j = 0; j < linesNeg.size(); j++) {
			if (j < test_negLines)
				test_posLines.println(linesNeg.get(j));
			else
				train_posLines.println(linesNeg.get(j));
		}
		test_posLines.close();
		train_posLines.close();

		int totalLines = 0;
		int glines = 0;
		// Each line starts with attachment site, verb-or-noun, preposition and noun, tab
		// separated; a line with fewer than four columns throws.
		for (int j = testLines; j < lines.size(); j++) {
			String line = lines.get(j);
			String[] parts = line.split("\t");

			int i = 0;
			String attachsite = parts[i++];
			String VN = parts[i++];
			String P = parts[i++];
			String Noun = parts[i++];

			if (cacheProperties.get(VN) == null) {
				cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
			}
			if (cacheProperties.get(Noun) == null) {
				cacheProperties.put(Noun, getPropertiesOfItem(coll, Noun));
			}
			HashSet<String> prop1 = cacheProperties.get(VN);
			HashSet<String> prop2 = cacheProperties.get(Noun);

			totalLines++;
			// An instance is formed only when both words have at least one property; otherwise the
			// line adds nothing, so glines counts the usable lines.
			if (prop1.size() > 0 && prop2.size() > 0) {
				glines++;
				Datum<String, String> trainingInstance = makeInstance(VN, Noun, prop1, prop2, "N");

				trainingData.add(trainingInstance);

				if (totalLines % 500 == 0)
					System.out.println("Ntotal " + totalLines + " glines " + glines + ": " + prop1.size() + ": " + prop2.size());
			}
		}
		// Both counters restart for the negative pass, so the summary printed after it covers
		// negative lines only.
		totalLines = 0;
		glines = 0;
		for (int j = test_negLines; j < linesNeg.size(); j++) {
			String line = linesNeg.get(j);
			String[] parts = line.split("\t");

			int i = 0;
			String attachsite = parts[i++];
			String VN = parts[i++];
			String P = parts[i++];
			String Noun = parts[i++];

			if (cacheProperties.get(VN) == null) {
				cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
			}
			if (cacheProperties.get(Noun) == null) {
				cacheProperties.put(Noun, getPropertiesOfItem(coll, Noun));
			}
			HashSet<String> prop1 = cacheProperties.get(VN);
			HashSet<String> prop2 = cacheProperties.get(Noun);

			totalLines++;
			if (prop1.size() > 0 && prop2.size() > 0) {
				glines++;
				Datum<String, String> trainingInstance = makeInstance(VN, Noun, prop1, prop2, "V");
				trainingData.add(trainingInstance);
				if (totalLines % 500 == 0)
					System.out.println("Vtotal " + totalLines + " glines " + glines + ": " + prop1.size() + ": " + prop2.size());
			}
		}
		System.out.println("total " + totalLines + " glines " + glines);

		System.out.println("Training classifier ..." + prep);
		// Trains with conjugate gradient and sigma 10 for the Gaussian prior on weights; a larger
		// sigma means weaker regularisation.
		LinearClassifierFactory<String, String> factory = new LinearClassifierFactory<String, String>();

		factory.useConjugateGradientAscent();
		factory.setSigma(10.0);
		LinearClassifier<String, String> classifier = factory.trainClassifier(trainingData);
		// The readable weight dump and the serialized model are both written under the
		// preposition's name.
		PrintWriter pw = new PrintWriter("/home/user/PPA/data/attrib/classifiers_allfeatures/mweights_" + prep);
		classifier.dump(pw);
		pw.close();

		String writePath = "/home/user/PPA/data/attrib/classifiers_allfeatures/model" + prep + ".lcf";
		IOUtils.writeObjectToFile(classifier, writePath);

	}

	/**
	 * Sums the F counts of every document that matches all given field-value pairs. Each query
	 * term is a field and a value separated by a tab, and a later term with the same field
	 * replaces an earlier one. The caller's query object is cleared and refilled, so it must not
	 * be in use elsewhere during the call. An empty term list leaves an empty filter, which
	 * matches every document.
	 */
	public int retrieveTrainingFrequency(List<String> queryTerms, DBCollection coll, BasicDBObject query) {
		int result = 0;
		query.clear();
		for (String queryPair : queryTerms) {
			String[] parts = queryPair.split("\t");
			query.put(parts[0], parts[1]);
		}
		DBCursor cur = coll.find(query);
		while (cur.hasNext()) {
			DBObject resultObject = cur.next();
			int freq = Integer.parseInt(resultObject.get("F").toString());
			result += freq;
		}
		return result;
	}

	// Returns the noun-attachment and verb-attachment scores built from training-data counts.
	private List<Double> getNVscores(String V, String N1, String P, String N2, DBCollection coll, BasicDBObject query) {

		// Each score is log(1 + triple count) plus log(1 + pair count / (1 + single count)); the
		// noun side puts N1 in the VN field where the verb side puts V. Example: a verb triple
		// count of 9 gives ln 10 = 2.30, and V_VP 3 with V_V 5 gives ln 1.5 = 0.41, so Vscore is
		// about 2.71. The list holds Nscore, then Vscore.
		List<Double> result = new ArrayList<>();
		List<String> queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + V, "P\t" + P, "N2\t" + N2));

		// Six queries share one reusable query object. retrieveTrainingFrequency clears it each
		// time, so the order of the calls does not affect the counts.
		double VcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + N1, "P\t" + P, "N2\t" + N2));
		double NcountTriplePrior = retrieveTrainingFrequency(queryTerms, coll, query);

		// Adding 1 before the log keeps a zero count at score 0 instead of negative infinity.
		double Nscore = Math.log(1 + NcountTriplePrior);
		double Vscore = Math.log(1 + VcountTriplePrior);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + V, "P\t" + P));
		double V_VP = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + V));
		double V_V = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + N1, "P\t" + P));
		double N1_N1P = retrieveTrainingFrequency(queryTerms, coll, query);

		queryTerms = CastingGenerics.castList(String.class, Arrays.asList("VN\t" + N1));
		double N1_N1 = retrieveTrainingFrequency(queryTerms, coll, query);

		// The 1.0 in the divisor avoids division by zero when the word never occurs alone. It also
		// pulls small ratios down: 1 of 1 gives 0.5.
		double B = Math.log(1 + N1_N1P / (1.0 + N1_N1));
		double C = Math.log(1 + V_VP / (1.0 + V_V));

		Nscore = B + Nscore;
		Vscore = C + Vscore;

		StringBuilder sb = new StringBuilder();
		sb.append("\t\tVcountTriplePrior: " + VcountTriplePrior + "\t" + V + "\t" + P + "\t" + N2);
		sb.append("\n\t\tNcountTriplePrior: " + NcountTriplePrior + "\t" + N1 + "\t" + P + "\t" + N2);
		sb.append("\n\t\tV_VP: " + V_VP + "\tV_V: " + V_V + "\tfr: " + V_VP / (1.0 + V_V));
		sb.append("\n\t\tN1_N1P: " + N1_N1P + "\tN1_N1: " + N1_N1 + "\tfr: " + N1_N1P / (1.0 + N1_N1));
		System.out.println(sb.toString());

		result.add(Nscore);
		result.add(Vscore);

		return result;

	}

	/**
	 * Evaluates saved classifiers against a gold file and compares each classifier's choice with a
	 * count-based choice from getNVscores. An empty prep loads a model for every entry of
	 * Preposition.mostFrequentPrepositions; otherwise only that preposition's model is loaded and
	 * other rows are skipped. Running accuracies for both methods are printed after every
	 * evaluated row.
	 */
	public void testOnNYTC(String prep) throws NumberFormatException, IOException, ClassNotFoundException {
		String testinstances_data_file = "/home/user/PPA/data/gold_NYC.tsv";
		BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));
		String instance = null;

		MongoDBAccess dbAccess = new MongoDBAccess();
		DB db = dbAccess.getDB();

		DBCollection coll = db.getCollection("ppa_noun_attributes");
		DBCollection coll_training = db.getCollection("ppa_training_data_wiki");
		BasicDBObject query = new BasicDBObject();
		HashMap<String, HashSet<String>> cacheProperties = new HashMap<>();
		String writePath = "/home/user/PPA/data/attrib/classifiers/model" + prep + ".lcf";
		HashMap<String, LinearClassifier<String, String>> classifiers = new HashMap<>();
		if (prep.length() == 0) {
			for (String p : Preposition.mostFrequentPrepositions) {

				writePath = "/home/user/PPA/data/attrib/classifiers/model" + p + ".lcf";
				classifiers.put(p, (LinearClassifier<String, String>) IOUtils.readObjectFromFile(writePath));

			}
		} else {
			classifiers.put(prep, (LinearClassifier<String, String>) IOUtils.readObjectFromFile(writePath));
		}
		LinearClassifier<String, String> classifier = null;
		int good = 0;
		int processed = 0;
		int goodStats = 0;
		while ((instance = bf.readLine()) != null) {
			String[] parts = instance.split("\t");

			// Column 0 is skipped; the answer, context noun, verb, first noun, preposition and
			// second noun follow in that order.
			int i = 1;

			String ans = parts[i++];
			String N0 = parts[i++];
			String V = parts[i++];
			String N1 = parts[i++];
			String P = parts[i++];
			String N2 = parts[i++];

			if (prep.length() > 0 && !P.toLowerCase().equals(prep))
				continue;

			N1 = getHeadWordShallow(N1);
			N2 = getHeadWordShallow(N2);
			// Rows with a null head word are skipped, and so are rows whose answer is V, so only
			// noun-attached rows are scored.
			if ((N1 == null | N2 == null) || ans.equals("V"))
				continue;

			List<Double> scores_training = getNVscores(V, N1, P, N2, coll_training, query);
			double Nscore = scores_training.get(0);
			double Vscore = scores_training.get(1);

			// Model keys are lower-case prepositions. A row whose preposition has no loaded model
			// is skipped after the count queries have already run.
			classifier = classifiers.get(P.toLowerCase());
			if (classifier == null)
				continue;

			StringBuilder footer = new StringBuilder("");
			PriorityQueue<Hit> scoreHit = new PriorityQueue<>();

			HashMap<String, Double> mapScores = new HashMap<>();
			mapScores.put("V", 0.0);
			mapScores.put("N", 0.0);
			// Two instances are built per row: for site N the first word is V, for site V it is
			// N1, and N2 is the second word in both. The scores for each label from both instances
			// are summed into mapScores.
			String asites[] = { "N", "V" };
			for (String site : asites) {
				V = V.toLowerCase();
				N1 = N1.toLowerCase();
				N2 = N2.toLowerCase();

				String VN = (site.equals("N")) ? V : N1;
				// Properties are cached by word across all rows, so repeated words do not re-query
				// the collection.
				if (cacheProperties.get(VN) == null) {
					cacheProperties.put(VN, getPropertiesOfItem(coll, VN));
				}
				if (cacheProperties.get(N2) == null) {
					cacheProperties.put(N2, getPropertiesOfItem(coll, N2));
				}
				HashSet<String> prop1 = cacheProperties.get(VN);
				HashSet<String> prop2 = cacheProperties.get(N2);
				Datum<String, String> testInstances = makeInstance(VN, N2, prop1, prop2, "?");

				Counter<String> scores = classifier.scoresOf(testInstances);
				NumberFormat nf = NumberFormat.getNumberInstance();
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				// A space as the positive prefix lines positive numbers up with negative ones in
				// the printed footer.
				if (nf instanceof DecimalFormat)
					((DecimalFormat) nf).setPositivePrefix(" ");
				// Converts the raw label scores to probabilities for the footer only; the decision
				// below uses the raw scores.
				Distribution<String> distr = Distribution.distributionFromLogisticCounter(scores);

				for (String label : classifier.labels()) {
					String str = nf.format(distr.getCount(label));
					double score = classifier.scoreOf(testInstances, label);
					footer.append("\n\t").append(label).append(' ').append(str).append(' ').append(score);
				}
				for (String asite : asites) {
					double score = classifier.scoreOf(testInstances, asite);
					// Once the running V total is below zero, later V scores are not added; the N
					// total has no such check.
					if (mapScores.get(asite) < 0 && asite.equals("V")) {
						System.out.println("\t\t\t\t\t\t\t\t\t\tNEG:" + asite + mapScores.get(asite));
						continue;
					}
					mapScores.put(asite, mapScores.get(asite) + score);

				}
			}

			for (String asite : mapScores.keySet()) {

				scoreHit.add(new Hit(asite, mapScores.get(asite)));

			}
			// The first Hit removed is the one Hit's ordering ranks first; hit2 is kept only for
			// printing.
			Hit hit = scoreHit.remove();
			Hit hit2 = scoreHit.remove();
			if (hit.seedHit.equals(ans))
				good++;

			// Reuses the queue to rank the two count-based scores the same way, for the statistics
			// baseline.
			scoreHit.clear();
			scoreHit.add(new Hit("N", Nscore));
			scoreHit.add(new Hit("V", Vscore));
			hit = scoreHit.remove();
			if (hit.seedHit.equals(ans))
				goodStats++;

			System.out.println(footer + "]. " + N0 + "\t" + V + "\t" + N1 + "\t" + P + "\t" + N2 + "\t" + ans);
			System.out.println((++processed) + " - good - " + good + "+ GOOD OBJ: " + (good / (double) processed));
			System.out.println(processed + " - good(stats) - " + goodStats + "+ GOOD Stats: " + (goodStats / (double) processed));

			System.out.println("\t\t" + hit.seedHit + "\t" + hit.similarity + "\t" + hit2.seedHit + "\t" + hit2.similarity);

		}
	}

	/**
	 * Builds a scaled sparse matrix from a directory of tab-separated files whose columns are
	 * source, target, relation and frequency. Rows are sources seen on at least 20 lines, and
	 * columns are relation/target keys seen on at least 10 lines among those rows. Each cell sums
	 * frequencies and is divided by its column's standard deviation. Cells are written as row id,
	 * column id and value, with a second file that also carries the names.
	 */
	public HashSet<String> printNounAttributeMatrix() throws MongoException, IOException {
		HashSet<String> result = new HashSet<>();
		String dir = "/home/user/PPA/data/PPAAttributeHeadWordsModel";
		File[] files = new File(dir).listFiles();
		int j = 1;
		HashMap<String, Integer> allSources = new HashMap<>();
		int total = 0;

		for (File file : files) {
			System.err.println("doing " + (j++) + " of " + files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line;

			// First pass: only the lower-cased first column is read, to count lines per source.
			while ((line = br.readLine()) != null) {

				line = line.toLowerCase();

				String parts[] = line.split("\t");
				int i = 0;

				String source = parts[i++];
				if (allSources.get(source) == null)
					allSources.put(source, 0);

				allSources.put(source, allSources.get(source) + 1);
			}
		}

		HashMap<String, Integer> allCounts = new HashMap<>();
		HashSet<String> goodItems = new HashSet<>();
		for (String item : allSources.keySet()) {

			// A source needs at least 20 lines across all files to become a row.
			if (allSources.get(item) < 20)
				continue;

			goodItems.add(item);

		}
		HashMap<String, HashMap<String, Integer>> propertiesfNounsandVerbs = new HashMap<>();

		// Second pass over the same files. The progress counter j is not reset, so it continues
		// past files.length.
		for (File file : files) {
			System.err.println("doing " + (j++) + " of " + files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));

			String line;

			while ((line = br.readLine()) != null) {

				line = line.toLowerCase();

				String parts[] = line.split("\t");
				int i = 0;

				String source = parts[i++];
				if (!goodItems.contains(source))
					continue;

				String target = parts[i++];
				String rel = parts[i++];
				int freq = Integer.parseInt(parts[i++]);

				// The column key joins relation and target, for example amod/red. allCounts counts
				// lines, not frequencies, for the column filter below.
				String sourceF = rel + "/" + target;
				if (allCounts.get(sourceF) == null)
					allCounts.put(sourceF, 0);

				allCounts.put(sourceF, allCounts.get(sourceF) + 1);

				if (propertiesfNounsandVerbs.get(source) == null)
					propertiesfNounsandVerbs.put(source, new HashMap<String, Integer>());

				HashMap<String, Integer> contOfAttribute = propertiesfNounsandVerbs.get(source);
				if (contOfAttribute.get(sourceF) == null)
					contOfAttribute.put(sourceF, 0);

				contOfAttribute.put(sourceF, contOfAttribute.get(sourceF) + freq);

				propertiesfNounsandVerbs.put(source, contOfAttribute);

			}
		}

		HashMap<String, Integer> goodColumns = new HashMap<String, Integer>();
		for (String target : allCounts.keySet()) {
			// A column needs at least 10 lines among the kept rows.
			if (allCounts.get(target) < 10)
				continue;
			goodColumns.put(target, allCounts.get(target));
		}
		HashMap<String, Integer> columnIds = new HashMap<String, Integer>();
		HashMap<Integer, String> inv_columnIds = new HashMap<Integer, String>();
		j = 0;
		// Ids start at 1 and follow HashMap iteration order, so the same key can get a different
		// id when the data changes.
		for (String item : goodColumns.keySet()) {
			j++;
			columnIds.put(item, j);
			inv_columnIds.put(j, item);
		}

		HashMap<String, Integer> rowIds = new HashMap<String, Integer>();
		j = 0;
		for (String item : goodItems) {
			j++;
			rowIds.put(item, j);
		}

		HashMap<Integer, List<Integer>> centerColumns = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, Double> centeringDivisors = new HashMap<Integer, Double>();

		int p = 0;
		// Collects, per column, the values of the rows where that column occurs. Rows without the
		// column contribute nothing, so the statistics cover only nonzero cells.
		for (String row : propertiesfNounsandVerbs.keySet()) {
			HashMap<String, Integer> attributes = propertiesfNounsandVerbs.get(row);
			for (String col : attributes.keySet()) {
				if (!goodColumns.containsKey(col))
					continue;

				j = columnIds.get(col);

				if (centerColumns.get(j) == null)
					centerColumns.put(j, new ArrayList<Integer>());

				centerColumns.get(j).add(attributes.get(col));

			}
		}

		p = 0;
		for (int key : centerColumns.keySet()) {
			List<Integer> valuesforColum = centerColumns.get(key);
			// Population standard deviation of a column's stored values. Example: values 1, 1 and
			// 4 have mean 2 and squared deviations 1, 1 and 4, so the deviation is sqrt(6/3),
			// about 1.41.
			double avg = 0.0;
			for (int val : valuesforColum)
				avg += val;
			avg /= valuesforColum.size();

			double innerTot = 0.0;
			for (int val : valuesforColum) {
				innerTot += (val - avg) * (val - avg);
			}
			double div = Math.sqrt(innerTot / valuesforColum.size());
			// A column whose values are all equal has deviation 0. It gets no divisor, so its
			// cells are left out of the output instead of being divided by zero.
			if (div == 0)
				continue;
			// Diagnostic sample: p is incremented in the test and again in the print, so only some
			// columns are printed, each with up to five of its values.
			if (((p++) % 100) == 0) {
				System.out.println(key + "\t" + (p++) + " innerTot\t" + innerTot + "avg\t" + avg + "\tcenterDiv\t" + div + "\t" + valuesforColum.size() + "\t" + inv_columnIds.get(key));
				for (int i = 0; i < Math.min(5, valuesforColum.size()); i++)
					System.out.println(avg + "\t\t" + valuesforColum.get(i));
			}

			centeringDivisors.put(key, div);
		}

		System.out.println(centeringDivisors.size() + " centerColumns: " + centerColumns.size() + "\t" + columnIds.size());
		PrintWriter out = new PrintWriter("/home/user/PPA/data/shared/attribute_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/user/PPA/data/shared/attribute_matrix.tsv");
		p = 0;
		for (String row : propertiesfNounsandVerbs.keySet()) {
			HashMap<String, Integer> attributes = propertiesfNounsandVerbs.get(row);
			p++;
			for (String col : attributes.keySet()) {
				if (!goodColumns.containsKey(col))
					continue;

				int i = rowIds.get(row);
				j = columnIds.get(col);
				if (centeringDivisors.get(j) == null)
					continue;

				// Cells are scaled but not shifted: each value is divided by the deviation without
				// subtracting the mean. Example: 4 with deviation 1.41 is written as about 2.83.
				double val = attributes.get(col) / (double) centeringDivisors.get(j);
				out.println(row + "\t" + col + "\t" + i + "\t" + j + "\t" + val);
				out2.println(i + "\t" + j + "\t" + val);
			}
		}
		out2.close();
		out.close();

		return result;

	}

	
	/**
	 * Verb counterpart of printNounAttributeMatrix: rows are targets from the second column, and
	 * columns are relation/source keys. A target becomes a row when it is a single word seen on at
	 * least 20 nsubj, dobj or pobj lines; a column needs at least 20 lines. Scaling and output
	 * follow the noun version.
	 */
	public HashSet<String> printVerbAttributeMatrix() throws MongoException, IOException{
		HashSet<String> result = new HashSet<String>();
		String dir = "/home/researcher/PPA/data/PPAAttributeHeadWordsModel";
		File files[] = new File(dir).listFiles();
		int i, j = 1;
		HashMap<String,Integer> allSources = new HashMap<String,Integer>();
		int total=0;
		for(File file : files){
			System.err.println("doing "+(j++)+" of "+files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.toLowerCase();
				String[] parts = line.split("\t");
				i=1;
				String target  = parts[i++];
				String rel  = parts[i++];
				// This relation filter applies to row selection only; the second pass takes every
				// relation for a kept target.
				if(!(rel.equals("nsubj") || rel.equals("dobj") || rel.equals("pobj")))
					continue;
				if(allSources.get(target)==null)
					allSources.put(target, 0);
				allSources.put(target, allSources.get(target)+1);
			}			
		}
		
		
		HashMap<String,Integer> allCounts = new HashMap<String,Integer>();
		HashSet<String> goodItems = new HashSet<String>();
		for(String item : allSources.keySet()){
			if(allSources.get(item)<20 || item.split(" ").length>1)
				continue;
			goodItems.add(item);
		}
		
		
		HashMap<String,HashMap<String,Integer>> propertiesfNounsandVerbs = new HashMap<String,HashMap<String,Integer>>();
		for(File file : files){
			System.err.println("doing "+(j++)+" of "+files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.toLowerCase();
				String[] parts = line.split("\t");
				i=0;
				String source = parts[i++];
				String target = parts[i++];
				String rel  = parts[i++];
				// The frequency column is parsed before the row filter, so every line needs an
				// integer fourth column.
				int freq = Integer.parseInt(parts[i++]);
				if(!goodItems.contains(target))
					continue;
				String sourceF = rel+"/"+source;
				if(allCounts.get(sourceF)==null)
					allCounts.put(sourceF, 0);
				allCounts.put(sourceF, allCounts.get(sourceF)+1);
				if(propertiesfNounsandVerbs.get(target)==null)
					propertiesfNounsandVerbs.put(target, new HashMap<String,Integer>());
				HashMap<String,Integer> contOfAttribute = propertiesfNounsandVerbs.get(target);
				if(contOfAttribute.get(sourceF)==null)
					contOfAttribute.put(sourceF, 0);
				contOfAttribute.put(sourceF, contOfAttribute.get(sourceF)+freq);
				propertiesfNounsandVerbs.put(target,contOfAttribute);
			}			
		}
		
		
		HashMap<String,Integer> goodColumns = new HashMap<String,Integer>();
		for(String target : allCounts.keySet()){
			if(allCounts.get(target)<20)
				continue;
			goodColumns.put(target,allCounts.get(target));
		}
		
		
		HashMap<String, Integer> columnIds = new HashMap<String, Integer>();
		HashMap<Integer, String> inv_columnIds = new HashMap<Integer, String>();
		j=0;
		for(String item : goodColumns.keySet()){
			columnIds.put(item, ++j);
			inv_columnIds.put(j, item);
		}
		
		
		HashMap<String, Integer> rowIds = new HashMap<String, Integer>();
		j=0;
		for(String item : goodItems)
			rowIds.put(item, ++j);
		
		
		HashMap<Integer, List<Integer>> centerColumns = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, Double> centeringDivisors = new HashMap<Integer, Double>();
		int p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			for(String col : attributes.keySet()){
				if(!goodColumns.containsKey(col))
					continue;
				int rowId = rowIds.get(row);
				int colId=columnIds.get(col);
				if(centerColumns.get(colId)==null)
					centerColumns.put(colId, new ArrayList<Integer>());
				centerColumns.get(colId).add(attributes.get(col));
			}
		}
		p=0;
		for(int key : centerColumns.keySet()){
			List<Integer> valuesforColum  = centerColumns.get(key);
			double avg = 0.0;
			for(int val : valuesforColum )
				avg+=val;
			avg/=(double)valuesforColum.size();
			double innerTot = 0.0;
			for(int val : valuesforColum )
				innerTot+=((val-avg)*(val-avg));
			double div = Math.sqrt(innerTot/valuesforColum.size());
			if(div!=0.0){
				if(p++%100==0){
					System.out.println(key+"\t"+(p++)+" innerTot\t"+innerTot+"avg\t"+avg+"\tcenterDiv\t"+div+"\t"+valuesforColum.size()+"\t"+inv_columnIds.get(key));
					for(i=0;i<Math.min(5, valuesforColum .size()); i++)
						System.out.println(avg+"\t\t"+valuesforColum.get(i));
				}
				centeringDivisors.put(key,div);
			}
		}
		System.out.println(centeringDivisors.size()+" centerColumns: "+centerColumns.size()+"\t"+columnIds.size());
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix.tsv");
		p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			p++;
			for(String col : attributes.keySet()){
				if(!goodColumns.containsKey(col))
					continue;
				i = rowIds.get(row);
				j = columnIds.get(col);
				if(centeringDivisors.get(j)==null)
					continue;
				double val = attributes.get(col)/(double)centeringDivisors.get(j);
				out.println(row+"\t"+col+"\t"+i+"\t"+j+"\t"+val );
				out2.println(i+"\t"+j+"\t"+val );
			}
		}
		out2.close();
		out.close();
	    return result;	
	}
	
	/**
	 * Converts an embeddings file, with one word followed by its components on each tab-separated
	 * line, into the sparse row, column, value layout the matrix writers use; column i holds
	 * component i. Lines whose first field has a space or any character other than an ASCII letter
	 * or @ are skipped in both passes. The first pass assigns row ids from 1 in first-seen order,
	 * so a repeated word keeps its first id while its later lines are still written.
	 */
	public void redMattsEmbeddingsfile() throws FileNotFoundException{
		List<String> embeddings = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/pca_full_svo/embeddings.tsv");
		List<String> words = new ArrayList<String>();
		HashMap<String, Integer> rowsIds= new HashMap<String, Integer>();
		for(String line : embeddings){
			String[] parts = line.split("\t");
			if(parts[0].split(" ").length>1)
				continue;
			String word = parts[0].replaceAll("[^a-zA-Z@]", "");
			if(word.length()!=parts[0].length()){
				System.err.println("\tskipp "+parts[0]);
				continue;
			}
			words.add(word);
			// rowsIds.size()+1 gives the next unused id, because ids are only added here, one at a
			// time.
			if(rowsIds.get(word)==null)
				rowsIds.put(word, rowsIds.size()+1);
		}
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix.tsv");
		
		for(String line : embeddings){
			String[] parts = line.split("\t");
			if(parts[0].split(" ").length>1)
				continue;
			String word = parts[0].replaceAll("[^a-zA-Z@]", "");
			if(word.length()!=parts[0].length()){
				System.err.println("\tskipp "+parts[0]);
				continue;
			}
			
			int rowId  =rowsIds.get(word);
			for(int i=1;i<parts.length; i++){
				out.println(word+"\t"+"col"+i+"\t"+rowId+"\t"+i+"\t"+parts[i] );
				out2.println(rowId+"\t"+i+"\t"+parts[i] );
			}
		}
		out.close();
		out2.close();
		// words gets one entry per kept line, so a repeated word is counted once for each of its
		// lines.
		System.out.println("Total verbs: "+words.size());
		
	}
		
	/**
	 * Prints the strongest similarities for each file in a directory of precomputed similarity
	 * rows. The rownames file maps ids back to names, and each similarity file's name ends, after
	 * its first underscore, with the row id it describes. After a header line, column j of each
	 * line is read as the similarity to row j. Values below 0.3 are dropped, and up to 50 pairs
	 * per file are printed in Hit's order.
	 */
	public void getMappingToPatterns() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/attribute_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		HashMap<Integer,String> colIDMaps = new HashMap<Integer,String>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			String colName  =   parts[i++];
			int rowId  =   Integer.parseInt(parts[i++]);
			int colId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			colIDMaps.put(colId, colName);
		}
		File[] files = new File("/home/researcher/PPA/data/partner/noun_sim/").listFiles();
		for(File file : files){
			// Example: a file named row_17 gives id 17. For a name without an underscore, indexOf
			// returns -1, so the whole name must parse as the id.
			int name = Integer.parseInt(file.getName().substring(file.getName().indexOf("_")+1));
			String name_s = rowIDMaps.get(name);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
			int lineid=0;
			while ((line = br.readLine()) != null) {
				if(lineid++==0)
					continue;
				String[] parts = line.split("\t");
				for(int j=1; j<parts.length; j++){
					double val = Double.parseDouble(parts[j]);
					// The column position is used directly as a row id, so column 1 is row 1;
					// column 0 of each line is not read.
					String rowPair = rowIDMaps.get(j);
					if(val<.3)
						continue;
					pq.add(new Hit(name_s+"\t"+rowPair, val));
				}	
			}
			int top10=0;
			while(!pq.isEmpty() && top10<50){
				top10++;
				Hit hit = pq.remove();
				System.out.println(hit.seedHit+"\t"+hit.similarity);
			}
		}
	}
	
	/**
	 * Verb version of getMappingToPatterns with the same file layout, except that every similarity
	 * is kept regardless of value and at most 15 pairs per file are printed after the queue size.
	 */
	public void getMappingToPatternsVerbs() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			String colName  =   parts[i++];
			int rowId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
		}
		File[] files = new File("/home/researcher/PPA/data/partner/sim_verbs/").listFiles();
		for(File file : files){
			int name = Integer.parseInt(file.getName().substring(file.getName().indexOf("_")+1));
			String name_s = rowIDMaps.get(name);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
			int lineid=0;
			while ((line = br.readLine()) != null) {
				if(lineid++==0)
					continue;
				String[] parts = line.split("\t");
				for(int j=1; j<parts.length; j++){
					double val = Double.parseDouble(parts[j]);
					String rowPair = rowIDMaps.get(j);
					pq.add(new Hit(name_s+"\t"+rowPair, val));
				}	
			}
			System.out.println(" PQ "+pq.size());
			int top10=0;
			while(!pq.isEmpty() && top10<15){
				top10++;
				Hit hit = pq.remove();
				System.out.println(hit.seedHit+"\t"+hit.similarity);
			}
		}
	}
	
	
	/**
	 * Builds a scaled sparse matrix of verbs against subject-object pairs from a tab-separated
	 * file with subject, verb, object and count columns. Lines are lower-cased, and lines with
	 * fewer than four fields, multi-word verbs or counts below 6 are skipped. The column key joins
	 * subject and object with a )( marker, for example dog)(bone, and each cell sums counts.
	 * Scaling and output follow printNounAttributeMatrix, without its row and column frequency
	 * filters.
	 */
	public void printHazySVOMatrix() throws IOException{
		HashMap<String, Integer> rowIds = new HashMap<String, Integer>();
		HashMap<String, Integer> colIds = new HashMap<String, Integer>();
		HashMap<Integer, String> inv_columnIds = new HashMap<Integer, String>();
		int j=0;
		
		File file = new File("/home/researcher/evidence/data/svo/hazy/svo_hazy_lowanduppercase.tsv");
		int i=0;
		HashMap<String,HashMap<String,Integer>> propertiesfNounsandVerbs = new HashMap<String,HashMap<String,Integer>>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line=null;
		while ((line = br.readLine()) != null) {
			line = line.toLowerCase();
			// Prints progress on the first line and then every 500,000 lines; i is a
			// post-incremented line counter.
			if(i++%500000==0){
				System.out.println(" i: "+i);
			}
			String[] items = line.split("\t");
			if(items.length <4)
				continue;
			String verb = items[1];
			if(verb.split(" ").length>1)
				continue;
			int freq = Integer.parseInt(items[3]);
			if(freq<6)
				continue;
			String so = items[0]+")("+items[2];
			// Ids are issued on first sight: size()+1 before the put is the new id, and size()
			// after the put equals that same id for the inverse map.
			if(colIds.get(so)==null){
				colIds.put(so, colIds.size()+1);
				inv_columnIds.put(colIds.size(), so);
			}
			if(rowIds.get(verb)==null)
				rowIds.put(verb, rowIds.size()+1);
			if(propertiesfNounsandVerbs.get(verb)==null)
				propertiesfNounsandVerbs.put(verb, new HashMap<String,Integer>());
			HashMap<String,Integer> contOfAttribute = propertiesfNounsandVerbs.get(verb);
			if(contOfAttribute.get(so)==null)
				contOfAttribute.put(so, 0);
			contOfAttribute.put(so, contOfAttribute.get(so)+freq);
			propertiesfNounsandVerbs.put(verb,contOfAttribute);
		}
		
		HashMap<Integer, List<Integer>> centerColumns = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, Double> centeringDivisors = new HashMap<Integer, Double>();
		int p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			for(String col : attributes.keySet()){
				// Every row and column here was registered by the loader above, so these id
				// lookups always succeed.
				i = rowIds.get(row);
				j=colIds.get(col);
				if(centerColumns.get(j)==null)
					centerColumns.put(j, new ArrayList<Integer>());
				centerColumns.get(j).add(attributes.get(col));
			}
		}
		p=0;
		for(int key : centerColumns.keySet()){
			List<Integer> valuesforColum  = centerColumns.get(key);
			double avg = 0.0;
			for(int val : valuesforColum )
				avg+=val;
			avg/=(double)valuesforColum.size();
			double innerTot = 0.0;
			for(int val : valuesforColum )
				innerTot+=((val-avg)*(val-avg));
			double div = Math.sqrt(innerTot/valuesforColum.size());
			if(div!=0.0){
				if(p++%100==0){
					System.out.println(key+"\t"+(p++)+" innerTot\t"+innerTot+"avg\t"+avg+"\tcenterDiv\t"+div+"\t"+valuesforColum.size()+"\t"+inv_columnIds.get(key));
					for(i=0;i<Math.min(5, valuesforColum .size()); i++)
						System.out.println(avg+"\t\t"+valuesforColum.get(i));
				}
				centeringDivisors.put(key,div);
			}
		}
		System.out.println(centeringDivisors.size()+" centerColumns: "+centerColumns.size()+"\t"+colIds.size());
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix.tsv");
		p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			p++;
			for(String col : attributes.keySet()){
				i = rowIds.get(row);
				j=colIds.get(col);
				if(centeringDivisors.get(j)==null)
					continue;
				double val = attributes.get(col)/(double)centeringDivisors.get(j);
				out.println(row+"\t"+col+"\t"+i+"\t"+j+"\t"+val );
				out2.println(i+"\t"+j+"\t"+val );
			}
		}
		out2.close();
		out.close();
	}

	/**
	 * Cosine of the angle between two vectors: the dot product over the product of their norms.
	 * The loop runs over vectorA's length, so vectorB must be at least that long. Example: [1, 0]
	 * and [1, 1] give 1 / (1 × 1.414) = 0.707, and a zero vector gives 0/0, which is NaN.
	 */
	public double cosineSimilarity(double[] vectorA, double[] vectorB) {
	    double dotProduct = 0.0;
	    double normA = 0.0;
	    double normB = 0.0;
	    for (int i = 0; i < vectorA.length; i++) {
	        dotProduct += vectorA[i] * vectorB[i];
	        normA += Math.pow(vectorA[i], 2);
	        normB += Math.pow(vectorB[i], 2);
	    }   
	    return dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));
	}
	
	 /**
	  * Scores row's vector against every vector keyed 1 through mapPCArrays.size(), matching the
	  * loaders, which key vectors by line number from 1. Ids with no name, or with a name longer
	  * than 100 characters, are skipped. The row itself is included and scores about 1. Hits go
	  * into the caller's queue, which is returned, so callers clear it first to avoid mixing rows.
	  */
	 public PriorityQueue<Hit> getNounVectorSimilarity(int row, HashMap<Integer,String> rowIDMaps,PriorityQueue<Hit> pq){
			double[] vec1= mapPCArrays.get(row);
			for(int i=1; i<=mapPCArrays.size(); i++){
				double[] vec2 = mapPCArrays.get(i);
				if(rowIDMaps.get(i)==null)
					continue;
				if(rowIDMaps.get(i).length()>100)
					continue;
				pq.add(new Hit(rowIDMaps.get(i), cosineSimilarity(vec1, vec2)));
			}
			return pq;
	 }
	 
	 
	/**
	 * Loads names for row ids and the reduced vectors, then prints the 100 best-ranked neighbours
	 * for each noun in a fixed list that appears among the rows. Line k of the component file
	 * becomes the vector for row id k, so that file's row order must match the ids in the rownames
	 * file.
	 */
	public void getNounSimilary() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/attribute_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		HashMap<String,Integer> invRowIDs = new HashMap<String,Integer>();
		// The rownames file has one line per nonzero cell, so a row's name appears many times; the
		// repeated puts write the same mapping.
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			// Skips the column-name field, since only the row name and the row id are needed.
			i++;
			int rowId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			invRowIDs.put(rowName, rowId);
		}
		BufferedReader br = new BufferedReader(new FileReader("/home/researcher/PPA/data/partner/attribute_100_pcs-noheaders.tsv"));
		String line=null;
		int lineid=0;
		while ((line = br.readLine()) != null) {
			String[] parts = line.split("\t");
			double[] values = new double[parts.length];
			for(int i=0;i<parts.length; i++)
				values[i] = Double.parseDouble(parts[i]);
			// Vectors accumulate in the shared mapPCArrays, keyed from 1 in line order.
			mapPCArrays.put(++lineid, values);
		}
		System.out.println("rowIds "+rowIDMaps.size()+" mapPCA: "+mapPCArrays.size());
		
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();

		String [] nouns = {"dog" ,"children" ,"physics" ,"computer science" ,"michael jackson" ,"clinton" ,"butterfly" ,"spots" ,"tennis" ,
				"lion" ,"maria sharapova" ,"tiger woods" ,"einstein" ,"shirt" ,"dress" ,"youtube" ,"house" ,"door" ,"window" ,
				"apple" ,"salad" ,"trump","donald trump" ,"tea" ,"chair",};
		// Nouns absent from the rownames file are skipped silently.
		for(String noun : nouns){
			if(invRowIDs.get(noun)!=null){
				int rowid = invRowIDs.get(noun);
				pq.clear();
				PriorityQueue<Hit> pq_sim = getNounVectorSimilarity(rowid, rowIDMaps, pq);
				int top10=0;
				while(!pq_sim.isEmpty() && top10<100){
					top10++;
					Hit hit = pq_sim.remove();
					System.out.println(noun+"\t"+hit.seedHit+"\t"+hit.similarity);
				}
			}
		}
		
	}


	/**
	 * Verb counterpart of getNounSimilary, using the verb rownames and the 50-component file and
	 * printing the top 20 neighbours per verb. It writes into the same mapPCArrays, so vectors
	 * from an earlier load on this instance are replaced only where the line numbers overlap.
	 */
	public void getVerbSimilary() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		HashMap<String,Integer> invRowIDs = new HashMap<String,Integer>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			i++;
			int rowId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			invRowIDs.put(rowName, rowId);
		}
		BufferedReader br = new BufferedReader(new FileReader("/home/researcher/PPA/data/partner/verb_50_pcs-noheaders.tsv"));
		String line=null;
		int lineid=0;
		while ((line = br.readLine()) != null) {
			String[] parts = line.split("\t");
			double[] values = new double[parts.length];
			for(int i=0;i<parts.length; i++)
				values[i] = Double.parseDouble(parts[i]);
			mapPCArrays.put(++lineid, values);
		}
		System.out.println("rowIds "+rowIDMaps.size()+" mapPCA: "+mapPCArrays.size());
		
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();

		String [] verbs  = {"respect" ,"earned" ,"hired","communicated" ,"lived" ,"fired" ,"talked","married" ,"announced" ,"visited" ,"chatted",
				"hated" ,"admired" ,"played"};
		for(String noun : verbs){
			if(invRowIDs.get(noun)!=null){
				int rowid = invRowIDs.get(noun);
				pq.clear();
				PriorityQueue<Hit> pq_sim = getNounVectorSimilarity(rowid, rowIDMaps, pq);
				int top10=0;
				while(!pq_sim.isEmpty() && top10<20){
					top10++;
					Hit hit = pq_sim.remove();
					System.out.println(noun+"\t"+hit.seedHit+"\t"+hit.similarity);
				}
			}
		}
		
	}

	
	/**
	 * Reduced vectors keyed by 1-based line number of the loaded component file. Loaders add to it
	 * and never clear it, and getNounVectorSimilarity reads it. In getNounSimilaryAllPairs it is
	 * filled before any task starts and the tasks only read it.
	 */
	HashMap<Integer, double[]> mapPCArrays = new HashMap<Integer, double[]> ();

	
	/**
	 * Task for one slice of row ids. For each id it ranks all rows by cosine similarity and writes
	 * each pair scoring at least 0.5 to its own output file as name, neighbour and similarity.
	 * Each task owns its queue and writer, while the vector map and the id-to-name map are shared
	 * and only read.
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
					// Prints progress every 20 rows, with the output file's name taken from after
					// the last slash of outPrefix. A prefix without a slash makes substring throw,
					// and the catch below prints the error.
					if((done++)%20 == 0 )
						System.out.println(done + "\t" + nouns.size() + outPrefix.substring(outPrefix.lastIndexOf("/")));
					pq.clear();
					PriorityQueue<Hit> pq_sim = getNounVectorSimilarity(rowid, this.rowIDMaps, pq);
					
					// Every hit is removed from the queue; those below 0.5 are passed over rather
					// than written.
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
	/**
	 * Loads names and the 100-component vectors, then splits all row ids among 40 tasks by id
	 * modulo 40 and runs them in a 40-thread pool, each task writing its own file. Example: id 83
	 * goes to task 3, whose file ends in _3.tsv. shutdown does not wait, so the method returns
	 * while tasks may still be running.
	 */
	public void getNounSimilaryAllPairs() throws IOException{
		
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/user1/PPA/data/partner/attribute_matrix-rownames.tsv");
		HashMap<Integer, String> rowIDMaps = new HashMap<Integer, String>();
		HashMap<String, Integer> invRowIDs = new HashMap<String, Integer>();
		for(String ln: matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i = 0;
			String rowName = parts[i++];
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
			// outDir ends with a slash, so the files are named _0.tsv through _39.tsv inside it.
			threadPool.submit(new nounLatentSimilarityRunner(nouns, rowIDMaps, outDir + "_" + i + ".tsv"));
		}
		threadPool.shutdown();
	}
	
	/**
	 * Merges the per-task similarity files into one, keeping only lines whose third column, the
	 * similarity, is at least 0.8.
	 */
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
				if(freq < .8) continue;
				out.println(line);
			}
		}
		out.close();
	}
	
	/**
	 * Builds a map from each noun to the set of nouns listed after it on any line of the selective
	 * files, the same form several later methods build inline.
	 */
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
	 * Maps a query prefix, already upper-cased by the caller, to a lower-case index field name.
	 * Any other prefix is passed to MessagePrinter.PrintAndDie, and if that call returns, the
	 * empty string is used as the field.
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
    
    /**
     * Upper bound on documents collected per index query, so a query returns at most this many
     * relation names.
     */
    private static int maxNumHits = 300;
    
    /**
     * Runs an index query in which every argument of the form field:text must match as a phrase,
     * and returns the lower-cased second tab-separated field of each stored triple among the top
     * hits. Example: sbj:dog and obj:bone require both phrases and yield the set of those triples'
     * second fields. Arguments that do not split into exactly two parts at colons are ignored. Any
     * exception is printed, and the set gathered so far is returned.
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
                                // The text is lower-cased and tokenized, and the tokens are added
                                // in order, so the phrase matches them adjacently in that field.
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
    
    /**
     * Opens a read-only searcher on an index directory; a corrupt or unreadable index prints the
     * error and ends the JVM with status 1.
     */
    private static IndexSearcher getIndexSearcher(String indexDir){
        IndexSearcher searcher = null;
        try{
                searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
        }catch(CorruptIndexException e){e.printStackTrace(); System.exit(1);}
          catch(IOException ioe){ioe.printStackTrace(); System.exit(1);}
        return searcher;
    }

    
    
    /**
     * Sums the F counts per relation over documents where the verb argument matches the O field
     * and the object argument matches the S field. Example: two documents with relation r and
     * counts 3 and 4 give r mapped to 7. No match gives an empty map.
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
    
    
    

	/**
	 * Counts, per frequent preposition, the relations the index links from the verb to the noun in
	 * verb-attached training tuples. Each tuple's first four tab-separated columns are site, verb
	 * or noun, preposition and noun. Noun-attached rows, and prepositions that
	 * Preposition.isFrequentPreposition rejects, are skipped. Query results are cached by their
	 * argument pair, and every 5000 lines the per-preposition files are rewritten with the
	 * relations counted more than five times.
	 */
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
				
				
				if(attachSite.equals("n"))
					continue;
				
				if(!Preposition.isFrequentPreposition(prep))
					continue;
				
			
				try{ 
            		String[] query = new String[]{"sbj:"+verb_or_noun, "obj:"+noun};
            		// The cache key joins both query arguments with a bar, so a repeated verb-noun
            		// pair reuses the first result and costs no further searches.
            		if(cacheResults.get(query[0]+"|"+query[1])==null)
            			cacheResults.put(query[0]+"|"+query[1], runQueryNounNounRelations(query, rawSVOSearcher, verb_or_noun, noun));
            		
            		
            		HashSet<String> resultQ = cacheResults.get(query[0]+"|"+query[1]);
            		
            		for(String res: resultQ){
            			String rel = res;
                		
                		// Each relation returned for the pair adds one to that preposition's
                		// count, regardless of the tuple's own frequency.
                		if(countKnowledgeperPreposition.get(prep).get(rel)==null)
                			countKnowledgeperPreposition.get(prep).put(rel, 0);
                		countKnowledgeperPreposition.get(prep).put(rel, countKnowledgeperPreposition.get(prep).get(rel)+1);
            		}
            		
				}catch(Exception e){
					 System.err.println(" ERROR: "+e.getMessage() + " for "+line);
					 e.printStackTrace();
				}
				// The check uses total before incrementing, so the files are written after the
				// first line and then after every 5000th; each write replaces the previous files.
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
							// Only relations counted more than five times are written, in Hit's
							// order.
							if(hit.similarity() > 5)
								out.println(prp + "\t" + hit.seedHit + "\t"+hit.similarity);
						}
						out.close();
					}
				}
				
			}
			
		System.out.println(" ... done totoal "+total);

    }
    

	
    
    /**
     * Loads neighbour sets and pair-to-relation sets, then walks the noun-attached training tuples
     * with frequent prepositions where both words have neighbour sets, printing the neighbour-set
     * sizes. Nouns in MongoDBAccess.Calendar force the site to v, which removes those tuples. Pair
     * keys are looked up in both orders, verb-or-noun first and then the reverse. Any exception is
     * printed and ends the method.
     */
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
			// Each line adds its second column to the set under its first column, so repeated keys
			// merge into one set.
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
    			String freq = parts[i++];
                
    			
    			if((added++)% 50000==0){
                	System.out.println(" Training Added ... "+added);
                }
    			
    			
    			// Nouns in MongoDBAccess.Calendar are treated as verb attachments whatever the
    			// stored site says.
    			if(MongoDBAccess.Calendar.contains(noun))
                 	attachSite = "v";
    			
    			if(attachSite.equals("v"))
                 	continue;   
    			
    			if(!Preposition.isFrequentPreposition(prep))
    				continue;
    			
    			
    			
    			similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
    			similarNouns2 = nounToSimilarNouns.get(noun);
    			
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
        		return;
        	}
        }
        out.close();
    }

	
	/**
	 * Learns how strongly each relation signals verb attachment for each preposition, using
	 * training tuples whose word pair has known relations. A first pass records which prepositions
	 * each pair occurs with, and a second pass counts relations only for pairs seen with exactly
	 * one preposition. Counts of at least 100 are written per preposition and then turned into
	 * specificity scores that combine support and confidence, written as specificity_ files in the
	 * layout the scoring methods read.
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
			String[] parts = instance.split("\t");
			int i = 0;
			String attachSite = parts[i++]; String verb_or_noun = parts[i++];
			String prep = parts[i++];	String noun = parts[i++]; i++;
			String freq = parts[i++];
			
			if(added++ % 50000 == 0) System.out.println("1. Training Added ... " + added);
			
			if(MongoDBAccess.Calendar.contains(noun))
				attachSite = "v";
			
			// Noun-attached tuples (after the Calendar override) and infrequent prepositions are
			// skipped; the neighbour sets fetched next are not required to exist here.
			if (attachSite.equals("n") || !Preposition.isFrequentPreposition(prep)) continue;
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
				String pair = verb_or_noun + "," + noun;
				if(ppaPairsToRelations.get(pair)  == null) { continue; }
				// Collects the distinct prepositions each pair appears with.
				if(ppaPairsToSitePrep.get(pair) == null)  ppaPairsToSitePrep.put(pair, new HashSet<String>());
				ppaPairsToSitePrep.get(pair).add(prep);
				
		}
		
		int ambig = 0;
		// A pair seen with more than one preposition counts as ambiguous.
		for(String pair : ppaPairsToSitePrep.keySet()) if(ppaPairsToSitePrep.get(pair).size() > 1) ambig++;
		System.out.println(ambig + " Ambig pairs of total " + ppaPairsToRelations.size());
		
		
		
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
			
			if (attachSite.equals("n") || !Preposition.isFrequentPreposition(prep)) continue;
			
			
			
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
			String pair = verb_or_noun + "," + noun;	
			// Pass two applies the same filters as pass one, so every pair that reaches the
			// ambiguity check already has an entry in ppaPairsToSitePrep.
			if(ppaPairsToRelations.get(pair)  == null) continue;
			
			/**
			 * Account for only unambigous
			 */
			if(ppaPairsToSitePrep.get(pair).size() > 1) continue;
					
			// Each relation of an unambiguous pair adds one to its preposition's count, once per
			// tuple line.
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
				// Relations counted fewer than 100 times for a preposition are dropped from both
				// the file and the specificity table.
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
		// maxperPrep ends up holding, per preposition, the largest count any kept relation reached
		// with it; support divides by this value.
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
				// support is the count relative to the preposition's strongest relation, and
				// confidence is this preposition's share of the relation's total across
				// prepositions. Example: counts of 200 with on and 50 with in, against maxima of
				// 400 and 100, give on support 0.5, confidence 0.8 and score 0.3 + 0.32 = 0.62,
				// and give in support 0.5, confidence 0.2 and score 0.38.
				support = relationalSpecificity.get(rel).get(sett)/maxperPrep.get(sett);
				confidence = relationalSpecificity.get(rel).get(sett)/totalCount;
				score = .6*support + .4*confidence;
				// The Hit label carries relation, preposition, count, support and confidence, and
				// the score is appended when written. Readers therefore take the preposition from
				// the second column, the count from the third and the score from the last.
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
	 * Noun-attachment counterpart of the verb-knowledge method. It keeps noun-attached tuples
	 * whose two words both have neighbour sets and writes count and specificity files under a
	 * separate directory. Its first pass keys the preposition set by site and preposition, such as
	 * n:on, while the counts use the bare preposition.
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
			
			// Verb-attached tuples and infrequent prepositions are skipped, and, unlike in the
			// verb version, both words must have neighbour sets.
			if (attachSite.equals("v") || !Preposition.isFrequentPreposition(prep)) continue;
				similarNouns1 = nounToSimilarNouns.get(verb_or_noun);
				similarNouns2 = nounToSimilarNouns.get(noun);
				
				if(similarNouns1 == null || similarNouns2 == null) continue;

				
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
			// Pairs that met the first pass's filters have an entry, so this skips only pairs seen
			// with more than one site-preposition combination.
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
	 * Scores noun-attached training tuples by the noun-attachment priors. Relations from the
	 * specificity files that score at least 0.2 are kept per preposition. For each tuple, total
	 * sums the kept scores of its pair's relations and found counts them. Tuples with at least one
	 * match are ranked per preposition and written to results_n_attachs_ files.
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
			// Only files whose name contains spec are read, so the plain per-preposition count
			// files in the same directory are passed over.
			if(file.getName().indexOf("spec") < 0) continue;
			lines = FileUtility.readFileIntoList(file);
			for(String line : lines){
				String[] parts = line.split("\t");
				String rel = parts[0];
				double score = Double.parseDouble(parts[parts.length -1]);
				if( score< 0.20) continue;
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
					// Example: a pair with relations a, b and c, where the preposition keeps a at
					// 0.5 and c at 0.3, gets total 0.8 and found 2.
					for(String rel : ppaPairsToRelations.get(pair)){
						if (prepToRelations.get(prep).containsKey(rel)){
							total += prepToRelations.get(prep).get(rel);
							found +=1.0;
						}
					}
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
	
	
	
	/**
	 * Measures how many noun-attached gold rows have evidence. It counts rows where either noun
	 * has a neighbour set, and for each row it intersects the relations the index links from N1 to
	 * N2 with the preposition's noun-attachment priors, queuing a Hit with the summed prior when
	 * the intersection is not empty. Only the coverage counts are printed.
	 */
	public void testKnowledgeNYCDataSet() throws IOException {
		/*
		 * For every preposition keep a map of relations and their respective strength. 
		 */
		HashMap<String, HashMap<String, Double>> prepToNounAttachRelations = new HashMap<String, HashMap<String, Double>>();
		for (String prep : Preposition.mostFrequentPrepositions)
			prepToNounAttachRelations.put(prep,
					new HashMap<String, Double>());

		String dir = "/home/researcher/PPA/data/svo_prep_prior2";	
		File[] files = new File(dir).listFiles();
		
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
			// Neighbour sets are looked up with the full lower-cased phrases, before head-word
			// reduction.
			HashSet<String> similarN2s = nounToSimilarNouns.get(N2);
			
			// This check runs before head-word reduction; the nouns are checked again after
			// getHeadWordShallow, since it can return null.
			if (N1 == null | N2 == null) continue;
			
			N1 = getHeadWordShallow(N1);
			N2 = getHeadWordShallow(N2);
			
			if (N1 == null | N2 == null) continue;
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
			
			// containsKey guards against prepositions outside the priors table, and the sum runs
			// over the intersection only.
			if (resultQ.size() > 0 && prepToNounAttachRelations.containsKey(P)) {
				Set<String> intersect = SetOps.getSetIntersection( prepToNounAttachRelations.get(P).keySet(), resultQ);
				if(intersect.size() > 0)
				{
					double total  = 0;
					for(String rel : intersect)
					{
						total += prepToNounAttachRelations.get(P).get(rel);
					}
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
	 * Returns the verbs recorded as similar to verb, each in a Hit scored by its stored jaccard
	 * value. The queue is never null; a verb with no documents gives an empty queue.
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
	 * Evaluates verb versus noun attachment on gold rows whose preposition is on, in two ways. The
	 * main decision compares direct scores: the verb relations of (V, N2) weighted by their
	 * counts, against the noun relations the index links from N1 to N2. The secondary decision
	 * replaces each side with evidence from similar words: neighbours of the verb and of N2 for
	 * the verb side, and neighbours of N1 and of N2 for the noun side. Each neighbour set is
	 * summarised from its first three hits in Hit's order.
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
				// The verb-attachment priors come from the verb-knowledge specificity files; the
				// noun priors below come from the noun-knowledge run.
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
				// Self pairs are dropped, so a noun is never its own neighbour.
				if (n1.equals(n2)) continue;
				if (nounToSimilarNouns.get(n1) == null)
					nounToSimilarNouns.put(n1, new PriorityQueue<Hit>());	
				
				// Neighbours are stored in a queue ordered by Hit, each scored by the similarity
				// in the third column.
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
			
			// Only rows whose preposition is on are evaluated.
			if (!P.equals("on")) continue;
			
			/*
			 * Getting the nouns similar to n1 and n2.
			 */
			PriorityQueue<Hit> similarN1s = nounToSimilarNouns.get(N1);
			// Neighbour queues are keyed by the full phrases, so they are looked up before
			// head-word reduction.
			PriorityQueue<Hit> similarN2s = nounToSimilarNouns.get(N2);
			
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
			resultQ = runQueryVerbNounRelations(coll, V, N2);
				
			if (resultQ.size() > 0) {
				// Each shared relation contributes its prior times the number of times it links V
				// to N2, so frequent relations dominate. Example: a prior of 0.5 with a count of 4
				// adds 2.0.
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
			// The main scores are captured here, before the triangulation blocks below reuse
			// total_verbScore and totalNounScore.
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
				// A for-each over a PriorityQueue visits elements in internal heap order, not
				// sorted order. The break once the scored queue passes 10 limits the work to 11
				// neighbours.
				for(Hit hit : similarVs)
				{
					resultQ = runQueryVerbNounRelations(coll, hit.seedHit, N2);
					Set<String> intersect = SetOps.getSetIntersection( prepToRelations.get(P).keySet(), resultQ.keySet() );
					total_verbScore = 0;
					for(String rel : intersect)
					{
						total_verbScore += prepToRelations.get(P).get(rel) * resultQ.get(rel); // relation count * learned attachment score
					}
					similarVScores.add(new Hit(hit.seedHit, total_verbScore));
					if(similarVScores.size() > 10) break;
				}
				
				/*
				 * extract top-3 similar verb scores and take the average of the positive ones
				 */
				int cc = 3;
				// Takes up to three hits in Hit's order and sums all of them, but the divisor
				// counts only the positive ones. Example: 4, 2 and 0 give 6 / 2 = 3, and no
				// positive hit gives 0.
				total_verbScore = 0;
				double totalCC = 0;
				while (!similarVScores.isEmpty() && cc-- > 0) {
					Hit hit = similarVScores.remove();
					System.out.println("\t\tVV: " + hit.seedHit + "\t"+hit.similarity);
					if (hit.similarity > 0) { totalCC++;  foundVerb = true; }
					total_verbScore += hit.similarity;
				}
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
			
			// The secondary verb score is the stronger of the two triangulated averages.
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
			
			// totalfound needs evidence on both sides, while totalfoundByOne needs it on either
			// side.
			if(foundNoun && foundVerb) totalfound++;
			
			if(foundNoun || foundVerb) totalfoundByOne++;
			
			/*
			 * Compute main results
			 */
			String result = "?";
			// A tie leaves the result as ?, so it does not match an answer of v or n.
			if (mainVerbScore > mainNounScore) result = "v";
			if (mainVerbScore < mainNounScore) result = "n";
			
			if (result.equals(ans)) totalCorrectBasedOnMain++;
	
			/*
			 * Compute secondary results
			 */
			result = "?";
			// The secondary comparison reuses the main-score variables, now holding the
			// triangulated averages.
			mainVerbScore = secondVerbscore;
			mainNounScore = secondNounScore;
			
			if (mainVerbScore > mainNounScore) result = "v";
			if (mainVerbScore < mainNounScore) result = "n";
			
			if (result.equals(ans)) 
			{
				totalCorrectBasedOnMainPSecondary++;
				
				if (!correctperPreposition.containsKey(P))
					correctperPreposition.put(P, 0);
				correctperPreposition.put(P, correctperPreposition.get(P)+1);
			}
			
			System.out.println(totalfoundByOne+"<- found by one,"+" -->  found  in both cases: "+totalfound+" |"+totalInstances+"\t main: "+
								((double)totalCorrectBasedOnMain/totalInstances)+" \tsec: "+((double)totalCorrectBasedOnMainPSecondary/totalInstances));
			
			
		}
		
		for(String P : correctperPreposition.keySet())
		{
			// Per-preposition accuracy of the secondary decision. Prepositions with no correct row
			// are absent from correctperPreposition and are not printed.
			System.out.println(P+"\t"+(double)correctperPreposition.get(P)/totalperPreposition.get(P));
		}
	}

	
	/*
	 * Learns score thresholds for prepositional attachment and scores and writes out
	 * attachment instances.
	 */

	
	public void findThreshold() throws NumberFormatException, IOException 
	{	
		// Scores every training tuple with a frequent preposition and writes those with a positive
		// score to a scored file in their original casing. Verb-attached tuples get the
		// count-weighted sum of verb priors over their (verb, noun) relations from the collection.
		// Noun-attached tuples get the sum of noun priors over the relations recorded for their
		// pair. Tuples whose noun is in MongoDBAccess.Calendar become verb attachments, and their
		// output line's first character changes with them.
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

			if (added++ % 50000 == 0)
				System.out.println("1. Training Added ... "+added);
			
			if (MongoDBAccess.Calendar.contains(noun)) 		
				attachSite = "v";
			
			if (attachSite.equals("v")) continue;
			
			if (!Preposition.isFrequentPreposition(prep)) 
					continue;
				
			prep = attachSite+":"+prep;
			
			String pair = verb_or_noun+","+noun;
			if (ppaPairsToRelations.get(pair) == null) continue;
			
			if (ppaPairsToSitePrep.get(pair)== null)
				ppaPairsToSitePrep.put(pair, new HashSet<String>());
			ppaPairsToSitePrep.get(pair).add(prep);		
		} 
		
		bf = new BufferedReader(new FileReader(new File(training_data_file)));
		instance = null;
		added =0;
		int totalInstances = 0;
		
		List<Double> vScores = new ArrayList<Double>(), nScores = new ArrayList<Double>();
		while (((instance = bf.readLine()) != null))
		{
			// The original line is kept for output, so the written file keeps the input's casing.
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
				attachSite = "v";
				// The output line's first character, the site, is replaced by V so the written
				// label matches the Calendar override.
				instanceUpper = "V"+instanceUpper.substring(1);
			}
			
			if (!Preposition.isFrequentPreposition(P)) 
				continue;
				
			String pair = VorN+","+N2;
			// Noun-attached tuples need recorded pair relations; verb-attached ones are scored
			// from the collection instead.
			if (attachSite.equals("n") && ppaPairsToRelations.get(pair) == null) continue;
	
			if (attachSite.equals("v"))
			{	
				double total_verbScore = 0;
				HashMap<String, Integer> resultQ = runQueryVerbNounRelations(coll, VorN, N2);
				Set<String> intersect = SetOps.getSetIntersection(prepToRelations.get(P).keySet(), resultQ.keySet());
				
				// Example: a relation with prior 0.4 that links the verb to the noun 5 times adds
				// 2.0.
				for (String rel : intersect)
					total_verbScore += prepToRelations.get(P).get(rel) * (double)resultQ.get(rel);
			
				vScores.add(total_verbScore);
				if (total_verbScore > 0) 
					out.println(instanceUpper+"\t"+total_verbScore);
			
			}
			else
			{
				double totalNounScore = 0;
				
				HashSet<String> resultQNounAttach = ppaPairsToRelations.get(pair);
				Set<String> intersect = SetOps.getSetIntersection(prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);
				
				// Noun scores sum priors without counts, because the pair file records relations
				// as a set.
				for (String rel : intersect)
					totalNounScore += prepToNounAttachRelations.get(P).get(rel);
			
				nScores.add(totalNounScore);
				if (totalNounScore > 0)
					out.println(instanceUpper+"\t"+totalNounScore);
			}
		} 
		out.close();
				
	}

	/**
	 * Scores tuples from three space-separated files, where each line is an id, verb, first noun,
	 * preposition, second noun and attachment. Verb evidence is the count-weighted sum of verb
	 * priors. Noun evidence is the number of relations the index links from N1 to N2 that survive
	 * the noun-prior filter. Lines with any positive evidence are written with both scores and the
	 * matched relations, in the layout computeOtsuWSJ parses.
	 */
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
					// Here the stored value is the third column, the raw count in the specificity
					// layout. The filter uses the second-to-last column, the confidence, and keeps
					// relations at 0.3 or above.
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
				String[] parts = instance.split(" ");
			
				int i = 1; 
				String V = parts[i++].trim();
				String N1 = parts[i++].trim(); 
				String P = parts[i++].trim();
				String N2 = parts[i++].trim();
				
				// Skips infrequent prepositions, to-be verbs and nouns beginning with a digit; the
				// charAt calls also require both nouns to be non-empty.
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
				
				// Matched relations are listed in Hit's order with their stored values, while the
				// noun score counts them at one each.
				PriorityQueue<Hit> sortInterset = new PriorityQueue<Hit>();
				for (String rel : intersect)
				{	
					sortInterset.add(new Hit(rel, prepToNounAttachRelations.get(P).get(rel)));
					
					totalNounScore += 1.0;
				}
				
				while (!sortInterset.isEmpty())
				{
					Hit hit = sortInterset.remove();
					sb.append(hit.seedHit+":"+hit.similarity+"\t");
				}
				
				double mainVerbScore = total_verbScore;
				double mainNounScore = totalNounScore;
				// Lines with no evidence on either side are not written, but they still appear in
				// the progress print.
				if (mainVerbScore > 0 || mainNounScore >0)
				{	
					out.println(instance+" "+mainVerbScore+" "+mainNounScore+" "+sb.toString());
					// Flushing after each line means the file holds every finished line if the run
					// stops partway.
					out.flush();
					foundins++;
				}	
				System.out.println(+ ++insId+"].\t["+foundins+"]\t"+instance+"\t"+mainVerbScore+"\t"+mainNounScore);
			}
		}
		
		out.close();	
	}
	
	/**
	 * For each frequent preposition, searches Otsu-style for the score threshold that best
	 * separates verb-attached lines from noun-attached lines, and reports the direct-comparison
	 * precision. Lines carry id, verb, first noun, preposition, second noun, gold site, verb score
	 * and noun score, space separated. The chosen thresholds are printed at the end.
	 */
	public void computeOtsuWSJ()
	{
		List<String> lines = FileUtility.readFileIntoList("/home/researcher/PPA/data/ppa_heads_only_dependency_scored_wsj_nosmooth");
		// The first fifth of the lines (indices up to 0.2 × size) goes to trainLines and the rest
		// to testLines, while the per-preposition search below iterates over lines, the full list.
		// Example: 10 lines put indices 0 to 2 in trainLines.
		double train = 0.2*lines.size();
		List<String> trainLines = new ArrayList<String>();
		List<String> testLines = new ArrayList<String>();
		for (int i=0; i < lines.size(); i++)
		{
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
		
				
				// For both sites it is the noun score that feeds the threshold search.
				// siteToScoresNeg keeps the verb score for verb lines and the noun score for noun
				// lines, and is used only in the printed averages.
				if (attachSite.equals("v"))
				{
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
					
				// Direct precision: the larger score names the site, and a tie gives ?, which
				// matches neither site.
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
			for (int i=0; i < vScores.length; i++)
				avgVScore += vScores[i]++;
			for (int i=0; i < nScores.length; i++)
				avgNScore += nScores[i]++;
			
			double aVneg = 0, aNneg = 0;
			for (double val : siteToScoresNeg.get("v"))
				aVneg += val;
			for (double val : siteToScoresNeg.get("n"))
				aNneg += val;
			
			// Indexing the first two elements needs at least two verb-attached lines and one
			// noun-attached line for this preposition.
			System.out.println("vScores max: "+vScores[vScores.length-1]+" min: "+vScores[0]+":"+vScores[1]+"\t avg: "+(avgVScore/vScores.length) + "\t"+(aVneg/siteToScoresNeg.get("v").size()));
			System.out.println("nScores max: "+nScores[nScores.length-1]+" min: "+nScores[0]+"\t avg: "+(avgNScore/nScores.length) + "\t"+ (aNneg/siteToScoresNeg.get("n").size()));
				
			// Candidate thresholds are the distinct shifted scores from both sites, sorted
			// ascending. Because contains scans the list, building it is quadratic in the number
			// of scores.
			List<Double> allScores = new ArrayList<Double>();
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
			// For each threshold t, verb lines with score ≤ t and noun lines with score > t form
			// the two classes, and a threshold that leaves either class empty is skipped. The
			// between-class value is wV × wN × (mV − mN)².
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
				// threshold1 tracks the last threshold that reaches the running maximum, ties
				// included, and threshold2 the last one that strictly raises it; the final
				// threshold is their midpoint. Example: verb scores 1, 1, 2 and noun scores 1, 3,
				// 4 give 25 at t = 1, about 28.2 at t = 2 and about 21.3 at t = 3, so both end at
				// 2.
				if (between >= max)
				{
					threshold1 = allScoresArray[i];
					if (between > max)
						threshold2 = allScoresArray[i];
					
					max = between;
					maxWV = wV / (double) attachSites.get("v");
					maxWN = wN / (double) attachSites.get("n");
					
					// correctOnes and prec come from the best threshold: the lines on their own
					// site's side of it, over all lines of this preposition. Example: with the
					// scores above, 5 of 6 lines.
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




    /**
     * Trains a classifier for one preposition from the training file alone. The features are the
     * names of the verb relations and noun relations that match the priors, prefixed V- and N-,
     * and the label is the file's attachment column. Only lines with some positive evidence become
     * instances. A real-valued dataset of prior-weighted relations is built alongside, but
     * training uses the binary feature list. The weights and model are written under the
     * preposition's name.
     */
    public void computeClassifierForNounAttachments(String prep) throws NumberFormatException, IOException {


        MongoDBAccess dbAccess = new MongoDBAccess();
        DB db = dbAccess.getDB();
        DBCollection coll_verbsim = db.getCollection("ppa_verb_similarity");

        HashMap<String, HashMap<String, Double>> prepToRelations = new HashMap<String, HashMap<String, Double>>();

        for (String prepr : Preposition.mostFrequentPrepositions)
            prepToRelations.put(prepr, new HashMap<String, Double>());

        String dir = "/home/someuser/PPA/data/svo_prep_prior3";


        File[] files = new File(dir).listFiles();

        for (File file : files) {

            if (!(file.getName().indexOf("spec") >= 0))
                continue;

            List<String> lines = FileUtility.readFileIntoList(file);

            for (String line : lines) {
                String[] parts = line.split("\t");
                String rel = parts[0];
                double score = Double.parseDouble(parts[parts.length - 1]);
                prepToRelations.get(parts[1]).put(rel, score);
            }

        }


        HashMap<String, HashMap<String, Double>> prepToNounAttachRelations = new HashMap<String, HashMap<String, Double>>();

        for (String prepr : Preposition.mostFrequentPrepositions)
            prepToNounAttachRelations.put(prepr, new HashMap<String, Double>());


        dir = "/home/someuser/PPA/data/svo_prep_prior2";

        files = new File(dir).listFiles();

        for (File file : files) {

            if (!(file.getName().indexOf("spec") >= 0))
                continue;

            List<String> lines = FileUtility.readFileIntoList(file);

            for (String line : lines) {
                String[] parts = line.split("\t");
                String rel = parts[0];

                double score = Double.parseDouble(parts[2]);
                double specificity = Double.parseDouble(parts[parts.length - 2]);
                // keep only relations that are specific enough to the preposition
                if (specificity < 0.25) continue;
                prepToNounAttachRelations.get(parts[1]).put(rel, score);
            }

        }

        String instance = null;

        dir = "/home/someuser/PPA/data/Robin/latentNounSimSelective";


        files = new File(dir).listFiles();

        HashMap<String, PriorityQueue<Hit>> nounToSimilarNouns = new HashMap<String, PriorityQueue<Hit>>();


        for (File file : files) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {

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
        File file = new File("/home/someuser/PPA/data/all-ppa-pairs-to-relations.tsv");
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line = null;

        while ((line = br.readLine()) != null) {

            line = line.toLowerCase();

            String[] items = line.split("\t");

            if (!ppaPairsToRelations.containsKey(items[0]))
                ppaPairsToRelations.put(items[0], new HashSet<String>());

            ppaPairsToRelations.get(items[0]).add(items[1]);
        }



        DBCollection coll = db.getCollection("ppa_noun_attributes");

        String[] testinstances_data_files = {"/home/someuser/PPA/data/wsj/ppa/training"};


        String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
        IndexSearcher rawSVOSearcher = this.getIndexSearcher(indexDir2);

        int insId = 0;
        int foundins = 0;

        List<Datum<String, String>> trainingData = new ArrayList<Datum<String, String>>();

        RVFDataset<String, String> trainingData2 = new RVFDataset<String, String>();


        for (String testinstances_data_file : testinstances_data_files) {

            BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));

            instance = null;
            while ((instance = bf.readLine()) != null) {
                instance = instance.toLowerCase();

                // columns: id verb noun1 preposition noun2 attachment
                String[] parts = instance.split(" ");
                int i = 1;
                String V = parts[i++].trim();
                String N1 = parts[i++].trim();
                String P = parts[i++].trim();
                String N2 = parts[i++].trim();

                String attachSite = parts[i++].trim();


                // Only lines for the requested preposition are used, and the frequent-preposition
                // check below then applies to that same value.
                if (!P.equals(prep)) continue;

                if (Preposition.istoBeVerb(V) || Character.isDigit(N1.charAt(0)) || Character.isDigit(N2.charAt(0)))
                    continue;


                if (!Preposition.isFrequentPreposition(P))
                    continue;


                PriorityQueue<Hit> similarN1s = nounToSimilarNouns.get(N1);
                PriorityQueue<Hit> similarN2s = nounToSimilarNouns.get(N2);

                findVerbSimilarity(V, coll_verbsim);


                // Raw ClassicCounter; a relation present on both sides gets the sum of its verb
                // and noun priors.
                ClassicCounter counter = new ClassicCounter();

                double total_verbScore = 0.0;

                HashMap<String, Integer> resultQ = runQueryVerbNounRelations(coll, V, N2);

                Set<String> intersectVerbs = SetOps.getSetIntersection(prepToRelations.get(P).keySet(), resultQ.keySet());

                for (String rel : intersectVerbs) {
                    total_verbScore += prepToRelations.get(P).get(rel) * resultQ.get(rel);
                    // Unlike total_verbScore, the counter receives the prior without the relation
                    // count.
                    counter.incrementCount(rel, prepToRelations.get(P).get(rel));
                }

                List<String> features = new ArrayList<String>();

                double totalNounScore = 0.0;
                String[] svoquery = {"sbj:" + N1, "obj:" + N2};

                StringBuilder sb = new StringBuilder();
                HashSet<String> resultQNounAttach = runQueryNounNounRelations(svoquery, rawSVOSearcher, N1, N2);



                Set<String> intersect = SetOps.getSetIntersection(prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);

                PriorityQueue<Hit> sortInterset = new PriorityQueue<Hit>();

                for (String rel : intersect) {
                    sortInterset.add(new Hit(rel, prepToNounAttachRelations.get(P).get(rel)));
                    // Here the noun score sums priors, whereas thresholdWSJ counts one per
                    // relation.
                    totalNounScore += prepToNounAttachRelations.get(P).get(rel);
                    counter.incrementCount(rel, prepToNounAttachRelations.get(P).get(rel));

                }

                while (!sortInterset.isEmpty()) {
                    Hit hit = sortInterset.remove();
                    sb.append(hit.seedHit + ":" + hit.similarity + "\t");
                }

                double mainVerbScore = total_verbScore;
                double mainNounScore = totalNounScore;


                // Features are binary names, so the same relation on both sides yields two
                // distinct features, V-r and N-r.
                for (String rel : intersectVerbs) {
                    features.add("V-" + rel);
                }

                for (String rel : intersect) {
                    features.add("N-" + rel);
                }

                insId++;

                // only instances with some verb or noun evidence become training data
                if (mainVerbScore > 0.0 || mainNounScore > 0.0) {

                    foundins++;

                    BasicDatum<String, String> traini = new BasicDatum<String, String>(features, attachSite);
                    trainingData.add(traini);

                    // Real-valued counterpart of the instance, kept in trainingData2; the
                    // classifier below is trained on trainingData.
                    RVFDatum<String, String> datatum = new RVFDatum<String, String>(counter, attachSite);

                    trainingData2.add(datatum);

                    System.out.println(insId + "].\t[" + foundins + "]\t" + instance
                            + "\t" + mainVerbScore + "\t" + mainNounScore + "\t" + features.size());

                }
            }

        }


        System.out.println("Training classifier ..." + prep);

        // Uses the same optimiser and sigma as TrainModel, so both kinds of model are trained the
        // same way.
        LinearClassifierFactory<String, String> factory = new LinearClassifierFactory<String, String>();
        factory.useConjugateGradientAscent();
        factory.setSigma(10.0);

        LinearClassifier<String, String> classifier = factory.trainClassifier(trainingData);


           PrintWriter pw = new PrintWriter
           ("/home/someuser/PPA/data/attrib/classifiers_wsj_train/mweights_"+prep);
           classifier.dump(pw);
          pw.close();

        String writePath = "/home/someuser/PPA/data/attrib/classifiers_wsj_train/model" + prep + ".lcf";
        IOUtils.writeObjectToFile(classifier, writePath);
    }


    /**
     * Entry point: builds the models, reads the first argument and runs getNounSimilary. With no
     * arguments, the args[0] access throws after the models have loaded.
     */
    public static void main(String[] args) throws Exception {
        NounAttributeModel me = new NounAttributeModel();

        String prep = "from";

        String todo = args[0];

        me.getNounSimilary();
    }
}
