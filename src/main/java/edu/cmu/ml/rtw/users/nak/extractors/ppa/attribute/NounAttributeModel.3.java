package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;
import com.mongodb.MongoException;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.util.files.FileUtility;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

public class NounAttributeModel {
	
	public HashSet<String> printVerbAttributeMatrix() throws MongoException, IOException{
		HashSet<String> result = new HashSet<String>();
		String dir = "/home/researcher/PPA/data/PPAAttributeHeadWordsModel";
		File files[] = new File(dir).listFiles();
		int i, j = 1;
		HashMap<String,Integer> allSources = new HashMap<String,Integer>();
		int total=0;
		for(File file : files){
			System.err.println("doing "+(j++)+" of "+files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.toLowerCase();
				String[] parts = line.split("\t");
				i=1;
				String target  = parts[i++];
				String rel  = parts[i++];
				if(!(rel.equals("nsubj") || rel.equals("dobj") || rel.equals("pobj")))
					continue;
				if(allSources.get(target)==null)
					allSources.put(target, 0);
				allSources.put(target, allSources.get(target)+1);
			}			
		}
		
		
		HashMap<String,Integer> allCounts = new HashMap<String,Integer>();
		HashSet<String> goodItems = new HashSet<String>();
		for(String item : allSources.keySet()){
			// The count is lines seen with nsubj, dobj or pobj, not summed freq. A target on 25
			// such lines is kept, one on 19 is dropped, and any target containing a space is
			// dropped.
			if(allSources.get(item)<20 || item.split(" ").length>1)
				continue;
			goodItems.add(item);
		}
		
		
		HashMap<String,HashMap<String,Integer>> propertiesfNounsandVerbs = new HashMap<String,HashMap<String,Integer>>();
		for(File file : files){
			System.err.println("doing "+(j++)+" of "+files.length);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.toLowerCase();
				String[] parts = line.split("\t");
				i=0;
				String source = parts[i++];
				String target = parts[i++];
				// This pass does not filter on rel, so a kept target takes features from every
				// relation, not just the three counted in the first pass.
				String rel  = parts[i++];
				int freq = Integer.parseInt(parts[i++]);
				if(!goodItems.contains(target))
					continue;
				String sourceF = rel+"/"+source;
				if(allCounts.get(sourceF)==null)
					allCounts.put(sourceF, 0);
				// allCounts counts lines per feature, while the row map below sums freq. A feature
				// seen on 3 lines with freq 10 each counts 3 here and 30 in the matrix.
				allCounts.put(sourceF, allCounts.get(sourceF)+1);
				if(propertiesfNounsandVerbs.get(target)==null)
					propertiesfNounsandVerbs.put(target, new HashMap<String,Integer>());
				HashMap<String,Integer> contOfAttribute = propertiesfNounsandVerbs.get(target);
				if(contOfAttribute.get(sourceF)==null)
					contOfAttribute.put(sourceF, 0);
				contOfAttribute.put(sourceF, contOfAttribute.get(sourceF)+freq);
				propertiesfNounsandVerbs.put(target,contOfAttribute);
			}			
		}
		
		
		HashMap<String,Integer> goodColumns = new HashMap<String,Integer>();
		for(String target : allCounts.keySet()){
			if(allCounts.get(target)<20)
				continue;
			goodColumns.put(target,allCounts.get(target));
		}
		
		
		HashMap<String, Integer> columnIds = new HashMap<String, Integer>();
		HashMap<Integer, String> inv_columnIds = new HashMap<Integer, String>();
		j=0;
		for(String item : goodColumns.keySet()){
			// Ids are 1-based and follow HashMap iteration order, so they can change whenever the
			// column set changes.
			columnIds.put(item, ++j);
			inv_columnIds.put(j, item);
		}
		
		
		HashMap<String, Integer> rowIds = new HashMap<String, Integer>();
		j=0;
		for(String item : goodItems)
			rowIds.put(item, ++j);
		
		
		HashMap<Integer, List<Integer>> centerColumns = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, Double> centeringDivisors = new HashMap<Integer, Double>();
		int p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			for(String col : attributes.keySet()){
				if(!goodColumns.containsKey(col))
					continue;
				// Every key of propertiesfNounsandVerbs passed the goodItems check, so this lookup
				// always finds an id.
				int rowId = rowIds.get(row);
				int colId=columnIds.get(col);
				if(centerColumns.get(colId)==null)
					centerColumns.put(colId, new ArrayList<Integer>());
				centerColumns.get(colId).add(attributes.get(col));
			}
		}
		p=0;
		for(int key : centerColumns.keySet()){
			List<Integer> valuesforColum  = centerColumns.get(key);
			double avg = 0.0;
			for(int val : valuesforColum )
				avg+=val;
			avg/=(double)valuesforColum.size();
			double innerTot = 0.0;
			for(int val : valuesforColum )
				innerTot+=((val-avg)*(val-avg));
			// Population standard deviation over only the rows that have this column, so absent
			// rows count as nothing rather than zero. For example, values 2 and 4 give avg 3,
			// innerTot 2 and div sqrt(2/2) = 1. A column with one row, or with all-equal values,
			// gets div 0 and is dropped.
			double div = Math.sqrt(innerTot/valuesforColum.size());
			if(div!=0.0){
				if(p++%100==0){
					System.out.println(key+"\t"+(p++)+" innerTot\t"+innerTot+"avg\t"+avg+"\tcenterDiv\t"+div+"\t"+valuesforColum.size()+"\t"+inv_columnIds.get(key));
					for(i=0;i<Math.min(5, valuesforColum .size()); i++)
						System.out.println(avg+"\t\t"+valuesforColum.get(i));
				}
				centeringDivisors.put(key,div);
			}
		}
		System.out.println(centeringDivisors.size()+" centerColumns: "+centerColumns.size()+"\t"+columnIds.size());
		// The other matrix writers in this class write these same two paths, so each run replaces
		// the previous output. The first file repeats the ids with names, and the second holds
		// only id, id, value triples.
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix.tsv");
		p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			p++;
			for(String col : attributes.keySet()){
				if(!goodColumns.containsKey(col))
					continue;
				i = rowIds.get(row);
				j = columnIds.get(col);
				if(centeringDivisors.get(j)==null)
					continue;
				// Values are divided by the column deviation but the mean is not subtracted.
				// Columns with no divisor were skipped above, so this never divides by zero.
				double val = attributes.get(col)/(double)centeringDivisors.get(j);
				out.println(row+"\t"+col+"\t"+i+"\t"+j+"\t"+val );
				out2.println(i+"\t"+j+"\t"+val );
			}
		}
		out2.close();
		out.close();
	    return result;	
	}
	
	public void redMattsEmbeddingsfile() throws FileNotFoundException{
		List<String> embeddings = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/pca_full_svo/embeddings.tsv");
		List<String> words = new ArrayList<String>();
		HashMap<String, Integer> rowsIds= new HashMap<String, Integer>();
		for(String line : embeddings){
			String[] parts = line.split("\t");
			if(parts[0].split(" ").length>1)
				continue;
			// A word keeps its length only if every character is a letter or "@". "e-mail" becomes
			// "email", 5 against 6, and is skipped.
			String word = parts[0].replaceAll("[^a-zA-Z@]", "");
			if(word.length()!=parts[0].length()){
				System.err.println("\tskipp "+parts[0]);
				continue;
			}
			words.add(word);
			if(rowsIds.get(word)==null)
				rowsIds.put(word, rowsIds.size()+1);
		}
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix.tsv");
		
		for(String line : embeddings){
			String[] parts = line.split("\t");
			// This filter must match the first pass exactly, or rowsIds.get below returns null for
			// a word it never numbered.
			if(parts[0].split(" ").length>1)
				continue;
			String word = parts[0].replaceAll("[^a-zA-Z@]", "");
			if(word.length()!=parts[0].length()){
				System.err.println("\tskipp "+parts[0]);
				continue;
			}
			
			int rowId  =rowsIds.get(word);
			for(int i=1;i<parts.length; i++){
				// Column numbers are the 1-based field positions after the word.
				out.println(word+"\t"+"col"+i+"\t"+rowId+"\t"+i+"\t"+parts[i] );
				out2.println(rowId+"\t"+i+"\t"+parts[i] );
			}
		}
		out.close();
		out2.close();
		System.out.println("Total verbs: "+words.size());
		
	}
		
	public void getMappingToPatterns() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/attribute_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		HashMap<Integer,String> colIDMaps = new HashMap<Integer,String>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			String colName  =   parts[i++];
			int rowId  =   Integer.parseInt(parts[i++]);
			int colId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			colIDMaps.put(colId, colName);
		}
		File[] files = new File("/home/researcher/PPA/data/partner/noun_sim/").listFiles();
		for(File file : files){
			// The file name's text after the first underscore must be an integer row id; "sim_42"
			// gives 42.
			int name = Integer.parseInt(file.getName().substring(file.getName().indexOf("_")+1));
			String name_s = rowIDMaps.get(name);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
			int lineid=0;
			while ((line = br.readLine()) != null) {
				// The first line is a header.
				if(lineid++==0)
					continue;
				String[] parts = line.split("\t");
				// Column j is taken as row id j, so the similarity file's columns must follow row
				// id order starting at 1.
				for(int j=1; j<parts.length; j++){
					double val = Double.parseDouble(parts[j]);
					String rowPair = rowIDMaps.get(j);
					// Pairs scoring below 0.3 never enter the queue, and at most 50 are printed
					// despite the counter name.
					if(val<.3)
						continue;
					pq.add(new Hit(name_s+"\t"+rowPair, val));
				}	
			}
			int top10=0;
			while(!pq.isEmpty() && top10<50){
				top10++;
				Hit hit = pq.remove();
				System.out.println(hit.seedHit+"\t"+hit.similarity);
			}
		}
	}
	
	public void getMappingToPatternsVerbs() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			String colName  =   parts[i++];
			int rowId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
		}
		File[] files = new File("/home/researcher/PPA/data/partner/sim_verbs/").listFiles();
		for(File file : files){
			int name = Integer.parseInt(file.getName().substring(file.getName().indexOf("_")+1));
			String name_s = rowIDMaps.get(name);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			PriorityQueue<Hit> pq = new PriorityQueue<Hit>();
			int lineid=0;
			while ((line = br.readLine()) != null) {
				if(lineid++==0)
					continue;
				String[] parts = line.split("\t");
				for(int j=1; j<parts.length; j++){
					double val = Double.parseDouble(parts[j]);
					String rowPair = rowIDMaps.get(j);
					pq.add(new Hit(name_s+"\t"+rowPair, val));
				}	
			}
			System.out.println(" PQ "+pq.size());
			int top10=0;
			// This variant has no threshold and prints at most 15 pairs per file.
			while(!pq.isEmpty() && top10<15){
				top10++;
				Hit hit = pq.remove();
				System.out.println(hit.seedHit+"\t"+hit.similarity);
			}
		}
	}
	
	
	public void printHazySVOMatrix() throws IOException{
		HashMap<String, Integer> rowIds = new HashMap<String, Integer>();
		HashMap<String, Integer> colIds = new HashMap<String, Integer>();
		HashMap<Integer, String> inv_columnIds = new HashMap<Integer, String>();
		int j=0;
		
		File file = new File("/home/researcher/evidence/data/svo/hazy/svo_hazy_lowanduppercase.tsv");
		int i=0;
		HashMap<String,HashMap<String,Integer>> propertiesfNounsandVerbs = new HashMap<String,HashMap<String,Integer>>();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line=null;
		while ((line = br.readLine()) != null) {
			line = line.toLowerCase();
			// i is tested before incrementing, so progress prints at 1, 500001 and so on.
			if(i++%500000==0){
				System.out.println(" i: "+i);
			}
			String[] items = line.split("\t");
			if(items.length <4)
				continue;
			String verb = items[1];
			if(verb.split(" ").length>1)
				continue;
			int freq = Integer.parseInt(items[3]);
			if(freq<6)
				continue;
			// A column is a subject and object pair joined by ")("; rows are single-word verbs
			// with freq of at least 6.
			String so = items[0]+")("+items[2];
			if(colIds.get(so)==null){
				// Ids start at 1 in first-seen order. inv_columnIds reads size() after the put,
				// which equals the new id: the third distinct pair gets 3 in both maps.
				colIds.put(so, colIds.size()+1);
				inv_columnIds.put(colIds.size(), so);
			}
			if(rowIds.get(verb)==null)
				rowIds.put(verb, rowIds.size()+1);
			if(propertiesfNounsandVerbs.get(verb)==null)
				propertiesfNounsandVerbs.put(verb, new HashMap<String,Integer>());
			HashMap<String,Integer> contOfAttribute = propertiesfNounsandVerbs.get(verb);
			if(contOfAttribute.get(so)==null)
				contOfAttribute.put(so, 0);
			contOfAttribute.put(so, contOfAttribute.get(so)+freq);
			propertiesfNounsandVerbs.put(verb,contOfAttribute);
		}
		
		HashMap<Integer, List<Integer>> centerColumns = new HashMap<Integer, List<Integer>>();
		HashMap<Integer, Double> centeringDivisors = new HashMap<Integer, Double>();
		int p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			for(String col : attributes.keySet()){
				i = rowIds.get(row);
				j=colIds.get(col);
				if(centerColumns.get(j)==null)
					centerColumns.put(j, new ArrayList<Integer>());
				centerColumns.get(j).add(attributes.get(col));
			}
		}
		p=0;
		for(int key : centerColumns.keySet()){
			List<Integer> valuesforColum  = centerColumns.get(key);
			double avg = 0.0;
			for(int val : valuesforColum )
				avg+=val;
			avg/=(double)valuesforColum.size();
			double innerTot = 0.0;
			for(int val : valuesforColum )
				innerTot+=((val-avg)*(val-avg));
			double div = Math.sqrt(innerTot/valuesforColum.size());
			if(div!=0.0){
				if(p++%100==0){
					System.out.println(key+"\t"+(p++)+" innerTot\t"+innerTot+"avg\t"+avg+"\tcenterDiv\t"+div+"\t"+valuesforColum.size()+"\t"+inv_columnIds.get(key));
					for(i=0;i<Math.min(5, valuesforColum .size()); i++)
						System.out.println(avg+"\t\t"+valuesforColum.get(i));
				}
				centeringDivisors.put(key,div);
			}
		}
		System.out.println(centeringDivisors.size()+" centerColumns: "+centerColumns.size()+"\t"+colIds.size());
		PrintWriter out = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		PrintWriter out2 = new PrintWriter("/home/researcher/PPA/data/partner/verb_matrix.tsv");
		p=0;
		for(String row : propertiesfNounsandVerbs.keySet()){
			HashMap<String,Integer> attributes = propertiesfNounsandVerbs.get(row);
			p++;
			for(String col : attributes.keySet()){
				i = rowIds.get(row);
				j=colIds.get(col);
				if(centeringDivisors.get(j)==null)
					continue;
				double val = attributes.get(col)/(double)centeringDivisors.get(j);
				out.println(row+"\t"+col+"\t"+i+"\t"+j+"\t"+val );
				out2.println(i+"\t"+j+"\t"+val );
			}
		}
		out2.close();
		out.close();
	}

	public double cosineSimilarity(double[] vectorA, double[] vectorB) {
	    double dotProduct = 0.0;
	    double normA = 0.0;
	    double normB = 0.0;
	    for (int i = 0; i < vectorA.length; i++) {
	        dotProduct += vectorA[i] * vectorB[i];
	        normA += Math.pow(vectorA[i], 2);
	        normB += Math.pow(vectorB[i], 2);
	    }   
	    // vectorB must be at least as long as vectorA, since the loop runs over vectorA's length.
	    return dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));
	}
	
	 /**
	  * Keyed by 1-based line number and never cleared. A second load on the same instance
	  * overwrites only the keys its file reaches.
	  */
	 HashMap<Integer, double []>  mapPCArrays = new  HashMap<Integer, double []> ();
	 public PriorityQueue<Hit> getNounVectorSimilarity(int row, HashMap<Integer,String> rowIDMaps,PriorityQueue<Hit> pq){
			double[] vec1= mapPCArrays.get(row);
			// Ids 1 to size() must all be keys, as the PC loaders guarantee. The query row is
			// compared with itself as well, and a zero vector gives NaN because the norm product
			// is 0.
			for(int i=1; i<=mapPCArrays.size(); i++){
				double[] vec2 = mapPCArrays.get(i);
				if(rowIDMaps.get(i)==null)
					continue;
				// Names longer than 100 characters are left out of the results.
				if(rowIDMaps.get(i).length()>100)
					continue;
				pq.add(new Hit(rowIDMaps.get(i), cosineSimilarity(vec1, vec2)));
			}
			return pq;
	 }
	 
	 
	public void getNounSimilary() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/attribute_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		HashMap<String,Integer> invRowIDs = new HashMap<String,Integer>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			// The column name field is not needed here.
			i++;
			int rowId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			invRowIDs.put(rowName, rowId);
		}
		BufferedReader br = new BufferedReader(new FileReader("/home/researcher/PPA/data/partner/attribute_100_pcs-noheaders.tsv"));
		String line=null;
		int lineid=0;
		while ((line = br.readLine()) != null) {
			String[] parts = line.split("\t");
			double[] values = new double[parts.length];
			for(int i=0;i<parts.length; i++)
				values[i] = Double.parseDouble(parts[i]);
			// Line n of the PC file is taken as row id n. Its line order must match the ids in the
			// rownames file, or names and vectors are paired wrongly.
			mapPCArrays.put(++lineid, values);
		}
		System.out.println("rowIds "+rowIDMaps.size()+" mapPCA: "+mapPCArrays.size());
		
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();

		String [] nouns = {"dog" ,"children" ,"physics" ,"computer science" ,"michael jackson" ,"clinton" ,"butterfly" ,"spots" ,"tennis" ,
				"lion" ,"maria sharapova" ,"tiger woods" ,"einstein" ,"shirt" ,"dress" ,"youtube" ,"house" ,"door" ,"window" ,
				"apple" ,"salad" ,"trump","donald trump" ,"tea" ,"chair",};
		for(String noun : nouns){
			if(invRowIDs.get(noun)!=null){
				int rowid = invRowIDs.get(noun);
				// The same queue is reused, so it is cleared before each noun.
				pq.clear();
				PriorityQueue<Hit> pq_sim = getNounVectorSimilarity(rowid, rowIDMaps, pq);
				int top10=0;
				while(!pq_sim.isEmpty() && top10<100){
					top10++;
					Hit hit = pq_sim.remove();
					System.out.println(noun+"\t"+hit.seedHit+"\t"+hit.similarity);
				}
			}
		}
		
	}


	public void getVerbSimilary() throws IOException{
		List<String> matrix_row_col_names = FileUtility.readFileIntoList("/home/researcher/PPA/data/partner/verb_matrix-rownames.tsv");
		HashMap<Integer,String> rowIDMaps = new HashMap<Integer,String>();
		HashMap<String,Integer> invRowIDs = new HashMap<String,Integer>();
		for(String ln : matrix_row_col_names){
			String[] parts = ln.split("\t");
			int i=0;
			String rowName  =   parts[i++];
			i++;
			int rowId  =   Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			invRowIDs.put(rowName, rowId);
		}
		BufferedReader br = new BufferedReader(new FileReader("/home/researcher/PPA/data/partner/verb_50_pcs-noheaders.tsv"));
		String line=null;
		int lineid=0;
		while ((line = br.readLine()) != null) {
			String[] parts = line.split("\t");
			double[] values = new double[parts.length];
			for(int i=0;i<parts.length; i++)
				values[i] = Double.parseDouble(parts[i]);
			mapPCArrays.put(++lineid, values);
		}
		System.out.println("rowIds "+rowIDMaps.size()+" mapPCA: "+mapPCArrays.size());
		
		
		PriorityQueue<Hit> pq = new PriorityQueue<Hit>();

		String [] verbs  = {"respect" ,"earned" ,"hired","communicated" ,"lived" ,"fired" ,"talked","married" ,"announced" ,"visited" ,"chatted",
				"hated" ,"admired" ,"played"};
		for(String noun : verbs){
			if(invRowIDs.get(noun)!=null){
				int rowid = invRowIDs.get(noun);
				pq.clear();
				PriorityQueue<Hit> pq_sim = getNounVectorSimilarity(rowid, rowIDMaps, pq);
				int top10=0;
				while(!pq_sim.isEmpty() && top10<20){
					top10++;
					Hit hit = pq_sim.remove();
					System.out.println(noun+"\t"+hit.seedHit+"\t"+hit.similarity);
				}
			}
		}
		
	}

}
