/*
 * Builds feature vectors from pattern-to-instance count maps, writes them as an ARFF file under
 * outputdir, clusters them with Weka's SimpleKMeans and reports the clusters. getSeeds clusters
 * instance pairs by TF-IDF-weighted pattern counts and prints each large cluster's most frequent
 * patterns. getPatternSeeds clusters patterns by how many instance pairs they share, scores the
 * instances of each cluster's closest patterns, and writes a seed line and a feature vector for
 * clusters that match no known relation. Both call getClusters, then orderClustersByDensity, so
 * that each cluster's first member is the one nearest its centroid. The shared static outputdir
 * must be set before either call.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import edu.cmu.ml.rtw.kb.RTWValue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import weka.clusterers.SimpleKMeans;
import weka.core.DistanceFunction;
import weka.core.Instance;
import weka.core.Instances;

public class UnsupervisedClustering
{
	private static final Logger log = Logger.getLogger(UnsupervisedClustering.class);
	
	/**
	 * Concatenated directly in front of each ARFF file name, so a directory value needs its
	 * trailing separator.
	 */
	public static String outputdir = "";	

	
	
    /**
     * Prints the keys of a three-entry HashMap; the order printed follows the map's hashing, not
     * the order of the put calls.
     */
    public static void main(String[] args)
	{
		HashMap<Integer, String> map  = new HashMap<Integer, String>();
		map.put(-4, "x");
		map.put(-14, "y");
		map.put(-7, "z");
		Iterator<Integer> it = map.keySet().iterator();
		while(it.hasNext())
			System.out.println(it.next());
	}

    /**
     * Returns true when item2's categories lean toward domain more than item1's do, which callers
     * take to mean the pair should be written as item2, item1. Example with domain stateorprovince
     * and range city: item1 in [city] gives 1/2 = 0.5, item2 in [stateorprovince] gives 2/1 = 2,
     * so the result is true.
     */
    public static boolean invert(String item1, String item2, String domain, String range)
    {
    	// Counts start at 1 so the ratio never divides by zero, and an item with no matching
    	// category gives a ratio of 1.
    	int cnt1 = 1, cnt2 = 1;
        ArrayList<String> list = ExtractRelationCategoryInstances.getCategories(item1);
        for(int i = 0; i < list.size(); i++)
        {
        	if(list.get(i).equalsIgnoreCase(domain))
        		cnt1++;
        	if(list.get(i).equalsIgnoreCase(range))
        		cnt2++;
        }
        
        double ratio1 = (double) cnt1/cnt2;

        cnt1 = 1;
        cnt2 = 1;
        list = ExtractRelationCategoryInstances.getCategories(item2);
        for(int i = 0; i < list.size(); i++)
        {
        	if(list.get(i).equalsIgnoreCase(domain))
        		cnt1++;
        	if(list.get(i).equalsIgnoreCase(range))
        		cnt2++;
        }
        
        
        double ratio2 = (double) cnt1/cnt2;
        
        // Only item2's counts are left in cnt1 and cnt2 at this point.
        System.out.println("Final INVERT : " + item1 + " and " + item2 + " cnt1 = " + cnt1 + " cnt2 = " + cnt2);
        
        if(ratio2 > ratio1)
        	return true;
        else
            return false;
    }

    /**
     * Every pattern in pat_ins must be a key of relmap, and every instance must be a key of
     * rel_nps in one order or the other. Instances are "a/b" strings. Any failure closes the ARFF
     * writer and is rethrown as a RuntimeException.
     */
    public static void getSeeds(String relation, ArrayList<String> pat_ins, HashMap<String, HashMap<String, Integer>> relmap, HashMap<String, Integer> rel_nps) {

      StringTokenizer st = new StringTokenizer(relation, "/");
      String tok1 = st.nextToken();
      String tok2 = st.nextToken();
      tok1 = tok1.replaceAll("/", "");
      tok2 = tok2.replaceAll("/", "");
      String rel_arff = outputdir + tok1 + "-" + tok2 + ".arff";
      // Union of every pattern's instances, deduplicated; each becomes one candidate ARFF row.
      TreeSet<String> instances = new TreeSet<String>();
      HashMap<String, ArrayList<Double>> result = new HashMap<String, ArrayList<Double>>();
      ArrayList<Integer> pat_ins_cnt = new ArrayList<Integer>();
      PrintWriter pw = null;

      try {
        pw = new PrintWriter(new FileWriter(rel_arff));
        pw.println("@RELATION " + rel_arff);
        for(int i = 0; i < pat_ins.size(); i++) {
          pw.println("@ATTRIBUTE pattern" + i + " REAL");
          Iterator<String> it = relmap.get(pat_ins.get(i)).keySet().iterator();
          // Number of instances each pattern was seen with, the document frequency for the IDF
          // below.
          pat_ins_cnt.add(relmap.get(pat_ins.get(i)).size());
          while(it.hasNext())
            instances.add(it.next());
        }
        pw.println("@DATA");

        Iterator<String> it = instances.iterator();
        while(it.hasNext())
        {
          String ins = it.next();
          // Overall count of the pair from rel_nps, found as t1/t2 or as t2/t1, and used to
          // normalise each pattern count.
          int cnt = 1;
          if(relation.equalsIgnoreCase("stateorprovince/city"))
            System.out.println("STATE - CITY " + ins);
          try {
            StringTokenizer st1 = new StringTokenizer(ins, "/");
            String t1 = st1.nextToken();
            String t2 = st1.nextToken();
            if(rel_nps.containsKey(t1 + "/" + t2))
              cnt = rel_nps.get(t1 + "/" + t2).intValue();
            else
              cnt = rel_nps.get(t2 + "/" + t1).intValue();
          } catch(Exception e) {
            // A pair missing from rel_nps in both orders fails the lookup; it is logged and gets
            // no row.
            log.error("Error with " + ins, e);
            continue;
          }
          ArrayList<Double> pat_vals = new ArrayList<Double>();
          result.put(ins, pat_vals);
          for(int i = 0; i < pat_ins.size(); i++)
          {
            // idf = ln(N / df). With 100 instances and a pattern seen with 10 of them, idf is
            // about 2.303; a count of 4 and a pair total of 2 give 4 * 2.303 / 2, about 4.605. A
            // pattern seen with every instance gets 0.
            double idf = Math.log((double) instances.size()/pat_ins_cnt.get(i));
            if(relmap.get(pat_ins.get(i)).containsKey(ins))
              pat_vals.add(new Double(relmap.get(pat_ins.get(i)).get(ins).intValue()*idf/cnt));
            else
              pat_vals.add(new Double(0));
          }
        }

        // Rows are written in result's iteration order, and instanceList is filled in the same
        // loop, so cluster member index k maps to instanceList.get(k).
        Iterator<String> it_res = result.keySet().iterator();
        ArrayList<String> instanceList = new ArrayList<String>();
        while(it_res.hasNext())
        {
          String ins = it_res.next();
          instanceList.add(ins);
          ArrayList<Double> pat_vals = result.get(ins);
          String str = "";
          int i = 0;
          // Joins the values with commas and no trailing comma; with no patterns the row is empty,
          // get(0) throws and the method ends in the RuntimeException.
          for(i = 0; i < pat_vals.size()-1; i++)
            str += pat_vals.get(i) + ",";
          str += pat_vals.get(i);
          pw.println(str);
        }
        // Closing flushes every row before the file is read back in as Weka Instances.
        pw.close();

        FileReader fr = new FileReader(new File(rel_arff));
        Instances trainInstances;
        try {
          trainInstances = new Instances(fr);
        } finally {
          fr.close();
        }
        SimpleKMeans skm = new SimpleKMeans();
        System.out.println("b4 building cluster");
        // Runs k-means with SimpleKMeans's default options.
        skm.buildClusterer(trainInstances);
        System.out.println("after building cluster");
        ArrayList<ArrayList<Integer>> clusters = UnsupervisedClustering.getClusters(trainInstances, skm);

        ArrayList<ArrayList<Double>> scores = new ArrayList<ArrayList<Double>>();
        // Reorders each cluster in place, nearest-to-reference members first, and fills scores in
        // step.
        UnsupervisedClustering.orderClustersByDensity(trainInstances, clusters, scores, skm);

        System.out.println(" NUMBER OF CLUSTERS = " + skm.numberOfClusters());
        for(int i = 0; i < clusters.size(); i++)
        {
          // Only clusters of at least 15 members are reported; the first 20 members after ordering
          // form the top set whose patterns are printed apart.
          if(clusters.get(i).size() >= 15)
          {
            System.out.println(" CLUSTER = " + i + " SIZE = " + clusters.get(i).size());
            ArrayList<String> instances_clus = new ArrayList<String>();
            ArrayList<String> instances_clus_top = new ArrayList<String>();
            int cnt = 0;
            for(int j = 0; j < clusters.get(i).size(); j++)
            {
                if(++cnt <= 20)
                {
                  System.out.println("     \tINSTANCE = " + instanceList.get(clusters.get(i).get(j)));
                  instances_clus_top.add(instanceList.get(clusters.get(i).get(j)));
                }
                instances_clus.add(instanceList.get(clusters.get(i).get(j)));
            }
            System.out.println("MOST FREQUENT PATTERNS");
            printPatterns(pat_ins, instances_clus, relmap);
            System.out.println("PATTERNS CORRESPONDING TO THE TOP 20 INSTANCES");
            printPatterns(pat_ins, instances_clus_top, relmap);
          }
        }
      } catch(Exception e) {
        if(pw != null)
          pw.close();
        throw new RuntimeException("Error in getting seeds", e);
      }
    }


	

    /**
     * Rows of the ARFF file are patterns, not instances: column j of pattern i's row counts the
     * instance pairs the two patterns share. For each cluster, instances of its closest patterns
     * are scored and collected; if enough distinct arguments appear on both sides, one seed line
     * goes to pw_seeds and one feature line to pw_features. Both writers are flushed here but stay
     * open for the caller.
     */
    public static void getPatternSeeds(String relation, ArrayList<String> pat_ins, HashMap<String, HashMap<String, Integer>> relmap, HashMap<String, Integer> rel_nps, PrintWriter pw_seeds, PrintWriter pw_features)
    {

      StringTokenizer st = new StringTokenizer(relation, "/");
      String token1 = st.nextToken();
      String token2 = st.nextToken();
      String domain_cat = token1;
      String range_cat = token2;
      System.out.println("Num patterns = " + pat_ins.size());
      // File name uses "---" between the two categories.
      String rel_arff = outputdir + token1 + "---" + token2 + ".arff";
      System.out.println(rel_arff);
      TreeSet<String> instances = new TreeSet<String>();
      HashMap<String, ArrayList<Double>> result = new HashMap<String, ArrayList<Double>>();
      ArrayList<Integer> pat_ins_cnt = new ArrayList<Integer>();
      PrintWriter pw = null;

      try {
        pw = new PrintWriter(new FileWriter(rel_arff));
        pw.println("@RELATION " + rel_arff);
        for(int i = 0; i < pat_ins.size(); i++) 
	{
          pw.println("@ATTRIBUTE PATTERN" + i + " REAL");
          Iterator<String> it = relmap.get(pat_ins.get(i)).keySet().iterator();
          pat_ins_cnt.add(relmap.get(pat_ins.get(i)).size());
          while(it.hasNext())
            instances.add(it.next());
        }
        pw.println("@DATA");

        instances.iterator();
	// Zero-filled n-by-n matrix keyed by pattern string; a pattern repeated in pat_ins shares one
	// row.
	for(int i = 0; i < pat_ins.size(); i++)
        {
	    ArrayList<Double> pat_vals = new ArrayList<Double>();
            for(int j = 0; j < pat_ins.size(); j++)
	            pat_vals.add(new Double(0));
            result.put(pat_ins.get(i), pat_vals);

	}

	System.out.println("CHECK 1");
	// pattern-by-pattern matrix of shared instance counts
	for(int i = 0; i < pat_ins.size(); i++)
	{
	    ArrayList<Double> pat_vals = result.get(pat_ins.get(i));
	    HashMap<String, Integer> map1 = relmap.get(pat_ins.get(i));
	    for(int j = 0; j < pat_ins.size(); j++)
	    {
		HashMap<String, Integer> map2 = relmap.get(pat_ins.get(j));
                int cnt = 0;
		// The smaller map is iterated, which bounds the work; the diagonal entry is the pattern's
		// own instance count.
		if(map1.size() > map2.size())
                        cnt = mergeCount(map2, map1);
		else
			cnt = mergeCount(map1, map2);

		double val1 = pat_vals.get(j).doubleValue();
		pat_vals.set(j, val1 + (double) cnt);

	    }
            
	}

        ArrayList<String> patternList = new ArrayList<String>();

	// normalize each row and count the rows in which each feature is non-zero (for IDF)

  	ArrayList<Integer> feature_cnt = new ArrayList<Integer>();
	for(int k = 0; k < pat_ins.size(); k++)
		feature_cnt.add(0);

	Iterator<String> it_res = result.keySet().iterator();
          while(it_res.hasNext())
          {
		String pat = it_res.next();
                ArrayList<Double> pat_vals = result.get(pat);

		// Each row is scaled to sum to 1; a pattern with no instances has tot 0 and its row
		// becomes NaN.
		double tot = 0;
		for(int i = 0; i < pat_vals.size(); i++)
			tot += pat_vals.get(i).doubleValue();
		for(int i = 0; i < pat_vals.size(); i++)
		{
			if(pat_vals.get(i).doubleValue() > 0)
			{
				int cnt = feature_cnt.get(i).intValue();
				feature_cnt.set(i, cnt + 1);
			}
		}
		
		for(int i = 0; i < pat_vals.size(); i++)			
			pat_vals.set(i, pat_vals.get(i).doubleValue()/tot);
	  }

        // patternList is built in the same order as the rows are written, so member index k maps
        // to patternList.get(k).
        it_res = result.keySet().iterator();
        while(it_res.hasNext())
        {
	  String pat = it_res.next();
          patternList.add(pat);
          ArrayList<Double> pat_vals = result.get(pat);
          String str = "";
	  for(int i = 0; i < pat_vals.size(); i++)
	  {
		// idf = ln(n / df) + 1, so a column positive in every row keeps weight 1. With 10 patterns
		// and df 5: ln 2 + 1, about 1.693.
		double idf = Math.log((double) pat_vals.size()/feature_cnt.get(i).intValue())+1;
		pat_vals.set(i, pat_vals.get(i).doubleValue() * idf);
		str += pat_vals.get(i) + ",";
	  }
          pw.println(str);
        }
	
        pw.close();

        FileReader fr = new FileReader(new File(rel_arff));
        Instances trainInstances;
        try {
          trainInstances = new Instances(fr);
        } finally {
          fr.close();
        }
        SimpleKMeans skm = new SimpleKMeans();
        System.out.println("b4 building cluster");
        skm.buildClusterer(trainInstances);
	// Passed on as a feature of each written seed.
	int numclus = skm.numberOfClusters();
        System.out.println("after building cluster");
        ArrayList<ArrayList<Integer>> clusters = UnsupervisedClustering.getClusters(trainInstances, skm);

        ArrayList<ArrayList<Double>> scores = new ArrayList<ArrayList<Double>>();
        UnsupervisedClustering.orderClustersByDensity(trainInstances, clusters, scores, skm);

        System.out.println(" NUMBER OF CLUSTERS = " + skm.numberOfClusters());
        for(int i = 0; i < clusters.size(); i++)
        {
	  System.out.println("@RELATION " +rel_arff+ " CLUSTER = " + i + " SIZE = " + clusters.get(i).size());
	  
		String patterns = "";
	  	// Ends as the cluster size, or as the one-based position of the member at which the loop
	  	// below breaks; it becomes a feature.
	  	int cnt = 0; 
	  	// Holds the result for the last member examined, which is the value used as a feature.
	  	int isHearst = 0;
	  	ArrayList<Item> items = new ArrayList<Item>();
	  	HashMap<String, Double> itemMap = new HashMap<String, Double>();
	   	TreeSet<String> set = new TreeSet<String>();
	  	for(int j = 0; j < clusters.get(i).size(); j++)
	  	{
			// Only the ten members nearest the reference member add instances.
			if(++cnt <= 10)
			{
			  	System.out.println("  PATTERN = " + patternList.get(clusters.get(i).get(j)) + " score = " + scores.get(i).get(j));
				isHearst = Utilities.isHearst(patternList.get(clusters.get(i).get(j)));
		          	// Scores are distance plus 1 sorted ascending, so this stops at the first
		          	// member more than distance 1 from the reference member, and every later one
		          	// is at least as far.
		          	if(scores.get(i).get(j) > 2)  
			  	      break;

			    // The relmap lookup uses the trimmed, lower-cased form, so a key in another case
			    // gives null and that pattern adds only to set.
			    String pat = patternList.get(clusters.get(i).get(j)).trim().toLowerCase();
			    patterns += pat + " - ";
			    pat = pat.toLowerCase();
			    pat = pat.trim();
			    System.out.println("ADDING TO SET = " + pat);
			    set.add(pat);
		            HashMap<String, Integer> tmp = relmap.get(pat);

		            if(tmp != null)
		            {
			    	Iterator<String> it_ins = tmp.keySet().iterator();

			    	// Compares against the cluster's first member, the reference pattern, to
			    	// decide whether this pattern's pairs run in the opposite direction.
			    	boolean invert = invertInstances(relmap, patternList.get(clusters.get(i).get(0)), patternList.get(clusters.get(i).get(j)));
			    	System.out.println("INVERT = " + invert);

		                while(it_ins.hasNext())
		                {
                		  String ins = it_ins.next();
		                  double wt = relmap.get(pat).get(ins).intValue();
		                  // Closer patterns weigh more: a count of 6 at score 1 adds 6, at score
		                  // 1.5 adds 4. Scores add up across patterns for the same pair after any
		                  // inversion.
		                  double score = wt/scores.get(i).get(j);
		                  if(invert)
		                    ins = FindNewRelations.invertInstance(ins);

		                  if(itemMap.containsKey(ins))
		                  {
		                    double cur_score = itemMap.get(ins);
		                    itemMap.put(ins, cur_score + score);
		                  }
		                  else
		                    itemMap.put(ins, score);
        		        }
			   }
		        }
		}
	
		// Skips clusters whose patterns already back a known relation between the same two
		// categories in either order.
		if(relationPresent(set, domain_cat+"/"+range_cat, range_cat+"/"+domain_cat))
			System.out.println("RELATION ALREADY PRESENT");
		else
		{	
	        	  HashMap<String, Integer> domain = new HashMap<String, Integer>(); 
		          HashMap<String, Integer> range = new HashMap<String, Integer>(); 
    
    		    Iterator<String> insit = itemMap.keySet().iterator();
		    while(insit.hasNext())
		    {
		      Item item = new Item();
		      item.item = insit.next();
		      item.score = itemMap.get(item.item).doubleValue();
		      items.add(item);
		     
		    }
    
		    // Ordered by Item's natural ordering; the first cnt_ins entries are taken as the
		    // cluster's top instances.
		    Collections.sort(items);
    
		    // Up to 50 top instances are used, and clusters with fewer than 15 are dropped.
		    int cnt_ins = 50;
		    if(cnt_ins > items.size())
		      cnt_ins = items.size();
		    if(cnt_ins >= 15)
		    {
    
			    for(int k = 0; k < cnt_ins; k++)
			    {
	          		// domain and range count how often each first and second argument appears
	          		// among the top instances; their sizes are the distinct argument counts.
	          		StringTokenizer st_item = new StringTokenizer(items.get(k).item, "/");
                          	String tok1 = st_item.nextToken();
                          	String tok2 = st_item.nextToken();
    
	                  	if(domain.containsKey(tok1))
                  		{
                    			int cnt_dom = domain.get(tok1);
                    			domain.put(tok1, cnt_dom + 1);
                  		}
                  		else
                    			domain.put(tok1, 1);
    
                  		if(range.containsKey(tok2))
                  		{
                    			int cnt_dom = range.get(tok2);
                    			range.put(tok2, cnt_dom + 1);
                  		}
                  		else
                    			range.put(tok2, 1);
			    }
    
    			// Gives "category-pattern-category" with the pattern's spaces turned to dashes;
    			// the first token becomes dom and the last token ran. Example:
    			// "city-located-in-country" gives dom city and ran country.
    			String relName = generateRelationName(domain, range, domain_cat, range_cat, patternList.get(clusters.get(i).get(0)));
    			StringTokenizer st_r = new StringTokenizer(relName, "-");
    			String types = "";
    			String dom = "";
    			String ran = "";
		    	if(st_r.countTokens() >= 3)
    			{
      		    		dom = st_r.nextToken();
                		while(st_r.hasMoreTokens())
      		      			ran = st_r.nextToken();
	  			types = dom + "," + ran;
    			}

			    System.out.println("DOMAIN SIZE = " + domain.size() + " RANGE SIZE = " + range.size());

			    // Both sides need more distinct arguments than DOM_RANGE_MIN before anything is
			    // written.
			    if(domain.size() > FindNewRelationsSeq.DOM_RANGE_MIN && range.size() > FindNewRelationsSeq.DOM_RANGE_MIN)
			    {
			    	ArrayList<Double> features = PredicateValidationClassifier.getFeatures(itemMap, domain, range, numclus, token1, token2);
	    
		      		// The member count and the Hearst flag are appended after the classifier's
		      		// features, in that order.
		      		features.add(new Double(cnt));
				features.add(new Double(isHearst));
	    
		    System.out.println("INSTANCES:");
		    String pos_instances = "";
		    for(int k = 0; k < cnt_ins; k++)
                    {
                      	String ins = items.get(k).item;
                      	StringTokenizer st2 = new StringTokenizer(ins, "/");
                      	String item1 = st2.nextToken();
                      	String item2 = st2.nextToken();
                      	// Each pair's order is chosen from its own categories measured against dom
                      	// and ran.
                      	if(invert(item1, item2, dom, ran))
                      	{
                          	pos_instances += "{\"" + item2 + "\",\"" + item1 + "\"}";
                      	}
                      	else
                      	{
                          	pos_instances += "{\"" + item1 + "\",\"" + item2 + "\"}";
                      	}
                    }
              	    System.out.println(pos_instances);
	            String featureVector = "";
		    
              	    for(int k = 0; k < features.size(); k++)
              	    {
                	featureVector += features.get(k) + ",";
              	    }
              	    pw_features.println(featureVector);
              	   pw_features.flush();
    		      
                    // pos_instances holds {"a","b"} pairs joined with no separator; the other
                    // fields are fixed. Flushing each line keeps written seeds on disk if a later
                    // cluster fails.
                    pw_seeds.println(relName + "," + relName + "," + "TRUE" + "," + "relatedTo" + "," + types +
		    ",TRUE,TRUE, , , , ," + pos_instances + ", ," + "any" + ", , ," + "ontoExt" + ", ");
                   pw_seeds.flush();
 
	            }
		  else
		    System.out.println("DOMAIN IS SMALL");
		}
        }
        }


      } catch(Exception e) {
        // The two caller-owned writers are left open; only the ARFF writer is closed.
        if(pw != null)
          pw.close();
        throw new RuntimeException("Error in getting seeds", e);
      }

    }

    /**
     * Returns true when a known category whose relation string equals rel1 or rel2 (ignoring case)
     * has a pattern that, with arg1 and arg2 removed and trimmed, is in set. Any exception is
     * logged and also gives true, so the caller then treats the relation as present and writes
     * nothing for that cluster.
     */
    private static boolean relationPresent(TreeSet<String> set, String rel1, String rel2)
    {
        System.out.println("Searching for relations = " + rel1 + " or = " + rel2);
        try {
          Iterator<RTWValue> it = ExtractRelationCategoryInstances.getCategories().iterator();
		while(it.hasNext())
		{
		    String relation = it.next().asString();
                    System.out.println("Checking if relation present = " + relation);
		    if(ExtractRelationCategoryInstances.relations.containsKey(relation))
		    {
			String rel = ExtractRelationCategoryInstances.relations.get(relation);
			if(rel.equalsIgnoreCase(rel1) || rel.equalsIgnoreCase(rel2))
			{
			    List<String> pats = ExtractRelationCategoryInstances.getCategoryPatterns(relation);
			    for(int i = 0; i < pats.size(); i++)
			    {
				String pat = pats.get(i);
				pat = pat.replace("arg1", "");
				pat = pat.replace("arg2", "");
				pat = pat.trim();
				if(set.contains(pat))
				{
				   System.out.println("RETURN TRUE");
				   return true;
				}
			    }
			}
		    }
		}
        } catch(Exception e) {
          log.error("error in relationPresent method", e);
	  return true;
        }
        return false;
    }

    /**
     * Counts, over the distinct first arguments, how many of their categories match domain_cat and
     * range_cat. If the first arguments look more like range_cat the categories are swapped.
     * Example: first arguments that are 30 cities, with domain_cat country and range_cat city,
     * give "city-pattern-country".
     */
    private static String generateRelationName(HashMap<String, Integer> domain, HashMap<String, Integer> range, String domain_cat, String range_cat, String pattern)
    {
      int cnt1 = 0, cnt2 = 0;
      pattern = pattern.replaceAll(" ", "-");
      
      // With equal categories no swap can matter, so no lookup is made.
      if(domain_cat.equalsIgnoreCase(range_cat))
        return domain_cat + "-" + pattern + "-" + range_cat;
      
      Iterator<String> it_domain = domain.keySet().iterator();
      while(it_domain.hasNext())
      {
        String item = it_domain.next();
        ArrayList<String> list = ExtractRelationCategoryInstances.getCategories(item);
        for(int i = 0; i < list.size(); i++)
        {
          if(list.get(i).equalsIgnoreCase(domain_cat))
          { cnt1++; }
          if(list.get(i).equalsIgnoreCase(range_cat))
          { cnt2++; }
        }
      }

      System.out.println("cnt1 = " + cnt1 + " cnt 2 = " + cnt2); 
      if(cnt2 > cnt1)
        return range_cat + "-" + pattern + "-" + domain_cat;
      else
        return domain_cat + "-" + pattern + "-" + range_cat;
    }

    // counts instances of map1 present in map2 in either argument order
    private static int mergeCount(HashMap<String, Integer> map1, HashMap<String, Integer> map2)
    {
	// Counts at most one per map1 key, so the result never exceeds map1.size(); each key needs two
	// "/"-separated tokens, else nextToken throws.
	Iterator<String> it = map1.keySet().iterator();
	int cnt = 0;
	while(it.hasNext())
	{
	    String ins = it.next();
	    StringTokenizer st1 = new StringTokenizer(ins, "/");
	    String t1 = st1.nextToken();
	    String t2 = st1.nextToken();
	    String ins1 = t1 + "/" + t2;
	    String ins2 = t2 + "/" + t1;
	    if(map2.containsKey(ins2) || map2.containsKey(ins1))
		cnt++;
	}
	return cnt;
    }

	/**
	 * Returns true only when more of the reference pattern's pairs appear reversed in the current
	 * pattern than as-is; a tie gives false. Both patterns must be keys of relmap.
	 */
	private static boolean invertInstances(HashMap<String, HashMap<String, Integer>> relmap, String rel_pattern, String cur_pattern)
	{
		System.out.println("---Orig pattern = " + rel_pattern + " cur pattern = " + cur_pattern);
		Iterator<String> it = relmap.get(rel_pattern).keySet().iterator();

		Set<String> cur_set = relmap.get(cur_pattern).keySet();
		int cnt1 = 0, cnt2 = 0;
		while(it.hasNext())
		{
			String ins1 = it.next();
			String ins2 = FindNewRelations.invertInstance(ins1);
			if(cur_set.contains(ins1))
				cnt1++;
			if(cur_set.contains(ins2))
				cnt2++;
		}
		System.out.println("CNT1 = " + cnt1 + " CNT2 = " + cnt2);
		if(cnt1 >= cnt2)
			return false;
		return true;
	}

    private static void printPatterns(ArrayList<String> pat_ins, ArrayList<String> instances_clus, HashMap<String, HashMap<String, Integer>> relmap)
    {
      // Maps each pattern to the number of cluster instances it was seen with.
      HashMap<String, Integer> patterns = new HashMap<String, Integer>();
      for(int j = 0; j < pat_ins.size(); j++)
      {
        for(int k = 0; k < instances_clus.size(); k++)
        {
          if(relmap.get(pat_ins.get(j)).containsKey(instances_clus.get(k)))
          {
             if(patterns.containsKey(pat_ins.get(j)))
             {
               int cnt_pat = patterns.get(pat_ins.get(j));
               patterns.put(pat_ins.get(j), cnt_pat + 1);
             }
             else
               patterns.put(pat_ins.get(j), 1);
          }
        }
      }

      Iterator<String> it_pats = patterns.keySet().iterator();
      ArrayList<Integer> counts = new ArrayList<Integer>();
      while(it_pats.hasNext())
      {
        String p = it_pats.next();
        int cnt_pattern = patterns.get(p);

        counts.add(cnt_pattern);
      }

      Collections.sort(counts);

      // threshold at the fifth largest count
      int pos = 0;
      // With counts [1,2,2,3,5,7,9], pos is 2 and min_count 2, so six patterns print; ties can
      // push past five. Five or fewer counts print every pattern, and with none get(0) throws.
      if(counts.size() > 5)
        pos = counts.size()-5;
      int min_count = counts.get(pos);
      it_pats = patterns.keySet().iterator();
      while(it_pats.hasNext())
      {
        String p = it_pats.next();
        int cnt_pattern = patterns.get(p);
        if(cnt_pattern >= min_count)
        {
          System.out.println("       PATTERN: " + p + " CNT = " + cnt_pattern);
        }
      }
    }

    /**
     * Puts each row's index, in ARFF order, into the list for the cluster SimpleKMeans assigns it;
     * skm must have been built on these same instances.
     */
    public static ArrayList<ArrayList<Integer>> getClusters(Instances trainInstances, SimpleKMeans skm)
    {
      ArrayList<ArrayList<Integer>> clusters = new ArrayList<ArrayList<Integer>>();
      try {
        int numClusters = skm.numberOfClusters();
        System.out.println("NUM CLUSTERS = " + numClusters);
        for(int i = 0; i < numClusters; i++)
          clusters.add(new ArrayList<Integer>());
        int cnt = 0;
        Enumeration e = trainInstances.enumerateInstances();
        while(e.hasMoreElements())
        {
          Instance ins = (Instance) e.nextElement();

          int clus = skm.clusterInstance(ins);
          clusters.get(clus).add(cnt);
          cnt++;
        }
        return clusters;

      } catch(Exception e) {
        throw new RuntimeException("Error", e);
      }
    }

    public static void orderClustersByDensity(Instances trainInstances, ArrayList<ArrayList<Integer>> clusters, ArrayList<ArrayList<Double>> scoreslist, SimpleKMeans skm)
    {
      // Cluster i is paired with centroid i, so every cluster needs at least one member for the
      // get(0) below.
      DistanceFunction df = skm.getDistanceFunction();
      Instances centroids = skm.getClusterCentroids();

      for(int i = 0; i < centroids.numInstances(); i++)
      {
        Instance center = centroids.instance(i);
        ArrayList<Double> scores = new ArrayList<Double>();
        for(int j = 0; j < clusters.get(i).size(); j++)
        {
          double score = df.distance(center, trainInstances.instance(clusters.get(i).get(j)));
          scores.add(new Double(score));
        }
        sort(clusters.get(i), scores);
        // re-score against the member closest to the centroid
        ArrayList<Double> act_scores = new ArrayList<Double>();
        // After the first sort the head is the member nearest the centroid; distances are then
        // taken from it.
        center = trainInstances.instance(clusters.get(i).get(0));
        for(int j = 0; j < clusters.get(i).size(); j++)
        {
          // The +1 makes the reference member score exactly 1, which keeps the later weight/score
          // divisions in getPatternSeeds finite and the "> 2" cut-off meaningful.
          double score = df.distance(center, trainInstances.instance(clusters.get(i).get(j))) +1;
          act_scores.add(new Double(score));
        }

        sort(clusters.get(i), act_scores);
        scoreslist.add(act_scores);
      }
    }

    // selection sort of scores ascending, applying the same swaps to list
    private static void sort(ArrayList<Integer> list, ArrayList<Double> scores)
    {
      // Runs in O(n²) time; min is reset at each position, so its starting value is never used.
      double min = 100000.0;
      for(int i = 0; i < scores.size(); i++)
      {
        int minindex = i;
        min = scores.get(i);
        for(int j = i+1; j < scores.size(); j++)
        {
          if(scores.get(j) < min)
          { minindex = j;  min = scores.get(j); }
        }
        double temp = scores.get(i);
        scores.set(i, scores.get(minindex));
        scores.set(minindex, temp);
        int tempindex = list.get(i);
        list.set(i, list.get(minindex));
        list.set(minindex, tempindex);
      }
    }
  }
