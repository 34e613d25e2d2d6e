package edu.cmu.ml.rtw.micro.main;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Span;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MicroReaderResult {

	public Map<Span, List<Belief>> categoryBeliefs = new HashMap<Span, List<Belief>>();
	public Map<List<Span>, List<Belief>> relationBeliefs = new HashMap<List<Span>, List<Belief>>();
	public Document doc;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("categoryBeliefs:\n");
		sb.append(categoryBeliefs.toString());
		sb.append("relationBeliefs:\n");
		sb.append(relationBeliefs.toString());
		sb.append("document:\n");
		sb.append(doc.toString());

		return sb.toString();
	}

}
