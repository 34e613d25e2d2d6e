/*
 * Renders the first sentence of a MicroReaderResult as a space-separated predicted BIO label
 * string, built from its category beliefs and from relation beliefs whose arguments lie close
 * together. It returns that string beside the sentence text and the gold label string kept in the
 * sentence memo. writeBeliefs calls mrrToBIOString, which replaces the result's relation map with
 * the filtered one, so the gold comparison logged afterwards sees only kept relations. init must
 * run first because it sets the shared gap threshold.
 */
package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes a sentence together with its predicted BIO label string and its gold BIO label string.
 */
public class KBPTrainingBeliefsWriter implements BeliefsWriter {

	static Logger log = Logger.getLogger(KBPTrainingBeliefsWriter.class);

	/**
	 * Static, so every instance shares the value set by the last init call; before any init it is
	 * 0.
	 */
	static int minArgSepToks;

	public void init(Properties p) {
		minArgSepToks = Integer.parseInt(p.get("micro-reader.rel.minArgSepToks"));
	}

	/**
	 * Keeps one label list per token and then joins them: a token with no labels becomes "O",
	 * several labels on one token are joined by ":", and tokens are separated by spaces, e.g. "O
	 * b-P:b-Q_A1 i-P:i-Q_A1".
	 */
	public static String mrrToBIOString(MicroReaderResult mrr, Sentence sent, int numToks) throws Exception {
		List<List<String>> annotations = new ArrayList<List<String>>();
		for(int i=0; i<numToks; i++) {
			annotations.add(new ArrayList<String>());
		}

		List<Belief> passes = new ArrayList<Belief>();
		for(List<Belief> rels : mrr.relationBeliefs.values()) {
			for(Belief rel : rels) {
				if(rel.getSent() != sent)
					continue;
				Span a1 = rel.getArg(0), a2 = rel.getArg(1);
				// Gap from the earlier argument's end to the later one's start; e.g. arguments on
				// tokens 0..1 and 4..5 give 4 - 1 = 3.
				int argDist = (a1.startTokenIndex < a2.startTokenIndex) ? (a2.startTokenIndex - a1.endTokenIndex) : (a1.startTokenIndex - a2.endTokenIndex);
				// Only relations with a gap of at most minArgSepToks are kept.
				if(argDist <= minArgSepToks)
					passes.add(rel);
			}
		}
		// Overwrites the caller's relation map with the kept beliefs only; writeBeliefs reads this
		// map again afterwards.
		mrr.relationBeliefs = new HashMap<List<Span>, List<Belief>>();
		for(Belief rel : passes) {
			List<Span> args = rel.getArgs();
			List<Belief> list = mrr.relationBeliefs.get(args);
			if(list == null) {
				list = new ArrayList<Belief>();
				mrr.relationBeliefs.put(args, list);
			}
			list.add(rel);
		}

		for(Map.Entry<Span, List<Belief>> e : mrr.categoryBeliefs.entrySet()) {
			Span s = e.getKey();
			// The sentence is taken from the first belief, so each list must be non-empty.
			if(e.getValue().get(0).getSent() != sent)
				continue;
			try {
				addAnns(annotations, s, sent, e.getValue(), "");
			} catch(Exception ex) {
				throw new RuntimeException("Error adding annotation for span: " + s, ex);
			}
		}
		for(Map.Entry<List<Span>, List<Belief>> e : mrr.relationBeliefs.entrySet()) {
			Span arg1 = e.getKey().get(0);
			Span arg2 = e.getKey().get(1);
			addAnns(annotations, arg1, sent, e.getValue(), "_A1");
			addAnns(annotations, arg2, sent, e.getValue(), "_A2");
		}

		StringBuilder res = new StringBuilder();
		for(List<String> anns : annotations) {
			StringBuilder sb = new StringBuilder();
			if(anns.size() == 0)
				sb.append("O");
			for(String a : anns) {
				if(sb.length() > 0)
					sb.append(":");
				sb.append(a);
			}
			if(res.length() > 0)
				res.append(" ");
			res.append(sb);
		}
		return res.toString();
	}

	/**
	 * Puts one "b-" label per belief on the span's first token and one "i-" label per belief on
	 * each later token through endTokenIndex inclusive; a span on tokens 2..3 with predicate P
	 * gives "b-P" at 2 and "i-P" at 3.
	 */
	private static void addAnns(List<List<String>> annotations, Span s, Sentence sent, List<Belief> bels, String suffix) {
		List<String> anns = annotations.get(s.startTokenIndex);
		for(Belief b : bels) {
			log.debug(String.format("\n@@%s\t%s\t%s\t%s", b.getScore(), b.getPredicate(), b.getMemo(), b.getSent())); // DEBUG
			String ann = String.format("b-%s%s", b.getPredicate(), suffix);
			anns.add(ann);
		}
		for(int i=s.startTokenIndex+1; i<=s.endTokenIndex; i++) {
			anns = annotations.get(i);
			for(Belief b : bels) {
				log.debug(String.format("\n@@%s\t%s\t%s\t%s", b.getScore(), b.getPredicate(), b.getMemo(), b.getSent())); // DEBUG
				String ann = String.format("i-%s%s", b.getPredicate(), suffix);
				anns.add(ann);
			}
		}
	}

	public String writeBeliefs(MicroReaderResult mrr) {

		Sentence sent = mrr.doc.getSentence(0);
		String bioStr = null;
		try {
			bioStr = mrrToBIOString(mrr, sent, sent.size());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// The memo holds the gold BIO string, which is split per token and regrouped into gold
		// instances keyed by id.
		List<Belief> goldLabels = KBPTrainingSentsReader.getLabeledSpansFromBIOString(Arrays.asList(sent.getMemo().split(" ")), sent);
    Map<Integer, Belief> goldInsts = KBPTrainingSentsReader.getGoldInsts(goldLabels, sent);
    for(Map.Entry<Integer, Belief> e : goldInsts.entrySet()) {
			Belief b = e.getValue();
			StringBuilder sb = new StringBuilder();
			sb.append("GOLD BELIEF: " + b);

			sb.append("\t");
			StringBuilder sb1 = new StringBuilder();
			List<Span> args = b.getArgs();
			for(int i=0; i<args.size(); i++) {
				List<Belief> bels = mrr.categoryBeliefs.get(args.get(i));
				if(sb1.length() > 0)
					sb1.append(" ### ");
				sb1.append(String.format("%s: %s", args.get(i), bels));
			}
			sb.append(sb1);

			sb.append("\t");
			sb1 = new StringBuilder();
			// For each pair of gold arguments, logs the predicted relations in both argument
			// orders, because relation keys are ordered lists.
			for(int i=0; i<args.size()-1; i++) {
				for(int j=i+1; j<args.size(); j++) {
					String ri = b.getArgRoles().get(i);
					String rj = b.getArgRoles().get(j);
					List<Belief> bels = mrr.relationBeliefs.get(Arrays.asList(args.get(i), args.get(j)));
					if(sb1.length() > 0)
						sb1.append(" ### ");
					sb1.append(String.format("%s, %s: %s", ri, rj, bels));

					bels = mrr.relationBeliefs.get(Arrays.asList(args.get(j), args.get(i)));
					sb1.append(String.format(" ___ %s, %s: %s", rj, ri, bels));
				}
			}
			sb.append(sb1);
			log.debug(sb);
		}

		// Sentence text, predicted BIO string and gold BIO string, tab-separated.
		return String.format("%s\t%s\t%s", sent.getStr(), bioStr, sent.getMemo());
	}
}
