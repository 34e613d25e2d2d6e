package edu.cmu.ml.rtw.kbp2013.tsf;

import cc.mallet.types.Instance;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates over instances given in string format:
 * <label><tab><features with values><tab>...
 * Only the label and feature fields are used.
 */
public class TSFInstanceIterator implements Iterator<Instance> 
{
	ArrayList<String> strInstances;
	int index;
	boolean hasNextUsed;
	
	public TSFInstanceIterator(ArrayList<String> stringInsts) {
		index = 0;
		hasNextUsed = false;
		strInstances = stringInsts;
	}
	
	@Override
	public Instance next() {
		String inst = strInstances.get(index++);
		String[] fields = inst.split("\t");
		// Each line needs at least two tab fields; the data is field 0 and field 1 joined by a
		// space. The name is the index after incrementing, so the first instance is named 1.
		return new Instance(fields[0] + " " + fields[1], null, index, null);
	}

	@Override
	public boolean hasNext() {
		return (index < strInstances.size());
	}

	@Override
	
	public void remove() {
		throw new IllegalStateException(
				"This Iterator<Instance> does not support remove().");
	}
	
}
