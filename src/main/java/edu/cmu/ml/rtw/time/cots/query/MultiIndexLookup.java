/*
 * Runs one query file against each configured index and prints, for every query, the share of its
 * hits that falls in each year. The constructor turns the "indices" setting into name and location
 * pairs. Lookup then dispatches by name to GoogleNGramLookup or GigawordLookup, L1-normalizes the
 * returned per-query year counts and prints them. Entries named other than google or gigaword are
 * skipped.
 */
package edu.cmu.ml.rtw.time.cots.query;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntDoubleIterator;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class MultiIndexLookup
{
  private static String kGoogleIndexName = "google";
	private static String kGigawordIndexName = "gigaword";
	/**
	 * Each pair holds an index name on the left and its location string on the right, in config
	 * order.
	 */
	public List<Pair> indices;
  
  private static Logger log = Logger.getLogger(MultiIndexLookup.class);

  public MultiIndexLookup(Hashtable config)
  {
    LoadIndexInformation(Defaults.GetValueOrDie(config, "indices"));
  }
  
  public void Lookup(Hashtable config)
  {
    // Whole lines are passed on; the Google path takes the query from the third tab field and
    // needs at least three.
    ArrayList<String> queries = IoUtil.LoadFile(Defaults.GetValueOrDie(config, "queries_file"));
    log.info("Total queries: " + queries.size());
    
    int startYear = Integer.parseInt(Defaults.GetValueOrDie(config, "start_year"));
    int endYear = Integer.parseInt(Defaults.GetValueOrDie(config, "end_year"));
    boolean removeStopWords = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "remove_stop_words"));
    
    for(Pair p: indices)
    {
      if (p.getLeft().equals(kGoogleIndexName))
      {
        // The location is used as a directory prefix onto which the Google lookup appends each
        // year.
        ArrayList<TIntIntHashMap> hitCounts = GoogleNGramLookup.RunQuery(queries, p.getRight().toString(), startYear, endYear, removeStopWords);
        ArrayList<TIntDoubleHashMap> gbCountsNorm = NormalizeL1(hitCounts);
        PrintLookupResults(queries, gbCountsNorm);
      }
      
      if (p.getLeft().equals(kGigawordIndexName))
      {
        ArrayList<TIntIntHashMap> hitCounts = GigawordLookup.RunQuery(queries, p.getRight().toString());
        ArrayList<TIntDoubleHashMap> gigaCountsNorm = NormalizeL1(hitCounts);
        PrintLookupResults(queries, gigaCountsNorm);
      }
    }

  }
  
  /**
   * The output list keeps the input order, so position i still belongs to query i.
   */
  private static ArrayList<TIntDoubleHashMap> NormalizeL1(ArrayList<TIntIntHashMap> list)
  {
    ArrayList<TIntDoubleHashMap> retMap = new ArrayList<TIntDoubleHashMap>();
    for (TIntIntHashMap l: list)
      retMap.add(NormalizeL1(l));
    return retMap;
  }

  private static TIntDoubleHashMap NormalizeL1(TIntIntHashMap m)
  {
    // The sum is an int over all years of one query.
    int sum = 0;
    TIntIntIterator iter = m.iterator();
    while(iter.hasNext())
    {
      iter.advance();
      sum += iter.value();
    }

    TIntDoubleHashMap retMap = new TIntDoubleHashMap();
    // A query with no hits has an empty map and sum 0, so it gets a warning and an empty result
    // and prints nothing.
    if (sum <= 0)
      log.warn("Non-positive count: " + sum);
    else
    {
      iter = m.iterator();
      while(iter.hasNext())
      {
        iter.advance();
        // Counts {2000: 3, 2001: 1} sum to 4 and become {2000: 0.75, 2001: 0.25}.
        retMap.put(iter.key(), 1.0 * iter.value() / sum);
      }
    }
    
    return retMap;
  }
  
  private static void PrintLookupResults(ArrayList<String> queries, ArrayList<TIntDoubleHashMap> cnts)
  {
    // print to stdout
    log.info("Going to printout results ... ");
    // cnts must have at least as many entries as queries, matched by position.
    for(int qi = 0; qi<queries.size(); qi+=1)
    {
      TIntDoubleIterator iter = cnts.get(qi).iterator();
      while(iter.hasNext())
      {
        iter.advance();
        // Years come out in hash-map order, not sorted. Each line is the full query line, the year
        // and its fraction.
        System.out.println(queries.get(qi) + "\t" + iter.key() + "\t" + iter.value());
      }
    }
  }

  private void LoadIndexInformation(String indicesInfo)
  {
    indices = new ArrayList<Pair>();
    // Expects entries like "google:dirA/,gigaword:dirB/". Only the text between the first and
    // second colon is kept as the location, and an entry without a colon throws.
    String[] indexInfoList = indicesInfo.split(",");
    for (String indInfo: indexInfoList)
    {
      String[] parts = indInfo.split(":");
      indices.add(new Pair(parts[0], parts[1]));
    }
    log.info("Total indices: " + indices.size());
  }
  
  public static void main(String[] args)
  {
    Hashtable<String, String> config = ConfigReader.read_config(args);
    MultiIndexLookup mil = new MultiIndexLookup(config);
    mil.Lookup(config);
  }
}
