/*
 * Runs one of two Hadoop map jobs over a corpus that has one parsed document per line, pairing the
 * noun phrases of each sentence. With "contexts", ContextFinderMap looks each pair up in a
 * relation-instance lexicon and emits the surrounding word patterns built by findContexts, plus
 * "@^"-prefixed instance-occurrence records. With "mentions", MentionFinderMap matches each pair's
 * patterns against a scored pattern lexicon and writes the relation types found, the argument
 * spans and the sentence. run zips the working directory and ships it to the tasks. Each mapper's
 * setup1 must unpack it, read conf.properties and call init before map, because findContexts reads
 * the static token bounds that init sets.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.nps.TreeBasedNpFinder;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * This does both contextFactzor and mentionFactzor.
 * @see ContextFinderMap for the first part of the process.
 * @see MentionFinderMap for the second part of the process.
 */
public class RelationFactzor extends Configured implements Tool {

  protected static final String tabStr = "\t";
  protected static final String barStr = "|";
  protected static final String spaceStr = " ";
  /**
   * Joins the per-type instance strings in a MentionFinderMap output record.
   */
  protected static final String carretStr = "^^";
  /**
   * Only the starting value of patternStr in findContexts, where it is overwritten before use.
   */
  protected static final String argPlaceHolder = "_";
  protected static final String arg1PlaceHolder = "arg1";
  protected static final String arg2PlaceHolder = "arg2";
  /**
   * Not written to output: findContexts uses it as a temporary name while swapping arg1 and arg2
   * in a pattern.
   */
  protected static final String arg3PlaceHolder = "arg3";
  protected static final String cntStr = "#CNT#";
  /**
   * Separates the relation instance from its label in the value of a context record.
   */
  protected static final String seedTypeDelim = " -#- ";
  /**
   * Category label used when a noun phrase has no entry in the category lexicon.
   */
  protected static final String unknownStr = "UNK";
	/**
	 * Joins two noun-phrase strings into a relation instance key; taf builds lexicon keys with the
	 * same separator, so lookups only match if both agree.
	 */
	protected static final String instSepStr = " || ";

  /**
   * Regex-escaped forms of the tab and bar separators, for use with String.split.
   */
  protected static final String tabSepRegexPatt = "\\t";
  protected static final String barSepRegexPatt = "\\|";

  /**
   * Value of every "@^" instance-occurrence record; outputContexts also writes it alone when the
   * label passed in equals it.
   */
  protected static final String oneStr = "1";

  final static Logger log = Logger.getLogger(RelationFactzor.class);
  
  /**
   * Incremented once for each input line whose document fails to parse, not per sentence.
   */
  enum Counts { BAD_SENTS };
  
  /**
   * Token bounds for findContexts, shared by both mappers; they stay 0 until init runs.
   */
  static int minLeftTokens;
  static int maxLeftTokens;
  static int minRightTokens;
  static int maxRightTokens;
  static int minTotalTokens;
  /**
   * Must run before findContexts; each mapper's setup1 calls it after loading conf.properties.
   */
  public static void init(Properties p) {
    minLeftTokens = p.getPropertyIntegerValue("training.relation-factzor.contexts.minLeftTokens");
    maxLeftTokens = p.getPropertyIntegerValue("training.relation-factzor.contexts.maxLeftTokens");
    minRightTokens = p.getPropertyIntegerValue("training.relation-factzor.contexts.minRightTokens");
    maxRightTokens = p.getPropertyIntegerValue("training.relation-factzor.contexts.maxRightTokens");
    minTotalTokens = 
      p.getPropertyIntegerValue("training.relation-factzor.contexts.minTotalTokens");
  }
  
  /*
   * This generates the actual contexts that might be relevant
   */
  public static List<String> findContexts(NounPhrase np1, NounPhrase np2, Sentence sent, 
      int arg1First) {
    // Builds every pattern for one noun-phrase pair, where np1 must end before np2 begins. The
    // words between them always stay in, framed by arg placeholders. Then every left extent j from
    // minLeftTokens to maxLeftTokens is combined with every right extent l from minRightTokens to
    // maxRightTokens. A pattern is kept only if tokenCnt+j+l reaches minTotalTokens, some part
    // holds a lowercase letter, and ExtractorBase.containsNonStopWord accepts it. An empty list is
    // returned when nothing qualifies.
    List<String> ret = new ArrayList<String>();
    String patternStr = argPlaceHolder;
    String prefix = "";
    String suffix = "";
    StringBuilder sb = new StringBuilder();
    int tokenCnt = 0;
    boolean prefixContainsAlpha = false;
    boolean infixContainsAlpha = false;
    boolean suffixContainsAlpha = false;
    // arg1First 1 puts arg1 on the earlier phrase; any other value puts arg2 there. The loop then
    // appends each token strictly between the two phrases, so adjacent or overlapping phrases give
    // an infix such as "arg1 arg2" with tokenCnt 0.
    if (arg1First == 1)
      sb.append(arg1PlaceHolder);
    else
      sb.append(arg2PlaceHolder);
    //TODO: should there be a max length on this part?
    for (int i = np1.baseNp.endInd + 1; i < np2.baseNp.beginInd; i++) {
      sb.append(spaceStr);
      sb.append(sent.getWord(i));
      // A word counts as alphabetic only if it has a lowercase ASCII letter, so tokens made only
      // of punctuation, digits or capitals do not satisfy the alpha check below.
      if (sent.getWord(i).matches(".*[a-z].*"))
        infixContainsAlpha = true;
      tokenCnt++;
    }
    sb.append(spaceStr);
    if (arg1First == 1)
      sb.append(arg2PlaceHolder);
    else
      sb.append(arg1PlaceHolder);
    String infix = sb.toString();
    
    // Example with tokens Obama was born in Hawaii . where np1 is 0..0 and np2 is 4..4, with left
    // and right bounds 0..1 and minTotalTokens 3. The infix is "arg1 was born in arg2" with
    // tokenCnt 3. For j=0, l=0 yields that infix and l=1 yields "arg1 was born in arg2 .". For
    // j=1, i is -1, so it is skipped.
    for (int j = minLeftTokens; j <= maxLeftTokens; j++) {
      int i = np1.baseNp.beginInd - j;
      if (i < 0)
        continue;
      // Each pass with j>0 prepends the word j positions before np1, with a trailing space so it
      // joins the infix. The prefix and its alpha flag carry over into the next j.
      if (j > 0) {
        prefix = sent.getWord(i) + spaceStr + prefix;
        if (sent.getWord(i).matches(".*[a-z].*"))
          prefixContainsAlpha = true;
      }
      // Right extents past the sentence end are skipped. The suffix puts a space before each word,
      // so it joins the arg placeholder that ends the infix.
      for (int l = minRightTokens; l <= maxRightTokens; l++) {
        int k = np2.baseNp.endInd + l;
        if (k >= sent.size())
          continue;
        if (l > 0) {
          suffix = suffix + spaceStr + sent.getWord(k);
          if (sent.getWord(k).matches(".*[a-z].*"))
            suffixContainsAlpha = true;
        }
        // With minTotalTokens 3 and no context words, a 2-token infix needs at least one extra
        // word from the left or right.
        if ((tokenCnt + j + l) >= minTotalTokens && 
            (prefixContainsAlpha || infixContainsAlpha || suffixContainsAlpha)) { 
          patternStr = prefix + infix + suffix;
          if (ExtractorBase.containsNonStopWord(patternStr)) {
            ret.add(patternStr);
            // With -1 the base pattern reads "arg2 … arg1", and the three replaces turn it into
            // the "arg1 … arg2" copy, so both argument orders are emitted for the pair.
            if (arg1First == -1) {
              ret.add(patternStr.replace(arg1PlaceHolder, arg3PlaceHolder)
                  .replace(arg2PlaceHolder, arg1PlaceHolder)
                  .replace(arg3PlaceHolder, arg2PlaceHolder));
            }
          }
        }
      }
      // The suffix is rebuilt from scratch for the next, wider prefix; without this reset its
      // words would pile up across left extents.
      suffix = "";
      suffixContainsAlpha = false;
    }    
    return ret;
  }
  
  
  /**
   * Context-generation mapper. Each sentence pair that the relation lexicon knows becomes pattern
   * records (or, in grep mode, whole-sentence records). A rare sample of category-known pairs is
   * also emitted with a category-pair label.
   */
  public static class ContextFinderMap extends VisibleMap<LongWritable, Text, Text, Text> {
    /**
     * Reused for every write; each output call sets them first.
     */
    Text outKey = new Text("");
    Text outVal = new Text("");
    
    TypedLexicon catLexicon;
    TypedLexicon relLexicon;
    
    /**
     * When true, matched pairs are written as span-annotated sentences keyed by relation type
     * instead of context patterns, and the category fallback is skipped.
     */
    boolean grepMode = false;
    /**
     * When true, the lexicons are ignored and every pair is written in both orders with label
     * NONE.
     */
    boolean unlabeledGrep = false;
    /**
     * Probability that outputSent writes a record; 1.0 keeps all, because Math.random() is always
     * below 1.
     */
    double sampleProb = 1.0; 
    
    /**
     * Finds the unpacked working directory before loading anything from it. With no context (a
     * direct test run), "nell-current" is used. A local job tracker unzips the archive named by
     * microNell.workingDirZip next to itself. On a cluster, the first distributed-cache archive is
     * used, which run registers. The relation lexicon is parsed with taf, the category lexicon
     * with the default loader.
     */
    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      String workingDir = "nell-current";
      if (context != null) {
        Configuration conf = context.getConfiguration();
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      init(p);
      grepMode = p.getPropertyBooleanValue("training.factzor.grepMode");
      unlabeledGrep = p.getPropertyBooleanValue("training.factzor.unlabeledGrep");
      sampleProb = p.getPropertyDoubleValue("training.factzor.mentions.sampleProb");
      catLexicon = TypedLexicon.loadFromFile(workingDir + "/cat-instances.txt");
      relLexicon = TypedLexicon.loadFromFile(workingDir + "/rel-instances.txt", taf);
    }
    
    
    
    /**
     * Each input line is a document id, a tab, and the rest of the document. The whole line goes
     * to the parser, and the id is used only in error messages. A document that fails to parse is
     * dropped entirely.
     */
    @Override
    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      String line = value.toString();
      //read in full doc (including entities) and then do NP finding
      int sepInd = line.indexOf(tabStr);
      // With no tab, the whole line serves as the id.
      if (sepInd == -1)
        sepInd = line.length();
      List<Sentence> sents = new ArrayList<Sentence>();
      String docId = line.substring(0, sepInd);
      try {
        Document d = Document.fromStanfordXMLString(line, tabStr, true);
        sents.addAll(d.getSentences());
      } catch (Exception e) {
        System.err.println("Error reading in document: " + docId + "\n" + e.getMessage());
        context.getCounter(Counts.BAD_SENTS).increment(1L);
        return;
      }
      Sentence sent = null;
      List<NounPhrase> nps = null;
      for (Sentence sent2 : sents) {
        sent = sent2;
        nps = new ArrayList<NounPhrase>();
        try {
          Tree[] subtrees = Tree.loadSubtrees(sent);
          nps = TreeBasedNpFinder.findNPs(sent, subtrees, false);
          // Tree indices are 1-based; the contexts and spans below index the sentence from 0
          for (NounPhrase np : nps) { np.baseNp.beginInd--; np.baseNp.endInd--; }
        } catch (Exception e) {
          System.err.println("Error finding NPs in " + docId + ": " + sent + "\n" + e.getMessage());
          // A failure here skips only this sentence.
          continue;
        }
        // Visits each unordered pair of phrases once (i<j). It then orders them by start index,
        // keeping m1 first on a tie, because findContexts expects the earlier phrase as np1.
        for (int i = 0; i < nps.size(); i++) {
          NounPhrase m1 = nps.get(i);
          for (int j = i+1; j < nps.size(); j++) {
            NounPhrase m2 = nps.get(j);
            NounPhrase firstMatch = m1;
            NounPhrase secondMatch = m2;
            if (m1.baseNp.beginInd > m2.baseNp.beginInd) {
              firstMatch = m2;
              secondMatch = m1;
            }
						// Lexicon keys are directional (arg1 || arg2), so both orders are built.
						// a1a2relInst takes the earlier phrase as arg1, matching arg1First 1 in
						// the calls below.
						String a1a2relInst = firstMatch.baseNp.content + instSepStr + 
							secondMatch.baseNp.content;
						String a2a1relInst = secondMatch.baseNp.content + instSepStr + 
							firstMatch.baseNp.content;
            if (unlabeledGrep) {
              String relStr = "NONE";
              outputSent(firstMatch, secondMatch, relStr, context, sent, a1a2relInst, 1);
              outputSent(firstMatch, secondMatch, relStr, context, sent, a2a1relInst, 0);
            } else {
              boolean relInstFound = false;
              //check relLexicon
              //check catLexicon
              Set<TypedLexicon.TypeAssociation> res = relLexicon.get(a1a2relInst);
              // In non-grep mode the found type is cleared, so a pattern value is like "barack
              // obama || hawaii -#- " with an empty label. In grep mode the type becomes the
              // output key.
              if (res != null) {
                //only the first type is listed
                String relStr = res.iterator().next().type;
                if (!grepMode) {
                  relStr = "";
                  outputContexts(firstMatch, secondMatch, relStr, context, sent, a1a2relInst, 1);
                } else
                  outputSent(firstMatch, secondMatch, relStr, context, sent, a1a2relInst, 1);
                relInstFound = true;
              }
              // Checked independently of the first order, so a pair known in both directions
              // produces output for each.
              res = relLexicon.get(a2a1relInst);
              if (res != null) {
                String relStr = res.iterator().next().type;
                if (!grepMode) {
                  relStr = "";
                  outputContexts(firstMatch, secondMatch, relStr, context, sent, a2a1relInst, 0);
                } else
                  outputSent(firstMatch, secondMatch, relStr, context, sent, a2a1relInst, 0);
                relInstFound = true;
              }
              // Runs only when neither order is a known relation. A phrase found in the category
              // lexicon gets an empty label, and one not found keeps UNK. If only the first phrase
              // is known, relStr is " || UNK".
              if (!relInstFound && !grepMode) {
                //check cat 
                boolean found1 = false;
                String firstCat = unknownStr;
                boolean found2 = false;
                String secondCat = unknownStr;
                res = catLexicon.get(firstMatch.baseNp.content);
                if (res != null) {
                  firstCat = "";
                  found1 = true;
                }

                res = catLexicon.get(secondMatch.baseNp.content);
                if (res != null) {
                  secondCat = "";
                  found2 = true;
                }
                //only a small random sample of these is output
                if ((found1 || found2) && Math.random() < .0001) {
                  // Math.random() < .0001 keeps about one qualifying pair in 10,000, and both
                  // argument orders are then written.
                  String relStr = firstCat + instSepStr + secondCat;
                  outputContexts(firstMatch, secondMatch, relStr, context, sent, a1a2relInst, 1);
                  outputContexts(firstMatch, secondMatch, relStr, context, sent, a2a1relInst, 0);
                }
              }
            }
          }
        }
      }
    }

    /**
     * Writes a record only with probability sampleProb. The key is the relation label, and the
     * value is the two spans in argument order (arg1 first), joined by " || ", then a tab and the
     * sentence.
     */
    private void outputSent(NounPhrase np1, NounPhrase np2, String relStr, Context context,
        Sentence sent, String relInst, int arg1First) throws IOException, InterruptedException {
      if (Math.random() >= sampleProb)
        return;
			Span s1 = new Span(np1.baseNp.beginInd, np1.baseNp.endInd, np1.baseNp.content);
			Span s2 = new Span(np2.baseNp.beginInd, np2.baseNp.endInd, np2.baseNp.content);
      outKey.set(relStr);
			outVal.set(
					(arg1First == 1 ? s1 + instSepStr + s2 : s2 + instSepStr + s1)
					+ tabStr + sent);
      output(outKey, outVal, context);
    }

    /**
     * First writes "@^"+relInst with value "1" as an occurrence record for the instance, even when
     * no pattern qualifies; run later gathers these by that prefix. Then it writes one record per
     * pattern from findContexts, keyed by the pattern string.
     */
    private void outputContexts(NounPhrase np1, NounPhrase np2, String relStr, Context context, 
        Sentence sent, String relInst, int arg1First) throws IOException, InterruptedException {
      if (context == null) {
          System.out.println("Extracting contexts for: " + np1 + " and " + np2 + " from: " + 
          sent.toString());
      }
      outKey.set("@^" + relInst);
      outVal.set(oneStr);
      output(outKey, outVal, context);
      for (String patternStr : findContexts(np1, np2, sent, arg1First)) {
        outKey.set(patternStr);
        // A label equal to "1" is written bare. Any other label is prefixed by the instance, e.g.
        // "a || b -#- UNK || ".
        if (relStr.equals(oneStr)) {
          outVal.set(relStr);
        } else {
          outVal.set(relInst + seedTypeDelim + relStr);
        }
        output(outKey, outVal, context);
      }
    }
  }

  
  /*
   * Just refinding mentions and looking up relation type for them within the lexicon
   */
  public static class MentionFinderMap extends VisibleMap<LongWritable, Text, Text, Text> {
    /**
     * outVal is never set in this class, so every record has an empty value and all data sits in
     * the key.
     */
    Text outKey = new Text("");
    Text outVal = new Text("");
    /**
     * When true, each relation type found for a pair is kept only with probability equal to its
     * score.
     */
    boolean sampleMentions;
    Random rand = new Random();
    int numBins;
    /**
     * Maps a pattern string to scored relation types, loaded from rel-contexts.txt.
     */
    TypedLexicon lexicon;
    
    /**
     * Locates the working directory as ContextFinderMap.setup1 does. Ontology.init must run here
     * because map asks the ontology for subtype lists of relations.
     */
    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      String workingDir = "nell-current";
      if (context != null) {
        Configuration conf = context.getConfiguration();
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir + ".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      Ontology.init(workingDir);
      String contextsFile = workingDir + "/rel-contexts.txt";
      Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
      sampleMentions = p.getPropertyBooleanValue("training.factzor.sampleMentions");
      numBins = p.getPropertyIntegerValue("training.factzor.mentions.numOutputBins");
      init(p);
      lexicon = TypedLexicon.loadFromFile(contextsFile);
    }
    
    /**
     * For every phrase pair in a sentence, it looks up all patterns in both argument orders and
     * keeps the best association per relation type. It drops any type whose subtype was also found
     * and writes one tab-separated key holding the types, the instances and the sentence.
     */
    @Override
    public void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      String line = value.toString();
      //read in full doc (including entities) and then do NP finding
      int sepInd = line.indexOf(tabStr);
      if (sepInd == -1)
        sepInd = line.length();
      List<Sentence> sents = new ArrayList<Sentence>();
      String docId = line.substring(0, sepInd);
      try {
        Document d = Document.fromStanfordXMLString(line, tabStr, true);
        sents.addAll(d.getSentences());
      } catch (Exception e) {
        System.err.println("Error reading in document: " + docId + "\n" + e.getMessage());
        context.getCounter(Counts.BAD_SENTS).increment(1L);
        return;
      }
      Sentence sent = null;
      List<NounPhrase> nps = null;
      for (Sentence sent2 : sents) {
        sent = sent2;
        nps = new ArrayList<NounPhrase>();
        try {
          Tree[] subtrees = Tree.loadSubtrees(sent);
          nps = TreeBasedNpFinder.findNPs(sent, subtrees);
          // Tree indices are 1-based; the contexts and spans below index the sentence from 0
          for (NounPhrase np : nps) { np.baseNp.beginInd--; np.baseNp.endInd--; }
        } catch (Exception e) {
          System.err.println("Error finding NPs in " + docId + ": " + sent + "\n" + e.getMessage());
          // As in ContextFinderMap, a failing sentence is skipped.
          continue;
        }
        List<NounPhrase> pair = new ArrayList<NounPhrase>();
        for (int i = 0; i < nps.size(); i++) {
          NounPhrase m1 = nps.get(i);
          for (int j = i+1; j < nps.size(); j++) {
            NounPhrase m2 = nps.get(j);
            NounPhrase firstMatch = m1;
            NounPhrase secondMatch = m2;
            if (m1.baseNp.beginInd > m2.baseNp.beginInd) {
              firstMatch = m2;
              secondMatch = m1;
            }
            Span s1 = new Span(firstMatch.baseNp.beginInd, firstMatch.baseNp.endInd,
                firstMatch.baseNp.content);
            Span s2 = new Span(secondMatch.baseNp.beginInd, secondMatch.baseNp.endInd, 
                secondMatch.baseNp.content);
            		
            //for each type keep the best scoring association
            Map<String, TypedLexicon.TypeAssociation> typeSet =
                new HashMap<String, TypedLexicon.TypeAssociation>();
            // -1 makes findContexts emit each pattern in both orders, so a lexicon pattern written
            // either way can match.
            List<String> patts = findContexts(firstMatch, secondMatch, sent, -1);
            for (String patternStr : patts) {
              Set<TypedLexicon.TypeAssociation> res1 = lexicon.get(patternStr);
              if (res1 != null) {
                for (TypedLexicon.TypeAssociation ta : res1) {
                  TypedLexicon.TypeAssociation ta2 = typeSet.get(ta.type);
                  // A strictly higher score replaces the kept association, so on a tie the earlier
                  // pattern wins. source records which pattern produced it, and its arg order is
                  // used below.
                  if (ta2 == null || ta.score > ta2.score) {
                    ta.source = patternStr;
                    typeSet.put(ta.type, ta);
                  }
                }
              }    
            }
            Set<String> types = typeSet.keySet();
            StringBuilder typeStr = new StringBuilder();
            StringBuilder instStr = new StringBuilder();
            for (Map.Entry<String, TypedLexicon.TypeAssociation> e : typeSet.entrySet()) {
              String type = e.getKey();
              TypedLexicon.TypeAssociation ta = e.getValue();

              //Filtering out ones with the super type here
              Set<String> subTypes = Ontology.getSubPredLists("rel").get(type);
              boolean foundSubtype = false;
              // A type is dropped when any other type found for this pair is among its subtypes.
              // For example, if types P and Q are both found and Q is a subtype of P, only Q is
              // written.
              if (subTypes != null) {
                for (String t : types) {
                  if (subTypes.contains(t)) {
                    foundSubtype = true;
                    break;
                  }
                }
                if (foundSubtype)
                  continue;
              }

              // A type scoring 0.3 survives about 30% of the time; a score of 1 or more always
              // survives.
              if (sampleMentions && Math.random() > ta.score)
                continue;
              // The types are joined by "|" and the instances by "^^", one of each per kept type
              // in the same order, so the n-th instance belongs to the n-th type.
              if (typeStr.length() > 0)
                typeStr.append(barStr);
              typeStr.append(ta.toString());
              if (instStr.length() > 0)
                instStr.append(carretStr);
              // If the source pattern has arg1 before arg2, the earlier phrase is arg1. Otherwise
              // the order flips, e.g. source "arg2 , born in arg1" gives "s2 || s1".
              if (ta.source.matches(".*" + arg1PlaceHolder + ".*" +  arg2PlaceHolder + ".*")) {
                instStr.append(s1);
                instStr.append(instSepStr);
                instStr.append(s2);
              } else {
                instStr.append(s2);
                instStr.append(instSepStr);
                instStr.append(s1);
              }
            }
            // Pairs whose types were all filtered out or sampled away produce no record.
            if (typeStr.length() == 0)
              continue;
            outKey.set(String.format("%s" + tabStr + "%s" + tabStr + "%s", typeStr, instStr, sent));
            output(outKey, outVal, context);
          }
        }
      }
    }

  }


  /**
   * Returns -1 so run reports failure to ToolRunner.
   */
  static int printUsage() {
    System.out.println("RelationFactzor <propertiesFile> contexts|mentions");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  /**
   * Expects exactly a properties file and a command of "contexts" or "mentions". It prepares the
   * zipped working directory, configures and runs the job, and returns 0 on success or 1 if the
   * job fails.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 2) {
      return printUsage();
    }
    String propsFile = args[0];
    String cmd = args[1];

    Properties p = PropertiesLoader.loadProps(propsFile);

    String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir");
    String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir");
    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());
    // The same property decides, in each mapper's setup1, whether to unzip locally or use the
    // distributed cache.
    boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");

    // Read as a raw string so a missing property means false.
    String grepModeStr = p.get("training.factzor.grepMode");
    boolean grepMode = false;
    if (grepModeStr != null)
      grepMode = Boolean.parseBoolean(grepModeStr);
    
    dfs.mkdirs(new Path(hdfsNellDir));
    File f = new File(localNellDir);
    // Exits the JVM with status 1 instead of returning, when the local working directory is
    // missing.
    if (!f.exists()) {
      System.err.println("nellDir does not exist: " + localNellDir);
      System.exit(1);
    }

    // Saved into the directory being zipped, so the tasks read the same settings from
    // conf.properties.
    PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
    // The per-command comma list of files to zip, with conf.properties always appended; e.g. a
    // value "x.txt,y.txt" yields three names.
    String sourceFiles[] = (p.get("training.factzor." + cmd + ".requiredFiles") + 
        ",conf.properties").split(",");

    job.setMapOutputValueClass(Text.class);
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class); 
    job.setOutputValueClass(Text.class);
    job.setJarByClass(RelationFactzor.class);
    job.setInputFormatClass(TextInputFormat.class);
    Experiments.Phase phase;
    if (cmd.equals("contexts")) {
      job.setMapperClass(ContextFinderMap.class);
      // Without grep mode, context records go through Factzor's combiner and 100 reducers. Grep
      // mode is map-only, so mapper output is written directly.
      if (!grepMode) {
        job.setCombinerClass(Factzor.ContextFinderCombine.class);
        job.setReducerClass(Factzor.ContextFinderReduce.class);
        job.setNumReduceTasks(100);
      } else {
        job.setNumReduceTasks(0);  
      }
      job.getConfiguration().set("mapred.compress.map.output", "true");
      job.getConfiguration().set("mapred.child.java.opts", "-Xmx3300M");
      job.getConfiguration().set("mapred.task.timeout", "1200000");
      job.getConfiguration().set("mapred.job.map.memory.mb", "4000");
      job.getConfiguration().set("mapred.job.reduce.memory.mb", "4000");
      phase = Experiments.Phase.FACTZOR_CTX;
      // ContextFinderMap needs rel-instances.txt, so a missing local copy stops the run before the
      // job is built.
      f = new File(localNellDir + "/rel-instances.txt");
      if (!f.exists())
        throw new RuntimeException("no rel-instances.txt file in " + localNellDir);
    } else if (cmd.equals("mentions")) {
      job.setMapperClass(MentionFinderMap.class);
      job.setNumReduceTasks(0);
      job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
      job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
      job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");
      phase = Experiments.Phase.FACTZOR_MEN;
      // The mentions job reads the output of the FACTZOR_FIL phase. It is merged into one HDFS
      // file with catStar and copied locally before the zip is built below, so the zip can include
      // it as rel-contexts.txt.
      Experiments.Phase ctxPhase = Experiments.Phase.FACTZOR_FIL;
      String ctxDesc = ExperimentDescriptions.getDesc(ctxPhase, p);
      String localContextsFile = localNellDir + "/rel-contexts.txt";
      Path contextsFile = new Path(hdfsNellDir + "/rel-contexts.txt");
      Path prevOutputDir = new Path(hdfsNellDir + "/rel-contexts/" + ctxDesc);
      Experiments.catStar(dfs, prevOutputDir, contextsFile);
      dfs.copyToLocalFile(contextsFile, new Path(localContextsFile));
    } else {
      throw new RuntimeException("Invalid command: must be either 'contexts' or 'mentions'");
    }

    // Test mode inserts "test." into both zip names, e.g. nellDir.test.zip instead of nellDir.zip.
    String zipFile = hdfsNellDir + "." + 
        (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    String localZipFile = localNellDir + "." + 
        (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
    // Copies the zip to HDFS, overwriting any old copy and keeping the local one.
    dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
    // Only cluster runs register the archive, whose first cached archive is the working directory
    // in setup1, and add the trove jar to the task classpath.
    if (!localMode) {
      DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"), 
          job.getConfiguration());
    }
    String desc = ExperimentDescriptions.getDesc(phase, p);
    job.setJobName("RelationFactzor:" + cmd + ":" + desc);

    // Test mode limits input to the single part-r-00000 file of the corpus directory.
    if (p.getPropertyBooleanValue("training.testMode")) {
      p.setProperty("training.hdfsCorpusDir", p.get("training.hdfsCorpusDir") + "/part-r-00000");
    }
    FileInputFormat.setInputPaths(job, p.get("training.hdfsCorpusDir"));
    // For example, contexts output goes to <hdfsNellDir>/rel-contexts/<desc>. Grep mode overrides
    // this for either command, e.g. sampleProb 0.05 gives <hdfsNellDir>/rel-mentions/VDS0.05.
    String outputDirName = hdfsNellDir + "/rel-" + cmd + "/" + desc;
    if (grepMode)
      outputDirName = hdfsNellDir + "/rel-mentions/VDS" + p.get("training.factzor.mentions.sampleProb");
    //Storing to the appropriate HDFS location
    Path outputDir = new Path(outputDirName);
    // The previous output is deleted recursively because FileOutputFormat rejects an existing
    // output directory.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);
    if (!job.waitForCompletion(true)) {
      return 1;
    }
    if (cmd.equals("contexts")) {
      Path instsOccCntsFile = new Path(hdfsNellDir + "/rel-instances.occ.cnts/" + 
          desc);
      // Gathers the job's records carrying the "@^" prefix, which outputContexts puts on
      // instance-occurrence keys, into rel-instances.occ.cnts and then copies it to the local
      // working directory.
      Experiments.catStar(dfs, outputDir, instsOccCntsFile, null, "@^", false);
      dfs.copyToLocalFile(instsOccCntsFile, new Path(localNellDir + 
            "/rel-instances.occ.cnts.txt"));
    }
    return 0;
  }

  
	/**
	 * Parses rel-instances.txt entries: parts[0] is the relation type, parts[1] and parts[2] hold
	 * " ## "-separated alternatives for each argument, and parts[3] is the score. Every
	 * combination is added, with underscores turned into spaces and joined by " || " to match the
	 * keys built in ContextFinderMap.map. For example, "a ## b" and "c" add "a || c" and "b || c".
	 * A bad entry prints a stack trace and keeps any combinations already added.
	 */
	public static TypedLexicon.TypeAssociationFactory taf = 
		new TypedLexicon.TypeAssociationFactory() {
			public void create(String[] parts, TypedLexicon lexicon) {
				try {
					String str;
					for (String p1 : parts[1].trim().split(" ## ")) {
						for (String p2 : parts[2].trim().split(" ## ")) {
							str = new String(p1.replace("_", " ") + instSepStr + p2.replace("_", " "));
							lexicon.add(str, new String(parts[0]), Float.parseFloat(parts[3]));
						}
					}
				} catch (Exception e) {
					System.err.println("Error creating relation lexicon entry:");
					e.printStackTrace(); 
				}
			}
		};
  
  /**
   * With "test-map" first, args[2] picks the contexts mapper for "contexts" and the mentions
   * mapper for anything else. Otherwise the job goes through ToolRunner, and run's return value
   * becomes the exit status.
   */
  public static void main(String[] args) throws Exception {
    // A test-map run calls the mapper directly and ends there.
    if (args.length > 0 && args[0].equals("test-map")) {
      VisibleMap<LongWritable, Text, Text, Text> m = null;
      if (args[2].equals("contexts")) {
        m = new RelationFactzor.ContextFinderMap();
        VisibleMap.main(args, m);
      } else {
        RelationFactzor.MentionFinderMap m1 = 
            new RelationFactzor.MentionFinderMap();
        VisibleMap.main(args, m1);
      }
      return;
    }
    int res = ToolRunner.run(new Configuration(), new RelationFactzor(), args);
    System.exit(res);
  }
}
