/*
 * Finds candidate relations between pairs of knowledge-base categories by counting how often
 * noun-phrase pairs fall under each category pair, then collects the text patterns that link those
 * pairs and passes well-supported relations to UnsupervisedClustering. findNewRelations reads the
 * gzipped pair-count file once to build per-relation totals and per-NP counts. It then walks the
 * stored pairs again and keeps those whose NPs each hold at most a fifth of their relation's
 * count, filling mappingCount and rel_nps_pruned. getContexts reads the gzipped pattern file line
 * by line against those maps, pruneContextData drops narrow patterns, and a final loop writes
 * relations.txt and starts clustering. The static setup in Utilities, UnsupervisedClustering and
 * ExtractRelationCategoryInstances happens at the start of findNewRelations, before any lookup,
 * and main sets the KB path first.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import com.google.common.base.Preconditions;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.LogAndAbortOnUncaughtException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public class FindNewRelations {

    private static Logger log = Logger.getLogger(FindNewRelations.class);

    private static final int MIN_PATTS_REL = 3; //number of high frequency patterns a relation should have to create a cluster
	/**
	 * Used with >= in the final loop of findNewRelations but with > in getContexts.
	 */
	private static final int MIN_CLUS_INS = 25; //number of instances a relation should have to create a construction area
	
	/**
	 * Runs the whole pipeline from file paths. Its outputs are the seed and feature writers plus
	 * relations.txt and relationsDet.txt, which are created in the working directory. Any failure
	 * is rethrown as a RuntimeException once the finally block has closed the writers and the pair
	 * reader.
	 */
	public static void findNewRelations(String relationFile, String relPatternsFile, String outputdir, 
			String tagDic, String tagFile, String catfile, String seedInstancesFile, String featureFile)
	{
		// Example: a relation counted 100 times keeps a pair only if each NP was counted at most
		// 20 times for it; an NP counted 30 times gives 0.3 and the pair is dropped.
		double THRESHOLD = 0.2; //to remove instances with most frequency and least instances	
		//initialize the patterns
		UnsupervisedClustering.outputdir = outputdir;
		Utilities.tagDic = tagDic;
		Utilities.tagFile = tagFile;
		Utilities.initPOS();
		// Invoked with a one-element array whose only entry is null.
		ExtractRelationCategoryInstances.main(new String[1]);
		ExtractCategoryData.extractCategoryData(catfile);
		//method that finds new relations from existing data
		HashMap<String, Integer> newRelations = new HashMap<String, Integer>();
		// For each relation key, how many times each single NP took part in it. It shares its keys
		// with newRelations and supplies the numerator of the THRESHOLD test.
		HashMap<String, HashMap<String,Integer>> relationCatInstances = new HashMap<String, HashMap<String,Integer>>();
		// Relation key to the NP pairs that passed THRESHOLD. A pair matched through the reversed
		// key is stored reversed, so it reads in the key's order.
		HashMap<String, ArrayList<String>> mappingCount = new HashMap<String,ArrayList<String>>();
		// Relation, then pattern text, then instance "np/np", mapped to the pattern count;
		// getContexts fills it and pruneContextData trims it.
		HashMap<String, HashMap<String, HashMap<String,Integer>>> relPatternMap = new HashMap<String, HashMap<String, HashMap<String,Integer>>>();
		// Holds an empty map per relation and serves only as the marker getContexts checks to
		// learn whether relPatternMap already has that relation.
		HashMap<String, HashMap<String,Integer>> relPatterns = new HashMap<String, HashMap<String,Integer>>();
		// Every valid pair "np1/np2" with its count from the file; a repeated pair keeps the last
		// count read.
		HashMap<String,Integer> rel_nps = new HashMap<String, Integer>();
		HashMap<String,Integer> rel_nps_pruned = new HashMap<String, Integer>();
		System.out.println("END OF LOADING RELATION CATEGORY INSTANCES");
		PrintWriter pw_seeds = null, pw_features = null, pw = null, pw_rel = null;
		BufferedReader br = null;
		try 
		{
			pw_seeds = new PrintWriter(new FileWriter(seedInstancesFile));
			pw_features = new PrintWriter(new FileWriter(featureFile));  
			try{
				// AsyncInputStream wraps the gzip stream, and a failure opening it is reported
				// with the file name.
				InputStream is = new AsyncInputStream(new GZIPInputStream(new FileInputStream(relationFile)));
				br = new BufferedReader(new InputStreamReader(is));
			}
			catch(Exception ex)
			{
				throw new RuntimeException("REL FILE = "+relationFile, ex);
			}
			pw = new PrintWriter(new FileWriter("relations.txt"));
			pw_rel = new PrintWriter(new FileWriter("relationsDet.txt"));
			String line = br.readLine();
			int lcnt = 0;
			while(line != null)
			{
				// Every millionth line forces a garbage collection and logs heap use in MB.
				if(lcnt%1000000 == 0){
					System.out.println((lcnt/100000));
	                System.gc();
	                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
	                long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
	                log.info("(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
				}
				lcnt++;
				line = line.trim();
				// Expected layout, split on '|' and tab characters: first NP, second NP, integer
				// count; any further tokens are ignored.
				StringTokenizer st = new StringTokenizer(line, "|\t");
				// Blank or short lines are printed and skipped. Replacement lines read here are
				// not trimmed and do not advance lcnt.
				while(line.equalsIgnoreCase("") || st.countTokens() < 3)
				{
					System.out.println("wrong: "+line);
					line = br.readLine();
					if(line == null)
						break;
					st = new StringTokenizer(line, "|\t");
				}
				// End of file was reached while skipping bad lines.
				if(line == null)
					break;
				String cat1 = st.nextToken().toLowerCase().trim();
				String cat2 = st.nextToken().toLowerCase().trim();
				int count=0;
				try
				{
					// A non-numeric count aborts the whole run.
					count = Integer.parseInt(st.nextToken());
				}
				catch(Exception ex)
				{
					throw new RuntimeException("error in integer parsing = "+line, ex);
				}
				if(ExtractRelationCategoryInstances.isValidInstance(cat2) && ExtractRelationCategoryInstances.isValidInstance(cat1)){
					// A pair of an NP with itself is skipped.
					if(cat1.equalsIgnoreCase(cat2))
					{
						line = br.readLine();
						continue;
					}
					rel_nps.put(cat1+"/"+cat2, count);
					// determine for each instance. the set of possible relations they have
					ArrayList<String> headers1 = ExtractRelationCategoryInstances.getCategories(cat1);
					ArrayList<String> headers2 = ExtractRelationCategoryInstances.getCategories(cat2);

					if(headers1 == null || headers2 == null)
					{
						// ok this cannot happen...
						System.out.println("HOW COME HEADERS ARE NULL");
						line = br.readLine();
						continue;
					}
					// Example: headers [city] and [country] give rel1 city/country. If
					// country/city already exists, that entry is incremented instead; otherwise
					// city/country is created with both NPs at 1. So a key is only ever created
					// while its reverse is absent.
					for(int i=0;i<headers1.size(); i++)
					{
						for(int j=0;j<headers2.size();j++){
							String head1 = headers1.get(i).toLowerCase();
							String head2 = headers2.get(j).toLowerCase();
							String rel1 = head1 + "/" + head2;
							String rel2 = head2 + "/" + head1;
							if(newRelations.containsKey(rel1))
							{
								int cnt = newRelations.get(rel1);
								newRelations.put(rel1,cnt+1);
								//composing counts for each category doing the relation
								if(relationCatInstances.get(rel1).containsKey(cat1)){
									int cnt1 = relationCatInstances.get(rel1).get(cat1);
									relationCatInstances.get(rel1).put(cat1, cnt1+1);
								}
								else{
									relationCatInstances.get(rel1).put(cat1, 1);
								}
								if(relationCatInstances.get(rel1).containsKey(cat2)){
									int cnt2 = relationCatInstances.get(rel1).get(cat2);
									relationCatInstances.get(rel1).put(cat2, cnt2+1);
								}
								else{
									relationCatInstances.get(rel1).put(cat2, 1);
								}
							}
							else if(newRelations.containsKey(rel2))
							{
								int cnt = newRelations.get(rel2);
								newRelations.put(rel2,cnt+1);
								//composing counts for each category doing the relation
								if(relationCatInstances.get(rel2).containsKey(cat1)){
									int cnt1 = relationCatInstances.get(rel2).get(cat1);
									relationCatInstances.get(rel2).put(cat1, cnt1+1);
								}
								else{
									relationCatInstances.get(rel2).put(cat1, 1);
								}	
								if(relationCatInstances.get(rel2).containsKey(cat2)){
									int cnt2 = relationCatInstances.get(rel2).get(cat2);
									relationCatInstances.get(rel2).put(cat2, cnt2+1);
								}
								else{
									relationCatInstances.get(rel2).put(cat2, 1);
								}
							}
							else
							{
								newRelations.put(rel1,1);
								HashMap<String,Integer> hm = new HashMap<String,Integer>();
								relationCatInstances.put(rel1, hm);
								hm.put(cat1, 1);
								hm.put(cat2, 1);
							}
						}
					}
				}
				line = br.readLine();
			}
			System.out.println("DONE PARSING REL NPS FILE");
			// Walks every stored pair again, so each THRESHOLD ratio uses the final totals rather
			// than the totals at the time the line was read.
			Iterator<String> it = rel_nps.keySet().iterator();
			lcnt = 0;
			while(it.hasNext()){
				if(lcnt%10000==0){
					System.gc();
	                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
	                long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
	                log.info("Processed "+(lcnt/1000)+"k rel NPs out of "+(rel_nps.size()/1000000)+"M (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
				}
				lcnt++;
				String np = it.next();
				int count = rel_nps.get(np);
				System.out.println(np);
				StringTokenizer st = new StringTokenizer(np, "/");
				String cat1 = st.nextToken();
				String cat2 = st.nextToken();
				ArrayList<String> headers1 = ExtractRelationCategoryInstances.getCategories(cat1);
				ArrayList<String> headers2 = ExtractRelationCategoryInstances.getCategories(cat2);
				if(headers1 == null || headers2==null)
					continue;
				for(int i=0;i<headers1.size(); i++)
				{
					for(int j=0;j<headers2.size();j++){
						int cnt1=2, cnt2=2;
						String head1 = headers1.get(i).toLowerCase();
						String head2 = headers2.get(j).toLowerCase();
						String rel1 = head1 + "/" + head2;
						String rel2 = head2 + "/" + head1;
						// The lookup order matches the pass above, and a key is never created
						// while its reverse exists. So the key found here is the one that pass
						// incremented for this pair, and it holds counts for both NPs.
						if(newRelations.containsKey(rel1))
						{
							int cnt_rel = newRelations.get(rel1);
							try{
								cnt1 = relationCatInstances.get(rel1).get(cat1);
								cnt2 = relationCatInstances.get(rel1).get(cat2);
							}
							catch(Exception ex){
								throw new RuntimeException("CHECK 1", ex);
							}
							double thresh1, thresh2;
							thresh1 = (double)cnt1/cnt_rel;
							thresh2 = (double)cnt2/cnt_rel;
							// Both NPs must be minor contributors. With cnt_rel 40, counts 8 and 5
							// give 0.2 and 0.125 and the pair is kept, while a count of 9 gives
							// 0.225 and rejects it.
							if(thresh1 <= THRESHOLD && thresh2 <= THRESHOLD)
							{
								rel_nps_pruned.put(cat1+"/"+cat2, count);
								if(mappingCount.containsKey(rel1)){
									ArrayList<String> list = mappingCount.get(rel1);
									list.add(cat1+"/"+cat2);
								}
								else{
									ArrayList<String> list = new ArrayList<String>();
									mappingCount.put(rel1, list);
									list.add(cat1+"/"+cat2);
								}								
							}
						}
						else if(newRelations.containsKey(rel2))
						{
							int cnt_rel = newRelations.get(rel2);
							try{
								cnt1 = relationCatInstances.get(rel2).get(cat1);
								cnt2 = relationCatInstances.get(rel2).get(cat2);
							}
							catch(Exception ex){
								throw new RuntimeException("CHECK 2", ex);
							}
							double thresh1, thresh2;
							thresh1 = (double)cnt1/cnt_rel;
							thresh2 = (double)cnt2/cnt_rel;
							if(thresh1 <= THRESHOLD && thresh2 <= THRESHOLD)
							{
								rel_nps_pruned.put(cat1+"/"+cat2, count);
								if(mappingCount.containsKey(rel2)){
									ArrayList<String> list = mappingCount.get(rel2);
									// Stored reversed so that the pair follows the order of the
									// rel2 key.
									list.add(cat2+"/"+cat1);
								}
								else{
									ArrayList<String> list = new ArrayList<String>();
									mappingCount.put(rel2, list);
									list.add(cat2+"/"+cat1);
								}								
							}
						}
					}
				}
			}
			System.out.println("DONE GETTING MAPPING COUNTS");
			System.out.println("GETTING CONTEXTS");
			//reading counts of the patterns too
			BufferedReader br1 = null;
			try
			{				
				// Each pattern line is passed whole to getContexts, which only records entries for
				// relations already in mappingCount. A failure anywhere stops the run after this
				// reader is closed.
				InputStream is1 = new AsyncInputStream(new GZIPInputStream(new FileInputStream(relPatternsFile))); 
				br1 = new BufferedReader(new InputStreamReader(is1));
				String line1=br1.readLine();
				int cnt=0;
				while(line1 != null)
				{
					if(cnt%10000000==0)
					{
						System.out.println((cnt/1000000)+"M lines read from "+relPatternsFile);
		                System.gc();
		                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
		                long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
		                log.info("(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
					}
					cnt++;
					getContexts(mappingCount, line1, relPatternMap, relPatterns, rel_nps_pruned);
					line1 = br1.readLine();
				}
			}
			catch(Exception ex)
			{
				throw new RuntimeException("Caught exception while reading "+relPatternsFile,ex);
			}
			finally
			{
				if(br1 != null)
					br1.close();
			}
			System.out.println("Done getting contexts");
			Iterator<String> it_rel = relPatternMap.keySet().iterator();
			// it is reused here to walk every relation counted while reading the pair file.
			it = newRelations.keySet().iterator();
			// Pruning runs once, after all pattern lines are loaded, because its distinct-NP test
			// needs the complete instance set of each pattern.
			pruneContextData(relPatternMap);
			int numRelations = newRelations.keySet().size();
			int numRelationsDone = 0;
			while(it.hasNext())
			{
				String str = it.next();
				int mapcount=0;
				int count=newRelations.get(str);
				if(mappingCount.containsKey(str))
					mapcount = mappingCount.get(str).size();
				// Here a relation needs at least MIN_CLUS_INS kept pairs, but getContexts only
				// built patterns for more than MIN_CLUS_INS. A relation with exactly 25 pairs
				// therefore finds no relmap and is skipped below.
				if(mapcount>=MIN_CLUS_INS)
				{
					pw.println("RELATION:"+str+" = "+count+" map count = "+mapcount);
					System.out.println("RELATION:"+str+" = "+count+" map count = "+mapcount);
					System.gc();
					long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
					long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
					log.info("(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
					//now patterns for this relation
					try{
						HashMap<String, HashMap<String,Integer>> relmap = relPatternMap.get(str);
						// With no pattern map, the relation is counted as done and its instance
						// list is not written.
						if(relmap == null)
						{
							numRelationsDone++;
							log.info("Finished "+numRelationsDone+" of "+numRelations+" relations. (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
							continue;
						}
						Iterator<String> rel_it2 = relmap.keySet().iterator();
						ArrayList<String> pat_ins = new ArrayList<String>();
						while(rel_it2.hasNext())
						{
							String rel_pat = rel_it2.next();
							String patt = rel_pat+" : ";
							// Patterns with at least five instances are written as the pattern
							// followed by its instance keys, and they become clustering
							// candidates.
							if(relmap.get(rel_pat).size()>=5)
							{
								Iterator<String> it3 = relmap.get(rel_pat).keySet().iterator();
								while(it3.hasNext())
								{
									patt = patt +" "+it3.next();
								}
								pw.println("        "+patt);
								pat_ins.add(rel_pat);
							}
						}
						// Clustering needs at least MIN_PATTS_REL such patterns. It is given the
						// full rel_nps counts rather than the pruned ones, along with the seed and
						// feature writers.
						if(pat_ins.size()>=MIN_PATTS_REL)
						{
							System.out.println("UNSUPERVISED CLUSTERING");
							UnsupervisedClustering.getPatternSeeds(str, pat_ins, relmap, rel_nps, pw_seeds, pw_features);
						}
					}
					catch(Exception ex)
					{
						throw new RuntimeException("Error in getting contexts ", ex);
					}
					
					// mapcount is nonzero only when mappingCount contains str, so this get cannot
					// return null here.
					for(int i=0;i<mappingCount.get(str).size();i++)
					{						
						pw.println("    instance: "+mappingCount.get(str).get(i));
					}					
				}
				numRelationsDone++;
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
				long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
				log.info("Finished "+numRelationsDone+" of "+numRelations+" relations. (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Caught exception", ex);
		}
		finally
		{
			// Writers are closed on success and on failure alike. Only closing the pair reader can
			// throw, and that is logged rather than rethrown.
			if(pw_rel != null) pw_rel.close();
			if(pw_seeds != null) pw_seeds.close();
			if(pw_features != null) pw_features.close();
			if(pw != null) pw.close();
			if(br != null)
			{
				try{
					br.close();
				}
				catch(IOException ex)
				{
					log.warn("Could not close "+relationFile, ex);
				}
			}
		}
	}
	/**
	 * For each relation, removes every pattern whose instances have five or fewer distinct first
	 * NPs or five or fewer distinct second NPs. Example: a pattern seen with a/x, b/x, up to j/x
	 * has ten domains but one range and is dropped. Relation keys stay even when all their
	 * patterns go.
	 */
	private static void pruneContextData(
			HashMap<String, HashMap<String, HashMap<String, Integer>>> relPatternMap) 
	{
		Iterator<String> it = relPatternMap.keySet().iterator();
		while(it.hasNext())
		{
			String rel = it.next();
			HashMap<String, HashMap<String, Integer>> relmap = relPatternMap.get(rel);
			Iterator<String> it1 = relmap.keySet().iterator();
			// Removals are collected and applied after the key iteration, since removing from the
			// map while iterating its keySet makes the iterator throw.
			ArrayList<String> removedPatterns = new ArrayList<String>();
			while(it1.hasNext())
			{
				TreeSet<String> domain = new TreeSet<String>();
				TreeSet<String> range = new TreeSet<String>();
				String pat = it1.next();
				HashMap<String,Integer> instances = relmap.get(pat);
				Iterator<String> it2 = instances.keySet().iterator();
				while(it2.hasNext())
				{
					String instance = it2.next();
					StringTokenizer st = new StringTokenizer(instance, "/");
					String tok1 = st.nextToken();
					String tok2 = st.nextToken();
					domain.add(tok1);
					range.add(tok2);
				}
				if(domain.size()>5 && range.size()>5)
					continue;
				removedPatterns.add(pat);
			}
			for(int i=0;i<removedPatterns.size();i++)
				relmap.remove(removedPatterns.get(i));
		}		
	}

	/**
	 * Parses one pattern-file line: "np1||np2" followed by tab-separated pattern tokens. Each
	 * valid pattern is recorded under every candidate relation of the NP pair that has more than
	 * MIN_CLUS_INS kept pairs.
	 */
	private static void getContexts(HashMap<String, ArrayList<String>> mappingCount, String line,
			HashMap<String,HashMap<String, HashMap<String,Integer>>> relPatternMap, HashMap<String,HashMap<String,Integer>> relPatterns,
			HashMap<String,Integer> rel_nps_pruned)
	{
		try{
			
			StringTokenizer st = new StringTokenizer(line,"\t");
			//split into relation and the patterns that follow
			String relation = st.nextToken();
			// The delimiter string is a set of characters, so any run of '|' separates the two
			// NPs.
			StringTokenizer st1 = new StringTokenizer(relation, "||");
			String cat1 = st1.nextToken().trim();
			String cat2 = st1.nextToken().trim();
			cat1 = cat1.toLowerCase();
			cat2 = cat2.toLowerCase();
			ArrayList<String> headers1 = ExtractRelationCategoryInstances.getCategories(cat1);
			ArrayList<String> headers2 = ExtractRelationCategoryInstances.getCategories(cat2);
			String ins1 = cat1+"/"+cat2;
			String ins2 = cat2+"/"+cat1;
			// Lines for pairs that failed THRESHOLD in both orientations are ignored.
			if(!rel_nps_pruned.keySet().contains(ins1) && !rel_nps_pruned.keySet().contains(ins2))
				return;
			if(headers1 == null || headers2== null){
				return;
			}
			for(int i=0;i<headers1.size(); i++)
			{
				for(int j=0;j<headers2.size();j++){
					int cnt1=2, cnt2=2;
					String head1 = headers1.get(i).toLowerCase();
					String head2 = headers2.get(j).toLowerCase();
					String rel1 = head1 + "/" + head2;
					String rel2 = head2 + "/" + head1;
					int cnt = 0;
					String rel="";
					String instance="";
					// rel1 is preferred, matching findNewRelations. If neither orientation is in
					// mappingCount, cnt stays 0 and nothing is recorded.
					if(mappingCount.containsKey(rel1)){
						rel = rel1;
						cnt = mappingCount.get(rel1).size();
					}
					else if(mappingCount.containsKey(rel2)){
						rel = rel2;
						cnt = mappingCount.get(rel2).size();
					}
					if(cnt>MIN_CLUS_INS){
						//these are the instances that we need here
						HashMap<String,Integer> map = new HashMap<String,Integer>();
						HashMap<String,HashMap<String,Integer>> relmap = new HashMap<String,HashMap<String,Integer>>();
						HashMap<String,Integer> ilist = new HashMap<String,Integer>();
						// relPatterns and relPatternMap gain their keys together, so the presence
						// test on relPatterns tells whether relmap already exists.
						if(relPatterns.containsKey(rel)){
							relmap = relPatternMap.get(rel);
							map = relPatterns.get(rel);
						}
						else{
							relPatternMap.put(rel, relmap);
							relPatterns.put(rel,map);						
						}
						st = new StringTokenizer(line,"\t");
						st.nextToken();
						while(st.hasMoreTokens())
						{
							try{
								String pattern = st.nextToken();
								// Each token is split on '-' and '#' characters; the first piece
								// is the pattern text and the second is its count.
								StringTokenizer st2 = new StringTokenizer(pattern,"-#");
								String pat = st2.nextToken().trim();
								String cnt_pat = st2.nextToken().trim();
								if(pat.contains("arg1") && pat.contains("arg2") && Utilities.checkIfValidRelation(pat))
								{
									int pos1 = pat.indexOf("arg1");
									int pos2 = pat.indexOf("arg2");
									instance=cat1+"/"+cat2;
									// The stored orientation follows the pattern: if arg2 appears
									// before arg1, cat1/cat2 is stored as cat2/cat1.
									if(pos1 > pos2)
									{
										instance = invertInstance(instance);
									}
									// Example: "arg1 is the capital of arg2" becomes "is the
									// capital of" after removal and trimming.
									pat = pat.replaceFirst("arg1", "");
									pat = pat.replaceFirst("arg2", "");
									pat = pat.trim();
									pat = pat.toLowerCase();
									if(pat.equals("the") || pat.startsWith("the ")){
										pat = pat.replaceFirst("the","");
									}
									// A trailing article is cut off along with the space before
									// it, so "visited the" becomes "visited".
									if(pat.endsWith("the")){
										int pos_t = pat.lastIndexOf("the");
										pat = pat.substring(0,pos_t-1);
										pat = pat.trim();
									}
									int count_pattern_ins = Integer.parseInt(cnt_pat);
									ilist = new HashMap<String,Integer>();
									if(relmap.containsKey(pat))
										ilist = relmap.get(pat);
									else
										relmap.put(pat, ilist);
									// A repeated instance for the same pattern keeps the latest
									// count.
									ilist.put(instance, count_pattern_ins);
								}
							}
							catch(Exception ex)
							{
								// A bad token is reported and skipped, and the remaining tokens of
								// the line are still read.
								System.out.println("Error in parsing pattern = "+ex.getClass().getName());
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Error in getting context: "+line,ex);
		} 
	}
	/**
	 * Swaps the two parts of an "a/b" key. Only the first two '/'-separated tokens are kept, and a
	 * key without '/' throws NoSuchElementException.
	 */
	public static String invertInstance(String instance)
	{
		StringTokenizer st = new StringTokenizer(instance, "/");
		String token1 = st.nextToken();
		String token2 = st.nextToken();
		return token2+"/"+token1;
	}

    /**
     * Expects seven arguments: the KB file, the directory holding the three gzipped pair files,
     * the tag dictionary, the tag file, the clustering output directory, the seed output file and
     * the feature output file. Any other count exits with status 1.
     */
    public static void main(String[] args) {
        try {
            String kbdir;
            String allPairsPath;
            String tagDic;
            String tagFile;
            String clusteringOutputDir;
            String seedInstancesFile;
            String featureFile;
            if (args.length != 7) {
                System.err.println("USAGE: FindNewRelations <kb> <path to all-pairs> <tagdict> <tag.bin.gz> <clustering output directory> <relInstances.txt> <relFeatures.txt>");
                System.exit(1);
            }
            kbdir = args[0];
            allPairsPath = args[1];
            tagDic = args[2];
            tagFile = args[3];
            clusteringOutputDir = args[4];
            seedInstancesFile = args[5];
            featureFile = args[6];

            File f = new File(kbdir);
            // The KB must be an existing regular file before any setup is done.
            Preconditions.checkArgument(f.exists(), "KB does not exist: %s", kbdir);
            Preconditions.checkArgument(f.isFile(), "KB is not a file: %s", kbdir);
            f = null;

            // Uncaught exceptions on any thread go to the log-and-abort handler, which is
            // installed before work starts.
            Thread.setDefaultUncaughtExceptionHandler(LogAndAbortOnUncaughtException.getInstance());
            KbManipulation.setDbFilePath(kbdir, true);

            // Within allPairsPath, rel_nps.txt.gz supplies the pair counts,
            // rel_pairs_np-idx.txt.gz the patterns and cat_pairs_np-idx.txt.gz the category data.
            findNewRelations(allPairsPath + "/rel_nps.txt.gz",
                             allPairsPath + "/rel_pairs_np-idx.txt.gz",
                             clusteringOutputDir, tagDic, tagFile,
                             allPairsPath + "/cat_pairs_np-idx.txt.gz",
                             seedInstancesFile, featureFile);

            // Databases are closed only on normal completion. Any exception is logged as fatal and
            // exits with status 2.
            KbManipulation.closeDBs();
        } catch (Exception ex) {
            log.fatal("Uncaught exception", ex);
            System.exit(2);
        }
    }
}
