/*
 * First collects entity names from the two '|'-separated parts of the first tab field of each
 * relation line. It then copies from a fixed instance file to a fixed output file only the lines
 * that start with specializations and whose lowercased fifth '/'-separated field is one of those
 * names. All input and output paths are hard-coded.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.StringTokenizer;

public class PruneExtractedInstances {
	
	  public static void main(String args[]){
		  
		    String extractedInstances = "C:/jdoe/rtw/data/freebase_instances_small.csv";
		    HashSet<String> allCatInstances = new HashSet<String>();
		    String relFile = "C:/jdoe/rtw/rel_pairs_np-idx.txt";
		    try{
		      BufferedReader br = new BufferedReader(new FileReader(relFile + ".pruneFreebase2"));
		      PrintWriter pw = new PrintWriter(new FileWriter("C:/jdoe/rtw/data/freebase_instances_small_pruned.csv"));

		      String line = br.readLine();
		      //first create a map of all relevant categories
		      while(line != null){
			      StringTokenizer st = new StringTokenizer(line, "\t");
			      String relation = st.nextToken();
			      // The delimiter string is a set of characters, so "||" splits on each '|' and
			      // skips the empty token between them; a line with fewer than two parts throws
			      // and ends the run.
			      StringTokenizer st1 = new StringTokenizer(relation, "||");
			     String cat1 = st1.nextToken().trim(); 
			     String cat2 = st1.nextToken().trim();
			     cat1 = cat1.toLowerCase();
			     cat2 = cat2.toLowerCase();
			     
			     allCatInstances.add(cat1);
			     allCatInstances.add(cat2);
			     line = br.readLine();
		      }
		      
		      br.close();
		      br = new BufferedReader(new FileReader(extractedInstances));

		      line = br.readLine();
		      while (line != null){
		    	  // Only '/' splits fields here, unlike the '/' and ',' used by PruneRelations, so
		    	  // the fifth field can differ for the same line.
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
		    catch (Exception e){
		      // Any failure prints only the exception class name and ends the run.
		      System.out.println("error = " + e.getClass().getName());
		    }  
	  }

}
