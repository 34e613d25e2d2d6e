/*
 * Builds maps from a name to a set of type names out of tab-separated files and returns or prints
 * them. Each hierarchy line is a type followed by a space-separated list of supertypes. Each
 * annotated noun phrase line is a phrase followed by "type confidence" fields. getNounPhraseTypes
 * first loads the hierarchy the same way getNEllTypeHierachy does, then keeps each phrase's types
 * that pass a confidence cutoff and a name filter, and adds their listed supertypes. No state is
 * shared between calls, so every call reads its files again.
 */
package edu.cmu.ml.rtw.users.nak.inference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

public class NounPhraseAnnotations {
	
	/**
	 * Returns a map from each type to its filtered supertypes. Lines with fewer than two
	 * tab-separated fields are skipped.
	 */
	public static HashMap<String,HashSet<String>> getNEllTypeHierachy() throws IOException{
		HashMap<String, HashSet<String>> nell_typehierachy = new HashMap<String, HashSet<String>>();
		
		String datafile = "/home/user/evidence/data/nelltypes/nell-type-hierachy.csv";
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		String line = null;
		try {
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
			String type = parts[0];
			String[] ancestors = parts[1].split(" ");
			// Repeated lines for one type add to a single set. A type whose supertypes are all
			// filtered out still maps to an empty set.
			if(nell_typehierachy.get(type)==null){
				nell_typehierachy.put(type, new HashSet<String>());
			}
			for(String supertype: ancestors){
				supertype = supertype.trim();
				// Drops tokens shorter than two characters, such as the "" that split yields on a
				// double space. It also drops any supertype that contains thing, item, agent or
				// integer anywhere in its name, so a name like "everything" is dropped too.
				if(supertype.length()>1 && supertype.indexOf("thing")<0 && supertype.indexOf("item")<0 && supertype.indexOf("agent")<0 && supertype.indexOf("integer")<0)
					nell_typehierachy.get(type).add(supertype);
			}
		}
		} finally {
			br.close();
		}
		
		return nell_typehierachy;
	}
	
	/**
	 * prints the types of the NPs in the gzipped files, keeping types with conf >= 0.7
	 * */
	public static void getNounPhraseTypesKBP13() throws IOException{
		File dir = new File("/home/user/kbp13/nps");
		String[] zipfiles = dir.list();
		
		HashMap<String,HashSet<String>> np_type_annotations = new HashMap<String,HashSet<String>>();
		
		for(String zipfile: zipfiles){
			// Only names ending in "gz" are read, and each is read as a gzip stream.
			if(!(zipfile.endsWith("gz"))) continue;
			
			String zipfilename = dir.getAbsolutePath() + "/" + zipfile;
			GZIPInputStream gzip =  new GZIPInputStream(new FileInputStream(zipfilename));
			BufferedReader br = new BufferedReader(new InputStreamReader(gzip));
			try {
			
			String line = null;
			while((line = br.readLine())!=null){
				String[] parts = line.split("\t");
				if(parts.length<2) continue;
				
				int i = 0;
				String entity = parts[i++];
				HashSet<String> types = new HashSet<String>();
				while(i<parts.length){
					String[] candidate = parts[i].split(" ");
					// A field without a space stops the scan of this line, so any fields after it
					// are ignored.
					if(candidate.length<2) break;
					
					double conf = Double.parseDouble(candidate[1]);
					// The cutoff is inclusive: a confidence of 0.7 is kept and 0.65 is skipped.
					// The index still advances, so the loop moves on.
					if(conf<0.7){
						i++;
						continue;
					}
					String type = parts[i++];
					
					if(type.indexOf("thing")<0 && type.indexOf("item")<0 && type.indexOf("agent")<0 && type.indexOf("integer")<0){// good types
						types.add(type);
					}
				}
				
				
				// A phrase seen in several lines or files gets the union of its types.
				if(types.size()>0){
					if(np_type_annotations.get(entity)==null)
						np_type_annotations.put(entity, new HashSet<String>());
					np_type_annotations.get(entity).addAll(types);
				}
			}
			} finally {
				br.close();
			}
		}
		
		
		for(String np: np_type_annotations.keySet()){
			StringBuilder sb = new StringBuilder();
			// Tabs inside the phrase become spaces, so the first tab of each printed line
			// separates the phrase from its tab-separated types.
			sb.append(np.replaceAll("\t", " "));
			for(String type: np_type_annotations.get(np)){
				sb.append("\t" + type);
			}
		
			if(np_type_annotations.get(np).size()>0)
				System.out.println(sb.toString());
		}
		
	}
	
	/**
	 * Parses out.txt and prints each line with its field count, then each field with its token
	 * count. The types it collects are not returned.
	 */
	public static void trycheck() throws NumberFormatException, IOException{
		HashMap<String, HashSet<String>> nell_typehierachy = new HashMap<String, HashSet<String>>();
		
		String datafile = "/home/user/kbp13/nps/out.txt";
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		String line = null;
		try {
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
						
			int i = 0;
			String entity = parts[i++];
			HashSet<String> types = new HashSet<String>();
			System.out.println(line + "||||| " + parts.length);
			
			while(i<parts.length){
				String[] candidate = parts[i++].split(" ");
				System.out.println("	" + parts[i-1] + "|candi| " + candidate.length);
				// A field without a space throws ArrayIndexOutOfBoundsException here, and a second
				// token that is not a number throws NumberFormatException.
				double conf = Double.parseDouble(candidate[1]);
				String type = candidate[0].trim();
				if(type.indexOf("thing")<0 && type.indexOf("item")<0 && type.indexOf("agent")<0 && type.indexOf("integer")<0 && type.length()>1){
					types.add(type);
					if(nell_typehierachy.get(type)!=null&&nell_typehierachy.get(type).size()>0){
						types.addAll(nell_typehierachy.get(type));
					}
				}
			}
			
			
		}
		} finally {
			br.close();
		}
	}
	
	
	/** 
	 * types of the NPs, keeping types with conf >= 0.85, extended with their NELL supertypes
	 * */
	public static HashMap<String,HashSet<String>> getNounPhraseTypes() throws NumberFormatException, IOException{
		
		// The confidence cutoff is fixed at 0.85; the overload below takes it as a parameter.
		HashMap<String, HashSet<String>> nell_typehierachy = new HashMap<String, HashSet<String>>();
		
		String datafile = "/home/user/evidence/data/nelltypes/nell-type-hierachy.csv";
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		String line = null;
		try {
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
			String type = parts[0];
			String[] ancestors = parts[1].split(" ");
			if(nell_typehierachy.get(type)==null){
				nell_typehierachy.put(type, new HashSet<String>());
			}
			for(String supertype: ancestors){
				supertype = supertype.trim();
				if(supertype.length()>1 && supertype.indexOf("thing")<0 && supertype.indexOf("item")<0 && supertype.indexOf("agent")<0 && supertype.indexOf("integer")<0)
					nell_typehierachy.get(type).add(supertype);
			}
		}
		} finally {
			br.close();
		}
		
		HashMap<String,HashSet<String>> np_type_annotations = new HashMap<String,HashSet<String>>();
		datafile = "/home/user/evidence/data/nelltypes/clueweb-type-annotated-nps.csv";
		br = new BufferedReader(new FileReader(datafile));
		try {
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
						
			int i = 0;
			String entity = parts[i++];
			HashSet<String> types = new HashSet<String>();
			while(i<parts.length){
				// The index is advanced before the cutoff check, so a skipped field does not stall
				// the loop.
				String[] candidate = parts[i++].split(" ");
				double conf = Double.parseDouble(candidate[1]);
				// For example, "city 0.9" is kept and "city 0.8" is dropped.
				if(conf<0.85) continue;
				String type = candidate[0].trim();
				if(type.indexOf("thing")<0 && type.indexOf("item")<0 && type.indexOf("agent")<0 && type.indexOf("integer")<0 && type.length()>1){
					types.add(type);
					// Only the supertypes listed on the type's own hierarchy line are added, not
					// their supertypes. If a lists b and b lists c, a phrase typed a gets a and b,
					// and gets c only when a's line also lists c.
					if(nell_typehierachy.get(type)!=null){
						types.addAll(nell_typehierachy.get(type));
					}
				}
			}
			
			
			// A later line for the same phrase replaces the earlier set instead of merging with
			// it. Phrases with no surviving type are left out, so get on them returns null.
			if(types.size()>0)
				np_type_annotations.put(entity, types);
		}
		} finally {
			br.close();
		}
		
		
		return np_type_annotations;
	}
	
	
	/**
	 * Works like the fixed-cutoff version, with caller-supplied confThreshold. A field is kept
	 * when its confidence is at least the threshold, so a threshold of 0 keeps every non-negative
	 * confidence.
	 */
	public static HashMap<String,HashSet<String>> getNounPhraseTypes(double confThreshold) throws NumberFormatException, IOException{
		
		HashMap<String, HashSet<String>> nell_typehierachy = new HashMap<String, HashSet<String>>();
		
		String datafile = "/home/user/evidence/data/nelltypes/nell-type-hierachy.csv";
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		String line = null;
		try {
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
			String type = parts[0];
			String[] ancestors = parts[1].split(" ");
			if(nell_typehierachy.get(type)==null){
				nell_typehierachy.put(type, new HashSet<String>());
			}
			for(String supertype: ancestors){
				supertype = supertype.trim();
				if(supertype.length()>1 && supertype.indexOf("thing")<0 && supertype.indexOf("item")<0 && supertype.indexOf("agent")<0 && supertype.indexOf("integer")<0)
					nell_typehierachy.get(type).add(supertype);
			}
		}
		} finally {
			br.close();
		}
		
		HashMap<String,HashSet<String>> np_type_annotations = new HashMap<String,HashSet<String>>();
		datafile = "/home/user/evidence/data/nelltypes/clueweb-type-annotated-nps.csv";
		br = new BufferedReader(new FileReader(datafile));
		try {
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
						
			int i = 0;
			String entity = parts[i++];
			HashSet<String> types = new HashSet<String>();
			while(i<parts.length){
				String[] candidate = parts[i++].split(" ");
				double conf = Double.parseDouble(candidate[1]);
				if(conf<confThreshold) continue;
				String type = candidate[0].trim();
				if(type.indexOf("thing")<0 && type.indexOf("item")<0 && type.indexOf("agent")<0 && type.indexOf("integer")<0 && type.length()>1){
					types.add(type);
					if(nell_typehierachy.get(type)!=null){
						types.addAll(nell_typehierachy.get(type));
					}
				}
			}
			
			
			if(types.size()>0)
				np_type_annotations.put(entity, types);
		}
		} finally {
			br.close();
		}
		
		
		return np_type_annotations;
	}
		
	

	public static void main(String[] args) throws IOException {
		// Runs only the printing pass over the gzipped files.
		getNounPhraseTypesKBP13(); // KBP13
	}

}
