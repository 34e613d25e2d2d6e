// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.preprocessing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureGenerators {
  /** Sums the feature maps of several generators. */
  @SafeVarargs
  public static <A, B> FeatureGenerator<A, B> combinedFeatureGenerator(FeatureGenerator<A, ? extends B>... generators) {
    return combinedFeatureGenerator(Arrays.asList(generators));
  }

  public static <A, B> FeatureGenerator<A, B> combinedFeatureGenerator(
      final Collection<? extends FeatureGenerator<A, ? extends B>> generators) {
    return new FeatureGenerator<A, B>() {
      private static final long serialVersionUID = 1L;

      public Map<B, Double> generateFeatures(A item) {
        Map<B, Double> features = new HashMap<B, Double>();
        for (FeatureGenerator<A, ? extends B> generator : generators) {
          for (Map.Entry<? extends B, Double> e : generator.generateFeatures(item).entrySet()) {
            Double old = features.get(e.getKey());
            features.put(e.getKey(), (old == null ? 0.0 : old) + e.getValue());
          }
        }
        return features;
      }
    };
  }

  /** Conjunctions: one feature per tuple of features (one from each generator), valued by their product. */
  @SafeVarargs
  public static <A, B> FeatureGenerator<A, List<B>> productFeatureGenerator(final FeatureGenerator<A, ? extends B>... generators) {
    return new FeatureGenerator<A, List<B>>() {
      private static final long serialVersionUID = 1L;

      public Map<List<B>, Double> generateFeatures(A item) {
        Map<List<B>, Double> product = new HashMap<List<B>, Double>();
        product.put(new ArrayList<B>(), 1.0);
        for (FeatureGenerator<A, ? extends B> generator : generators) {
          Map<List<B>, Double> next = new HashMap<List<B>, Double>();
          for (Map.Entry<List<B>, Double> prefix : product.entrySet()) {
            for (Map.Entry<? extends B, Double> e : generator.generateFeatures(item).entrySet()) {
              List<B> key = new ArrayList<B>(prefix.getKey());
              key.add(e.getKey());
              next.put(key, prefix.getValue() * e.getValue());
            }
          }
          product = next;
        }
        return product;
      }
    };
  }
}
