/*
 * Small tools for profiling how many contexts the lines of an all-pairs file hold.
 * lengthOfContxVec reads a gzipped all-pairs file, counts the context delimiter on each line, and
 * prints one "count --> lines" row per distinct count. main reads a text file of such rows, adds
 * their line totals into fixed-width buckets, and prints each bucket with a star count that grows
 * more slowly than its total. Bucket is the shared range type, and a range whose low equals its
 * high stands for a single value.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class DataCharacteristics implements TinkerToy{

	public static final String CONTX_DELIM = " -#- ";
	
	public static class Bucket{
		public int low;
		public int high;
		public int count;
		
		public Bucket(int low, int high, int count){
			this.low = low;
			this.high = high;
			this.count = count;
		}
		
		public void addCount(int count){
			this.count += count;
		}
		
		@Override
		public String toString(){
			return low != high ? "[" + low + ", " + high + ")" : "[" + low + ", " + high +"]";
		}
		
		@Override
		public boolean equals(Object bucket){
			// Compares only the bounds, not count; the cast throws ClassCastException for an
			// argument that is not a Bucket.
			Bucket otherBucket = (Bucket) bucket;
			return otherBucket.low == low && otherBucket.high == high;
		}
		
		/**
		 * A single-point bucket matches only its value; otherwise the range is half-open, so
		 * Bucket(0, 1000) fits 999 but not 1000, which the next bucket takes.
		 */
		public boolean fits(int point){
			return low == high ? point==low : point >= low && point< high;
		}
	}
	
	//returns the longer of the two lists
	public static List<Bucket> merge(List<Bucket> l1, List<Bucket> l2){
		return l1.size() > l2.size() ? l1 : l2;
	}
	
	//counts the contexts on each line of the first all-pairs
	//file and prints how many lines have each context count
	public static List<Bucket> lengthOfContxVec(String allpairsDir1,
																						String allpairsDir2,
																						String prefix,
																						int bins){
		// The TreeMap keeps keys sorted, so the printout below runs from the smallest count up.
		Map<Integer, Bucket> collectCounts = new TreeMap<>();
		String allPairs1 = allpairsDir1 + prefix + "_pairs_np-idx.txt.gz";
		String allPairs2 = allpairsDir2 + prefix + "_pairs_np-idx.txt.gz";
		try(BufferedReader br = IO.gzipReader(allPairs1)){

			String line;
			while((line=br.readLine())!=null){
				// The key is the number of delimiter matches on the line, so a line with no
				// delimiter is counted under 0.
				int numContx = StringUtils.countMatches(line, CONTX_DELIM);
				Integer numberOfContexts = new Integer(numContx);
				if(collectCounts.get(numberOfContexts)==null){
					collectCounts.put(numberOfContexts, new Bucket(numContx, numContx, 0));
				}
				collectCounts.get(numberOfContexts).addCount(1);
			}
		}
		catch(IOException ioe){
			ioe.printStackTrace();
			throw new RuntimeException(ioe.getLocalizedMessage() + "\n" + ioe.getMessage());
		}
		// Each row has the form "k --> n", the same form main splits on.
		for( Integer i : collectCounts.keySet()){
			System.out.println(i + " --> " + collectCounts.get(i).count );
		}
		return new ArrayList<Bucket>(bins);
	}
	
	public static void main(String args[]) throws Exception{
		String contextLength = WSpace.rtw()+ "context_length_rel_allpairs.txt";
		int max = 678072;
		int min = 2;
		int binWidth = 1000;
		// ceil((678072 - 2) / 1000) = ceil(678.07) = 679 bins; they start at 0, so together they
		// cover [0, 679000).
		int numBins = (int)Math.ceil((double) (max-min)/binWidth);
		List<Bucket> histogram = new ArrayList<Bucket>(numBins);
		for(int i=0; i < numBins; i++){
			histogram.add( new Bucket(i*binWidth, (i+1)*binWidth,0));
		}
		BufferedReader br  = IO.reader(contextLength);
		String line;
		while((line = br.readLine()) !=null){
			String bits[];
			try{
				bits = line.split(" --> ");
				// A row without exactly one separator is reported and skipped; rows that split but
				// hold non-integers still throw from parseInt below.
				if(bits.length != 2) throw new Exception();
			}
			catch(Exception e){
				System.err.println("Failed split on:\t" + line);
				continue;
			}
			int numContx = Integer.parseInt(bits[0]);
			int count = Integer.parseInt(bits[1]);
			// Buckets do not overlap, so each row adds to at most one bucket; a count outside [0,
			// 679000) is dropped.
			for(Bucket b : histogram){
				if(b.fits(numContx)){
					b.addCount(count);
				}
			}
		}
		br.close();
		double starValue =20.0;
		for(Bucket b : histogram){
			System.out.print(b +":\t");
			int remain = b.count;
			int i = 0;
			int numStars =0;
			// Star i costs 20*i, so n stars cover up to 20*n*(n+1)/2: a count of 100 falls to 80,
			// 40, then -20, giving 3 stars, and an empty bucket gets 0.
			while (remain > 0){
				i++;
				remain = (int) (remain - i*starValue);
				numStars++;
			}
			System.out.println(numStars);
		}
	}
	
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		int bins = 10;
		String cat = "cat";
		String rel = "rel";
		String apDirTr = WSpace.data() + rel + "/all-pairs-2009-10-05-gz/";
		String apDirTs = WSpace.data() + rel + "/all-pairs-2009-10-05-gz/";
		String allPairsCatTr = apDirTr + cat + "_pairs_np-idx.txt.gz";
		String allPairsCatTs = apDirTs + cat + "_pairs_np-idx.txt.gz";
		String contxPlusRelTr = apDirTs + cat + "_contexts_plus.txt.gz";
		String contxPlusRelTs = apDirTr + cat + "_contexts_plus.txt.gz";
		System.out.println(apDirTr);
		// Both directory arguments are the same path and the prefix is "rel", so the file read is
		// rel_pairs_np-idx.txt.gz under apDirTr.
		List<Bucket> ret = lengthOfContxVec(apDirTr, apDirTs, rel, bins);
	}
	

}
