package edu.cmu.ml.rtw.ontext.chunlei;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * this class does not consider the confidence of each class.  
 *
 */
public class AnalyzeClusterResultHelper {

	/**
	 * Reader and writer state lives in fields shared across calls, so one helper must not be used
	 * by concurrent calls.
	 */
	private FileInputStream file;
	private DataInputStream cin;
	private BufferedReader br;
	private String ss;
	private PrintWriter writer;
	
	private void OpenInputFile(String fname){
		try{
			file = new FileInputStream(fname);
		}
		catch (IOException ex){
			file = null;
			System.out.println(ex.toString());
			System.out.println("Couldn't find file: " + fname);
		}
	}
	
	private void OpenOutputFile(String fout){
		try{
			writer = new PrintWriter(fout, "UTF-8");	
		}
		catch (IOException ex){
			writer = null;
			System.out.println(ex.toString());
			System.out.println("Couldn't open new file: " + fout);
		}
	}
	
	/**
	 * Each line must be an integer, a tab, then text. Otherwise an unchecked exception ends the
	 * read. A repeated index overwrites the earlier entry.
	 */
	public void ReadLabel(String fname, Map<Integer, String> map_index_np){
		OpenInputFile(fname);
		if (file == null){
			return;
		}
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
		System.out.println("read file:"+fname);
		try{
			while ((ss = br.readLine()) != null){
				String[] words = ss.split("\t");
				map_index_np.put(Integer.parseInt(words[0]), words[1]);
			}
		}
		catch (IOException ex){
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}
		finally{
			try{
				br.close();
			}
			catch (IOException ex){
				System.out.println(ex.toString());
			}
		}
	}
	
	public void ReadRelation(String fname, Map<String, HashSet<String>> map_np_class, Map<String, Integer> map_classsize){
		OpenInputFile(fname);
		if (file == null){
			return;
		}
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
		try{
			while ((ss = br.readLine()) != null){
				String[] words = ss.split("\\t"); // split based on tab
				// The first tab field must hold "small, big" with a comma and space. Both names
				// are lowercased before use.
				String[] relation = words[0].split(", ");
				String small = relation[0].toLowerCase();
				String big = relation[1].toLowerCase();
				if (map_np_class.get(small) == null){ //no such small entry
					HashSet<String> rset = new HashSet<String>();
					rset.add(big);
					map_np_class.put(small, rset);
				}else{ //small is already in map_np_class
					HashSet<String> rset = map_np_class.get(small);
					rset.add(big);
					map_np_class.put(small, rset);
				}
				
				// add big class name as a key to map
				if (map_classsize.get(big) == null){
					map_classsize.put(big, 1);
				}else{
					map_classsize.put(big, map_classsize.get(big) + 1);
				}
			}
		}
		catch (IOException ex){
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}
		finally{
			try{
				br.close();
			}
			catch (IOException ex){
				System.out.println(ex.toString());
			}
		}
	}
	
		
	/**
	 * Cluster order in the output follows HashMap iteration, so it is unspecified.
	 */
	public void GetClusterSet(String clusteroutput, Boolean userelation, Map<Integer, String> map_index_cluster, Map<Integer, String> map_index_np, Map<String, HashSet<String>> map_np_class, Map<String, Integer> map_classsize){
		// loop over map_index_cluster, merge the same cluster label into one string array, and create a map from label to array
		// and generate the cluster membership for each cluster and print that out to a file 
		// and print out the name of the cluster, and mark whether the cluster name is from a list of class names or not.
		
		HashMap<String, ArrayList<String>> map_label_npset = new HashMap<String, ArrayList<String>>(); //name phrases within cluster.
		// merge ngram index to the same cluster and store the index in a hashmap with key cluster lable.
		for (Map.Entry<Integer, String> e: map_index_cluster.entrySet()){
			if (map_label_npset.get(e.getValue())==null){ //not seen that cluster before
				ArrayList<String> npset = new ArrayList<String>();
				// An index missing from map_index_np adds a null member.
				npset.add(map_index_np.get(e.getKey()));
				map_label_npset.put(e.getValue(), npset);
			}else{ // this cluster has name phrase previously.
				ArrayList<String> npset = map_label_npset.get(e.getValue());
				npset.add(map_index_np.get(e.getKey()));
				map_label_npset.put(e.getValue(), npset);
			}			
		}
		
		OpenOutputFile(clusteroutput);
		if (writer == null){
			return;
		}
		if (userelation == false){
			for (Map.Entry<String, ArrayList<String>> e: map_label_npset.entrySet()){
				this.writer.println("**************************************************************");
				this.writer.println("## cluster size:" + e.getValue().size()+ "##");						
				this.writer.println("## class contents: ##");
				this.writer.println(e.getValue());				
			}
		}
		else{
			for (Map.Entry<String, ArrayList<String>> e : map_label_npset.entrySet()){ //go through name phrase set after each clustering for each label.
		
			// get cluster name if possible, by finding the most freq class name that a member name phrase can be in
				HashMap<String, Double> map_superclass_freq = new HashMap<String, Double>();
				HashMap<String, Double> map_superclass_freq_weight = new HashMap<String, Double>();
				for (String cnp : e.getValue()){
					// Relation keys were lowercased, so only phrases already in lowercase can
					// match here.
					if (map_np_class.get(cnp) != null){
						HashSet<String> superset = map_np_class.get(cnp); // the super class names for name phrase cnp
						for (String cl : superset){
							if (map_superclass_freq.get(cl) == null){
								map_superclass_freq.put(cl, 1.0);
								// A class reached this way was counted in map_classsize from the
								// same lines, so the divisor is at least 1. Each hit adds 1/size.
								// For example, 2 hits on a class of size 4 give 0.5, while 1 hit
								// on a class of size 1 gives 1.0.
								map_superclass_freq_weight.put(cl, 1.0/map_classsize.get(cl));
							}
							else{
								map_superclass_freq.put(cl, map_superclass_freq.get(cl) + 1);
								map_superclass_freq_weight.put(cl, map_superclass_freq_weight.get(cl) + 1.0/map_classsize.get(cl));
							}						
						}
					}
				}//end of checking all names within the cluster
			
				ArrayList as = new ArrayList(map_superclass_freq.entrySet());
				ArrayList as_weight = new ArrayList(map_superclass_freq_weight.entrySet());
				if (!map_superclass_freq.isEmpty()) {
					Collections.sort(as, new Comparator() {						
						public int compare(Object o1, Object o2) {
							Map.Entry e1 = (Map.Entry) o1;
							Map.Entry e2 = (Map.Entry) o2;
							Double first = (Double)e1.getValue();
							Double second = (Double)e2.getValue();
							// Comparing second to first makes higher values sort first.
							return second.compareTo(first); //Descending order
							
						}
						});
					
					Collections.sort(as_weight, new Comparator() {						
						public int compare(Object o1, Object o2) {
							Map.Entry e1 = (Map.Entry) o1;
							Map.Entry e2 = (Map.Entry) o2;
							Double first = (Double)e1.getValue();
							Double second = (Double)e2.getValue();
							return second.compareTo(first); //Descending order							
						}
						});
				}
								
				this.writer.println("**************************************************************");
				this.writer.println("## cluster size:" + e.getValue().size()+ "##");
				if (map_superclass_freq.isEmpty()) {
					this.writer.println("## cluster name: NA ##");
				}else{			
					this.writer.printf("## cluster name: ##\r\n ");
					// Prints at most the top 10 names, each followed by a comma, with CRLF line
					// ends.
					Integer nprint = Math.min(10, as.size());
					for (Integer i=0; i<nprint; i++){
						this.writer.printf("%s,", ((Map.Entry)(as.get(i))).getKey());
					}
					this.writer.printf("\r\n");
				}						
				
				if (map_superclass_freq.isEmpty()) {
					this.writer.println("## DFwegithed cluster name: NA ##");
				}else{			
					this.writer.printf("## DF weighted cluster name: ##\r\n ");
					Integer nprint = Math.min(10, as_weight.size());
					for (Integer i=0; i<nprint; i++){
						this.writer.printf("%s,", ((Map.Entry)(as_weight.get(i))).getKey());
					}
					this.writer.printf("\r\n");
				}
				
				this.writer.println("## class contents: ##");
				this.writer.println(e.getValue());
			}
		}
			
	
		this.writer.close();
	}
}
