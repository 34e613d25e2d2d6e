// Stand-in for a jklol supertagger (not on any registry): a trainable Supertagger for the callers that load one.
package com.jayantkrish.jklol.ccg.supertag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.cli.TrainCcg;
import com.jayantkrish.jklol.ccg.data.CcgExampleFormat;
import com.jayantkrish.jklol.ccg.data.CcgbankSyntaxTreeFormat;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.util.CountAccumulator;
import com.jayantkrish.jklol.util.IoUtils;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Tags each word with the categories it had in training trees, by relative frequency; a word not
 * seen in training gets the categories of its POS tag. Its main trains one from CCG examples with
 * trees ({@code --trainingData}, read as CcgExampleFormat lines with CCGbank trees and
 * {@code --syntaxMap}) and serializes it to {@code --output}.
 */
public class FrequencySupertagger implements Supertagger, Serializable {
  private static final long serialVersionUID = 1L;
  private final Map<String, CountAccumulator<HeadedSyntacticCategory>> wordCounts;
  private final Map<String, CountAccumulator<HeadedSyntacticCategory>> posCounts;

  public FrequencySupertagger(Map<String, CountAccumulator<HeadedSyntacticCategory>> wordCounts,
      Map<String, CountAccumulator<HeadedSyntacticCategory>> posCounts) {
    this.wordCounts = wordCounts;
    this.posCounts = posCounts;
  }

  /** Counts the category of each word of each example's tree (words, lowercased, and POS tags). */
  public static FrequencySupertagger train(List<? extends CcgExample> examples) {
    Map<String, CountAccumulator<HeadedSyntacticCategory>> words = new HashMap<String, CountAccumulator<HeadedSyntacticCategory>>();
    Map<String, CountAccumulator<HeadedSyntacticCategory>> pos = new HashMap<String, CountAccumulator<HeadedSyntacticCategory>>();
    for (CcgExample example : examples) {
      List<HeadedSyntacticCategory> categories = example.getSyntacticParse().getAllSpannedHeadedSyntacticCategories();
      for (int i = 0; i < categories.size(); i++) {
        if (categories.get(i) == null) { continue; }
        count(words, example.getSentence().getWords().get(i).toLowerCase(), categories.get(i));
        count(pos, example.getSentence().getPosTags().get(i), categories.get(i));
      }
    }
    return new FrequencySupertagger(words, pos);
  }

  private static void count(Map<String, CountAccumulator<HeadedSyntacticCategory>> counts, String key,
      HeadedSyntacticCategory category) {
    if (!counts.containsKey(key)) { counts.put(key, CountAccumulator.<HeadedSyntacticCategory>create()); }
    counts.get(key).increment(category, 1.0);
  }

  public SupertaggedSentence multitag(List<WordAndPos> input, double threshold) {
    List<List<HeadedSyntacticCategory>> tags = new ArrayList<List<HeadedSyntacticCategory>>();
    List<List<Double>> scores = new ArrayList<List<Double>>();
    for (WordAndPos word : input) {
      CountAccumulator<HeadedSyntacticCategory> counts = wordCounts.get(word.getWord().toLowerCase());
      counts = counts == null ? posCounts.get(word.getPos()) : counts;
      List<HeadedSyntacticCategory> wordTags = new ArrayList<HeadedSyntacticCategory>();
      List<Double> wordScores = new ArrayList<Double>();
      if (counts != null) {
        final CountAccumulator<HeadedSyntacticCategory> c = counts;
        wordTags.addAll(c.keySet());
        Collections.sort(wordTags, new Comparator<HeadedSyntacticCategory>() {
          public int compare(HeadedSyntacticCategory a, HeadedSyntacticCategory b) { return Double.compare(c.getCount(b), c.getCount(a)); }
        });
        double best = c.getCount(wordTags.get(0));
        while (c.getCount(wordTags.get(wordTags.size() - 1)) < threshold * best) { wordTags.remove(wordTags.size() - 1); }
        for (HeadedSyntacticCategory tag : wordTags) { wordScores.add(c.getCount(tag) / c.getTotalCount()); }
      }
      tags.add(wordTags);
      scores.add(wordScores);
    }
    return new ListSupertaggedSentence(input, tags, scores);
  }

  public static void main(String[] args) {
    new AbstractCli() {
      private OptionSpec<String> trainingData;
      private OptionSpec<String> syntaxMap;
      private OptionSpec<String> output;

      public void initializeOptions(OptionParser parser) {
        trainingData = parser.accepts("trainingData").withRequiredArg().ofType(String.class).required();
        syntaxMap = parser.accepts("syntaxMap").withRequiredArg().ofType(String.class).required();
        output = parser.accepts("output").withRequiredArg().ofType(String.class).required();
      }

      public void run(OptionSet options) {
        List<CcgExample> examples = new CcgExampleFormat(new CcgbankSyntaxTreeFormat(TrainCcg.readSyntaxMap(
            options.valueOf(syntaxMap)), CcgbankSyntaxTreeFormat.DEFAULT_CATEGORIES_TO_STRIP), true)
            .parseFromFile(options.valueOf(trainingData));
        System.out.println("Training supertagger on " + examples.size() + " examples");
        IoUtils.serializeObjectToFile(train(examples), options.valueOf(output));
      }
    }.run(args);
  }
}
