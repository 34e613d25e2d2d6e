package edu.cmu.ml.rtw.latlong;

import edu.cmu.minorthird.text.BasicTextBase;
import edu.cmu.minorthird.text.RegexTokenizer;
import edu.cmu.minorthird.text.Span;
import edu.cmu.minorthird.text.Trie;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * For use with NELL: code for geolocating queries based on a set 
 * of nouns associated with each query.  Each query 'key' corresponds
 * to a term or phrase in the query file, which is of the form
 *
 key <tab> nounPhrase
 *
 * The nounPhrases associated with a key are assumed to be (possibly
 * ambiguous) locations.  They are matched against a <b>locations
 * database</b> file, which is of the format
 * 
 countryCode	postalCode	placename	altPlacenames	lat	lng
 */

public class Locator 
{
	private static final Logger log = Logger.getLogger(Locator.class);
	
	/**
	 * Running weighted sums (value, value squared, total weight and sum of squared weights), from
	 * which the mean and both variances are derived.
	 */
	static class WeightedAccumulator {
		/**
		 * Negative variances between this bound and 0 are taken as rounding error and reported as
		 * 0. More negative values are returned unchanged.
		 */
		private static final double MIN_VAR = -6e-7; 
		protected double sum=0,cov=0,min=Integer.MAX_VALUE,max=Integer.MIN_VALUE;
		protected double count=0,count2=0;
		public WeightedAccumulator() {	}
		public void add(double d) { add(d,1); }
		public void add(double d,double wt) {
			// Example: add(2) then add(4) gives sum=6, cov=20, count=2, count2=2, so mean 3,
			// variance 20/2-9=1 and samplevar (40-36)/(4-2)=2.
			sum+=d*wt; cov+= d*d*wt; count+=wt; count2+= wt*wt;
			min = Math.min(min, d); max = Math.max(max, d);
		}
		public void clear() {
			count2=0; count=0; cov=0; sum=0;
		}
		/**
		 * With nothing added, count is 0 and this is 0/0, i.e. NaN.
		 */
		public double mean() { return sum/count; }
		public void addAll(WeightedAccumulator w) { sum+=w.sum; cov+=w.cov; count+=w.count; count2+=w.count2; }
		/** Return the variance, with small negative rounding errors turned into 0. */
		public double variance() { 
			double avg = mean();
			double var = cov/count-avg*avg;
			if (var<0 && var>MIN_VAR) return 0; 
			else return var;	
		}
		public double samplevar() { 
			// The denominator is 0 when count*count equals count2, e.g. a single value of weight
			// 1, giving NaN or infinity.
			double var = (cov*count-sum*sum)/(count*count-count2);
			if (var<0 && var>MIN_VAR) return 0; 
			else return var;	
		}
	}

	int verbosity = 0;
	/** Use these optimizations for string matching */
	BasicTextBase base = new BasicTextBase();
	/** For each query, its associated geolocation */
	Map<String,GeoLoc> geoMap = new HashMap<String,GeoLoc>();
	/** Trie encoding the queries tokens and query places */
	Trie queryPlaceTrie = new Trie();

	public Locator() {
		// A non-numeric -Dverbose value throws NumberFormatException here. Values above 1 print
		// every match in addPlace.
		verbosity = Integer.parseInt( System.getProperty("verbose","1"));
		
		// Any non-empty -Dsubstring value makes each letter a token, so queries match letter
		// subsequences of place names instead of word sequences.
		if (System.getProperty("substring","").length()>0) {		
			System.err.println("% using substring match, not sub-tokensequence match");
			String eachCharIsAToken = "\\s*([a-zA-Z])\\s*";
			base = new BasicTextBase(new RegexTokenizer(eachCharIsAToken));
		}
	}
	/**
	 * Load queries from a file.  Each line of this file must consist of a 
	 * string key followed by a tab and a place literal.
	 * 
	 * @throws NumberFormatException 
	 * @throws IOException */
	public void loadExtractions(String filename) throws IOException, NumberFormatException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String line;
		int lineNum = 0;
		try {
		while ((line = in.readLine())!=null) {
			lineNum++;
			try {
				// A line without a tab, or with an empty literal, leaves parts with one element,
				// so parts[1] throws. That aborts the whole load with the line number attached,
				// unlike scanLocations, which skips bad lines.
				String[] parts = line.split("\t");
				String key = parts[0];
				String literal = parts[1].toLowerCase();
				if (lineNum % 5000 == 0) System.err.println("% read "+lineNum+" places from "+filename);
				
				loadExtraction(key,literal);
			} catch (Exception e) {
				throw new RuntimeException( "On line "+lineNum+" of "+filename, e);
			}
		}
		} finally {
			in.close();
		}
		System.err.println( "% read "+lineNum+"  places");
	}
	
	
	/**
	 * Registers a query s/t string to place mapping.
	 */
	public void loadExtraction(String key,String literal) {
		// Several literals may share one key. Each call also replaces the key's GeoLoc with a new
		// empty one.
		queryPlaceTrie.addWords(key, base.getTokenizer().splitIntoTokens(literal));
		createQueryGeolocation(key);
	}
	
	
	
	/**
	 * Default: just registers a new empty way to geolocate a query
	 * (e.g., stores it in a map).
	 * 
	 * @param key
	 */
	protected void createQueryGeolocation(String key) {
		log.debug("Using Locator createQueryLocation");
		geoMap.put( key, new BasicGeoLoc(EXPLANATION_SIZE));
	}

	/** Read locations */
	public void scanLocations(String filename) throws IOException, NumberFormatException {
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String line;
		int lineNum=0;
		try {
		while ((line = in.readLine())!=null) {
			lineNum++;
			
			if (lineNum % 50000 == 0) { 
				System.err.println("% processed "+lineNum+" locations from "+filename);
			} 
			try {				
				// The -1 limit keeps trailing empty columns so an empty longitude is still
				// present. If both coordinates are empty, parseDouble throws and the line is
				// reported and skipped.
				String[] parts = line.split("\t",-1);
				// patches allows for missing lat + long
				if (parts[5].length()==0 && parts[4].length()>0) parts[5] = "0.0";
				if (parts[4].length()==0 && parts[5].length()>0) parts[4] = "0.0";
				double thisLat = Double.parseDouble(parts[4]);
				double thisLon = Double.parseDouble(parts[5]);

				String thisPlace = parts[2].toLowerCase();
				addPlace( thisPlace, thisLat, thisLon);
				if (parts[3].length()>0) {
					// The -1 limit keeps empty names, so "a,,b" also passes an empty string to
					// addPlace.
					String[] altPlaces = parts[3].toLowerCase().split(",",-1);
					for (int i=0; i<altPlaces.length; i++) {
						addPlace(altPlaces[i], thisLat, thisLon);
					}
				}
			} catch (Exception ex) {
				System.err.println("Error: "+ex);
				System.err.println("Bad line #"+lineNum+": "+line);
			}
		}
		} finally {
			in.close();
		}
		System.err.println("% "+lineNum+" locations processed");
	}

	/** Add the designated place to all geoMap entries whose key matches this place. */
	void addPlace(String place,double aLat,double aLon) {
		addPlace( place, aLat, aLon, 1.0);
	}

	/** Add the designated place to all geoMap entries whose key matches this place. 
	 * @param wt*/
	void addPlace(String place,double aLat,double aLon,double wt) {
		// Every place is loaded under this one fixed id and looked up at once, before the next
		// place is loaded.
		final String THE_KEY = "*located-place*";
		base.loadDocument(THE_KEY,place);
		Trie.ResultIterator i = queryPlaceTrie.lookup(base.documentSpan(THE_KEY));
		// for all places with a sub-token sequence matching query place
		while (i.hasNext()) {
			Span span = i.next();
			List<String> ids = i.getAssociatedIds();
			// for all queries associated with the query token sequence
			for (Iterator<String> j=ids.iterator(); j.hasNext(); ) {
				String key = j.next();
				// add the location to the geolocation for the query
				GeoLoc locOfKey = geoMap.get(key);
				if (verbosity>1) System.out.println("match> " + place + " >> " + span.asString());
				locOfKey.add( place,aLat,aLon,wt);
			}
		}
	}

	/** For all keys, output geo coordinates */
	public void output() {
		int numOutputs=0;
		for (Iterator<String> i=geoMap.keySet().iterator(); i.hasNext(); ) {
			String place = i.next();
			GeoLoc loc = geoMap.get(place);
			// Keys that matched no location produce no output, and empty columns are skipped.
			if (loc.getCount()>0) {
				String[] allLocCols = loc.asCols(); 
				for (String locCol : allLocCols) {
					if (locCol.length()==0) continue;
					System.out.println(place+"\t"+locCol); 
					numOutputs++;
				}
				// Checked once per key, so the count can step past a value of the form 5000k+1000
				// without printing.
				if (numOutputs % 5000 == 1000) System.err.println("% produced "+numOutputs+" lines of output");
			}
		}
		System.err.println("% in total, produced "+numOutputs+" lines of output");
	}

	static final int EXPLANATION_SIZE = 100;
	
	public static void main(String[] argv) throws IOException {
		Locator loctor = new Locator();
		if (argv.length!=2) {
			System.err.println("usage: java [-Dsubstring=true] [-Dverbose=N] Locator <queryFile> <locationFile>");
			System.exit(1);
		}
		// Queries must be loaded first, because scanLocations matches each location against the
		// trie they build.
		loctor.loadExtractions(argv[0]);
		loctor.scanLocations(argv[1]);
		loctor.output();
	}
}
