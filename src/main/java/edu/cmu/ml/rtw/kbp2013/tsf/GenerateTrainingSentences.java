/*
 * Builds sentence-level training data for temporal slot filling. run reads the query file into a
 * map by id and parses each training-data line against that map. It then opens one searcher per
 * Lucene index directory and streams matches to the output file. For each instance,
 * generateTrainingSentences looks the document up by its id and parses its Stanford XML
 * annotations. It writes one tab-separated line for every sentence that contains arg1, arg2 and
 * the temporal expression.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexLookup;
import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexer;
import edu.cmu.ml.rtw.kbp2013.sf.SFJClassifier;
import edu.cmu.ml.rtw.kbp2013.sf.SFQuery;
import edu.cmu.ml.rtw.kbp2013.sf.SFUtils;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Token;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.lucene.search.IndexSearcher;

public class GenerateTrainingSentences extends AbstractCli {

  /**
   * These option specs are assigned in initializeOptions and read in run, so they stay null until
   * initializeOptions has run.
   */
  private OptionSpec<String> tsfDataPath;
  private OptionSpec<String> tsfQueryPath;

  private OptionSpec<String> luceneIndexDir;
  
  private OptionSpec<String> output;

  public GenerateTrainingSentences() {
    super();
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    tsfDataPath = parser.accepts("tsfDataPath")
        .withRequiredArg().ofType(String.class).required();
    tsfQueryPath = parser.accepts("tsfQueryPath")
        .withRequiredArg().ofType(String.class).required();

    // This option is not required and takes several directories separated by ';'. With none given,
    // the searcher list is empty.
    luceneIndexDir = parser.accepts("luceneIndexDir")
        .withRequiredArg().ofType(String.class).withValuesSeparatedBy(';');
    output = parser.accepts("output")
        .withRequiredArg().ofType(String.class).required();
  }

  @Override
  public void run(OptionSet options) {
    // read TSF query file
    Map<String, SFQuery> queryMap = readQueries(
        options.valueOf(tsfQueryPath));
    System.out.println(queryMap.size() + " queries");
    // read TSF training data
    List<TSFTrainingInstance> tsfInstances = readTsfTrainingData(
        options.valueOf(tsfDataPath), queryMap);
    System.out.println(tsfInstances.size() + " TSF training instances");

    List<IndexSearcher> indexSearcherList = Lists.newArrayList();
    for(String indexDir : options.valuesOf(luceneIndexDir)){
      indexSearcherList.add(LuceneDocIndexLookup.getIndexSearcher(
          indexDir));
    }
    System.out.println(indexSearcherList.size() + " Lucene indexes");

    try {
      // The writer is closed in the finally block even when generation fails. IOExceptions are
      // rethrown unchecked.
      Writer outputWriter = new BufferedWriter(new FileWriter(
          options.valueOf(output)));

      try {
        for (TSFTrainingInstance instance : tsfInstances) {
          generateTrainingSentences(indexSearcherList, instance, outputWriter);
        }
      } finally {
        outputWriter.close();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
  }

  /**
   * Keys queries by id; a later query with a repeated id replaces the earlier one.
   */
  private static Map<String, SFQuery> readQueries(String tsfQueryPath) {
    Map<String, SFQuery> map = Maps.newHashMap();
    for(SFQuery query : SFUtils.readQueriesStatic(tsfQueryPath)) {
      map.put(query.id, query);
    }
    return  map;
  }
  

  /**
   * Each line yields one instance through parseFrom, which receives the query map.
   */
  private static List<TSFTrainingInstance> readTsfTrainingData(String tsfDataPath,
      Map<String, SFQuery> queries) {
    List<TSFTrainingInstance> instances = Lists.newArrayList();
    for(String line : IoUtils.readLines(tsfDataPath)) {
      instances.add(TSFTrainingInstance.parseFrom(line, queries));
    }
    return instances;
  }

  /**
   * Writes output only when the document-id query returns exactly one document. Zero or several
   * hits write nothing for this instance.
   */
  private static void generateTrainingSentences(Collection<IndexSearcher> index,
      TSFTrainingInstance tsfInstance, Writer outputWriter) throws IOException {
    // used for argument matching only
    SFJClassifier sfjc = new SFJClassifier();
    // find DOCNO == document id 
    Iterable<LuceneDocIndexLookup.Doc> docs = LuceneDocIndexLookup.runDocIDQuery(index, tsfInstance.getDocId());
    System.out.println(
        "Querying " + tsfInstance.getDocId()  + " : " + 
        Iterables.size(docs) + " documents");
    
    if(Iterables.size(docs) == 1) {
      // get the document content
      LuceneDocIndexLookup.Doc doc = Iterables.getOnlyElement(docs);
       Document stanfordAnnotations = null;
       try {
        // The stored content is decompressed when needed before being parsed as Stanford XML with
        // a tab separator.
        stanfordAnnotations = Document.fromStanfordXMLString(doc.getID(), 
            LuceneDocIndexer.decompressIfNecessary(doc.getContent()), "\t");
       } catch (IOException e) {
         throw new RuntimeException(e);
       }
       String arg1 = tsfInstance.getArg1();
       String[] arg1Words = tsfInstance.getArg1Words();
       String arg2 = tsfInstance.getArg2();
       String[] arg2Words = tsfInstance.getArg2Words();
       String te = tsfInstance.getTemporalArg();
       // Splits the temporal expression on runs of whitespace, so "June  2008" becomes ["June",
       // "2008"].
       String[] teWords = te.split("\\s+");
       List<Sentence> sentences = stanfordAnnotations.getSentences();
       int numSentences = sentences.size();

       // simple baseline: for each sentence, if it has arg1, arg2 and the temporal expression, pick it
       for(int i = 0; i < numSentences; i++) {
         // searching within this sentence, arg1/arg2/temporal expression must exist
         List<Pair<Integer,Integer>> arg1Matches = sfjc.findArg1MatchesInSentence(
             stanfordAnnotations, i, arg1, arg1Words, true);
         // The same matching method, with the same final flag, is reused for arg2 and the temporal
         // expression.
         List<Pair<Integer,Integer>> arg2Matches = sfjc.findArg1MatchesInSentence(
             stanfordAnnotations, i, arg2, arg2Words, true);
         List<Pair<Integer,Integer>> teMatches = sfjc.findArg1MatchesInSentence(
             stanfordAnnotations, i, te, teWords, true);
         // A sentence qualifies only when all three lists are non-empty. Each sentence is tested
         // once, so it is written at most once per instance.
         if(arg1Matches.size() > 0 && arg2Matches.size() > 0 && teMatches.size() > 0) {
           // Columns are: doc id, sentence number, arg1, slot, arg2, temporal argument, word text,
           // joined tokens and temporal slot.
           outputWriter.write(doc.getID());
           outputWriter.write("\t");
           // sentence number in document
           outputWriter.write(((i+1) + ""));
           outputWriter.write("\t");
           outputWriter.write(tsfInstance.getArg1());
           outputWriter.write("\t");
           outputWriter.write(tsfInstance.getSlot());
           outputWriter.write("\t");
           outputWriter.write(tsfInstance.getArg2());
           outputWriter.write("\t");
           outputWriter.write(tsfInstance.getTemporalArg());
           outputWriter.write("\t");
           outputWriter.write(getWords(sentences.get(i).getTokens()));
           outputWriter.write("\t");
           // Joiner relies on each Token's toString, which may differ from the plain words written
           // just before.
           outputWriter.write(Joiner.on(" ").join(sentences.get(i).getTokens()));
           outputWriter.write("\t");
           outputWriter.write(tsfInstance.getTemporalSlot());
           outputWriter.write("\n");
         }
       }
    }
  }
  /**
   * Joins token words with single spaces. The trim removes the leading space, along with any
   * whitespace at the outer ends. An empty list gives "".
   */
  private static String getWords(List<Token> tokens) {
    StringBuilder sb = new StringBuilder();
    for(Token t: tokens) {
      sb.append(" ");
      sb.append(t.getWord());
    }
    return sb.toString().trim();
  }

  public static void main(String[] args) {
      (new GenerateTrainingSentences()).run(args);
  }
}
