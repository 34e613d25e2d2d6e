/*
 * Loads the NELL type-to-supertype map into a static field that every instance shares.
 */
package edu.cmu.ml.rtw.users.nak.inference;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class PropertyCategoryGeneralization {

	/**
	 * Stays null until getNELLTypeHierachy runs; each call replaces it with a new map.
	 */
	static HashMap<String, HashSet<String>> nell_typehierachy;
	
	
	/**
	 * load the NELL ontology/hierarchy as a map from each type to its supertypes
	 * 
	 * @throws IOException
	 */
	public void getNELLTypeHierachy() throws IOException{
		nell_typehierachy = new HashMap<String, HashSet<String>>();
		
		String datafile = "/home/user/evidence/data/nelltypes/nell-type-hierachy.csv";
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		try {
		String line = null;
		while((line = br.readLine()) != null){
			String[] parts = line.split("\t");
			if(parts.length<2) continue;
			String type = parts[0];
			String[] ancestors = parts[1].split(" ");
			if(nell_typehierachy.get(type)==null){
				nell_typehierachy.put(type, new HashSet<String>());
			}
			for(String supertype: ancestors){
				// Tokens are not trimmed here, and names containing integer are kept. Only tokens
				// shorter than two characters and names containing thing, item or agent are
				// dropped.
				if(supertype.length()>1 && supertype.indexOf("thing")<0 && supertype.indexOf("item")<0 && supertype.indexOf("agent")<0)
					nell_typehierachy.get(type).add(supertype);
			}
		}
		} finally {
			br.close();
		}
	}
	
	
	public static void main(String[] args) {
		// Only builds an instance. The loader is not called, so the map stays null.
		new PropertyCategoryGeneralization();
	}

}
