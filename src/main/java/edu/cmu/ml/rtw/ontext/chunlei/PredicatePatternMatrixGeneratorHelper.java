/*
 * Turns category text files into 1-based index maps and then into a sparse NP-by-pattern count
 * matrix. The NP readers strip quotes, turn underscores into spaces and lowercase each line, and
 * every new key gets the map's current size plus one as its index. All methods share the stream
 * fields and the writer, reopening them per file, so one instance must not run two methods at
 * once. The caller-owned maps filled by the NP and feature readers act as filters when ReadStats
 * or ReadStats2 writes matrix rows.
 */
package edu.cmu.ml.rtw.ontext.chunlei;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.StoreMap;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PredicatePatternMatrixGeneratorHelper {

	private FileInputStream file;
	private DataInputStream cin;
	private BufferedReader br;
	private String ss;
	private PrintWriter writer;
	
	// read input file
	private void OpenInputFile(String fname){
		try{
			file = new FileInputStream(fname);
		} catch(IOException ex) {
                throw new RuntimeException("Couldn't find file: " + fname, ex);
		}
	}

	private void OpenOutputFile(String fout){
		try{
			// Output is encoded as UTF-8, while inputs are read through an InputStreamReader in
			// the platform default charset.
			writer = new PrintWriter(fout, "UTF-8");
		} catch(IOException ex) {
                throw new RuntimeException("Couldn't open new file: " + fout, ex);
		}
	}

	/*
	 * find similar name from the list
	 */
	private String findname (String name, List<String> list){
		// Only the query is lowercased; list entries are compared as given and the first match in
		// list order wins. A match is equality, or one string being the other plus a final 's', so
		// "dogs" finds "dog" and "dog" finds "dogs"; null means no match.
		String s1=name.toLowerCase();
		for (int i=0; i<list.size(); i++){
			String s2=list.get(i);
			if (s1.equals(s2)){
				return s2;
			}else if (s1.substring(0, s1.length()-1).equals(s2) && s1.charAt(s1.length()-1)=='s'){
				return s2;
			}else if(s2.substring(0, s2.length()-1).equals(s1) && s2.charAt(s2.length()-1)=='s'){
				return s2;
			}
		}
		return null;
	}
	
	/*
	 * find similar name from the list
	 * 'Nation of Immigrant' will find 'Immigrant'
	 */
	private String findname2 (String name, List<String> list){
		// The whole name is first compared exactly after lowercasing. Otherwise only its last word
		// is tried, since j starts at words.length-1: it matches an entry when either contains the
		// other and their lengths differ by at most one, so "Nation of Immigrants" finds
		// "immigrant".
		String s1=name.toLowerCase();
		for (int i=0; i<list.size(); i++){
			String s2=list.get(i);
			if (s1.equals(s2)){
				return s2;
			}
		}		
		int j;
		String words[]= name.split("\\s+");
		for (int i=0; i<list.size(); i++){
			String s2=list.get(i);
			for(j=words.length-1; j<words.length; j++){
				s1=words[j].toLowerCase();				
				if ((s1.contains(s2)|| s2.contains(s1) )&& Math.abs(s1.length()-s2.length())<=1){
					return s2;
				}
			}
		}
		return null;
	}
	

	// read nps and write their index file
	public void ReadNP(String fname, String findex, Map<String, Integer> map_np_index) {
		OpenInputFile(fname);
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
		System.out.println("read file:"+fname);
		try {		    
			// Only the first occurrence of each normalized line gets an index, so New_York and
			// "new york" both become new york and share one index.
			while ((ss = br.readLine()) != null) {
				ss = ss.replace("\"", "");
				ss = ss.replace("_", " ");
				String ss_lower=ss.toLowerCase();
				if (map_np_index.containsKey(ss_lower)==false){
					map_np_index.put(ss_lower, map_np_index.size()+1);
				}
			}
		} catch(IOException ex) {
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}
	
		OpenOutputFile(findex);
		// Rows are index<TAB>np in HashMap iteration order, not sorted by index.
		for(Map.Entry<String, Integer> e : map_np_index.entrySet()) {
			writer.println(e.getValue()+"\t"+e.getKey());
		}
		writer.close();
	
	}
	
	// read np 
	public void ReadNPCollapse(String fname, String findex, String fmorphology, Map<String, Integer> map_np_index, Boolean combine) {
		HashMap<String, Vector<String>> map_name_set = new HashMap<String, Vector<String>>();
		OpenInputFile(fname);
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
		try {		    
			// The first pass handles single-word lines only, so that multi-word NPs in the second
			// pass can attach to single-word heads found anywhere in the file.
			while ((ss = br.readLine()) != null) {
				ss = ss.replace("\"", "");
				ss = ss.replace("_", " ");
				String ss_lower=ss.toLowerCase();
				String words[]= ss_lower.split("\\s+");
				if (words.length==1){
					List<String> list = new ArrayList<String>(map_name_set.keySet());
	                String map_name=findname(words[0], list);
	                // An unmatched word starts a new cluster with the next index; a matched word,
	                // including an exact repeat, is appended to that cluster's form list.
	                if (map_name==null){
	                	map_np_index.put(words[0].toLowerCase(), map_np_index.size()+1);
	                	Vector<String> fset=new Vector<String>();
						fset.add(words[0]);					
						map_name_set.put(words[0].toLowerCase(),fset);
	                }else{
	                	Vector<String> fset=map_name_set.get(map_name);
						fset.add(words[0]);
						map_name_set.put(map_name,fset);
	                	// When the existing key is longer, the cluster and its index move to the
	                	// shorter form: key "dogs" with index 4 followed by "dog" leaves key "dog"
	                	// with index 4 and forms [dogs, dog].
	                	if (map_name.length()>words[0].length()){
	                		map_name_set.remove(map_name);
	                		map_name_set.put(words[0].toLowerCase(),fset);
	                		
	                		int index=map_np_index.get(map_name);
	                		map_np_index.remove(map_name);
	                		map_np_index.put(words[0].toLowerCase(), index);
	                	}
	               }
                }
			}
		    
		} catch(IOException ex) {
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}
		
		// read longer feature
		OpenInputFile(fname);
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
	
		try {		    
			while ((ss = br.readLine()) != null) {
				ss = ss.replace("\"", "");
				ss = ss.replace("_", " ");
				String ss_lower=ss.toLowerCase();
				String mwords[]= ss_lower.split("\\s+");
				String words=ss;
				if (mwords.length>1){
					List<String> list = new ArrayList<String>(map_name_set.keySet());
	                String map_name=findname2(words, list);
	                // An unmatched phrase becomes its own cluster with the next index; a matched
	                // phrase only joins the cluster and gets no index, and its form keeps its
	                // original case while keys are lowercased.
	                if (map_name==null){
	                	map_np_index.put(words.toLowerCase(), map_np_index.size()+1);
	                	Vector<String> fset=new Vector<String>();
						fset.add(words);					
						map_name_set.put(words.toLowerCase(),fset);
	                }else{
	                	Vector<String> fset=map_name_set.get(map_name);
						fset.add(words);
						map_name_set.put(map_name,fset);
	               }
                }
			}
		    
		} catch(IOException ex) {
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}
		
		Iterator it = map_name_set.entrySet().iterator();
		OpenOutputFile(fmorphology);
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        writer.println(pairs.getKey() + "=" + pairs.getValue());
		}
		writer.close();
	
		// The index file is written before the combine step, so it lists only cluster keys.
		OpenOutputFile(findex);
		for(Map.Entry<String, Integer> e : map_np_index.entrySet()) {
			writer.println(e.getValue()+"\t"+e.getKey());
		}
		writer.close();
		
		// Combine rebuilds map_np_index so every form, lowercased, maps to its cluster key's
		// index: with dog=[dog, dogs] at index 3, both dog and dogs map to 3 and their counts land
		// on the same matrix row index.
		if (combine==true){
			HashMap<String, Integer> map_nptemp_index = new HashMap<String, Integer>(map_np_index);		
			map_np_index.clear();
			for(String key: map_name_set.keySet()){
				Vector<String> value=map_name_set.get(key);		
				for(String np : value){
					map_np_index.put(np.toLowerCase(),map_nptemp_index.get(key));
				}		
			}
		}

	}
	

	// read extraction features
	public void ReadFeature(String fname, Map<String, Integer> map_feature_index) {
		OpenInputFile(fname);
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
		System.out.println("read file:"+fname);
		try {		    
			while ((ss = br.readLine()) != null) {
				  // The feature is the text before the first quote-comma-space, minus its first
				  // two characters: the line ("arg1 city", 2) gives arg1 city.
				  String[] words = ss.split("\", ");
				  String feature=words[0].substring(2);
				if (map_feature_index.containsKey(feature)==false){
					map_feature_index.put(feature, map_feature_index.size()+1);
				}				
			}
		} catch(IOException ex) {
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}
	}
	
	// create np-pattern count matrix
	public void ReadStats(String fname, String outfile, Map<String, Integer> map_np_index, Map<String, Integer> map_feature_index) {
		OpenInputFile(fname);
		cin = new DataInputStream(file);
		br = new BufferedReader(new InputStreamReader(cin));
		System.out.println("read file:"+fname);
		OpenOutputFile(outfile);
		HashSet<String> usedfeature= new HashSet<String>();
		HashSet<String> usednp= new HashSet<String>();
		try {		    
			while ((ss = br.readLine()) != null) {

				// Each line holds the NP and then tab-separated "context -#- count" fields; the NP
				// is only lowercased, without the quote and underscore changes applied by the NP
				// readers.
				String[] words = ss.split("\\t");
				String np=words[0].toLowerCase();
				if(map_np_index.containsKey(np)==true){
					usednp.add(np);
					for(int i=1; i<words.length; i++){
						String context_count=words[i];
						String[] subcont = context_count.split(" -#- ");
						// Fields without the separator are skipped, and only positive counts for
						// indexed contexts are written: with dogs at 3 and "bark at X" at 7, the
						// field "bark at X -#- 4" writes 3, 7 and 4 separated by tabs.
						if (subcont.length>=2){
							String context = subcont[0];
							if (map_feature_index.containsKey(context)==true){
			
							usedfeature.add(context);
							int count = Integer.parseInt(subcont[1]);
							if (count>0){
							writer.println(map_np_index.get(np) + "\t" + map_feature_index.get(context) + "\t"+count);
							}
						}
						}
					
					}
				}
			}
			writer.close();
			System.out.println("found np:"+usednp.size());
			System.out.println("found features:"+usedfeature.size());

		} catch(IOException ex) {
			System.out.println(ex.toString());
			System.out.println("Couldn't read line in " + fname);
		}

	}

	// create np-pattern count matrix
	// this is for DB
	public void ReadStats2(StoreMap<String, RTWListValue>  cabinet, Alphabet alphabet, String outfile, Map<String, Integer> map_np_index, Map<String, Integer> map_feature_index) {
		OpenOutputFile(outfile);
		HashSet<String> usedfeature= new HashSet<String>();
		HashSet<String> usednp= new HashSet<String>();
		Set<String> nps=map_np_index.keySet();
		for(String np: nps){
			if (cabinet.containsKey(np)){
				usednp.add(np);
				RTWListValue fv = cabinet.get(np);
				// The stored list alternates an alphabet id and a count, so each even position is
				// decoded to a pattern string and the next position holds its count; rows use the
				// same format and positive-count rule as ReadStats.
				for (int i=0; i<fv.size();i+=2){
					String ext_pat = (String) alphabet.lookupObject(fv.get(i).asInteger());
					if (map_feature_index.containsKey(ext_pat)==true){
						usedfeature.add(ext_pat);
						int count = fv.get(i+1).asInteger();
						if (count>0){
						writer.println(map_np_index.get(np) + "\t" + map_feature_index.get(ext_pat) + "\t"+count);
						}
					}
				}
				
			}
		}
		writer.close();

	}
	
	
}
