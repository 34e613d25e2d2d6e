/*
 * Holds a series of dates in ascending order, each with a map from instance string to score, and
 * provides transforms over it. Lookup keeps the list ordered by inserting each new date before the
 * first later one, and the gradient methods build their result series through it. The smoothing,
 * median and max-normalizing methods read the current list while building a fresh one, then swap
 * it in; NormalizeAcrossTime and Prune edit the maps in place. CalculateInstanceVocabulary must
 * run before AddUniformPrior or the vocabulary getters, and later edits do not refresh the
 * vocabulary.
 */
package edu.cmu.ml.rtw.time.cots.data;

import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleIterator;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class TimeSeries
{
  /**
   * Added to each score before it is stored as an instance's previous value, so a previous score
   * of 0 is kept as 0.0001 and still yields a finite relative change.
   */
  private static double kEpsilon = 0.0001;
  /**
   * Scores at or below this count as negligible: gradients are computed only above it, and Prune
   * zeroes scores at or below it.
   */
  private static double scoreThresh = .01;
  /**
   * Kept in ascending date order as long as entries are added through Lookup.
   */
  private ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>> _ts;
  /**
   * Stays null until CalculateInstanceVocabulary fills it.
   */
  private HashSet<String> _instanceVocab = null;
  public static final String kDefaultObjectId = "def_obj";
  
  public TimeSeries()
  {
    _ts = new ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>>();
  }
  
  public int GetLength() { return _ts.size(); }
  
  public Date GetDateAtIndex(int idx)
  {
    assert idx >= 0 && idx < GetLength();
    return _ts.get(idx).getKey();
  }
  
  public TObjectDoubleHashMap GetMeasurementsAtIndex(int idx)
  {
    assert idx >= 0 && idx < GetLength();
    return _ts.get(idx).getValue();
  }
  
  /**
   * Returns a new series and leaves this one unchanged; each score becomes wVal * score + wGrad *
   * its relative change since the instance's previous score. Example: wVal 1, wGrad 0.5, previous
   * 0.2 stored as 0.2001, current 0.3 gives gradient (0.3001 - 0.2001) / 0.2001 ≈ 0.4998 and new
   * score ≈ 0.5499.
   */
  public TimeSeries UpdateScoresWithGradient(double wVal, double wGrad)
  {
    TObjectDoubleHashMap prevVals = new TObjectDoubleHashMap();
    TimeSeries updatedScores = new TimeSeries();
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);

      TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        String inst = (String)iter.key();
        double currScore = iter.value();
        
        double scoreSum = currScore;
        int sumCnt = 1;
        // With a count of 1 this is just currScore.
        double localAvgScore = 1.0 * scoreSum / sumCnt;
        // The previous value is the instance's last score at any earlier date, not necessarily the
        // adjacent one; a first appearance gives 0 and therefore a gradient of 0.
        double prevVal = prevVals.containsKey(inst) ? prevVals.get(inst) : 0;
        double gradientVal = 0;
        // Relative change against the previous score of this instance
        if (prevVal != 0 && localAvgScore > scoreThresh)
          gradientVal = 1.0 * (localAvgScore + kEpsilon - prevVal) / prevVal;
        // Stored even when the gradient was skipped, so a score below the threshold still becomes
        // the baseline for the next one.
        prevVals.put(inst, localAvgScore + kEpsilon);
        double newScore = wVal * currScore + wGrad * gradientVal; 

        // Create measurement
        TObjectDoubleHashMap m = updatedScores.Lookup(currDate, true);
        m.put(inst, newScore);
      }
    }
    return updatedScores;
  }
  
  /**
   * Uses the same relative-change rule as UpdateScoresWithGradient but returns only the gradients;
   * here every date gets an entry, including dates with no measurements.
   */
  public TimeSeries GetGradient()
  {
    TObjectDoubleHashMap prevVals = new TObjectDoubleHashMap();
    TimeSeries updatedScores = new TimeSeries();
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);

      // Create measurement
      TObjectDoubleHashMap m = updatedScores.Lookup(currDate, true);

      TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        String inst = (String)iter.key();
        double currScore = iter.value();
        
        double scoreSum = currScore;
        int sumCnt = 1;
        double localAvgScore = 1.0 * scoreSum / sumCnt;
        double prevVal = prevVals.containsKey(inst) ? prevVals.get(inst) : 0;
        double gradientVal = 0;
        // Relative change against the previous score of this instance
        if (prevVal != 0 && localAvgScore > scoreThresh)
          gradientVal = 1.0 * (localAvgScore + kEpsilon - prevVal) / prevVal;
        prevVals.put(inst, localAvgScore + kEpsilon);
        m.put(inst, gradientVal);
      }
    }
    return updatedScores;
  }
  
  /**
   * Replaces each score with the mean of it and the instance's scores at up to order - 1 preceding
   * entries. Example: order 3 with scores 1, 2, 4 at indices 0 to 2 gives (4 + 2 + 1) / 3 ≈ 2.33
   * at index 2. An order of 1 or less leaves scores unchanged, and dates with no measurements are
   * dropped.
   */
  public void ApplySMASmoothing(int order)
  {
    ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>> smoothTS = new ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>>();
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);

      TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        String inst = (String)iter.key();
        double currScore = iter.value();
        
        // Average over the preceding entries within the window
        double scoreSum = currScore;
        int sumCnt = 1;      
        // Entries where the instance is absent still use up a step of the window but add nothing
        // to the sum or count.
        for (int pi = di - 1; di - pi < order && pi >= 0; pi--)
          if (GetMeasurementsAtIndex(pi).containsKey(inst))
          {
            scoreSum += GetMeasurementsAtIndex(pi).get(inst);
            sumCnt++;
          }
        double smoothVal = 1.0 * scoreSum / sumCnt;
        
        // Create/update new time series entry
        TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);
        m.put(inst, smoothVal);
      }
    }
    
    // Clear out existing time series
    _ts.clear();
    // Reads come from the old list throughout, so every window averages raw scores, not already
    // smoothed ones.
    _ts = smoothTS;
  }
  
  /**
   * Divides each score by that instance's total over all dates, so its scores sum to 1; an
   * instance whose total is zero keeps its scores.
   */
  public void NormalizeAcrossTime()
  {
    TObjectDoubleHashMap totalScore = new TObjectDoubleHashMap();
    
    // Get total scores
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);
      TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        // Adds the value to an existing total, or starts a total with it for a new key.
        totalScore.adjustOrPutValue(iter.key(), iter.value(), iter.value());
      }
    }
    
    // Normalize by total score
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);
      TObjectDoubleHashMap m = GetMeasurementsAtIndex(di);
      TObjectDoubleIterator iter = m.iterator();
      while (iter.hasNext())
      {
        iter.advance();
        double currVal = iter.value();
        // Each put targets the key being iterated, which is already present, so only its value
        // changes.
        if (totalScore.get(iter.key()) != 0.0)
          m.put(iter.key(), currVal / totalScore.get(iter.key()));
      }
    }
  }

  /**
   * Entries are kept in the map with a score of 0 rather than removed.
   */
  public void Prune()
  {
    // Zero out scores at or below the threshold
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);
      TObjectDoubleHashMap m = GetMeasurementsAtIndex(di);
      TObjectDoubleIterator iter = m.iterator();
      while (iter.hasNext())
      {
        iter.advance();
        double currVal = iter.value();
        if (currVal <= scoreThresh)
          m.put(iter.key(), 0);
      }
    }
  }
  
  /**
   * Averages a three-point window of previous, current and next entry. At the first or last index
   * the current score stands in for the missing neighbor, and a neighbor lacking the instance
   * counts as 0. Example: 0.6 with both neighbors lacking it gives (0 + 0.6 + 0) / 3 = 0.2.
   * Instances seen only at neighboring dates are not added.
   */
  public void ApplyMeanSmoothing(int order)
  {
    ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>> smoothTS = new ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>>();
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);
      
      // Create/update new time series entry
      TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);

      TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        String inst = (String)iter.key();
        double currScore = iter.value();
        
        // Store all of the values within the window
        TDoubleArrayList winVals = new TDoubleArrayList();
        if (di == 0)
          winVals.add(currScore);
        else
          if (GetMeasurementsAtIndex(di - 1).containsKey(inst))
            winVals.add(GetMeasurementsAtIndex(di - 1).get(inst));
          else
            winVals.add(0);
        
        winVals.add(currScore);
        
        if (di == GetLength() - 1)
          winVals.add(currScore);
        else
          if (GetMeasurementsAtIndex(di + 1).containsKey(inst))
            winVals.add(GetMeasurementsAtIndex(di + 1).get(inst));
          else
            winVals.add(0);
        
        double sum = 0;
        for (int wvi = 0; wvi < winVals.size(); wvi++)
          sum += winVals.get(wvi);
        // A zero window sum leaves the instance out of the new map instead of storing 0.
        if (sum != 0)
          m.put(inst, 1.0 * sum / winVals.size());
      }
    }
    
    // Clear out existing time series
    _ts.clear();
    _ts = smoothTS;
  }
  
  /**
   * Takes the median of the same three-point window used by ApplyMeanSmoothing. Example: absent
   * previous (0), current 0.5, next 0.3 sorts to 0, 0.3, 0.5, giving 0.3. A median of 0 leaves the
   * instance out of the new map.
   */
  public void ApplyMedianFilter()
  {
    ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>> smoothTS = new ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>>();
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);      
      
      // Create/update new time series entry
      TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);

      TObjectDoubleIterator iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        String inst = (String)iter.key();
        double currScore = iter.value();
        
        // Store all of the values within the window
        TDoubleArrayList winVals = new TDoubleArrayList();
        if (di == 0)
          winVals.add(currScore);
        else
          if (GetMeasurementsAtIndex(di - 1).containsKey(inst))
            winVals.add(GetMeasurementsAtIndex(di - 1).get(inst));
          else
            winVals.add(0);
        
        winVals.add(currScore);
        
        if (di == GetLength() - 1)
          winVals.add(currScore);
        else
          if (GetMeasurementsAtIndex(di + 1).containsKey(inst))
            winVals.add(GetMeasurementsAtIndex(di + 1).get(inst));
          else
            winVals.add(0);
        
        winVals.sort();
        // For three values the index is ceil(2 / 2.0) = 1, the middle one.
        double medVal = winVals.get((int)Math.ceil((winVals.size() - 1)/2.0));
        if (medVal != 0)
          m.put(inst, medVal);
        MessagePrinter.Print("MEDIAN: " + m.get(inst)+ " FROM: " + winVals.toString());
      }
    }
    
    MessagePrinter.Print("APPLY_MEAN_FILTER: " + _ts.size() + " " + smoothTS.size());
    
    // Clear out existing time series
    _ts.clear();
    _ts = smoothTS;
  }

  /**
   * Divides each score by the largest score on the same date. Example: 0.2 and 0.5 become 0.4 and
   * 1.0. A date whose scores are all zero or negative keeps them unchanged; dates without
   * measurements are dropped.
   */
  public void NormByMax()
  {
    ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>> smoothTS = new ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>>();
    for (int di = 0; di < GetLength(); di++)
    {
      Date currDate = GetDateAtIndex(di);      
      
      //Get max value for this timestep
      double maxVal = 0;
      TObjectDoubleIterator iter;
      iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        maxVal = iter.value() > maxVal ? iter.value() : maxVal;
      }

      iter = GetMeasurementsAtIndex(di).iterator();
      while (iter.hasNext())
      {
        iter.advance();
        String inst = (String)iter.key();
        double currScore = iter.value();
        
        // Create/update new time series entry
        TObjectDoubleHashMap m = Lookup(smoothTS, currDate, true);

        m.put(inst, maxVal > 0.0 ? 1.0 * currScore / maxVal : currScore);
      }
    }

    // Clear out existing time series
    _ts.clear();
    _ts = smoothTS;
  }
  
  /**
   * With addIfNotPresent false, returns null when the date is not in the series.
   */
  public TObjectDoubleHashMap Lookup(Date d, boolean addIfNotPresent)
  {
    return Lookup(_ts, d, addIfNotPresent);
  }
  
  /**
   * Scans linearly for an entry whose date equals d. When adding, it stops at the first later date
   * and inserts there, otherwise appends. Example: with dates Jan and Mar, adding Feb stops at Mar
   * (index 1) and inserts at index 1. This relies on the list already being in ascending order.
   */
  private TObjectDoubleHashMap Lookup(ArrayList<AbstractMap.SimpleEntry<Date, TObjectDoubleHashMap>> localTs, Date d, boolean addIfNotPresent)
  {
    TObjectDoubleHashMap m = null;
    int addIdx = -1;
    boolean isFound = false;
    boolean foundInsertPoint = false;
    for (int i = 0; i < localTs.size(); i++)
    {
      if (localTs.get(i).getKey().compareTo(d) == 0)
      {
        m = localTs.get(i).getValue();
        isFound = true;
        break;
      }
      // Checked after equality at the same index, so an equal date is always found before an
      // insert point.
      if (addIfNotPresent && localTs.get(i).getKey().after(d))
      {
        addIdx = i;
        foundInsertPoint = true;
        break;
      }
    }
    // Insert a new entry keeping the list ordered by date
    if (addIfNotPresent && !isFound)
    {
      if (addIdx != -1)
      {
        localTs.add(addIdx, new AbstractMap.SimpleEntry(d, new TObjectDoubleHashMap()));
      }
      else
      {
        localTs.add(new AbstractMap.SimpleEntry(d, new TObjectDoubleHashMap()));
        addIdx = localTs.size() - 1;
      }
      m = localTs.get(addIdx).getValue();
    }
    return m;
  }
  
  /**
   * Requires CalculateInstanceVocabulary to have run. Each vocabulary instance missing at a date
   * gets a score of 1; existing scores are untouched.
   */
  public void AddUniformPrior()
  {
    for (int di = 0; di < GetLength(); di++)
    {
      TObjectDoubleHashMap m = GetMeasurementsAtIndex(di);
      Iterator<String> iter = _instanceVocab.iterator();
      while (iter.hasNext())
      {
        String inst = iter.next();
        if (!m.containsKey(inst))
          m.put(inst, 1);
      }
    }
  }

  public void CalculateInstanceVocabulary()
  {
    // Rebuilt from scratch, so instances removed since a previous call are dropped.
    _instanceVocab = new HashSet<String>();

    for (int ti = 0; ti < GetLength(); ti++)
    {
      Date currDate = GetDateAtIndex(ti);
      TObjectDoubleIterator iter = GetMeasurementsAtIndex(ti).iterator();
      while (iter.hasNext())
      {
        iter.advance();        
        _instanceVocab.add((String)iter.key());
      }
    }
  }
  
  public int GetInstanceVocabularySize()
  {
    assert _instanceVocab != null;
    return _instanceVocab.size();
  }
  
  public Iterator<String> GetInstanceVocabularyIterator()
  {
    assert _instanceVocab != null;
    return _instanceVocab.iterator();
  }
  
  /**
   * Date.getYear returns the year minus 1900, so a 2010 date prints as "110:0.5"; instance names
   * are not printed.
   */
  public String PrettyPrint()
  {
    StringBuffer sb = new StringBuffer();
    for (int di = 0; di < _ts.size(); di++)
    {
      int year = _ts.get(di).getKey().getYear();
      TObjectDoubleIterator iter = _ts.get(di).getValue().iterator();
      while (iter.hasNext())
      {
        iter.advance();
        sb.append(" " + year + ":" + iter.value());
      }
    }
    // Trimming removes the leading space added before the first value.
    return sb.toString().trim();
  }
}
