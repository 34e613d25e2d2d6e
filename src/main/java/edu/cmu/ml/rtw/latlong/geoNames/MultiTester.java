package edu.cmu.ml.rtw.latlong.geoNames;

import edu.cmu.minorthird.text.BasicTextBase;
import edu.cmu.minorthird.text.Trie;

import geoNames.GeoLoc;
import geoNames.GeoModel;
import geoNames.GeoPrediction;
import geoNames.Tester;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Subclass of the GeoModel Tester that alters the querying approach to account for Minorthird.
 */

public class MultiTester extends Tester {
	
	private static final Logger log = Logger.getLogger(MultiTester.class);

	/**
	 * Fixed 13 decimal places for all score and coordinate columns.
	 */
	private static final DecimalFormat form = new DecimalFormat("0.0000000000000");
	protected PrintStream _out; 
	
	/**
	 * @param comparisonCorpus  - filename with canonical location information 
	 * @param modelDir - directory with the model files
	 * @param out - stream the results are written to
	 */
	public MultiTester(String comparisonCorpus, String modelDir, PrintStream out)
	{
		_modelDir = modelDir;
		_model = new GeoModel();
		// testQueries casts the corpus to MultiSearchingCorpus, so it must be this type.
		_comparisonCorpus = new MultiSearchingCorpus(); 
		_out = out;
		init(comparisonCorpus);
	}
	
	/**
	 * Runs tests on all the locations matched by the given queries and
	 * prints the output to _out.
	 * 
	 * @param queries
	 * 		Minorthird trie of queries for locations, which 
	 * 		has keys corresponding to the queries.
	 * @return
	 * 		The number of lines written, i.e. predictions with no infinite scores.
	 */
	public int testQueries(Trie queries, BasicTextBase base)
	{
		int nlines = 0;
		Map<String,List<GeoLoc>> matchLocations = ((MultiSearchingCorpus)_comparisonCorpus).getMatches(queries, base);
		for (Map.Entry<String, List<GeoLoc>> entry : matchLocations.entrySet()) {
			// Example: "a:city:paris" gives type "city" and query "paris". A key without ':'
			// leaves one part and parts[length-2] throws.
			String[] parts = entry.getKey().split(":");
			String type = parts[parts.length-2];
			List<GeoPrediction> result = 
				predict(parts[parts.length-1], type, entry.getValue());

			if (log.isDebugEnabled()){
				long tot = Runtime.getRuntime().totalMemory();
				long fre = Runtime.getRuntime().freeMemory();
				log.debug((tot-fre)/1e6+"M used of "+tot/1e6+"M total memory");
			}

			// Predictions are read by index, so result must line up one-to-one with the match
			// list.
			for (int i = 0; i < entry.getValue().size(); i++)
			{
				GeoLoc loc = entry.getValue().get(i);
				GeoPrediction pred = result.get(i);

				// Only rows with all three scores non-infinite are written. NaN is not infinite,
				// so NaN rows are written too.
				if (!pred.getCombinedScore().isInfinite())
				{
					if (!pred.getDistance().isInfinite())
					{
						if (!pred.getRelativeScore().isInfinite())
						{
							// Column order is relied on by SGTAdapterLocator.runQueries (1 score,
							// 4 lat, 5 lng, 7 name).
							_out.println(String.format("%s\t%s\t%s\t%s\t%s\t%s\t%d\t%s", 
									entry.getKey(),
									form.format(pred.getCombinedScore()),
									form.format(pred.getDistance()),
									form.format(pred.getRelativeScore()),
									form.format(loc.getLat()),
									form.format(loc.getLng()),
									loc.getPageLinks(),
									loc.getCleanName()));
							nlines++;
						}
					}
				}
			} 
		}
		return nlines;
	}

}
