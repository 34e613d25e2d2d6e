/*
 * Keeps exchangeable multinomial counts in three parts: per feature and value, per feature, and a
 * grand total. All three are updated together through increment, which subclasses override to
 * change how counts are stored. Probabilities are smoothed with fixed pseudocounts: a uniform
 * share over a vocabulary for each feature and for each value. printToString writes the counts in
 * the text format that EntityParamFactory parses back. Concurrent maps and atomic counters let
 * several threads increment the same object.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MultinomialFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

// Parameters for defining a multinomial distribution over features.
public class EntityParams {
  // Represents counts for an exchangeable multinomial
  // distribution.  Takes integers representing a feature and a feature
  // value and returns the number of times that value has occurred
  // for that feature. So, counts(feature)[feature_value] is the count.
  private ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, AtomicInteger> > counts;

  /**
   * Holds the sum over all values of each feature. getFeatureProb and getValueProb use these sums
   * as their denominators.
   */
  private ConcurrentHashMap<Integer, AtomicInteger> feature_counts;
  private AtomicInteger total_count;

  /**
   * Spread evenly over vocab_size values. A value with no count gets 1000000/20000 = 50
   * pseudocounts.
   */
  protected double value_pseudocounts = 1000000;

  protected double proper_head_value_pseudocounts = 1000;
  protected double vocab_size = 20000;

  protected double feature_pseudocounts = 10000;
  protected double feature_vocab_size = 100;

  /**
   * These indexes are resolved once from fixed dictionary strings in the constructor. getValueProb
   * and DPEntityParams compare feature ids against them.
   */
  protected int proper_head_index;
  protected int common_head_index;
  protected int nnp_index;
  protected int nn_index;
  protected int topic_index;

  public EntityParams(Dictionary dict) {
    counts = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, AtomicInteger> >();
    feature_counts = new ConcurrentHashMap<Integer, AtomicInteger>();
    total_count = new AtomicInteger(0);
    proper_head_index = dict.getIndex("proper-head");
    common_head_index = dict.getIndex("common-head");
    nn_index = dict.getIndex("nn");
    nnp_index = dict.getIndex("nnp");
    topic_index = dict.getIndex("topic-index");
  }

  /**
   * Each count is copied through this object's own increment. A background object therefore
   * ignores the counts, and a DP object also forwards them to its prior.
   */
  public void incrementFromParams(EntityParams params) {
    for (Map.Entry<Integer, ConcurrentHashMap<Integer, AtomicInteger> > feature_entry :
        params.getEntrySet()) {
      for (Map.Entry<Integer, AtomicInteger> value_entry : feature_entry.getValue().entrySet()) {
        this.increment(feature_entry.getKey(), value_entry.getKey(), value_entry.getValue().get());
      }
    }
  }

  public final void incrementFeatureSet(Collection<MultinomialFeature> features) {
    for (MultinomialFeature f : features) {
      this.increment(f.getType(), (int) f.getValue());
    }
  }

  public final void decrementFeatureSet(Collection<MultinomialFeature> features) {
    for (MultinomialFeature f : features) {
      this.decrement(f.getType(), (int) f.getValue());
    }
  }

  public final void increment(int feature, int value) {
    this.increment(feature, value, 1);
  }

  public final void decrement(int feature, int value) {
    this.decrement(feature, value, 1);
  }

  /**
   * Every count change, including decrement through a negative count, ends here. The value
   * counter, the feature total and the grand total are each updated in turn.
   */
  public void increment(int feature, int value, int count) {
    ConcurrentHashMap<Integer, AtomicInteger> value_counter = getValueCounter(feature);
    incrementCounter(value_counter, value, count);
    incrementCounter(this.feature_counts, feature, count);
    this.total_count.getAndAdd(count);
  }

  public final void decrement(int feature, int value, int count) {
    this.increment(feature, value, -count);
  }

  /**
   * Creates an empty counter for an unseen feature as a side effect. That feature then appears in
   * getEntrySet and printToString with no values.
   */
  public Set<Integer> getValueSet(int feature) {
    return this.getValueCounter(feature).keySet();
  }

  protected Set<Map.Entry<Integer, ConcurrentHashMap<Integer, AtomicInteger> > > getEntrySet() {
    return this.counts.entrySet();
  }

  /**
   * Also creates an empty counter for an unseen feature, through getValueCounter.
   */
  public int getCount(int feature, int value) {
    ConcurrentHashMap<Integer, AtomicInteger> value_counter = this.getValueCounter(feature);
    AtomicInteger count = value_counter.get(value);
    return count == null ? 0 : count.get();
  }

  public int getCount(int feature) {
    AtomicInteger count = this.feature_counts.get(feature);
    return count == null ? 0 : count.get();
  }

  public int getTotalCount() {
    return this.total_count.get();
  }

  // Returns the value counter for feature, atomically creating
  // it if it doesn't already exist.
  private ConcurrentHashMap<Integer, AtomicInteger> getValueCounter(int feature) {
    ConcurrentHashMap<Integer, AtomicInteger> counter = counts.get(feature);
    if (counter == null) {
      counter = new ConcurrentHashMap<Integer, AtomicInteger>();
      // If two threads race, putIfAbsent keeps only one map, and the loser adopts the winner's.
      // Without this, counts could land in a map that was then dropped.
      ConcurrentHashMap<Integer, AtomicInteger> n = counts.putIfAbsent(feature, counter);
      if (n != null) counter = n;
    }
    return counter;
  }

  private void incrementCounter(ConcurrentHashMap<Integer, AtomicInteger> counter,
                                int key, int count) {
    // The lock makes the check and the insert of a new counter happen together, so two threads
    // cannot each put a fresh zero counter and lose one increment.
    synchronized (counter) {
      AtomicInteger old_count = counter.get(key);
      if (old_count == null) {
        old_count = new AtomicInteger(0);
        counter.put(key, old_count);
      }
      old_count.getAndAdd(count);
    }
  }

  public double getFeatureProb(int feature) {
    double feature_count = this.getCount(feature);
    double total_count = this.getTotalCount();
    // The 10000 pseudocounts are spread over 100 features, adding 100 to each feature. With no
    // data at all, every feature gets 100/10000 = 0.01.
    feature_count += this.feature_pseudocounts / this.feature_vocab_size;
    total_count += this.feature_pseudocounts;
    return feature_count / total_count;
  }

  public double getValueProb(int feature, int value) {
    double value_count = this.getCount(feature, value);
    double feature_count = this.getCount(feature);
    // Proper heads get only 1000 pseudocounts, or 0.05 per value. For example, a proper head seen
    // 3 times among 10 gets (3+0.05)/(10+1000). Any other feature with those counts gets
    // (3+50)/(10+1000000).
    if (feature == this.proper_head_index) {
      value_count += this.proper_head_value_pseudocounts / this.vocab_size;
      feature_count += this.proper_head_value_pseudocounts;
    } else {
      value_count += this.value_pseudocounts / this.vocab_size;
      feature_count += this.value_pseudocounts;
    }
    return value_count / feature_count;
  }

  public String printToString(Dictionary dict) {

    StringBuilder builder = new StringBuilder();
    // Features come out in map iteration order, and values are sorted by descending count. Each
    // count is copied into a plain map first, so the sort sees stable numbers.
    for (int key : this.counts.keySet()) {
      String key_str = dict.getString(key);
      builder.append(key_str);
      builder.append(":\n");

      Map<Integer, Integer> value_map = new HashMap<Integer, Integer>();
      for (Map.Entry<Integer, AtomicInteger> value : this.counts.get(key).entrySet()) {
        value_map.put(value.getKey(), value.getValue().get());
      }

      List<Map.Entry<Integer, Integer>> values = new ArrayList<Map.Entry<Integer, Integer>>(
          value_map.entrySet());
      Collections.sort(values, new Comparator<Map.Entry<Integer, Integer>>() {
        public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
          return (-1)*(o1.getValue().compareTo(o2.getValue()));
        }
      });

      for (Map.Entry<Integer, Integer> valueEntry : values) {
        int value = valueEntry.getKey();
        int count = valueEntry.getValue();
        String value_str = dict.getString(value);
        builder.append("  ");
        builder.append(value_str);
        builder.append(": ");
        builder.append(count);
        builder.append("\n");
      }
    }
    return builder.toString();
  }

  /**
   * Closes the writer, so the caller must not use it afterwards.
   */
  public void toPlainTextWriter(OutputStreamWriter writer, Dictionary dict) throws IOException {
    writer.write(this.printToString(dict));
    writer.close();
  }

  public void toPlainTextFile(File file, Dictionary dict) throws IOException {
    toPlainTextWriter(new FileWriter(file), dict);
  }

  public void toGZIPTextFile(File file, Dictionary dict) throws IOException {
    toPlainTextWriter(
        new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file))), dict);
  }
}
