/*
 * Reads a tab-separated file named by the required aggregateOutputTsv option and groups the
 * distinct fourth-column values under a key made of the first three columns. For each key with two
 * or more values it prints the key, the value set, and each multi-member cluster of similar
 * values. Clustering is done by mergeArg2s, which scores each ordered pair of values with a name
 * edit distance on punctuation-stripped copies and then merges them agglomeratively.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.wcohen.ss.AbstractStringDistance;

import edu.cmu.ml.rtw.clustering.AgglomerativeClustering;
import edu.cmu.ml.rtw.clustering.AveragingClusteringSimilarity;
import edu.cmu.ml.rtw.clustering.CanopySet;
import edu.cmu.ml.rtw.clustering.Cluster;
import edu.cmu.ml.rtw.clustering.NameEditDistance;
import edu.cmu.ml.rtw.clustering.PairwiseStringSimilarity;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class MergeSynonyms extends AbstractCli {

  private OptionSpec<String> aggregateOutputTsv;

  public MergeSynonyms() {
    super(new CommonOptions[0]);
  }

  @Override
  public void initializeOptions(OptionParser parser) {
    aggregateOutputTsv = parser.accepts("aggregateOutputTsv").withRequiredArg().ofType(String.class).required();
  }

  @Override
  public void run(OptionSet options) {
    Iterable<String> tsvLines = FileLineIterable.fromFilename(
        options.valueOf(aggregateOutputTsv));
    SetMultimap<String, String> queryArg2Map = HashMultimap.create();
    for (String line : tsvLines) {
      String[] parts = line.split("\t"); 
      Preconditions.checkState(parts.length >= 4,
          "Invalid line: %s", line);
      // Columns past the fourth are ignored, so the line a\tb\tc\td\te gives the key "a\tb\tc" and
      // the value "d"; a repeated key-value pair is stored once because the multimap holds sets.
      String query = Joiner.on("\t").join(parts[0], parts[1], parts[2]);
      String arg2Value = parts[3];
      queryArg2Map.put(query, arg2Value);
    }
    
    for (String query : queryArg2Map.keySet()) {
      Set<String> arg2s = queryArg2Map.get(query);
      // A key with a single value has nothing to merge, so it is skipped.
      if (arg2s.size() > 1) {
        System.out.println(query);
        System.out.println(arg2s);
        Collection<Cluster> clusters = mergeArg2s(arg2s);
        for (Cluster cluster : clusters) {
          // A singleton cluster is a value that merged with nothing, so it is not printed.
          if (cluster.getSize() > 1) {
            System.out.println("\t" + cluster);
          }
        }
      }
    }
  }  
  
  public static Set<Cluster> mergeArg2s(Set<String> arg2s) {
    PairwiseStringSimilarity stringSim = new PairwiseStringSimilarity();
    AbstractStringDistance distance = new NameEditDistance();
    
    Map<String, String> processedStrings = Maps.newHashMap();
    for (String s : arg2s) {
      // Each non-alphanumeric character becomes one space before trimming, so "U.S.A." is compared
      // as "U S A"; the original strings remain the clustered items.
      processedStrings.put(s, s.replaceAll("[^A-Za-z0-9]", " ").trim());
    }
    for (String s1 : arg2s) {
      for (String s2 : arg2s) {
        if (s1 != s2) {
          double score = distance.score(processedStrings.get(s1), processedStrings.get(s2));
          // Both orders of each pair are scored, and a zero score is left unset rather than
          // stored.
          if (score != 0.0) {
            stringSim.setSimilarity(s1, s2, score);
          }
        }
      }
    }
        
    AgglomerativeClustering clustering = new AgglomerativeClustering(arg2s,
        new AveragingClusteringSimilarity(stringSim), (CanopySet) null, 0.9);
    clustering.doAgglomerativeClustering();
    return clustering.getClusters();
  }

  public static void main(String[] args) {
    new MergeSynonyms().run(args);
  }
}
