/*
 * Scores a run's active variables against gold time spans and prints precision, recall and F1.
 * Only variables with the MosekILPTask._kxVarPrefix prefix are scored, and only when their date
 * lies outside every seed span; each distinct date and instance pair counts once. A variable
 * counts as predicted when its date lies in any gold span, and as correct when such a span carries
 * the same instance. The recall denominator is the number of distinct years that gold spans cover
 * within the configured start and end dates, counted per file group.
 */
package edu.cmu.ml.rtw.time.cots.infer;

import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Does evaluation of active variables' predictions against gold time labels
 *
 */
public class Evaluator {
	public static void Evaluate(Hashtable config, String runId, double recallThresh, HashSet<Variable> activeVars){
		// gold spans
		Date startDate = GetDate(config,"start_date");
		Date endDate = GetDate(config,"end_date");
		// Each list entry holds the spans from one colon-separated group of files, as built by
		// LoadSpans.
		ArrayList<HashMap<TimeSpan,String>> goldSpans = LoadSpans(config,Defaults.GetValueOrDie(config,"gold_label_file"));	
		MessagePrinter.Print("Total gold spans loaded: "+ GetTotalSpanCounts(goldSpans));
		int maxGoldPredictions = GetGoldSpanYearCounts(goldSpans, startDate, endDate);
		
		// seed spans
		ArrayList<HashMap<TimeSpan,String>> seedSpans = LoadSpans(config,Defaults.GetValueOrDie(config,"seed_label_file"));
		MessagePrinter.Print("Total seed spans loaded: "+ GetTotalSpanCounts(seedSpans));
		// go through active variables
		HashSet<String> alreadyProcessed = new HashSet<String>();
		int predicted = 0,correct = 0,num = 0;
		for(Variable v:activeVars){
			num++;
			// Dates covered by any seed span are left out of scoring, and so are variables with
			// any other prefix.
			if(IsContainedInSeed(seedSpans, v.date)==false && v.prefix.equals(MosekILPTask._kxVarPrefix)){
				// The deduplication key uses only the date and instance, since the prefix is
				// already fixed by the check above.
				String var = v.date.toString()+"\t"+v.instance;
				if(alreadyProcessed.contains(var)){
					MessagePrinter.Print("SKIPPING ACTIVE VAR: "+num+" "+var);
					continue;
				}
				MessagePrinter.Print("NEW ACTIVE VAR: "+num+" "+var);
				alreadyProcessed.add(var);
				boolean isCorrect = false,isPredicted=false;
				// The search stops at the first gold span, in any group, that contains the date
				// and has the same instance. A containing span with another instance only marks
				// the variable as predicted.
				for(int gi=0;gi<goldSpans.size();gi++){
					for(TimeSpan s:goldSpans.get(gi).keySet()){
						if(s.IsWithinSpan(v.date)){
							isPredicted = true;
							if(goldSpans.get(gi).get(s).equals(v.instance)){
								isCorrect = true;
								break;
							}
						}	
					}
					if(isCorrect)
						break;
				}
				if(isPredicted)
					predicted++;
				if(isCorrect)
					correct++;
				if(isPredicted && ! isCorrect){
					MessagePrinter.Print(">>>INCORRECT:\t"+v.date.toString()+"\t"+v.instance);
				}
			}
		}
		
		// The 100.0 factor makes the division floating point. Recall is capped at 100 because
		// several correct dates in one year count separately in correct but only once in
		// maxGoldPredictions.
		double precision = 100.0 * correct/predicted;
		double recall = Math.min(100.0,100.0*correct/maxGoldPredictions);
		double f1 = 2.0*precision*recall/(precision +recall);
		MessagePrinter.Print("MAX GOLD PREDICTIONS:\t"+maxGoldPredictions);
		MessagePrinter.Print("\nEVAL (Precision Recall F1):\t"+recallThresh+"\t"+runId+"\t"+recall+"\t"+precision+"\t"+f1+"\t("+correct+"/"+predicted+")");
	}
	/**
	 * For each group, this counts the distinct years touched by any of its spans, clipped to the
	 * years of startDate and endDate. For example, a span from 2001 to 2003 with a range of 2002
	 * to 2010 adds 2.
	 */
	private static int GetGoldSpanYearCounts(ArrayList<HashMap<TimeSpan, String>> spanList, Date startDate, Date endDate) {
		int cnt = 0;
		for(int si=0;si<spanList.size();si++){
			TIntHashSet coveredYears = new TIntHashSet();
			HashSet<String> coveredPreds = new HashSet<String>();
			int startYear,endYear;
			for(TimeSpan s:spanList.get(si).keySet()){
				startYear = s.startDate.getYear();
				endYear = s.endDate.getYear();
				for (int yi=startYear; yi<=endYear; yi++) {
					if (!coveredYears.contains(yi) &&
							yi >= startDate.getYear() && yi <= endDate.getYear()) {
						String cand = yi + "\t" + spanList.get(si).get(s);
						if (!coveredPreds.contains(cand)) coveredPreds.add(cand);
			
						if (!coveredYears.contains(yi)) coveredYears.add(yi);
					} 
				}
			}
			cnt += coveredYears.size();
		}
		return cnt;
	}
	private static int GetTotalSpanCounts(ArrayList<HashMap<TimeSpan, String>> mapList) {
		int cnt = 0;
		for(int i=0;i<mapList.size();i++)
			cnt += mapList.get(i).size();

		return cnt;
	}
	/**
	 * Returns true as soon as the date lies within any seed span of any group.
	 */
	private static boolean IsContainedInSeed(ArrayList<HashMap<TimeSpan,String>> seedSpans, Date d) {
		boolean isContained = false;
		for(int si=0;si<seedSpans.size();si++){
			for(TimeSpan s:seedSpans.get(si).keySet()){
				if(s.IsWithinSpan(d)){
					isContained = true;
					break;
				}
			}
			if(isContained)
				return isContained;
		}
		return isContained;
	}
	/**
	 * Parses the config value for key with the configured date_format; a parse error ends the
	 * process.
	 */
	private static Date GetDate(Hashtable config, String key) {
		SimpleDateFormat df = new SimpleDateFormat(Defaults.GetValueOrDie(config,"date_format"));
		Date d = null;
		try {
			d = df.parse(Defaults.GetValueOrDie(config,key));
		} catch (ParseException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return d;
	}
	/**
	 * Groups are separated by ':' and files within a group by ','. Each line not starting with '#'
	 * holds the instance, start date and end date, separated by tabs. TimeSpan keeps Object
	 * equality, so two lines with the same dates are both kept. Any read or parse error ends the
	 * process.
	 */
	public static ArrayList<HashMap<TimeSpan,String>> LoadSpans(Hashtable config,String spanFilesList){
		SimpleDateFormat df = new SimpleDateFormat(Defaults.GetValueOrDie(config,"date_format"));
		ArrayList<HashMap<TimeSpan,String>> retMapList = new ArrayList<HashMap<TimeSpan,String>>();
		try {
			String[] files = spanFilesList.split(":");
			for(String gfList:files){
				HashMap<TimeSpan,String> retMap = new HashMap<TimeSpan,String>();
				String[] singleRelFiles = gfList.split(",");
				for(String gf:singleRelFiles){
					BufferedReader bfr = new BufferedReader(new FileReader(gf));
					String line;
					while((line=bfr.readLine())!=null){
						if(line.startsWith("#"))
							continue;
						String[] fields = line.split("\t");
						TimeSpan s = new TimeSpan(df.parse(fields[1]),df.parse(fields[2]));
						retMap.put(s,fields[0]);	
						MessagePrinter.Print("ADDING_NEW_SPAN: "+line+" LOADED_SO_FAR: "+retMap.size());
					}
					bfr.close();
				}
				retMapList.add(retMap);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (ParseException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return retMapList;
	}
	/**
	 * Reads the same format but puts every group into one map keyed by instance, so a later line
	 * for the same instance replaces an earlier one.
	 */
	public static HashMap<String,TimeSpan> LoadSpans2(Hashtable config,String spanFilesList){
		SimpleDateFormat df = new SimpleDateFormat(Defaults.GetValueOrDie(config,"date_format"));
		HashMap<String,TimeSpan> retMap = new HashMap<String,TimeSpan>();
		try {
			String[] files = spanFilesList.split(":");
			for(String gfList:files){
				String[] singleRelFiles = gfList.split(",");
				for(String gf:singleRelFiles){
					BufferedReader bfr = new BufferedReader(new FileReader(gf));
					String line;
					while((line=bfr.readLine())!=null){
						if(line.startsWith("#"))
							continue;
						String[] fields = line.split("\t");
						TimeSpan s = new TimeSpan(df.parse(fields[1]),df.parse(fields[2]));
						retMap.put(fields[0],s);	
					}
					bfr.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (ParseException e) {
			e.printStackTrace();
			System.exit(1);
		}
		MessagePrinter.Print("Total spans loaded: "+retMap.size());
		return retMap;
	}
}
