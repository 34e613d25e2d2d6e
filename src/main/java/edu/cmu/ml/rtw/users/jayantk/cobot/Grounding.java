package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A named grounding (e.g. a location) with the feature values that describe it. Groundings are
 * equal when their names and features are.
 */
public class Grounding {
  private final String name;
  public final List<Feature> features;

  public Grounding(String name, List<Feature> features) {
    this.name = name;
    this.features = ImmutableList.copyOf(features);
  }

  public Grounding(String name) {
    this(name, ImmutableList.<Feature>of());
  }

  public String name() {
    return name;
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + features.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Grounding && ((Grounding) other).name.equals(name)
        && ((Grounding) other).features.equals(features);
  }

  @Override
  public String toString() {
    return name + features;
  }
}
