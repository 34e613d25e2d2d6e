package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns document ids into DocIdTriples.  A document id such as "clueweb09-en0000-00-00000" is cut
 * at its last two '-' into three parts; each distinct part string of each position gets a 1-based
 * id in order of first appearance.
 */
class UniqueDocIdTriples {
	private Map<String,Integer> uniqueDocs1 = new LinkedHashMap<String,Integer>();
	private Map<String,Integer> uniqueDocs2 = new LinkedHashMap<String,Integer>();
	private Map<String,Integer> uniqueDocs3 = new LinkedHashMap<String,Integer>();

	protected static int idOf(Map<String,Integer> m, String s) {
		Integer id = m.get(s);
		if (id == null) {
			id = m.size() + 1;
			m.put(s, id);
		}
		return id;
	}

	public DocIdTriple StringToDocIdTriple(String docId) {
		int last = docId.lastIndexOf('-');
		int mid = last > 0 ? docId.lastIndexOf('-', last - 1) : -1;
		String p1 = mid > 0 ? docId.substring(0, mid) : (last > 0 ? docId.substring(0, last) : docId);
		String p2 = mid > 0 ? docId.substring(mid + 1, last) : "";
		String p3 = last > 0 ? docId.substring(last + 1) : "";
		return new DocIdTriple(idOf(uniqueDocs1, p1), idOf(uniqueDocs2, p2), idOf(uniqueDocs3, p3));
	}

	protected static RTWListValue toList(Map<String,Integer> m) {
		RTWListValue l = new RTWArrayListValue();
		for (String s : m.keySet())
			l.add(new RTWStringValue(s));
		return l;
	}

	public RTWListValue uniqueDocs1ToList() { return toList(uniqueDocs1); }
	public RTWListValue uniqueDocs2ToList() { return toList(uniqueDocs2); }
	public RTWListValue uniqueDocs3ToList() { return toList(uniqueDocs3); }

	public String NumUniqueDocsToString() {
		return uniqueDocs1.size() + "," + uniqueDocs2.size() + "," + uniqueDocs3.size();
	}
}
