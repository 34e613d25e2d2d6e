/*
 * Accumulates tf-idf weighted co-occurrence statistics between canopy entities, row by row from a
 * tab-separated context-count stream. It turns them into a shrunken cosine-similarity feature for
 * entity pairs. The constructor fixes which entities and which pairs are tracked. addAllPairsRow
 * must see every row before generateFeatures gives meaningful values, and endAccumulation only
 * logs the totals. The sum-of-squares and dot-product maps are the state shared between these
 * stages.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.util.AllPairsAccumulator;
import edu.cmu.ml.rtw.util.Pair;

import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/***
 * Computes cosine similarity of entity contexts based on ngram counts file
 *
 */
public class CosineSimilarityAccumulator implements AllPairsAccumulator, FeatureGenerator<Pair<String, String>> {
  private Logger log = Logger.getLogger(CosineSimilarityAccumulator.class);
  private CanopySet canopies;
  private Set<String> stringsToMatch;
  /**
   * For each entity, the running sum of its squared tf-idf weights; the square root of this sum is
   * the entity's vector norm.
   */
  private HashMap<String, Double> totalSumSquares;
  /**
   * Dot products exist only for pairs that are adjacent in the canopies, so no other pair is ever
   * accumulated or scored.
   */
  private HashMap<String, HashMap<String, Double>> dotProducts;
  /**
   * Maps each literal string of a tracked entity back to that entity's key; when two entities
   * share a string, the one processed later keeps it.
   */
  private HashMap<String, String> literalStringEntityMap;
  private int totalKeyValsFound;
  /**
   * Added to each entity's squared sum in generateFeatures, which shrinks the similarity of
   * entities backed by little evidence.
   */
  private int cosineSimilarityVirtualCounts;
  
  public CosineSimilarityAccumulator(CanopySet canopies, 
                                     int cosineSimilarityVirtualCounts) {
    this.canopies = canopies; 
    this.stringsToMatch = canopies.getItems();
    this.totalKeyValsFound = 0;
    this.cosineSimilarityVirtualCounts = cosineSimilarityVirtualCounts;
    this.totalSumSquares = new HashMap<String, Double>();
    this.dotProducts = new HashMap<String, HashMap<String, Double>>();
    
    this.literalStringEntityMap = new HashMap<String, String>();
    for (String key : stringsToMatch) {
      totalSumSquares.put(key, 0.0);
      dotProducts.put(key, new HashMap<String, Double>());
      for (String adjacent : canopies.getAdjacentItems(key)) {
        dotProducts.get(key).put(adjacent, 0.0);
      }
      for (String literalString : 
             KbUtility.getLiteralStrings(CategoryInstanceWrapper.npToTokenEntity(key), null)) {
        literalStringEntityMap.put(literalString, key);
      }
    }
  }
  
  public void addAllPairsRow(byte[] buffer, int start, int len, long byteOffset) {
    String row = new String(buffer, start, len);
    int curTabInd = row.indexOf("\t");
    String rowString = row.substring(0, curTabInd);
    int nextTabInd = row.indexOf("\t", curTabInd+1);
    String curEntry = null;
    String context = null;
    int splitIndex = 0;
    double count = 0.0;
    HashMap<String, Double> rowContexts = new HashMap<String, Double>();
    double totalRowCount = 0.0;
    double totalNPCount = 0.0;
    // Each tab-separated entry after the first field has the form context -#- count. Only contexts
    // that are literal strings of tracked entities are counted, and the counts from several
    // strings of one entity are summed under its key.
    while (nextTabInd != -1) {
      curEntry = row.substring(curTabInd+1, nextTabInd);
      splitIndex = curEntry.indexOf(" -#- ");
      context = curEntry.substring(0, splitIndex);
      if (literalStringEntityMap.containsKey(context)) {
        count = Integer.parseInt(curEntry.substring(splitIndex + " -#- ".length()));
        String entityKey = literalStringEntityMap.get(context);
        if (rowContexts.containsKey(entityKey)) {
          count += rowContexts.get(entityKey);
        } else totalNPCount++;
        rowContexts.put(entityKey, count);
        totalRowCount += count;
        totalKeyValsFound++;
        if (totalKeyValsFound % 1000000 == 0) log.info(totalKeyValsFound + " key/value pairs found");
      }
      curTabInd = nextTabInd;
      nextTabInd = row.indexOf("\t", curTabInd+1);
    }
    // The idf is log(tracked entities / distinct entities in this row), and the tf is an entity's
    // count divided by the row's matched total. For example, 100 tracked entities and a row with
    // counts 3 and 1 for two entities give an idf of log 50 and tfs of 0.75 and 0.25.
    if (totalNPCount > 0.0) {
      double documentFrequency = Math.log(stringsToMatch.size() / totalNPCount);
      for (String key1 : rowContexts.keySet()) {
        double tfidf = documentFrequency * (rowContexts.get(key1) / totalRowCount);
        totalSumSquares.put(key1, totalSumSquares.get(key1) + (tfidf*tfidf));
        for (String key2 : rowContexts.keySet()) {
          if (dotProducts.get(key1).containsKey(key2)) {
            dotProducts.get(key1).put(key2, 
                                      dotProducts.get(key1).get(key2) + 
                                      ((documentFrequency*documentFrequency) *
                                          rowContexts.get(key1) * rowContexts.get(key2)) / (totalRowCount * totalRowCount));
          }
        }     
      }
    }
  }
  
  public void endAccumulation() {
    for (String key1 : dotProducts.keySet()) {
      String logStr = key1 + ": ";
      for (String key2 : dotProducts.get(key1).keySet()) {
        logStr += "(" + key2 + ", " + dotProducts.get(key1).get(key2) + " " + getCosineSim(key1, key2) + "), ";
      }
      log.debug(logStr);
      log.debug(key1 + totalSumSquares.get(key1));
    }
  }
  
  /**
   * Plain cosine without virtual counts, used only for debug logging; it returns 0 when the dot
   * product is zero.
   */
  private double getCosineSim(String key1, String key2) {
    double dotProduct = dotProducts.get(key1).get(key2);
    double normalizer = Math.sqrt(totalSumSquares.get(key1)) * Math.sqrt(totalSumSquares.get(key2));
    if (dotProduct != 0.0) {
      return (dotProduct / normalizer);
    } else return 0.0;
  }

  public FeatureSet generateFeatures(Pair<String, String> nps) {
    String np1 = nps.getLeft();
    String np2 = nps.getRight();
    FeatureSet features = new FeatureSet();
    // For example, two sums of 1, a dot product of 0.5 and 1 virtual count give 0.5 / (sqrt 2 *
    // sqrt 2) = 0.25, instead of a plain cosine of 0.5. Pairs that are untracked or have a zero
    // dot product get no cosine_sim feature.
    if (dotProducts.containsKey(np1) && dotProducts.get(np1).containsKey(np2)) {
      double dotProduct = dotProducts.get(np1).get(np2);
      double normalizer = Math.sqrt(totalSumSquares.get(np1)) * Math.sqrt(totalSumSquares.get(np2));
      double shrinkingNormalizer = Math.sqrt(totalSumSquares.get(np1) + cosineSimilarityVirtualCounts) 
      * Math.sqrt(totalSumSquares.get(np2) + cosineSimilarityVirtualCounts);
      if (dotProduct != 0.0)
        features.updateFeature("cosine_sim", dotProduct / shrinkingNormalizer);
    }
    log.debug(np1 + " " + np2 + " " + features.toString());
    return features;
  }
}
