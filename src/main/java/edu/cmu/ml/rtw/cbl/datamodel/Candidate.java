package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.util.StringUtility;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectLongHashMap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for named candidates of a predicate. Two candidates are equal when their names match. The
 * parent, counts, attributes and features play no part in equality.
 */
public abstract class Candidate
{
  protected String name;
  protected Predicate parent;
  protected long hitCount;
  protected Map<String,String> attributes;
  TObjectDoubleHashMap<String> features;

  protected Candidate(String name, Predicate parent)
  {
    this.name = name;
    this.parent = parent;
    attributes = new HashMap<String,String>();
    features = new TObjectDoubleHashMap<String>();
  }

  public boolean equals(Object o)
  {
    Candidate c = (Candidate)o;
    return name.equals(c.getName());
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  public String getName() {return name;}
  public void setName(String name) {this.name = name;}
  public Predicate getParent() {return parent;}

  /** Smooth parent's given hit count. Use getSmoothedHitCount() */
  protected abstract long smoothed(Long unsmoothed);
  /** Returns an Long representing this instance's smoothed hit count. */
  public Long getSmoothedHitCount() {return smoothed(hitCount);}

  /** Returns an Long representing this instance's hit count. */
  public long getHitCount() {return hitCount;}
  public void setHitCount(long hitCnt) {hitCount = hitCnt;}


  /** Associate the given pattern with the given cooccurrence count for this key instance. */
  public abstract void setCooccurrenceCount(String candPattern, long cnt);
  /** Returns a map representing the number of co-occurrences of this key instance with its references. */
  public abstract TObjectLongHashMap<String> getCooccurrenceCounts();
  /** Returns an Long representing this key instance's total cooccurrence count. */
  public abstract Long getTotalCooccurrenceCount();

  public void addAttribute(String key, String value)
  {
    attributes.put(key,value);
  }

  /**
   * @return attribute's string value, or null if it is not set.
   */
  public String getAttribute(String attName) {
    return attributes.get(attName);
  }

  public void addFeature(String key, double value) {
    features.put(key, value);
  }

  public boolean hasFeature(String attName) {
    return features.containsKey(attName);
  }

  public double getFeature(String attName) {
    // Check hasFeature first. The map's get gives the same result for an unset key as for a stored
    // zero.
    return features.get(attName);
  }

  /**
   * This is the live map, not a copy, so changes made through it change the candidate.
   */
  public Map<String, String> getAttributes()
  {
    return this.attributes;
  }

  public TObjectDoubleHashMap<String> getFeatures()
  {
    return this.features;
  }

  public abstract String toStringWithConfidence();

  /**
   * The name is padded to 72 columns and each feature to 56. A feature the candidate lacks prints
   * as "-", so a missing value can be told apart from 0.
   */
  public String toStringWithFeatures(List<String> featureNames)
  {
    StringBuilder result = new StringBuilder(72);
    result.append(StringUtility.padTabAlign(toString(), 72));
    for (String featureName : featureNames) {
      if(!features.containsKey(featureName))
        result.append(StringUtility.padTabAlign("-",56));
      else
        result.append(StringUtility.padTabAlign(String.format("%.6f", getFeature(featureName)), 56));
    }
    return result.toString();
  }

  /**
   * Used for the Candidate's XML persistence.
   * Note that the child class needs to explicitly implement this.
   */
  public abstract String toXML();

  /**
   * Sorts by the feature's value, highest first. Candidates without the feature go last, and equal
   * values are ordered by name.
   */
  public static Comparator<Candidate> comparator(String featureName)
  {
    return new CandidateComparator(featureName);
  }

  private static class CandidateComparator implements Comparator<Candidate>
  {
    private final String featureName;

    public CandidateComparator(String featureName)
    {
      this.featureName = featureName;
    }

    public int compare(Candidate o1, Candidate o2)
    {
      // A candidate that lacks the feature sorts after the other one.
      if(! o1.getFeatures().containsKey(featureName))
        return o2.getFeatures().containsKey(featureName) ? 1 : o1.getName().compareTo(o2.getName());
      if (! o2.getFeatures().containsKey(featureName))
        return -1;

      double value1 = o1.getFeatures().get(featureName);
      double value2 = o2.getFeatures().get(featureName);
      // A larger value sorts earlier, which gives descending order.
      if (value1 < value2)
        return 1;
      if (value1 > value2)
        return -1;
      // Equal values fall back to name order, so the result does not depend on input order.
      return o1.getName().compareTo(o2.getName());
    }
  }
}
