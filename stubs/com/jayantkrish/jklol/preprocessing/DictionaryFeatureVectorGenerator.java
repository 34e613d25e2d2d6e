// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.preprocessing;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.IndexedList;

/** Numbers the features seen in a data set; feature vectors are tensors over dimension 0. */
public class DictionaryFeatureVectorGenerator<T, U> implements FeatureVectorGenerator<T> {
  private static final long serialVersionUID = 1L;
  private final IndexedList<U> featureDictionary;
  private final FeatureGenerator<T, U> generator;
  private final boolean ignoreOovFeatures;

  public DictionaryFeatureVectorGenerator(IndexedList<U> featureDictionary, FeatureGenerator<T, U> generator,
      boolean ignoreOovFeatures) {
    this.featureDictionary = featureDictionary;
    this.generator = generator;
    this.ignoreOovFeatures = ignoreOovFeatures;
  }

  public static <T, U> DictionaryFeatureVectorGenerator<T, U> createFromData(Collection<T> data,
      FeatureGenerator<T, U> generator, boolean ignoreOovFeatures) {
    IndexedList<U> dictionary = IndexedList.create();
    for (T item : data) { dictionary.addAll(generator.generateFeatures(item).keySet()); }
    return new DictionaryFeatureVectorGenerator<T, U>(dictionary, generator, ignoreOovFeatures);
  }

  public List<U> getFeatures() { return featureDictionary.items(); }

  public U getFeatureName(int index) { return featureDictionary.get(index); }

  public int getNumberOfFeatures() { return featureDictionary.size(); }

  public Tensor apply(T item) {
    SparseTensorBuilder builder = new SparseTensorBuilder(new int[] {0}, new int[] {featureDictionary.size()});
    for (Map.Entry<U, Double> e : generator.generateFeatures(item).entrySet()) {
      int index = featureDictionary.getIndex(e.getKey());
      if (index < 0) {
        if (ignoreOovFeatures) { continue; }
        throw new IllegalArgumentException("Unknown feature: " + e.getKey());
      }
      builder.incrementEntry(e.getValue(), index);
    }
    return builder.build();
  }
}
