package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Note that discourse features are linked to a mention index, not a specific
 * mention.
 * Known referent may be null.
 */
public class Mention {
  private final Collection<MultinomialFeature> sem_features;
  /**
   * Keyed by the index of the candidate antecedent mention, not by Mention objects.
   */
  private final Map<Integer, Collection<BinaryFeature>> discourse_features;
  private final Map<String, Integer> lookup_strings;
  /**
   * -1 means there is none. MentionSet.printToString omits the field in that case.
   */
  private final int deterministic_antecedent;
  private final boolean is_pronoun;
  private final boolean is_proper;
  /**
   * Dictionary index of the head word. It is -1 when read from a file with no Head word line.
   */
  private final int head_word;
  /**
   * Position of this mention in its MentionSet's list.
   */
  private final int index;
  /**
   * The only mutable field. It may be null.
   */
  private Entity known_referent;

  public Mention(Collection<MultinomialFeature> sf, Map<Integer, Collection<BinaryFeature>> df,
      Map<String, Integer> lookup, int da, boolean is_p, boolean is_pr, int hw, int i, Entity k) {
    sem_features = sf;
    discourse_features = df;
    lookup_strings = lookup;
    deterministic_antecedent = da;
    is_pronoun = is_p;
    is_proper = is_pr;
    head_word = hw;
    index = i;
    known_referent = k;
  }

  public Collection<MultinomialFeature> getSemFeatures() {
    return sem_features;
  }

  public Map<Integer, Collection<BinaryFeature>> getDiscourseFeatures() {
    return discourse_features;
  }

  /**
   * Get a list of ints representing indices of mentions that this mention
   * thinks might be its antecedent.
   */
  public Set<Integer> getPossibleAntecedents() {
    // A live view of the map's keys, so later changes to the map show through.
    return discourse_features.keySet();
  }

  /**
   * Get the discourse features for a particular antecedent, or null if there
   * aren't any.
   */
  public Collection<BinaryFeature> getDiscourseFeatures(int i) {
    return discourse_features.get(i);
  }

  /**
   * Get the dict index of the lookup string stored under that key, or -1 if
   * there is none.
   */
  public int getLookupString(String key) {
    Integer lookup = lookup_strings.get(key);
    // -1 stands for a missing key, so stored indices must be non-negative to be told apart from
    // it.
    if (lookup == null) return -1;
    else return lookup;
  }

  public Map<String, Integer> getLookupStrings() {
    return lookup_strings;
  }

  public int getDeterministicAntecedent() {
    return deterministic_antecedent;
  }
  
  public boolean isPronoun() {
    return is_pronoun;
  }
  
  public boolean isProper() {
    return is_proper;
  }

  /**
   * Get the index of the string for the head word.
   */
  public int getHeadWord() {
    return head_word;
  }

  public int getIndex() {
    return index;
  }

  public Entity getKnownReferent() {
    return known_referent;
  }

  public void setKnownReferent(Entity e) {
    known_referent = e;
  }
}
