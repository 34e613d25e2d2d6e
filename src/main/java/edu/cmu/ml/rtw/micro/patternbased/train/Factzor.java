/*
 * Runs a Hadoop job in one of two modes over parsed documents read from an Accumulo table or from
 * text input. In "contexts" mode, ContextFinderMap finds noun phrases in each sentence, turns the
 * words around each one into patterns with "_" standing for the phrase, and emits them keyed by
 * pattern. ContextFinderCombine then merges the values into "@@instance^^count" lists, and
 * ContextFinderReduce drops patterns seen with too few labeled instances. In "mentions" mode,
 * MentionFinderMap looks up each noun phrase's patterns in a learned pattern lexicon and writes
 * typed mentions. run zips the working directory for the tasks to unpack in setup1, and every
 * setup1 must call init to load the static window sizes before findContexts runs.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import edu.cmu.ml.rtw.mapred.cbl.ExtractorBase;
import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.accumulo.ConnectionInfo;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.nps.TreeBasedNpFinder;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.accumulo.core.data.Key;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Factzor extends AccumuloJob {
  
  /**
   * Separators that build and parse the serialized values passed between mapper, combiner and
   * reducer; the *RegexPatt forms are quoted so String.split treats "^^", "@@", "|" and tab
   * literally.
   */
  static protected final String tabStr = "\t";
  static protected final String spaceStr = " ";
  static protected final String carretStr = "^^";
  static protected final String carretStrRegexPatt = Pattern.quote(carretStr);
  static protected final String atStr = "@@";
  static protected final String atStrRegexPatt = Pattern.quote(atStr);
  static protected final String barStr = "|";
  static protected final String barStrRegexPatt = Pattern.quote(barStr);
  static protected final String argPlaceHolder = "_";
  /**
   * Mapper values for labeled phrases have the form "content -#- category"; combine detects this
   * form by finding the delimiter after position 0.
   */
  static final protected String seedTypeDelim = " -#- ";
  static final protected String instSepStr = " || ";
  static final protected String tabStrRegexPatt = Pattern.quote(tabStr);
  static final protected String oneStr = "1";
  static final protected String kbStr = "KB";
  static final protected String emptyStr = "";
  /**
   * Key prefix marking a per-phrase occurrence record rather than a context pattern; combine
   * always emits these, and run collects them into the instance occurrence counts file.
   */
  static final protected String npKeyStr = "@^";
  /**
   * Pseudo-instance under which the counts of unlabeled phrases are stored in the merged
   * "@@...^^..." list.
   */
  static final protected String unlabeldNpStr = "UNLABELED_NP";
  
  /**
   * Job counters: unlabeled phrase contexts emitted, documents that failed to parse, and contexts
   * that passed the reducer threshold.
   */
  static public enum Counts { UNLABELED_NPS, BAD_SENTS, CONTEXTS };
  
  /**
   * Merges context values by instance; used directly as the combiner with no threshold, and
   * wrapped by ContextFinderReduce with a configured threshold.
   */
  public static class ContextFinderCombine extends VisibleReduce<Text,Text,Text,Text> {
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException {
      // A threshold of -1 means instanceCnts.size() <= -1 is never true, so the combiner never
      // drops a key and never bumps the CONTEXTS counter.
      combine(key, values, context, -1);
    }
    
    /**
     * Accepts three value forms in any mix, because the reducer can receive both raw mapper values
     * and earlier combiner output for the same key. Summing counts keeps the merge associative, so
     * running the combiner zero, one or many times yields the same totals.
     */
    public void combine(Text key, Iterable<Text> values, Context context,
                        int instCntsThresh) {
      Text outputVal = new Text();
      TObjectIntHashMap<String> instanceCnts = new TObjectIntHashMap<>();
      int sum = 0;
      // Holds the last value read so that a parse failure reports the exact offending value in the
      // rethrown exception.
      String vStr = "NOT_YET_SET";
      try {
        for (Text v : values) {
          vStr = v.toString();
          int sepInd = vStr.indexOf(Factzor.seedTypeDelim);
          // Raw labeled value such as "dog -#- " adds 1 to that instance's count.
          if (sepInd > 0) {
            String inst = new String(vStr.substring(0, sepInd));
            instanceCnts.adjustOrPutValue(inst, 1, 1);
            continue;
          }
      
          sepInd = vStr.indexOf(Factzor.atStr);
          // Output of an earlier combine, e.g. "@@dog^^3@@UNLABELED_NP^^5"; the leading "@@" is
          // stripped before splitting, so no empty first entry is produced.
          if (sepInd == 0) {
            for (String s : vStr.substring(Factzor.atStr.length()).split(Factzor.atStrRegexPatt)) {
              String[] parts = s.split(Factzor.carretStrRegexPatt);
              String inst = new String(parts[0]).intern();
              int cnt = Integer.parseInt(parts[1]);
              // Unlabeled counts are held in sum rather than the map, so the threshold below
              // counts only distinct labeled instances.
              if (inst.equals(Factzor.unlabeldNpStr)) {
                sum += cnt;
                continue;
              }
              instanceCnts.adjustOrPutValue(inst, cnt, cnt);
            }
            continue;
          }
      
          // Any other value is a plain count ("1" from the mapper for an unlabeled phrase or a
          // phrase occurrence); a non-numeric value throws and is rethrown with the key and value.
          sum += Integer.parseInt(vStr);
        }

        // Phrase occurrence keys bypass the threshold; their values are all plain counts, so their
        // output is just "@@UNLABELED_NP^^n" where n is the number of occurrences.
        if (key.toString().startsWith(Factzor.npKeyStr)) {
          // always run this
        } else if (instanceCnts.size() <= instCntsThresh) {
          return;
        } else if (instCntsThresh > 0) {
          context.getCounter(Counts.CONTEXTS).increment(1);
        }
        // The unlabeled total is added after the threshold check so that it never counts as an
        // instance.
        if (sum > 0) {
          instanceCnts.adjustOrPutValue(Factzor.unlabeldNpStr, sum, sum);
        }
        // Serializes as "@@instance^^count" repeated, in the hash map's iteration order, which is
        // the same form the second branch parses.
        StringBuilder sb = new StringBuilder();
        TObjectIntIterator<String> it = instanceCnts.iterator();
        for (; it.hasNext();) {
          it.advance();
          sb.append(Factzor.atStr);
          sb.append(it.key()); // InstanceID
          sb.append(Factzor.carretStr);
          sb.append(it.value()+""); // Count
        }
        outputVal.set(sb.toString());
        output(key, outputVal, context);
      } catch (Exception e) {
        throw new RuntimeException("For key: " + key + ", value: " + vStr, e);
      }


    }
  }
  /**
   * Context window bounds, shared statically by findContexts; they stay zero until init has run in
   * this JVM, and with all bounds zero findContexts only tries the bare "_" pattern.
   */
  static int minLeftTokens;
  static int maxLeftTokens;
  static int minRightTokens;
  static int maxRightTokens;
  static int minTotalTokens;
  /**
   * Emits, per document, context patterns of labeled phrases and of a random sample of unlabeled
   * phrases, plus one occurrence record per labeled phrase.
   */
  public static class ContextFinderMap extends AccumuloMap<Text,Text> {
    Text outKey = new Text(emptyStr);
    Text outVal = new Text(emptyStr);
    List<String> categoryList = new ArrayList<String>();
    TypedLexicon lexicon;
    /**
     * Probability, read from the properties, of emitting contexts for a phrase that is not in the
     * lexicon.
     */
    double unlabeldNpProb;

    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      // Used as-is only when there is no task context (running through main's test entry points).
      String workingDir = "nell-current";
      if (context != null) {
        // Get the files from the distributed cache
        Configuration conf = context.getConfiguration();	
        // In local mode the zip named in the configuration is unpacked beside itself; otherwise
        // the first distributed cache archive, which run registers, is already unpacked and used
        // as the working directory.
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir+".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      

      Properties p = PropertiesLoader.loadProps(workingDir+"/conf.properties");
      unlabeldNpProb = p.getPropertyDoubleValue("training.factzor.contexts.unlabeledNpProb");
      // Must precede any findContexts call, since the window sizes it sets are static.
      Factzor.init(p);
      
      // The instance lexicon decides whether a phrase is labeled; lookup is by the phrase's exact
      // content string.
      lexicon = TypedLexicon.loadFromFile(workingDir+"/cat-instances.txt");
    }

    /**
     * Per-mapper record counter, used only to print progress to stderr every 100 documents.
     */
    int cnt = 0;
    public void processRecord(Key key, String value, Context context) throws IOException, InterruptedException {
      String rowID = key.getRow().toString();

      if ((++cnt)%100 == 0) {
        System.err.println(cnt);
      }

      List<Sentence> sents = new ArrayList<>();
      try {
        // Drops anything before the XML declaration so the parser starts at "<?xml"; a document
        // that still fails to parse is counted in BAD_SENTS and skipped whole.
        Document d = Document.fromStanfordXMLString(value.replaceFirst("^.*?<?xml","<?xml"), tabStr, false);
        sents.addAll(d.getSentences());
      } catch (Exception e) {
        System.err.println("Error reading in document: " + rowID + "\n" + e.getMessage());
        e.printStackTrace();
        context.getCounter(Counts.BAD_SENTS).increment(1);
        return;
      }

      for (Sentence sent : sents) {
        List<NounPhrase> nps = new ArrayList<>();
        try {
          Tree[] subtrees = Tree.loadSubtrees(sent);
          nps = TreeBasedNpFinder.findNPs(sent, subtrees, false);
        } catch (Exception e) {
          System.err.println("Error finding NPs in " + rowID + ": " + sent + "\n" + e.getMessage());
          // A failure here skips only this sentence, and BAD_SENTS is not counted.
          continue;
        }
        
        for (NounPhrase np : nps) {
          // Shifts both phrase bounds down by one before findContexts reads words at them; this
          // changes the NounPhrase object itself.
          np.baseNp.beginInd--;
          np.baseNp.endInd--;
          // ASSUMPTION: this is categories only
          String catStr = oneStr;
          Set<TypedLexicon.TypeAssociation> res = lexicon.get(np.baseNp.content);
          if (res != null) { // We have found an NP that is labelled
            // An empty category makes outputContexts emit "content -#- " values, which combine
            // counts per instance.
            catStr = emptyStr;
            // Contexts for knowledge base instances
            outKey.set(npKeyStr+np.baseNp.content);
            outVal.set(oneStr);
            output(outKey, outVal, context);
            
            // Contexts for training instances
            outputContexts(np, catStr, context, sent);
          } else { // Unlabelled NP
            // Example: with unlabeledNpProb 0.1, about one in ten unlabeled phrases has its
            // contexts emitted.
            if (Math.random() < unlabeldNpProb) {
              // Contexts for unlabeled NPs
              outputContexts(np, catStr, context, sent);
            }
          }
        }
      }
    }

    /**
     * Writes one record per context pattern of the phrase; catStr equal to "1" marks an unlabeled
     * phrase, which emits "1" and bumps UNLABELED_NPS, while any other catStr emits "content -#-
     * catStr".
     */
    private void outputContexts(NounPhrase np, String catStr, Context context, Sentence sent) throws IOException, InterruptedException {
      // Without a task context (test runs from main) the phrase and sentence are printed, and no
      // counter is used.
      if (context == null) {
        System.out.println("Extracting contexts for: " + np + " from: " + sent.toString());
      }
          
      Counter c = null;
      if (context != null) {
        c = context.getCounter(Counts.UNLABELED_NPS);
      }
      
      for (String patternStr : findContexts(np, sent)) {
        outKey.set(patternStr);
        if (catStr.equals(oneStr)) {
          outVal.set(oneStr);
          if (c != null) c.increment(1);
        } else {
          outVal.set(np.baseNp.content + seedTypeDelim + catStr);
        }
        output(outKey, outVal, context);
      }
    }
  }

  
  /**
   * Applies the configured instance threshold through a private ContextFinderCombine, so reduction
   * and combining share one merge routine.
   */
  public static class ContextFinderReduce extends VisibleReduce<Text,Text,Text,Text> {
    int instCntsThresh;
    ContextFinderCombine cmbn;
    public ContextFinderReduce() {
      cmbn = new ContextFinderCombine();
    }
    
    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      // Working directory is resolved the same way as in ContextFinderMap.setup1; only the
      // threshold is read from its properties.
      String workingDir = "nell-current";
      if (context == null) {
        workingDir = "nell-current";
      } else {
        // Get the files from the distributed cache
        Configuration conf = context.getConfiguration();	
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir+".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      String propsFile = workingDir+"/conf.properties";
      Properties p = PropertiesLoader.loadProps(propsFile);
      instCntsThresh = p.getPropertyIntegerValue("training.factzor.contexts.instCntsThresh");
    }
    
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException {
      cmbn.combine(key, values, context, instCntsThresh);
    }
  }

  /**
   * Tries every token position, from the last to the first, with both the before-pattern and
   * after-pattern extractors and gathers all matches; the set collapses any match found more than
   * once.
   */
  public static Set<ExtractorBase.MatchData> getNps(String sent) {
    Set<ExtractorBase.MatchData> npSet = new HashSet<>();
    String[] tokens = sent.split(spaceStr);
    for (int startIndex = tokens.length-1; startIndex >= 0; startIndex--) {
      List<ExtractorBase.MatchData> mds = ExtractorBase.extractInstanceBeforePattern(startIndex, tokens);
      if (mds != null && mds.size() > 0) npSet.addAll(mds);
      mds = ExtractorBase.extractInstanceAfterPattern(startIndex, tokens);
      if (mds != null && mds.size() > 0) npSet.addAll(mds);
    }
    return npSet;
  }
  
  /**
   * Builds patterns from up to maxLeftTokens words before the phrase and up to maxRightTokens
   * words after it, with "_" in place of the phrase. Example with all minimums 0, both maximums 1,
   * and "dog" at beginInd=endInd=2 in "the big dog barked": the candidates are "_", "_ barked",
   * "big _" and "big _ barked", and "_" fails the lowercase-letter check.
   */
  public static List<String> findContexts(NounPhrase np, Sentence sent) {
    List<String> ret = new ArrayList<>();
    String patternStr = argPlaceHolder;
    String prefix = emptyStr;
    String suffix = emptyStr;
    for (int j=minLeftTokens; j<=maxLeftTokens; j++) {
      // Left windows that would start before the sentence are skipped; since i only decreases as j
      // grows, every later j is skipped too.
      int i = np.baseNp.beginInd - j;
      if (i < 0) continue;
      
      // If j == 0, leave the pattern as is
      if (j > 0) prefix = sent.getWord(i) + spaceStr + prefix;
      for (int l=minRightTokens; l<=maxRightTokens; l++) {
        int k = np.baseNp.endInd + l;
        if (k >= sent.size()) continue;
        // The suffix grows one word rightward for each l and is reset after each j, so every left
        // window is paired with every right window.
        if (l > 0) suffix = suffix + spaceStr + sent.getWord(k);

        patternStr = prefix + argPlaceHolder + suffix;
        // A pattern is kept only if it has a non-stop word, at least minTotalTokens context words
        // counted as j+l, and at least one lowercase letter.
        if (ExtractorBase.containsNonStopWord(patternStr) &&
            j+l >= minTotalTokens
            && patternStr.matches(".*[a-z].*")) {
          ret.add(patternStr);
        }
      }
      suffix = emptyStr;
    }
    return ret;
  }

  /**
   * Loads the static window bounds used by findContexts; the calling setup1 supplies the
   * properties from the working directory.
   */
  public static void init(Properties p) {
    Factzor.minLeftTokens = p.getPropertyIntegerValue("training.factzor.contexts.minLeftTokens");
    Factzor.maxLeftTokens = p.getPropertyIntegerValue("training.factzor.contexts.maxLeftTokens");
    Factzor.minRightTokens = p.getPropertyIntegerValue("training.factzor.contexts.minRightTokens");
    Factzor.maxRightTokens = p.getPropertyIntegerValue("training.factzor.contexts.maxRightTokens");
    Factzor.minTotalTokens = p.getPropertyIntegerValue("training.factzor.contexts.minTotalTokens");
  }

  /**
   * Map-only pass that labels noun phrases with types, using the per-type scores of their context
   * patterns, and writes one line per labeled phrase.
   */
  public static class MentionFinderMap extends AccumuloMap<Text,Text> {
    Text outKey = new Text(emptyStr);
    Text outVal = new Text(emptyStr);
    /**
     * When true, each surviving type is kept with probability equal to its score, so lower-scoring
     * types are written less often.
     */
    boolean sampleMentions;
    Random rand = new Random();
    int numBins;
    TypedLexicon lexicon;

    @Override
    public void setup1(Context context) throws IOException, InterruptedException {
      String workingDir = "nell-current";
      if (context == null) {
        workingDir = "nell-current";
      } else {
        // Get the files from the distributed cache
        Configuration conf = context.getConfiguration();	
        if (conf.get("mapred.job.tracker").equals("local")) {
          workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
          FileUtility.unZip(workingDir+".zip");
        } else {
          Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
          workingDir = localFiles[0].toString();
        }
      }
      
      // The ontology must be loaded before processRecord asks it for subtype lists.
      Ontology.init(workingDir);
      
      String contextsFile = workingDir + "/cat-contexts.txt";
      
      
      Properties p = PropertiesLoader.loadProps(workingDir+"/conf.properties");
      Factzor.minLeftTokens = p.getPropertyIntegerValue("training.factzor.contexts.minLeftTokens");
      Factzor.maxLeftTokens = p.getPropertyIntegerValue("training.factzor.contexts.maxLeftTokens");
      Factzor.minRightTokens = p.getPropertyIntegerValue("training.factzor.contexts.minRightTokens");
      Factzor.maxRightTokens = p.getPropertyIntegerValue("training.factzor.contexts.maxRightTokens");
      Factzor.minTotalTokens = p.getPropertyIntegerValue("training.factzor.contexts.minTotalTokens");
      sampleMentions = p.getPropertyBooleanValue("training.factzor.sampleMentions");
      numBins = p.getPropertyIntegerValue("training.factzor.mentions.numOutputBins");
      Factzor.init(p);
      
      // This lexicon maps a context pattern to its type associations, not a phrase to its
      // categories as in ContextFinderMap.
      lexicon = TypedLexicon.loadFromFile(contextsFile);
    }

    public void processRecord(Key key, String value, Context context) throws IOException, InterruptedException {
      String rowID = key.getRow().toString();

      List<Sentence> sents = new ArrayList<>();
      try {
        Document d = Document.fromStanfordXMLString(value.replaceFirst("^.*?<?xml","<?xml"), "\t", false);
        sents.addAll(d.getSentences());
      } catch (Exception e) {
        System.err.println("Error reading in document: " + rowID + "\n" + e.getMessage());
        e.printStackTrace();
        context.getCounter(Counts.BAD_SENTS).increment(1);
        return;
      }

      for (Sentence sent : sents) {
        List<NounPhrase> nps = new ArrayList<>();
        try {
          Tree[] subtrees = Tree.loadSubtrees(sent);
          nps = TreeBasedNpFinder.findNPs(sent, subtrees, false);
        } catch (Exception e) {
          System.err.println("Error finding NPs in " + rowID + ": " + sent + "\n" + e.getMessage());
          continue;
        }

        for (NounPhrase np : nps) {
          np.baseNp.beginInd--;
          np.baseNp.endInd--;

          // Keeps, for each type, the association with the highest score over all of the phrase's
          // patterns, recording which pattern gave it; on equal scores the first pattern seen
          // wins.
          Map<String,TypedLexicon.TypeAssociation> typeSet = new HashMap<>();
          for (String patternStr : findContexts(np, sent)) {
            Set<TypedLexicon.TypeAssociation> res = lexicon.get(patternStr);
            if (res == null) continue;
            for (TypedLexicon.TypeAssociation ta : res) {
              TypedLexicon.TypeAssociation existing = typeSet.get(ta.type);
              if (existing == null || ta.score > existing.score) {
                ta.source = patternStr;
                typeSet.put(ta.type, ta);
              }
            }
          }
          Set<String> types = typeSet.keySet();
          StringBuilder typeStr = new StringBuilder();
          for (Map.Entry<String, TypedLexicon.TypeAssociation> e : typeSet.entrySet()) {
            String type = e.getKey();
            TypedLexicon.TypeAssociation ta = e.getValue();
            // A type is dropped when any other found type is in its subtype set, so only the most
            // specific types are written; e.g. if "animal" and "mammal" are both found and the set
            // for "animal" contains "mammal", only "mammal" is kept.
            Set<String> subTypes = Ontology.getSubPredLists("cat").get(type);
            boolean foundSubtype = false;
            if (subTypes != null) {
              for (String t : types) {
                if (subTypes.contains(t)) {
                  foundSubtype = true;
                  break;
                }
              }
              if (foundSubtype) continue;
            }
            // Example: a type with score 0.3 is kept in about 30% of mentions when sampling is on.
            if (sampleMentions && Math.random() > ta.score) continue;
            if (typeStr.length() > 0) typeStr.append(barStr);
            typeStr.append(ta.toString());
          }
          // Phrases with no type left after filtering produce no output.
          if (typeStr.length() == 0) continue;

          Span s = new Span(np.baseNp.beginInd, np.baseNp.endInd, np.baseNp.content);
          // Output line: types joined by "|", then the span, then the sentence, separated by tabs;
          // outVal is never set, so every value is empty.
          outKey.set(String.format("%s\t%s\t%s", typeStr, s, sent));
          output(outKey, outVal, context);
        }
      }
    }
  }

  /**
   * Returned value becomes the tool's exit code when the arguments are wrong.
   */
  static int printUsage() {
    System.out.println("Factzor <propertiesFile> contexts|mentions");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public int run(String[] args) throws Exception {
    if (args.length != 2) return printUsage();
    String propsFile = args[0];
    String cmd = args[1];
    // The same properties are saved into the working directory as conf.properties, which is how
    // every task's setup1 gets the configuration.
    Properties p = PropertiesLoader.loadProps(propsFile);

    String localNellDir = p.get("training.localBaseDir") + "/" + p.get("training.nellDir"); 
    String hdfsNellDir = p.get("training.hdfsBaseDir") + "/" + p.get("training.nellDir"); 

    Job job = new Job(getConf());
    FileSystem dfs = FileSystem.get(job.getConfiguration());

    boolean localMode = job.getConfiguration().get("mapred.job.tracker").equals("local");

    // Setup dataDir
    dfs.mkdirs(new Path(hdfsNellDir));
    File f = new File(localNellDir);
    if (!f.exists()) throw new RuntimeException("nellDir does not exist: " + localNellDir);

    // Write out properties to nellDir
    PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");

    // Package up nell dir to distributed cache
    String[] sourceFiles =
      (p.get("training.factzor."+cmd+".requiredFiles") + ",conf.properties").split(",");
    job.setMapOutputValueClass(Text.class);
    job.setMapOutputKeyClass(Text.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    // Choose jobs
    Experiments.Phase phase;
    job.setJarByClass(Factzor.class);
    job.getConfiguration().set("mapred.compress.map.output", "true");
    job.getConfiguration().set("mapred.job.map.memory.mb", "2000");
    job.getConfiguration().set("mapred.job.reduce.memory.mb", "2000");
    job.getConfiguration().set("mapred.child.java.opts", "-Xmx1300M");
    job.getConfiguration().set("mapred.task.timeout", "3600000");
    job.getConfiguration().set("mapred.map.max.attempts", "8");
    job.getConfiguration().set("mapred.max.tracker.failures", "8");

    if (cmd.equals("contexts")) {
      job.setMapperClass(ContextFinderMap.class);
      job.setCombinerClass(ContextFinderCombine.class);
      job.setReducerClass(ContextFinderReduce.class);
      // With 100 reducers, the output is spread over many part files, which are later concatenated
      // by catStar.
      job.setNumReduceTasks(100);
      phase = Experiments.Phase.FACTZOR_CTX;

      f = new File(localNellDir + "/cat-instances.txt");
      if (!f.exists()) throw new RuntimeException("no cat-instances.txt file in " + localNellDir);
    } else if (cmd.equals("mentions")) {
      job.setMapperClass(MentionFinderMap.class);
      job.setNumReduceTasks(0); // Mapper-only job
      phase = Experiments.Phase.FACTZOR_MEN;

      // The mentions command reads filtered contexts from an earlier phase's output directory,
      // named by that phase's description, and concatenates them into the cat-contexts.txt file
      // that MentionFinderMap loads.
      Experiments.Phase prevPhase = Experiments.Phase.FACTZOR_FIL;
      String prevDesc = ExperimentDescriptions.getDesc(prevPhase, p);

      // Concatenate the filtered contexts into one file and copy it locally
      Path contextsFile = new Path(hdfsNellDir + "/cat-contexts.txt");
      Path prevOutputDir = new Path(hdfsNellDir + "/cat-contexts/" + prevDesc);
      Experiments.catStar(dfs, prevOutputDir, contextsFile);
      String localContextsDir = localNellDir+"/cat-contexts";
      dfs.copyToLocalFile(contextsFile, new Path(localContextsDir + ".txt"));
    } else { throw new RuntimeException("Invalid command: must be either 'contexts' or 'mentions'"); }

    // Zip up distributed cache stuff
    String zipFile = hdfsNellDir + "." + 
      (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    String localZipFile = localNellDir + "." + 
      (p.getPropertyBooleanValue("training.testMode") ? "test." : "") + "zip";
    FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
    dfs.copyFromLocalFile(false, true, new Path(localZipFile), new Path(zipFile));
    // Local mode skips the cache; the tasks unzip the local file themselves, as their setup1
    // shows.
    if (!localMode) {
      DistributedCache.addCacheArchive(new Path(zipFile).toUri(), job.getConfiguration());
      DistributedCache.addFileToClassPath(new Path(hdfsNellDir + "/../../lib/trove-2.0.4.jar"),
                                          job.getConfiguration());
    }

    // Set name
    String desc = ExperimentDescriptions.getDesc(phase, p);
    job.setJobName("Factzor:" + cmd + ":" + desc);

    // Setup input
    String input = p.get("training.hdfsCorpusDir");
    // In test mode, a file-based corpus is narrowed to its first part file.
    if (p.getPropertyBooleanValue("training.testMode") && !input.startsWith("Accumulo")) {
      p.setProperty("training.hdfsCorpusDir", p.get("training.hdfsCorpusDir")+"/part-00000");
      input = p.get("training.hdfsCorpusDir");
    }

    if (input.startsWith("Accumulo")) {
      // Format: Accumulo__table__user__passwd__instance__zookeepers__splitSize
      String[] parts = input.split("__");
      String table = parts[1];
      String user = parts[2];
      String passwd = parts[3];
      String inst = parts[4];
      String zookeepers = parts[5];
      int splitSize = Integer.parseInt(parts[6]);
      ConnectionInfo ci = new ConnectionInfo(table, user, passwd, inst, zookeepers);
      initInputFormat(job, ci, "data", "preprocessed");
      ci.table = ci.table + "_preprocessed_ids";
      String ns = p.get("numSplits");
      // A missing numSplits property becomes -1 and is passed on to initInputSplit.
      int numSplits = ns != null ? Integer.parseInt(ns) : -1;
      initInputSplit(job, ci, splitSize, numSplits, "preprocessed","blah");
      addAccumuloJarsToClassPath(job, hdfsNellDir + "/../../lib");
    } else {
      job.setInputFormatClass(TextInputFormat.class);

      FileInputFormat.setInputPaths(job, input);
    }

    // Setup output
    String outputDirName = hdfsNellDir + "/cat-"+cmd+"/" + desc;
    Path outputDir = new Path(outputDirName);
    // Any earlier output for the same command and description is deleted first, since the job
    // writes into this directory.
    dfs.delete(outputDir, true);
    FileOutputFormat.setOutputPath(job, outputDir);

    // Run
    if (!job.waitForCompletion(true)) {
      return 1;
    }

    // Update Instance Counts
    if (cmd.equals("contexts")) {
      Path instsOccCntsFile = new Path(hdfsNellDir + "/cat-instances.occ.cnts/" + desc);
      Experiments.catStar(dfs, outputDir, instsOccCntsFile, null, "@^", false);
      dfs.copyToLocalFile(instsOccCntsFile, new Path(localNellDir + "/cat-instances.occ.cnts.txt"));
    }

    return 0;
  }

  public static void main(String[] args) throws Exception {
    // Test entry points run one mapper or the reducer directly; for "test-map", the third argument
    // chooses the contexts mapper or, for any other value, the mentions mapper.
    if (args.length > 0 && args[0].equals("test-map")) {
      if (args[2].equals("contexts")) {
        AccumuloMap<Text,Text> m = new ContextFinderMap();
        AccumuloMap.main(args, m);
      } else {
        AccumuloMap<Text,Text> m = new MentionFinderMap();
        AccumuloMap.main(args, m);
      }
      return;
    }

    else if (args.length > 0 && args[0].equals("test-reduce")) {
      VisibleReduce<Text,Text,Text,Text> r = new ContextFinderReduce();
      VisibleReduce.main(args, r);
      return;
    }

    // Any other arguments run the full job, and run's return code becomes the process exit status.
    int res = ToolRunner.run(new Configuration(), new Factzor(), args);
    System.exit(res);
  }


}
