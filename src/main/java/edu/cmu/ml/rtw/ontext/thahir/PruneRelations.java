/*
 * Builds the same specializations set as PruneCategoryData, then filters a relation file. A line
 * whose two '|'-separated names both pass ExtractRelationCategoryInstances.isValidInstance is
 * copied whole to <name>.prune2 in outputDir, and a cat1,cat2,count row for it goes to
 * <name>.prune1. The arguments are the instance file, the relation file and the output directory.
 */
package edu.cmu.ml.rtw.ontext.thahir;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.StringTokenizer;

public class PruneRelations {
	
	public static void main(String args[]){
		String extractedInstances = args[0];
	    HashSet<String> allCatInstances = new HashSet<String>();
	    String relFile = args[1];
	    String outputDir = args[2];
	    try{
	      BufferedReader br = new BufferedReader(new FileReader(extractedInstances));
	      String line = br.readLine();
	      while (line != null){
	    	  StringTokenizer st = new StringTokenizer(line, "/,");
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
	    	  if (line.startsWith("specializations")){
	    		  System.out.println("Adding  = " + cat1);
		    	  cat1 = cat1.toLowerCase();
		    	  allCatInstances.add(cat1);
	    	  }
	    	  line = br.readLine();
	      }
		      br.close();
	      br = new BufferedReader(new FileReader(relFile));
	      File f = new File(relFile);

	      PrintWriter pw1 = new PrintWriter(new FileWriter(outputDir + "/" + f.getName() +".prune1"));
	      PrintWriter pw2 = new PrintWriter(new FileWriter(outputDir + "/" + f.getName() +".prune2"));

	      line = br.readLine();

	      int cnt = 0;
	      try {
	      while(line != null){
	    	  	StringTokenizer st = new StringTokenizer(line, "\t");
				String relation = st.nextToken();
				StringTokenizer st1 = new StringTokenizer(relation, "||");
				String cat1 = st1.nextToken().trim(); 
				String cat2 = st1.nextToken().trim();
				cat1 = cat1.toLowerCase();
				cat2 = cat2.toLowerCase();
				cnt++;
				// Both writers are flushed every 10000 relation lines, so partial output reaches
				// disk during long runs.
				if (cnt%10000 == 0){
					System.out.println("Flushing");
					pw1.flush();
					pw2.flush();
				}
				// cat2 is tested first, and cat1 is looked up only when cat2 passes.
				if ( ExtractRelationCategoryInstances.isValidInstance(cat2)){
				    if (ExtractRelationCategoryInstances.isValidInstance(cat1)){  
				    	pw2.println(line);
				    	String count = getCount(line);
				    	pw1.println(cat1 + "," + cat2 + "," + count);
				    }
			    }
			    line = br.readLine();
	        }
	      } finally {
	        pw1.close();
	        pw2.close();
	        br.close();
	      }
	    }
	    catch(Exception e){
	    	
	    	throw new RuntimeException("error", e);
	    }
	}
	
	/**
	 * Returns the second part of the first tab field that splits on '-' and '#' characters into
	 * exactly two parts with a first part of "1", or "0" if none does; the relation field itself
	 * is scanned too. For example, "1-#-42" yields "42", while "3-#-7" and "1-#-2-#-5" are
	 * skipped.
	 */
	private static String getCount( String line){
		StringTokenizer st = new StringTokenizer(line, "\t");
	    String token;
	    while (st.hasMoreTokens()){
	    	token  = st.nextToken();
	    	StringTokenizer st1 = new StringTokenizer(token, "-#-");
	    	if (st1.countTokens() == 2){
	    		String p1= st1.nextToken().trim();
	    		String p2= st1.nextToken().trim();
	    		if ( p1.equalsIgnoreCase("1")){
	    			return p2;
	    		}
	    	}
	    }
	    return "0";
	}
}
