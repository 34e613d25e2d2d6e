/*
 * Copies lines from a fixed pruned instance CSV to a fixed output CSV, keeping those that start
 * with specializations and whose fifth '/'-separated field, lowercased, is in allCatInstances.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.StringTokenizer;

public class RandomPruneInstances {
	  public static void main(String args[]){
		    String extractedInstances = "C:/jdoe/rtw/data/freebase_instances_small_pruned.csv";
		    HashSet<String> allCatInstances = new HashSet<String>();
		    try{
		      // The writer is opened before the reader, so the output file is created or truncated
		      // even if the input cannot be opened.
		      PrintWriter pw = new PrintWriter(new FileWriter("C:/jdoe/rtw/data/freebase_instances_small_pruned_rand.csv"));
		      BufferedReader br = new BufferedReader(new FileReader(extractedInstances));
		      String line = br.readLine();
		      
		      while (line != null){
		    	  StringTokenizer st = new StringTokenizer(line, "/");
		    	  String token;
		    	  String header = "";
		    	  String cat1 = "";
		    	  String cat2 = "";
		    	  int cnt = 0;
		    	  while (st.hasMoreTokens()){
		    		  cnt++;
		    		  token  = st.nextToken();
		    		  if  (cnt == 2)
		    			  header =  token;
		    		  if (cnt ==5)
		    			  cat1 = token;
		    		  if (cnt ==6)
		    			  cat2 = token;
		    	  }
		    	  cat1 = cat1.toLowerCase();
		    	  if (line.startsWith("specializations") && allCatInstances.contains( cat1)  )
			    		  pw.println(line);
		    	  line = br.readLine();
		      }
		      pw.close();
		      br.close();
		    }
		    catch(Exception e){
		    	
		    	// Any I/O failure is rethrown as a RuntimeException.
		    	throw new RuntimeException("error", e);
		    }
	  }

}
