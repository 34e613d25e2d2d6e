/*
 * Predicts relations between pairs of entity spans in a sentence from lexicon and context-pattern
 * features. `init` loads the labels and ontology links and, when asked, builds the instance and
 * pattern lexicons and the feature pipe. The lexicons and the category recognizer are static and
 * therefore shared by every instance. `applyModelToInput` classifies each pair of category beliefs
 * in both argument orders through the inherited per-belief classifier and merges the two results.
 * `passesConstraints` reads back the entity-type memo that `createNameObject` writes.
 */
package edu.cmu.ml.rtw.micro.patternbased.predict;

import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.features.rel.ContextFeaturesPipe;
import edu.cmu.ml.rtw.micro.features.rel.EntityTypesPipe;
import edu.cmu.ml.rtw.micro.features.rel.InstanceLexiconPipe;
import edu.cmu.ml.rtw.micro.features.rel.PatternLexiconPipe;
import edu.cmu.ml.rtw.micro.util.TypedLexicon;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class RelationInstanceRecognizer extends InstanceRecognizer{

	static Logger log = Logger.getLogger(RelationInstanceRecognizer.class);
	/**
	 * Static, so each constructor call replaces the category recognizer for all relation
	 * recognizers.
	 */
	static InstanceRecognizer cir;
	
	// argument strings of known relation instances
	static TypedLexicon arg1s = new TypedLexicon(), arg2s = new TypedLexicon(); 
	
	// context patterns, split by the order in which arg1 and arg2 appear
	static TypedLexicon arg1arg2patterns = new TypedLexicon(), arg2arg1patterns = new TypedLexicon();
	
	@Override
	public void init(String workingDir, boolean initPipe) {
		this.workingDir = workingDir;
		prefix = "rel";
		labels = FileUtility.readFileIntoListWithoutComments(workingDir + "/" + props.get("inference." + prefix + ".labelsFile"));
		Ontology.init(workingDir);
		this.mutexLists = Ontology.relMutexLists;
		this.subpreds = Ontology.relSubpreds;
		this.superpreds = Ontology.relSuperpreds;
		
		if (initPipe) {
			TypedLexicon.TypeAssociationFactory instTaf = new TypedLexicon.TypeAssociationFactory() {
				public void create(String[] parts, TypedLexicon lexicon) {
					// Each line has the fields relation, arg1 strings, arg2 strings and score,
					// with alternatives split by " ## ". For "r", "a_b ## c", "d" and "0.5", arg1s
					// gets a_b and c, and arg2s gets d once for each arg1. The lexicon gets "a b
					// || d" and "c || d".
					for (String arg1 : parts[1].split(" ## ")) { 
						arg1s.add(new String(arg1), new String(parts[0]), Float.parseFloat(parts[3])); 
						for (String arg2 : parts[2].split(" ## ")) {
							arg2s.add(new String(arg2), new String(parts[0]), Float.parseFloat(parts[3])); 
					
							String str = new String(arg1.replace("_", " ") + " || " + arg2.replace("_", " "));
							lexicon.add(str, new String(parts[0]), Float.parseFloat(parts[3])); 
						}
					} 
				}
			};
			instLexicon = TypedLexicon.loadFromFile(workingDir + "/rel-instances.txt", instTaf);
			
			TypedLexicon.TypeAssociationFactory pattTaf = new TypedLexicon.TypeAssociationFactory() {
				public void create(String[] parts, TypedLexicon lexicon) {
					String str = new String(parts[1].trim());
					TypedLexicon.TypeAssociation ta = new TypedLexicon.TypeAssociation(new String(parts[0]), Float.parseFloat(parts[2]));
					// indexOf gives -1 for a missing marker. A pattern holding only "arg2"
					// therefore goes into arg1arg2patterns, and one holding neither goes into
					// neither ordered lexicon. Every pattern still goes into the full lexicon.
					int arg1Ind = str.indexOf("arg1");
					int arg2Ind = str.indexOf("arg2");
					// TODO: what to do for strings that contains  more than one arg1/arg2
					if (arg1Ind < arg2Ind)
						arg1arg2patterns.add(str, ta);
					else if (arg2Ind < arg1Ind)
						arg2arg1patterns.add(str, ta);
					lexicon.add(str, ta);
				}
			};
			pattLexicon = TypedLexicon.loadFromFile(workingDir + "/rel-contexts.txt", pattTaf);
			
			List<Pipe> subPipes = new ArrayList<Pipe>();
			if (constrainArgumentTypes)
				;
			else
				subPipes.add(new EntityTypesPipe()); 
			// EntityTypesPipe is added only when argument types are not constrained.
			subPipes.add(new ContextFeaturesPipe());
			subPipes.add(new InstanceLexiconPipe(instLexicon, arg1s, arg2s));
			subPipes.add(new PatternLexiconPipe(arg1arg2patterns, arg2arg1patterns));
			p = new SerialPipes(subPipes);
		}
	}
	

	public RelationInstanceRecognizer(Properties p, InstanceRecognizer cir) {
		super(p);
		prefix = "rel";
		debug = Boolean.parseBoolean(p.get("inference.rel.debug"));
		addSuperPredLabels = Boolean.parseBoolean(p.get("inference.rel.addSuperPredLabels"));
		constrainArgumentTypes = Boolean.parseBoolean(p.get("inference.rel.constrainArgumentTypes"));
		useThresholds = Boolean.parseBoolean(p.get("inference.rel.useThresholds"));
		normalizeInputVector = Boolean.parseBoolean(p.get("training.models.normalizeInputVector")); 
		this.cir = cir;
	}
	
	
	// classification version
	public static String createClassificationString(Belief b, String pred, double score, String feats) {

		// For each argument, up to five words before it, the marked span and up to five words
		// after it are written, with the window cut at the sentence bounds. A span at tokens 2–3
		// shows words 0–1 and then words 4–8 if the sentence is long enough.
		Span sp = b.getArg(0);
		StringBuilder sb = new StringBuilder();
		int st = sp.startTokenIndex, en = sp.endTokenIndex;
		for (int i = st - 5 >= 0 ? st -5 : 0; i < st; i++)
			sb.append(b.getSent().getWord(i) + " ");
		sb.append("--[ " + sp.text + " ]-- ");
		for (int i = en + 1; i <= en + 5 && i < b.getSent().size(); i++)
			sb.append(b.getSent().getWord(i) + " ");
		sb.append(".....");
		sp = b.getArg(1);
		st = sp.startTokenIndex; en = sp.endTokenIndex;
		for (int i = st - 5 >= 0 ? st -5 : 0; i < st; i++)
			sb.append(b.getSent().getWord(i) + " ");
		sb.append("--[ " + sp.text + " ]-- ");
		for (int i = en + 1; i <= en + 5 && i < b.getSent().size(); i++)
			sb.append(b.getSent().getWord(i) + " ");
		
		// The fields are tab-separated: predicate, score to six decimals, context window, features
		// and the full sentence.
		return String.format("%s\t%.6f\t%s\t%s\t%s", pred, score, sb.toString(), feats, b.getSent().toString());
	}



	public boolean hasExpectedArgType(String rel, int argInd, Set<Belief> bels) { 
		// Only an exact predicate match counts here; subpredicates are not accepted, unlike in
		// `passesConstraints`.
		String expectedType = Ontology.argTypes.get(rel).get(argInd);
		log.debug("checking for " + expectedType + " arg of " + rel);
		boolean found = false;
		for (Belief b : bels) {
			if (b.getPredicate().equals(expectedType)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public static Instance createInstance(String pred, List<Span> args, Sentence sent, Set<Belief> bels1, Set<Belief> bels2) { 
		// No category recognition is run here; the caller supplies the entity beliefs.
		return new Instance(new TokenSequence(), null, createNameObject(pred, args, bels1, bels2, sent), sent); 
	}

	public Instance createInstance(String pred, List<Span> args, Sentence sent, Collection<Span> npSet) {
		// call cir for each argument first, so the entity type features get the right values
		Pair<Sentence, Collection<Span>> pr = Pair.create(sent, npSet);
		List<Span> l = new ArrayList<Span>(1);
		l.add(args.get(0));
		// The placeholder belief has an empty predicate and score 1 and carries only the span to
		// be typed.
		Belief b = new Belief("", l, 1, sent, "");
		Set<Belief> bels1 = cir.applyModelToInput(b, pr); 
		if (constrainArgumentTypes) {
			// When argument types are constrained, arg2 is not classified at all if arg1 already
			// lacks its expected type.
			if (!hasExpectedArgType(pred, 0, bels1)) {
				return null;
			}
		}
		l = new ArrayList<Span>(1);	
		l.add(args.get(1));
		b = new Belief("", l, 1, sent, "");
		Set<Belief> bels2 = cir.applyModelToInput(b, pr);
		if (constrainArgumentTypes) {
			if (!hasExpectedArgType(pred, 1, bels2)) {
				return null;
			}
		}
		
		return new Instance(new TokenSequence(), null, createNameObject(pred, args, bels1, bels2, sent), sent); 

	}

	public Belief createNameObject(String pred, Belief ent1, Belief ent2, Sentence sent) {
		List<Span> args = new ArrayList<Span>();
		args.add(ent1.getArg(0));
		args.add(ent2.getArg(0));
		// For example, "arg1--city:0.8200\targ2--country:0.5000", with each margin given to four
		// decimals.
		String entTypes = String.format("arg1--%s:%.4f\targ2--%s:%.4f", ent1.getPredicate(), ent1.getMargin(), ent2.getPredicate(), ent2.getMargin());
		return new Belief(pred, args, 1, sent, entTypes);
	}
	public static Belief createNameObject(String pred, List<Span> args, Set<Belief> ents1, Set<Belief> ents2, Sentence sent) {
		StringBuilder sb = new StringBuilder();
		// Several types are comma-joined as "type:margin". A null set leaves the list empty,
		// giving just "arg1--".
		if (ents1 != null) {
			for (Belief ent1 : ents1) {
				if (sb.length() > 0) sb.append(",");
				sb.append(ent1.getPredicate()); sb.append(":"); sb.append(String.format("%.4f", ent1.getMargin()));
			}
		}
		StringBuilder sb2 = new StringBuilder();
		if (ents2 != null) {
			for (Belief ent2 : ents2) {
				if (sb2.length() > 0) sb2.append(",");
				sb2.append(ent2.getPredicate()); sb2.append(":"); sb2.append(String.format("%.4f", ent2.getMargin()));
			}
		}
		String entTypes = String.format("arg1--%s\targ2--%s", 
			sb.toString(), sb2.toString());
		return new Belief(pred, args, 1, sent, entTypes);// TODO: use entropy instead of probability 
	}

	
	
	@Override
	boolean passesConstraints(String pred, Instance inst) {

		if (constrainArgumentTypes) {
			List<String> expectedTypes = Ontology.argTypes.get(pred);
			Set<String> arg1Subs = Ontology.catSubpreds.get(expectedTypes.get(0));
			Set<String> arg2Subs = Ontology.catSubpreds.get(expectedTypes.get(1));
			
			Belief nm = (Belief) inst.getName();
			// The memo is split on the tab into the arg1 and arg2 parts. substring(6) strips the
			// six-character "arg1--" or "arg2--" prefix before the types are split on commas.
			String[] parts = nm.getMemo().split("\\t");
			
			boolean arg1Matches = false, arg2Matches = false;
			for (String type : parts[0].substring(6).split(",")) {
				String c = type.split(":")[0];
				// An argument matches if any of its types equals the expected type or is one of
				// its subpredicates. For example, "arg1--city:0.8,person:0.1" matches an expected
				// "city".
				if (c.equals(expectedTypes.get(0)) || (arg1Subs != null && arg1Subs.contains(c))) { // might use getScore() in the future
					arg1Matches = true;
				}
			}
			
			for (String type : parts[1].substring(6).split(",")) {
				String c = type.split(":")[0];
				if (c.equals(expectedTypes.get(1)) || (arg2Subs != null && arg2Subs.contains(c))) {
					arg2Matches = true;
				}
			}
			
			if (!arg1Matches || !arg2Matches)
				return false;
		}

		
		return true;
	}

	
	
	@Override
	public Set<Belief> applyModelToInput(Sentence sent) {
		// Runs category recognition over the whole sentence first, then pairs the resulting entity
		// beliefs.
		Set<Belief> cirBeliefs = cir.applyModelToInput(sent);
		return applyModelToInput(cirBeliefs, sent);
	}

	
	public Set<Belief> applyModelToInput(Set<Belief> entityBeliefs, Sentence sent) {
		Set<Belief> ret = new HashSet<Belief>();
		List<Belief> entities = new ArrayList<Belief>(entityBeliefs);
		
		if (debug) log.debug("classifying all pairs of " + entities.size() + " arguments...");
		
		for (int i = 0; i < entities.size() - 1; i++) {
			for (int j = i + 1; j < entities.size(); j++) {
				// Two beliefs that share the same Span object are not paired; the check is by
				// reference, not by equal offsets.
				if (entities.get(i).getArg(0) == entities.get(j).getArg(0)) {
					continue;
				}
				
				// classify the pair in both argument orders
				Set<Belief> rels1 = applyModelToInput(createNameObject("", entities.get(i), entities.get(j), sent), sent);
				Set<Belief> rels2 = applyModelToInput(createNameObject("", entities.get(j), entities.get(i), sent), sent);
				
				// TODO try not just keeping the bigger one, but the combination of probability
				if (rels1 != null && rels2 != null) {
					for (Belief rel1 : rels1) {
						for (Belief rel2 : rels2) {
							// When both orders yield the same relation, only the higher-scoring
							// belief is kept; on a tie the arg1-first order wins.
							if (rel1.getPredicate().equals(rel2.getPredicate())) {
								// same relation in both directions: keep the higher-scoring one
								if (rel1.getScore() > rel2.getScore()) {
									ret.add(rel1);
								} else if (rel2.getScore() > rel1.getScore()) {
									ret.add(rel2);
								} else {
									ret.add(rel1); // doesn't matter
								}
							} else { // for different rel types, add those the other direction lacks
								// A relation found in only one order is kept from that order.
								if (!hasPredicate(rels2, rel1.getPredicate())) ret.add(rel1);
								if (!hasPredicate(rels1, rel2.getPredicate())) ret.add(rel2);
							}
						}
					}
				}
				else {
					// When one order returns null, the other order's beliefs are all kept
					// unmerged.
					if (rels1 != null) ret.addAll(rels1);
					if (rels2 != null) ret.addAll(rels2);
				}
			}
		}
		return ret;
	}

	private static boolean hasPredicate(Set<Belief> bels, String pred) {
		for (Belief b : bels) {
			if (b.getPredicate().equals(pred)) return true;
		}
		return false;
	}
	
}
