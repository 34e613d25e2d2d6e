package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns row IDs into Triples. Each distinct table and column string gets a 1-based id in order of
 * first appearance, and the docId part goes to UniqueDocIdTriples.
 */
class UniqueTriples {
	private UniqueDocIdTriples udidTriples;
	private Map<String,Integer> uniqueTables;
	private int numUniqueTables;
	private Map<String,Integer> uniqueColumns;
	private int numUniqueColumns;
	
	public UniqueTriples() {
		udidTriples = new UniqueDocIdTriples();
		uniqueTables = new LinkedHashMap<String,Integer>();
		numUniqueTables = 0;
		uniqueColumns = new LinkedHashMap<String,Integer>();
		numUniqueColumns = 0;
	}
	
	/**
	 * @param id: A row ID of the form docId::table:column, from which a Triple will be constructed.
	 * @return a Triple constructed from id
	 */
	public Triple StringToTriple(String id) {
		String delimiter1 = "::";
		String delimiter2 = ":";
		// Expects the "docId::table:column" shape. Without "::" or ":" the [1] index throws
		// ArrayIndexOutOfBoundsException, and any text after a second ":" in the tail is ignored.
		String[] temp1 = id.split(delimiter1);
		DocIdTriple didTriple = udidTriples.StringToDocIdTriple(temp1[0]);
		String[] temp2 = temp1[1].split(delimiter2);
		int tid, cid;
		if(uniqueTables.containsKey(temp2[0])) {
			tid = uniqueTables.get(temp2[0]);
		} else {
			// The counter is bumped before use, so ids start at 1 and always equal the map size.
			// For "a::t:c" then "b::t:k", both rows get table 1, and the columns get 1 and 2.
			numUniqueTables += 1;
			tid = numUniqueTables;
			uniqueTables.put(temp2[0], numUniqueTables);
		}
		if(uniqueColumns.containsKey(temp2[1])) {
			cid = uniqueColumns.get(temp2[1]);
		} else {
			numUniqueColumns += 1;
			cid = numUniqueColumns;
			uniqueColumns.put(temp2[1], numUniqueColumns);
		}
		return new Triple(didTriple, tid, cid);
	}
	
	/**
	 * @return a List holding the three lists of unique DocIds kept by the DocId triples.
	 */
	public List<RTWListValue> uniqueDocIdsToList() {
		List<RTWListValue> lil = new ArrayList<RTWListValue>();
		lil.add(udidTriples.uniqueDocs1ToList());
		lil.add(udidTriples.uniqueDocs2ToList());
		lil.add(udidTriples.uniqueDocs3ToList());
		return lil;
	}
	
	/**
	 * @return an RTWListValue of the unique table strings, in order of first appearance
	 */
	public RTWListValue uniqueTableIdsToList() {
		RTWListValue listOfTableIds = new RTWArrayListValue();
		for(String id: uniqueTables.keySet()) {
			listOfTableIds.add(new RTWStringValue(id));
		}
		return listOfTableIds;
	}
	
	/**
	 * @return an RTWListValue of the unique column strings, in order of first appearance
	 */
	public RTWListValue uniqueColumnIdsToList() {
		RTWListValue listOfColumnIds = new RTWArrayListValue();
		for(String id: uniqueColumns.keySet()) {
			listOfColumnIds.add(new RTWStringValue(id));
		}
		return listOfColumnIds;
	}
	
	public UniqueDocIdTriples getUDidTriples() {
		return udidTriples;
	}
	
	public Map<String,Integer> getUniqueTables() {
		return uniqueTables;
	}
	
	public Map<String,Integer> getUniqueColumns() {
		return uniqueColumns;
	}
	
	public int getNumUniqueTables() {
		return numUniqueTables;
	}
	
	public int getNumUniqueColumns() {
		return numUniqueColumns;
	}
}
