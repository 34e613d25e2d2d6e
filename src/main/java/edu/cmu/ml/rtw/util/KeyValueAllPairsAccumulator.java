/*
 * Parses all-pairs text rows made of a key, a tab, then tab-separated "context -#- count" entries.
 * Only entries whose count reaches a threshold are kept, and each row is stored as parallel arrays
 * of context ids and counts, in a HashMap or a DiskBackedMap. Context strings get dense ids in
 * first-seen order through contextMap and inverseContextMap, and getRow uses these to turn ids
 * back into strings. getVectors builds an instance and hands it to an AllPairsReader, which feeds
 * rows in through addAllPairsRow. getRow and getRowKeys see only rows already added.
 */
package edu.cmu.ml.rtw.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class KeyValueAllPairsAccumulator
        extends
        AllPairsVectorStore
                implements
                AllPairsAccumulator {

    private static final Logger log = Logger
            .getLogger(KeyValueAllPairsAccumulator.class);

    /**
     * contextMap, inverseContextMap and numContexts grow together: a context's id is its position
     * in inverseContextMap, and numContexts equals the size of both.
     */
    private Map<String, Integer>            contextMap;
    private List<String>                    inverseContextMap;
    /**
     * Only one of rowVectors and rowVectorsMem is non-null, chosen by storeVectorsInMemory in the
     * constructor.
     */
    private DiskBackedMap<String, Pair<int[], int[]>> rowVectors;
    private Map<String, Pair<int[], int[]>> rowVectorsMem;
    private int                             numContexts;
    private int                             countThreshold;
    private int                             totalKeyValsFound;
    private boolean                         storeVectorsInMemory;

    public KeyValueAllPairsAccumulator(int countThreshold,
            boolean storeVectorsInMemory) {
	this.countThreshold = countThreshold;
	contextMap = new TreeMap<String, Integer>();
	inverseContextMap = new ArrayList<String>();
	this.storeVectorsInMemory = storeVectorsInMemory;
	numContexts = 0;
	totalKeyValsFound = 0;
	if (storeVectorsInMemory) {
	    rowVectorsMem = new HashMap<String, Pair<int[], int[]>>();
	    rowVectors = null;
	} else {
	    rowVectors = new DiskBackedMap<String, Pair<int[], int[]>>();
	    rowVectorsMem = null;
	}
    }

    @Override
    public void addAllPairsRow(byte[] bytes, int start, int len,
	    long byteOffset) {
	String row = new String(bytes, start, len);
	// A row with no tab makes indexOf return -1, and the substring call then throws.
	int curTabInd = row.indexOf("\t");
	String rowKey = row.substring(0, curTabInd);
	List<Integer> indexList = new ArrayList<Integer>();
	List<Integer> valueList = new ArrayList<Integer>();
	int nextTabInd = row.indexOf("\t", curTabInd + 1);
	String curEntry = null;
	String context = null;
	int splitIndex = 0;
	int count = 0;
	int contextNum = 0;
	// Each pass takes the text between two consecutive tabs as one entry; an entry without " -#- "
	// or with a non-integer count throws. With threshold 3, the entries "born in _ -#- 5" and "_
	// said -#- 2" keep only the first, which gets id 0 if that context is new.
	while (nextTabInd != -1) {
	    curEntry = row.substring(curTabInd + 1, nextTabInd);
	    splitIndex = curEntry.indexOf(" -#- ");
	    context = curEntry.substring(0, splitIndex);
	    count = Integer
		    .parseInt(curEntry.substring(splitIndex + " -#- ".length()));
	    if (count >= countThreshold) {
		if (!contextMap.containsKey(context)) {
		    contextMap.put(context, numContexts);
		    inverseContextMap.add(context);
		    numContexts++;
		}
		contextNum = contextMap.get(context);
		indexList.add(contextNum);
		valueList.add(count);
		totalKeyValsFound++;
		if (totalKeyValsFound % 1000000 == 0) {
		    log.info(totalKeyValsFound + " key/value pairs found");
		}
	    }
	    curTabInd = nextTabInd;
	    nextTabInd = row.indexOf("\t", curTabInd + 1);
	}
	int[] indexArray = new int[indexList.size()];
	int[] valueArray = new int[valueList.size()];
	for (int i = 0; i < indexList.size(); i++) {
	    indexArray[i] = indexList.get(i);
	    valueArray[i] = valueList.get(i);
	}
	// In memory, a repeated row key replaces the earlier vector.
	if (storeVectorsInMemory) {
	    rowVectorsMem.put(rowKey, new Pair<int[], int[]>(indexArray,
		    valueArray));
	} else {
	    rowVectors.appendKeyValue(rowKey, new Pair<int[], int[]>(
		    indexArray, valueArray));
	}
    }

    @Override
    public void endAccumulation() {
	log.info("Done accumulating. Total: " + totalKeyValsFound
		+ " key/value pairs, " + numContexts + " contexts");
    }

    @Override
    public Map<String, Integer> getRow(String rowKey) {
	Map<String, Integer> toReturn = new HashMap<String, Integer>();
	Pair<int[], int[]> intMap = null;
	if (storeVectorsInMemory) {
	    intMap = rowVectorsMem.get(rowKey);
	} else {
	    intMap = rowVectors.get(rowKey);
	}
	if (intMap == null) {
	    // Unknown keys get the shared immutable empty map, so callers must not modify the result.
	    return Collections.EMPTY_MAP;
	}
	int[] indices = intMap.getLeft();
	int[] values = intMap.getRight();
	for (int i = 0; i < indices.length; i++) {
	    toReturn.put(inverseContextMap.get(indices[i]), values[i]);
	}
	return toReturn;
    }

    @Override
    public Set<String> getRowKeys() {
	if (storeVectorsInMemory) {
	    return rowVectorsMem.keySet();
	} else {
	    return rowVectors.keySet();
	}
    }

    @Override
    public int getVectorSize() {
	// Counts each distinct context that has passed the threshold in any row so far.
	return inverseContextMap.size();
    }

    public static KeyValueAllPairsAccumulator getVectors(
	    Set<String> queries, String filename, boolean storeVectorsInMemory,
	    int minCount) {
	KeyValueAllPairsAccumulator accumulator = new KeyValueAllPairsAccumulator(
		minCount, storeVectorsInMemory);

	log.info("** Performing all pairs grep with " + (queries == null ? "all" : queries.size())
		+ " queries.");
	AllPairsReader reader = new AllPairsReader(filename, queries);
	reader.accumulateAllRows(accumulator);
	return accumulator;
    }

}
