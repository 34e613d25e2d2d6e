/*
 * A command-line tool that reads a JSON list of queries, tokenizes and POS-tags each utterance,
 * and parses it with a supertagging CCG parser. It prints the queries, now carrying their tokens,
 * tags and parse, as a JSON array on standard output. initializeOptions registers the four
 * required options, and run uses them. The parser, supertagger and thresholds are loaded once and
 * reused for every query.
 */
package edu.cmu.ml.rtw.us.preprocess;

import com.google.api.client.repackaged.com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jayantkrish.jklol.ccg.CcgExactInference;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.SupertaggingCcgParser;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;

import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class PreprocessQueries extends AbstractCli {
  private OptionSpec<String> queryJson;
  private OptionSpec<String> parser;
  private OptionSpec<String> supertagger;
  private OptionSpec<Double> multitagThresholds;

  public PreprocessQueries() {
    super();
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    queryJson = parser.accepts("queryJson").withRequiredArg().ofType(String.class).required();
    this.parser = parser.accepts("parser", "File containing serialized CCG parser.").withRequiredArg()
        .ofType(String.class).required();
    supertagger = parser.accepts("supertagger").withRequiredArg().ofType(String.class).required();
    // Takes a comma-separated list such as 0.01,0.001, which run turns into the double array
    // handed to the supertagging parser.
    multitagThresholds = parser.accepts("multitagThreshold").withRequiredArg().ofType(Double.class)
        .withValuesSeparatedBy(',').required();
  }

  @Override
  public void run(OptionSet options) {
    // The whole input file is joined back into one string so that Gson can parse a single JSON
    // array.
    String inputString = Joiner.on("\n").join(IoUtils.readLines(options.valueOf(queryJson)));

    // Load data structures and initialize with input arguments.
    Gson gson = ParseToLf.getGson();  
    SentenceUtil sentenceUtil = new SentenceUtil();
    CcgParser ccgParser = IoUtils.readSerializedObject(options.valueOf(parser), CcgParser.class);
    Supertagger tagger = IoUtils.readSerializedObject(options.valueOf(supertagger), Supertagger.class);    
    double[] tagThresholds = Doubles.toArray(options.valuesOf(multitagThresholds));   
    SupertaggingCcgParser supertaggingParser = new SupertaggingCcgParser(ccgParser,
        new CcgExactInference(null, -1, Integer.MAX_VALUE, 1), tagger, tagThresholds);

    // Retrieve queries from input JSON.
    List<QueryJson> queries = gson.fromJson(inputString,
        new TypeToken<List<QueryJson>>() {}.getType());

    // Elements are separated by a comma and a newline, and none follows the last one, so an empty
    // query list prints only the brackets.
    System.out.println("[ ");
    for (int i = 0; i < queries.size(); i++) {
      QueryJson query = queries.get(i);
      String[] tokens = sentenceUtil.tokenizeSentence(query.getUtterance());

      String posTaggedSentence = sentenceUtil.posTagTokenizedSentence(tokens);
      List<String> posTags = Lists.newArrayList();
      // Keeps the text after the last '/', so "dog/NN" gives NN.
      for (String taggedToken : posTaggedSentence.split("\\s+")) {
         posTags.add(taggedToken.substring(taggedToken.lastIndexOf("/") + 1));
      }
      // The parser is given normalized PoS tags, e.g., `` and -LRB- become ",".
      List<String> normalizedPosTags = 
          Arrays.asList(MentionAnnotatedWarcSentence.normalizePosTags(posTags.toArray(new String[0])));

      SupertaggingCcgParser.CcgParseResult parseResult = supertaggingParser.parse(ListSupertaggedSentence.createWithUnobservedSupertags(
          Arrays.asList(tokens), normalizedPosTags));
      // A query whose parse result is null is still written out, with a null parse.
      CcgParse parse = null;
      if (parseResult != null) {
        parse = parseResult.getParse();
      }
  
      // The output keeps the raw tags, not the normalized ones given to the parser.
      QueryJson processedQuery = new QueryJson(query.getUtterance(), query.getTargetFormula(),
          query.getTargetValue(), query.getUrl(), tokens, posTags.toArray(new String[0]), parse);
          System.out.print(gson.toJson(processedQuery));
          if (i != queries.size() - 1) {
            System.out.println(",");
          }
    }
    System.out.println("]");
  }

  /**
   * Passes the raw arguments to the inherited run(String[]).
   */
  public static void main(String[] args) {
    new PreprocessQueries().run(args);
  }
}
