package edu.cmu.ml.rtw.cbl.datamodel;

import gnu.trove.TObjectLongHashMap;
import gnu.trove.TObjectLongIterator;

import java.util.Arrays;

/**
 * An instance keeps one co-occurrence count for each pattern it has been seen with.
 */
public abstract class Instance extends Candidate
{
  protected TObjectLongHashMap<String> cooccurrenceCounts;
  /*
  A map from the patterns that this instance has been seen with to the number of times it
  has been seen with each of those patterns.
   */
  protected Instance(String name, Predicate parent)
  {
    super(name,parent);
    cooccurrenceCounts = new TObjectLongHashMap<String>();
  }
  /** Associate the given pattern with the given cooccurrence count for this key instance. */
  @Override
  public void setCooccurrenceCount(String candPattern, long cnt)
  {
    // put replaces any earlier count for this pattern rather than adding to it.
    cooccurrenceCounts.put(candPattern, cnt);
  }
  /** Returns a map representing the number of co-occurrences of this key instance with patterns. */
  @Override
  public TObjectLongHashMap<String> getCooccurrenceCounts()
  {
    return cooccurrenceCounts;
  }
  /** Returns an Long representing this key instance's total cooccurrence count. */
  @Override
  public Long getTotalCooccurrenceCount()
  {
    // The total is recomputed on every call by summing all pattern counts.
    long sum = 0;
    TObjectLongIterator<String> cit = cooccurrenceCounts.iterator();
    while (cit.hasNext())
    {
      cit.advance();
      sum += cit.value();
    }
    return sum;
  }
  /** Smooth parent's given hit count. Use getSmoothedHitCount() */
  @Override
  protected long smoothed(Long unsmoothed)
  {
    // Raises a hit count below the predicate's minimum up to that minimum. With a minimum of 5, a
    // count of 2 becomes 5 and 9 stays 9.
    long min  = parent.getMinInstanceHitCount();
    return Math.max(unsmoothed, min);
  }

  public abstract String buildReferenceQuery(Pattern pattern);

  @Override
  public String toStringWithConfidence()
    {
      // The single column shown is the parent's candidatePatternPromotionFeature.
      return toStringWithFeatures(Arrays.asList(parent.candidatePatternPromotionFeature));
    }
}
