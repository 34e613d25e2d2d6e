/*
 * Groups instance strings by predicate key, creating a predicate with the shared positive and
 * negative caps the first time a key is added to. constructTrainingData fills it and then reads
 * the keys and lists back to write files.
 */
package edu.cmu.ml.rtw.users.msamadi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class trainData{

	HashMap<String, predicate> data;
	int maxPosInstances;
	int maxNegInstances;
	Random rand = new Random();
	
	trainData(int maxPosInstances, int maxNegInstances){
		this.data = new HashMap<String, predicate>();
		this.maxPosInstances = maxPosInstances;
		this.maxNegInstances = maxNegInstances;
	}
	
	public void addPosInstance(String predName, String inst){
		
		// A predicate is created on first use by either add method, so a key seen only among
		// negatives still appears in getPredNames with an empty positive list.
		if (!data.containsKey(predName)){
			data.put(predName, new predicate(predName, this.maxPosInstances, this.maxNegInstances));
		}
		
		data.get(predName).addPosInstance(inst);	
	}
	
	public void addNegInstance(String predName, String inst){
		if (!data.containsKey(predName)){
			data.put(predName, new predicate(predName, this.maxPosInstances, this.maxNegInstances));
		}
		
		data.get(predName).addNegInstance(inst);
	}
	
	public Set<String> getPredNames(){
		// Returns the map's live key set, not a copy.
		return data.keySet();
	}
	
	public predicate getPredicate(String predName){
	
		return data.get(predName);
	}

	public void print() throws IOException{
		Set<String> keys = data.keySet();
		for (String s: keys){
			System.out.println("-----------------------------------------------------------");
			System.out.println("-----------------------------------------------------------");
			System.out.println(data.get(s));
			System.out.println("-----------------------------------------------------------");
			System.out.println("-----------------------------------------------------------");
			// Blocks after each predicate until a byte is read from standard input, so the output
			// is paged.
			System.in.read();
		}
	}
}
