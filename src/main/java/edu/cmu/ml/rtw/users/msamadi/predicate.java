/*
 * Holds one predicate's positive and negative instance strings, each list capped at a size fixed
 * on construction and kept free of trimmed duplicates. trainData creates one per key and forwards
 * adds to it, and the getters return the live lists that the file writers index into.
 */
package edu.cmu.ml.rtw.users.msamadi;

import java.util.ArrayList;

class predicate{
	String predName;
	ArrayList<String> posInstances;
	ArrayList<String> negInstances;
	int maxPosInstances;
	int maxNegInstances;
	/**
	 * These counters count accepted adds and rise only in the add methods; once one reaches its
	 * cap, further adds of that sign are dropped.
	 */
	int curPosInstances;
	int curNegInstances;
	
	predicate(String predName, int maxPosInstances, int maxNegInstances){
		this.predName = predName;
		this.posInstances = new ArrayList<String>();
		this.negInstances = new ArrayList<String>();
		this.maxPosInstances = maxPosInstances;
		this.maxNegInstances = maxNegInstances;
		this.curNegInstances = 0;
		this.curPosInstances = 0;
	}
	
	public boolean contains(String inst){
		if (posInstances.contains(inst)) return true;
		if (negInstances.contains(inst)) return true;
		return false;
	}
	
	public void addPosInstance(String inst){
		// Adds beyond the cap return at once, and a trimmed duplicate returns without counting, so
		// the list holds at most maxPosInstances distinct trimmed strings.
		if (curPosInstances>=maxPosInstances) return;
		if (posInstances.contains(inst.trim())) return;
		
		posInstances.add(inst.trim());
		curPosInstances += 1;
	}
	
	public void addNegInstance(String inst){
		// Negatives follow the same rules as positives, with their own cap and counter.
		if (curNegInstances>=maxNegInstances) return;
		if (negInstances.contains(inst.trim())) return;
		
		negInstances.add(inst.trim());
		curNegInstances += 1;
	}
			
	public String getPredName() {
		return predName;
	}

	public void setPredName(String predName) {
		this.predName = predName;
	}

	public ArrayList<String> getPosInstances() {
		return posInstances;
	}

	public void setPosInstances(ArrayList<String> posInstances) {
		this.posInstances = posInstances;
	}

	public ArrayList<String> getNegInstances() {
		return negInstances;
	}

	public void setNegInstances(ArrayList<String> negInstances) {
		this.negInstances = negInstances;
	}

	@Override
	public String toString() {
		return "predicate [predName=" + predName + ", posInstances="
				+ posInstances + ", negInstances=" + negInstances + "]";
	}

}
