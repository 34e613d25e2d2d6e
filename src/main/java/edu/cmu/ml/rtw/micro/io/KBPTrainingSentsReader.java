package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Token;
import edu.cmu.ml.rtw.micro.nary.RelationArgMergerTrainer;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inputs training data in a simple format where each line consists of two tab-separated columns:
 *   1. sentence (with space token separators): Alex likes sushi
 *   2. BIO label sequence (with space token separators, several labels of a token joined by ':'),
 *      each label of the form relation__id__B-role or relation__id__I-role: likes__1__B-person O likes__1__B-food
 */
public class KBPTrainingSentsReader extends OpenNLPMaltPreProcessor {
	/**
	 * Shared by all calls and never cleared here. Maps a label to counts of the labels it shares a
	 * span with; a label seen alone is counted under itself.
	 */
	public static Map<String, TObjectIntHashMap<String>> overlapMatrix = new HashMap<String, TObjectIntHashMap<String>>();
	
	public Document getDocument(String docStr) {
		// Needs at least two tab-separated columns, or parts[1] throws.
		String[] parts = docStr.split("\t");
		String sentStr = parts[0]; // e.g. "Alex likes sushi"
		Sentence sent = Sentence.fromString(sentStr);
		sent.setMemo(parts[1]); // store gold BIO label string
		List<Sentence> sentences = new ArrayList<Sentence>();
		sentences.add(sent);
		Document ret = new Document();
		ret.setSentences(sentences);
		return ret;
	}

	// extract the gold label instances for a sentence
	public static Map<Integer, Belief> getGoldInsts(List<Belief> goldLabels, Sentence sent) {
		// Groups labels by the id in relation__id__role. Each id becomes one Belief, with args and
		// roles appended in label order. For example, likes__1__person and likes__1__food give one
		// "likes" belief with two args.
		Map<Integer, Belief> goldInsts = new HashMap<Integer, Belief>();
		for(Belief gl : goldLabels) {
			String[] a = gl.getPredicate().split("__");
			String relName = a[0];
			// Every "x" label maps to id 0 and joins the same instance. Any other non-numeric id
			// throws.
			Integer id = a[1].equals("x") ? 0 : Integer.parseInt(a[1]);
			Belief inst = goldInsts.get(id);
			if(inst == null) {
				inst = new Belief(relName, new ArrayList<Span>(), 1.0, null, null);
				goldInsts.put(id, inst);
			}
			inst.getArgs().add(gl.getArg(0));
			inst.getArgRoles().add(a[2]);
		}
		if(RelationArgMergerTrainer.countGoldOverlap) { // DEBUG
			// track statistics about how frequently labels appear overlapping
			Map<Pair<Span, Span>, List<Belief>> map = new HashMap<Pair<Span, Span>, List<Belief>>();
			for(Map.Entry<Integer, Belief> e : goldInsts.entrySet()) {
				List<Span> args = e.getValue().getArgs();
				if(args.size() == 1) continue; // only pairs are interesting
				for(int i=0; i<args.size()-1; i++) {
					Span arg1 = args.get(i);
					for(int j=i+1; j<args.size(); j++) {
						Span arg2 = args.get(j);
						// Orders the pair by start index so both argument orders share one key.
						Pair<Span, Span> pr = (arg1.startTokenIndex < arg2.startTokenIndex) ? Pair.create(arg1, arg2) : Pair.create(arg2, arg1);
						List<Belief> bels = map.get(pr);
						if(bels == null) {
							bels = new ArrayList<Belief>();
							map.put(pr, bels);
						}
						bels.add(e.getValue());
					} // for j
				} // for i
			} // for e 
			for(Map.Entry<Pair<Span, Span>, List<Belief>> e : map.entrySet()) {
				List<Belief> bels = e.getValue();
				for(Belief b : bels) {
					// A pair used by one instance counts its predicate against itself. Otherwise
					// each predicate counts every different predicate on that pair.
					if(bels.size() == 1) {
						TObjectIntHashMap<String> cnts = overlapMatrix.get(b.getPredicate());
						if(cnts == null) {
							cnts = new TObjectIntHashMap<String>();
							overlapMatrix.put(b.getPredicate(), cnts);
						}
						cnts.adjustOrPutValue(b.getPredicate(), 1, 1);
					} else {
						for(Belief b2 : bels) {
							if(b.getPredicate().equals(b2.getPredicate()))
								continue;
							TObjectIntHashMap<String> cnts = overlapMatrix.get(b.getPredicate());
							if(cnts == null) {
								cnts = new TObjectIntHashMap<String>();
								overlapMatrix.put(b.getPredicate(), cnts);
							}
							cnts.adjustOrPutValue(b2.getPredicate(), 1, 1);
						}
					}
				}
			}
		} // end if(RelationArgMergerTrainer.countGoldOverlap)
		return goldInsts;
	}

	/**
	 * Convert the sentsReader input format back into BELIEF objects for thinking in relations and arguments instead of bio labels
	 */
	public static List<Belief> getLabeledSpansFromBIOString(List<String> labels, Sentence sent) {
	  List<HashSet<String>> labelSets = new ArrayList<HashSet<String>>();
	  for(int i=0; i<labels.size(); i++) {
	  	// Duplicate labels on a token collapse into the set.
	  	labelSets.add(new HashSet<String>(Arrays.asList(labels.get(i).split(":"))));
	  }
	  return getLabeledSpansFromBIOStringSet(labelSets, sent);
	}
	
	/**
	 * Convert the sentsReader input format back into BELIEF objects for thinking in relations and arguments instead of bio labels
	 */
	public static List<Belief> getLabeledSpansFromBIOStringSet(List<HashSet<String>> labels, Sentence sent) {
		// Walks tokens left to right. A B- label opens a span, matching I- labels extend it, and
		// the span closes at the first token lacking the I- form. For example, "r__1__B-x
		// r__1__I-x O" yields one belief r__1__x over tokens 0-1.
		List<Belief> ret = new ArrayList<Belief>();
		Map<String, Span> labeledSpans = new HashMap<String, Span>();
		Map<Span, List<String>> labelsBySpan = new HashMap<Span, List<String>>(); // DEBUG

		for(int i=0; i<labels.size(); i++) {
			Set<String> ls = labels.get(i);
			
			Set<String> lsNew = new HashSet<String>();
			for(String l : ls)
				if(!l.equals("O"))
					lsNew.add(l);
			
			List<String> remove = new ArrayList<String>();
			for(Map.Entry<String, Span> e : labeledSpans.entrySet()) {
				String lab = e.getKey();
				Span s = e.getValue();
				// Open spans are closed before this token's labels are added. So a repeated B-
				// label closes the old span and starts a new one.
				if(!lsNew.contains(lab.replace("__B-", "__I-"))) {
					ret.add(new Belief(lab.replace("__B-", "__"), Arrays.asList(s), 1.0, null, ""));
					remove.add(lab);
					// DEBUG
					List<String> labs = labelsBySpan.get(s);
					if(labs == null) {
						labs = new ArrayList<String>();
						labelsBySpan.put(s, labs);
					}
					labs.add(lab.replace("__B-", "__")); 
				}
			}
			for(String r : remove)
				labeledSpans.remove(r);
			
			Token tok = sent.getToken(i);
			for(String l : lsNew) {
				if(l.contains("__B-")) {
					Span s = new Span();
					s.addToken(tok);
					labeledSpans.put(l, s);
				} else if(l.contains("__I-")) {
					// labels should come in order as long as inputs are sane
					Span s = labeledSpans.get(l.replace("__I-", "__B-"));
					// An I- label with no open span is logged and dropped.
					if(s != null) {
						s.addToken(tok);
					} else {
						log.debug("found 'I-' label without preceding 'B-' label: Token: " + tok + " in sent: " + sent);
					}
				} else {
					// DO NOTHING
				}
			}
		}
		// Spans still open at the end of the sentence are emitted here.
		for(Map.Entry<String, Span> e : labeledSpans.entrySet()) {
			String lab = e.getKey();
			Span s = e.getValue();
			ret.add(new Belief(lab.replace("B-", ""), Arrays.asList(s), 1.0, null, ""));
			// DEBUG:
			List<String> labs = labelsBySpan.get(s);
			if(labs == null) {
				labs = new ArrayList<String>();
				labelsBySpan.put(s, labs);
			}
			labs.add(lab.replace("__B-", "__"));
		}
		
    if(RelationArgMergerTrainer.countGoldOverlap) { // DEBUG
    	// track statistics about how frequently labels appear overlapping
    	for(Map.Entry<Span, List<String>> e : labelsBySpan.entrySet()) {
    		List<String> labs = e.getValue();
    		for(String lab : labs) {
        	// Ids are stripped so counts are per relation and role, e.g. r__1__x becomes r__x.
        	lab = lab.replaceAll("__\\d+__", "__");
        	// A span with one label counts that label against itself.
        	if(labs.size() == 1) {
        		TObjectIntHashMap<String> cnts = overlapMatrix.get(lab);
        		if(cnts == null) {
        			cnts = new TObjectIntHashMap<String>();
        			overlapMatrix.put(lab, cnts);
        		}
        		cnts.adjustOrPutValue(lab, 1, 1);
        	} else {
        		for(String lab2 : labs) {
        			lab2 = lab2.replaceAll("__\\d+__", "__");
        			if(lab.equals(lab2))
        				continue;
        			TObjectIntHashMap<String> cnts = overlapMatrix.get(lab);
        			if(cnts == null) {
        				cnts = new TObjectIntHashMap<String>();
        				overlapMatrix.put(lab, cnts);
        			}
        			cnts.adjustOrPutValue(lab2, 1, 1);
        		}
        	}
    		} // for lab
    	} // for e
    } // end if(RelationArgMergerTrainer.countGoldOverlap)

		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		OpenNLPMaltPreProcessor.main(args, new KBPTrainingSentsReader());
	}
}
