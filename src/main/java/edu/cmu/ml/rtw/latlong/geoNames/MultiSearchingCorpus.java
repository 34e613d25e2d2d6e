package edu.cmu.ml.rtw.latlong.geoNames;

import edu.cmu.minorthird.text.BasicTextBase;
import edu.cmu.minorthird.text.Span;
import edu.cmu.minorthird.text.Trie;

import geoNames.Corpus;
import geoNames.GeoLoc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MultiSearchingCorpus extends Corpus {
	private static final Logger log = Logger.getLogger(MultiSearchingCorpus.class);

	/**
	 * Return a map of each of the query keys in 
	 * the queries Trie, with each entry of the 
	 * map being a list of the locations which 
	 * match the query (based on string match). 
	 * 
	 * @param queries
	 * 		a Trie corresponding to the keys of 
	 * 		the map. 
	 * @return
	 * 		the matching locations for each query key
	 */
	public Map<String,List<GeoLoc>> getMatches(Trie queries, BasicTextBase base)
	{
		// Sorted by query key, so MultiTester emits its lines in key order.
		Map<String,List<GeoLoc>> matches = new TreeMap<String,List<GeoLoc>>();

		final String THE_KEY = "*located-place*";
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(_filename));
			try {
			String line;
			while ((line = br.readLine()) != null)
			{
				GeoLoc locInfo;
				try {
					locInfo = parseLocData(line);
				} catch (RuntimeException e) {
					// An unparsable line is reported and skipped, as Locator.scanLocations skips it.
					System.err.println("Bad line: " + line);
					continue;
				}
				String place = locInfo.getCleanName();
				// Each location line reuses this one document id and is looked up before the next
				// line replaces it.
				base.loadDocument(THE_KEY, place);

				// Per-location set, so a location reached through several spans or literals is
				// added to a query's list once.
				Set<String> matchingQueries = new TreeSet<String>();
				Trie.ResultIterator i = queries.lookup(base.documentSpan(THE_KEY));
				while (i.hasNext()) 
				{
					Span span = i.next();
					List<String> ids = i.getAssociatedIds();
					// for all queries associated with the query token sequence
					for (Iterator<String> j=ids.iterator(); j.hasNext(); ) 
					{
						String query = j.next();
						if (!matchingQueries.contains(query)) 
						{
							addMatch(matches, query, locInfo);
							matchingQueries.add(query);
						}
					}
				}
			}
			} finally {
				br.close();
			}
		}
		catch (Exception e)
		{
			// A read error fails the scan rather than return the matches gathered so far.
			throw new RuntimeException("Reading " + _filename, e);
		}

		return matches;
	}

	/**
	 * Creates the list on a query's first match, then appends in file order.
	 */
	protected void addMatch(Map<String,List<GeoLoc>> matches, String query, GeoLoc geoLoc)
	{
		if (!matches.containsKey(query))
			matches.put(query, new ArrayList<GeoLoc>());
		matches.get(query).add(geoLoc);
	}
}
