/*
 * Builds a FactGraph from tab-separated score files, with settings taken from a config table.
 * LoadData reads the date format, score threshold, field positions and date window, and optionally
 * a map from fact id to a date range. It then hands each score file through LoadFile to
 * LoadInitialScores. Each data line adds one edge whose properties hold one or two TimeSeries
 * built by ParseTimeSeries. Facts with a known range either get those dates or are marked ignored
 * when the range leaves the window.
 */
package edu.cmu.ml.rtw.time.cots.query;

import edu.cmu.ml.rtw.time.cots.data.Fact;
import edu.cmu.ml.rtw.time.cots.data.FactGraph;
import edu.cmu.ml.rtw.time.cots.data.TimeSeries;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TObjectDoubleHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class LoadQueryOutput {

	/**
	 * Each key read through GetValueOrDie must be present; fact_file is optional.
	 */
	public static FactGraph LoadData(Hashtable config){
		FactGraph g = new FactGraph();
		try{
			SimpleDateFormat dateFormatter = new SimpleDateFormat(Defaults.GetValueOrDie(config, "date_format"));
			double scoreThresh = Double.parseDouble(Defaults.GetValueOrDie(config, "score_thresh"));
			// Entries are split on ":" here and each entry again on "," in LoadInitialScores, so
			// both separators list files.
			String[] files = Defaults.GetValueOrDie(config, "initial_score_file").split(":");
			// These positions are 1-based and are converted to array indices in LoadFile.
			int dateFieldNum = Integer.parseInt(Defaults.GetValueOrDie(config, "date_field_num"));
			int scoreFieldNum = Integer.parseInt(Defaults.GetValueOrDie(config, "score_field_num"));
			Date startDate = dateFormatter.parse(Defaults.GetValueOrDie(config, "start_date"));
			Date endDate = dateFormatter.parse(Defaults.GetValueOrDie(config, "end_date"));

			HashMap<String,Pair<Date,Date>> factId2TimeScope = null;
			//If there is a fact file that is associated with the dates, parse that. 
			if(config.containsKey("fact_file")){
				factId2TimeScope = LoadScopedFacts(Defaults.GetValueOrDie(config, "fact_file"), dateFormatter);
			}

			for(String singleFile:files){
				// The same graph object is passed through, so every file adds edges to one graph.
				g = LoadFile(g, singleFile, dateFormatter, scoreThresh, dateFieldNum, scoreFieldNum, 
						startDate, endDate, factId2TimeScope);
			}
		}catch(IOException e){
			e.printStackTrace();
			// An unreadable file ends the process, while a ParseException is printed and the graph
			// built so far is returned.
			System.exit(1);
		}catch(ParseException e2){
			e2.printStackTrace();
		}
		return g;
	}
	
	
	
	/*
	 * Read in tab-separated lines whose third field is the fact id and whose
	 * last two fields are the start and end dates.
	 */
	public static HashMap<String,Pair<Date,Date>> LoadScopedFacts(String factFile, SimpleDateFormat dateFormat){
		HashMap<String,Pair<Date,Date>> factId2TimeScope = new HashMap<String,Pair<Date,Date>>();
		ArrayList<String> lines = IoUtil.LoadFile(factFile);
		for(String l:lines){
			// The -1 limit keeps trailing empty fields, so the last two fields stay the date
			// columns even when empty. An empty date fails to parse and the fact is skipped.
			String fields[] = l.split("\t",-1);
			String id = fields[2];
			String occursSince = fields[fields.length - 2];
			String occursUntil = fields[fields.length - 1];

			Date startDate = null, endDate = null ;

			try{
				// "null" in any case, or a value starting with "#", leaves the date unset and the
				// fact out of the map.
				if(!occursSince.toLowerCase().equals("null") && ! occursSince.startsWith("#")){
					startDate = dateFormat.parse(occursSince);
				}
				if(!occursUntil.toLowerCase().equals("null") && !occursUntil.startsWith("#")){
					endDate = dateFormat.parse(occursUntil);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			if(startDate != null && endDate != null){
				//only put it in if both values are real.
				factId2TimeScope.put(id, new Pair<Date,Date>(startDate,endDate));
			}
		}
		return factId2TimeScope;
	}

	private static FactGraph LoadFile(FactGraph g, String initialScoreFile, SimpleDateFormat df, double scoreThresh, 
			int dateFieldNum, int scoreFieldNum, Date startDate, Date endDate,
			HashMap<String,Pair<Date,Date>> factId2TimeScope) throws IOException,ParseException{

		// A date_field_num of 1 becomes index 0 into each colon-separated score entry.
		int dateFieldIdx = dateFieldNum - 1;
		int scoreFieldIdx = scoreFieldNum - 1;

		g = LoadInitialScores(g, initialScoreFile, df, scoreThresh, "\t", dateFieldIdx, scoreFieldIdx, startDate, endDate, factId2TimeScope);
		return g;
	}


	private static FactGraph LoadInitialScores(FactGraph g, String initialScoreFileList, SimpleDateFormat df,
			double scoreThresh, String delim, int dateFieldIdx, int scoreFieldIdx, Date startDate, Date endDate,
			HashMap<String,Pair<Date,Date>> factId2TimeScope) throws IOException, ParseException {

		TimeSeries ts = new TimeSeries();
		String line;
		// Summed over all comma-separated files of one call and printed once per call, so once for
		// each ":" entry in the config.
		int totalScopedFactsFound = 0;

		//Multiple comma-separated files are combined into one fact graph.
		String[] files = initialScoreFileList.split(","); 
		for(String initialScoreFile:files){
			BufferedReader bfr = new BufferedReader(new FileReader(initialScoreFile));
			try{
			while((line = bfr.readLine()) != null){
				// fields used: [1] fact id, [2] source, [3] relation, [4] target, [5] google scores, [6] gigaword scores (optional)
				if(line.startsWith("#")) continue;
				String[] fields = line.split(delim);

				// Lines with fewer than six fields are skipped; field 0 is never read.
				if(fields.length < 6)
					continue;
				String factId = fields[1];
				String source = fields[2];
				String relName = fields[3].toLowerCase();
				String trg = fields[4];
				String googleScores = fields[5].trim();

				TimeSeries googTimeSeries = ParseTimeSeries(googleScores, ":",
						df, dateFieldIdx, scoreFieldIdx, scoreThresh, startDate, endDate);

				TimeSeries gigawordTimeSeries = null;
				if(fields.length > 6){
					String gigawordScores = fields[6].trim();
					gigawordTimeSeries = ParseTimeSeries(gigawordScores, ":",
							df, dateFieldIdx, scoreFieldIdx, scoreThresh, startDate, endDate);
				}

				// AddEdge returns the fact, whose property map then holds the parsed series.
				Fact f = g.AddEdge(factId, source, relName, trg);
				f.properties.put("GOOG_SCORES", googTimeSeries);
				if(gigawordTimeSeries != null){
					f.properties.put("GIGA_SCORES", gigawordTimeSeries);
				}

				//populate the dates, if they exist. 
				if(factId2TimeScope != null && factId2TimeScope.containsKey(factId)){
					Pair<Date,Date> p = factId2TimeScope.get(factId);
					// Only ranges strictly before the start or strictly after the end are ignored;
					// a range that touches a window boundary is kept.
					if(p.getLeft().before(startDate) || p.getRight().after(endDate)){
						f.SetIgnoreEdge();
					}else{
						totalScopedFactsFound++;
						f.SetDates(p.getLeft(), p.getRight());
					}
				}
			}
			}finally{
				// The reader is closed even when a parse error or exit path leaves the loop early.
				bfr.close();
			}
		}

		MessagePrinter.Print("TOTAL TIME-SCOPED FACTS FOUND: " + totalScopedFactsFound);
		return g;
	}

	private static TimeSeries ParseTimeSeries(String str, String delim, SimpleDateFormat df, int dateFieldIdx, int scoreFieldIdx,
			double scoreThresh, Date startDate, Date endDate){

		TimeSeries ts = new TimeSeries();
		// The literal "null" yields an empty series, as does a null string.
		if(str != null && !str.equals("null")){
			try{
				String defaultObjectId = "def_obj";
				//entries are separated by white space.
				String[] fields = str.split("\\s+",-1);
				for(String f:fields){
					if(f.length() == 0)
						continue;
					String[] parts = f.split(delim,-1);
					// This check runs only with assertions enabled; without them a short entry
					// throws ArrayIndexOutOfBoundsException below.
					assert(dateFieldIdx < parts.length && scoreFieldIdx < parts.length);

					Date d = df.parse(parts[dateFieldIdx]);
					// Window bounds are inclusive: a date equal to startDate or endDate is kept.
					if (d.before(startDate) || d.after(endDate)){
						continue;// if outside the date range, ignore. 
					}
					double score = Double.parseDouble(parts[scoreFieldIdx]);
					if(score < scoreThresh)
						continue;

					// All scores share the single key "def_obj", so entries on the same date add
					// up: 0.3 and 0.2 give 0.5.
					TObjectDoubleHashMap m = ts.Lookup(d, true);
					if(!m.containsKey(defaultObjectId)){
						m.put(defaultObjectId, score);
					}else{
						m.adjustValue(defaultObjectId, score);
					}
				}
			}catch(ParseException pe){
				pe.printStackTrace();
				// A malformed date in any entry ends the process.
				System.exit(1);
			}
		}
		return ts; 
	}

}
