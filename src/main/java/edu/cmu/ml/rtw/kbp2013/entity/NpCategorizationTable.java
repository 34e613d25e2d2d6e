package edu.cmu.ml.rtw.kbp2013.entity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.util.IndexedList;
import com.jayantkrish.jklol.util.IntMultimap;

import edu.cmu.ml.rtw.util.FileLineIterable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stores noun phrase categorizations with attached confidence scores.
 */
public class NpCategorizationTable {

  private final IndexedList<String> keys;
  private final IndexedList<String> values;
  private final Multimap<Integer, Integer> map;

  private final Map<List<Integer>, Double> confidences;

  public NpCategorizationTable(IndexedList<String> keys, IndexedList<String> values,
      Multimap<Integer, Integer> map, Map<List<Integer>, Double> confidences) {
    this.keys = keys;
    this.values = values;
    this.map = map;
    this.confidences = confidences;
  }

  public List<String> getCategories(String np) {
    if (!keys.contains(np)) {
      return Collections.emptyList();
    }

    int key = keys.getIndex(np);
    List<String> categories = Lists.newArrayList();
    for (Integer valueInt : map.get(key)) {
      categories.add(values.get(valueInt));
    }
    return categories;
  }

  public double getConfidence(String np, String category) {
    if (!keys.contains(np) || !values.contains(category)) {
      return 0.0;
    }
    int key = keys.getIndex(np);
    int value = values.getIndex(category);
    List<Integer> pair = Ints.asList(key, value);
    if (!confidences.containsKey(pair)) {
      return 0.0;
    }
    return confidences.get(pair);
  }

  public static NpCategorizationTable fromFile(String filename, double minConfidence) {
    Iterable<String> lineIter = FileLineIterable.fromFilename(filename);
    IndexedList<String> keys = IndexedList.create();
    IndexedList<String> values = IndexedList.create();
    IntMultimap map = IntMultimap.create();
    Map<List<Integer>, Double> confidences = Maps.newHashMap();
    for (String line : lineIter) {
      String[] parts = line.split("\t");
      int keyInt = keys.add(parts[0]);
      for (int i = 1; i < parts.length; i++) {
        String[] catParts = parts[i].split(" ");
        int catInt = values.add(catParts[0]);
        double confidence = Double.parseDouble(catParts[1]);
        if (confidence < minConfidence) {
          continue;
        }
        map.put(keyInt, catInt);
        confidences.put(Ints.asList(keyInt, catInt), confidence);
      }
    }
    map.reindexItems();
    return new NpCategorizationTable(keys, values, map, confidences);
  }

  public static NpCategorizationTable fromFile(String filename) {
    Iterable<String> lineIter = FileLineIterable.fromFilename(filename);
    IndexedList<String> keys = IndexedList.create();
    IndexedList<String> values = IndexedList.create();
    IntMultimap map = IntMultimap.create();
    Map<List<Integer>, Double> confidences = Maps.newHashMap();
    for (String line : lineIter) {
      String[] parts = line.split("\t");
      int keyInt = keys.add(parts[0]);
      for (int i = 1; i < parts.length; i++) {
        String[] catParts = parts[i].split(" ");
        int catInt = values.add(catParts[0]);
        double confidence = Double.parseDouble(catParts[1]);
        map.put(keyInt, catInt);
        confidences.put(Ints.asList(keyInt, catInt), confidence);
      }
    }
    map.reindexItems();
    return new NpCategorizationTable(keys, values, map, confidences);
  }
}
