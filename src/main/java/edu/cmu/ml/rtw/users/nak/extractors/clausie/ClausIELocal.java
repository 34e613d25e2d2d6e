package edu.cmu.ml.rtw.users.nak.extractors.clausie;

import edu.cmu.ml.rtw.users.nak.extractors.clausie.Constituent.Type;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphEdge;
import edu.stanford.nlp.semgraph.SemanticGraphFactory;
import edu.stanford.nlp.trees.EnglishGrammaticalStructure;
import edu.stanford.nlp.trees.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Clause-based open information extraction on one sentence at a time: parse (collapsed Stanford
 * dependencies), find the clauses (a verb, or a copular predicate, with a subject), then turn
 * each clause into propositions.
 *
 * A clause gives one proposition per object, complement or prepositional adverbial of its verb,
 * and a single subject-verb proposition when it has none. A prepositional adverbial keeps its
 * preposition in front ("in Pittsburgh").
 */
public class ClausIELocal {

	public static final String PARSER_MODEL = "edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz";

	protected LexicalizedParser lp;
	protected SemanticGraph semanticGraph;
	protected List<IndexedWord[]> clauses = new ArrayList<IndexedWord[]>();
	protected List<Proposition> propositions = new ArrayList<Proposition>();

	public void initParser() {
		lp = LexicalizedParser.loadModel(PARSER_MODEL);
	}

	public void parse(String sentence) {
		Tree tree = lp.parse(sentence);
		semanticGraph = SemanticGraphFactory.generateCollapsedDependencies(new EnglishGrammaticalStructure(tree));
		clauses.clear();
		propositions.clear();
	}

	/** Every word with a nominal subject heads a clause: {verb or predicate, subject}. */
	public void detectClauses() {
		clauses.clear();
		for (SemanticGraphEdge e : semanticGraph.edgeIterable()) {
			String rel = e.getRelation().toString();
			if (rel.equals("nsubj") || rel.equals("nsubjpass"))
				clauses.add(new IndexedWord[] { e.getGovernor(), e.getDependent() });
		}
	}

	public void generatePropositions() {
		propositions.clear();
		for (IndexedWord[] clause : clauses) {
			IndexedWord head = clause[0];
			TreeSet<IndexedWord> verb = new TreeSet<IndexedWord>();
			List<Constituent> objects = new ArrayList<Constituent>();
			IndexedWord cop = null;
			for (SemanticGraphEdge e : semanticGraph.outgoingEdgeIterable(head)) {
				String rel = e.getRelation().toString();
				if (rel.equals("cop")) cop = e.getDependent();
				else if (rel.equals("aux") || rel.equals("auxpass") || rel.equals("neg")) verb.add(e.getDependent());
			}
			if (cop != null) {
				verb.add(cop);
				objects.add(new TextConstituent(text(head, clause[1], cop), Type.COMPLEMENT));
			} else {
				verb.add(head);
				for (SemanticGraphEdge e : semanticGraph.outgoingEdgeIterable(head)) {
					String rel = e.getRelation().toString();
					if (rel.equals("dobj")) objects.add(new TextConstituent(text(e.getDependent(), null, null), Type.DOBJ));
					else if (rel.equals("iobj")) objects.add(new TextConstituent(text(e.getDependent(), null, null), Type.IOBJ));
					else if (rel.equals("acomp") || rel.equals("xcomp"))
						objects.add(new TextConstituent(text(e.getDependent(), null, null), rel.equals("acomp") ? Type.ACOMP : Type.XCOMP));
					else if (rel.startsWith("prep_"))
						objects.add(new TextConstituent(rel.substring(5).replace('_', ' ') + " " + text(e.getDependent(), null, null),
								Type.ADVERBIAL));
				}
			}
			Constituent subject = new TextConstituent(text(clause[1], null, null), Type.SUBJECT);
			Constituent verbConstituent = new TextConstituent(join(verb), Type.VERB);
			if (objects.isEmpty()) objects.add(null);
			for (Constituent object : objects) {
				Proposition p = new Proposition();
				p.constituents().add(subject);
				p.constituents().add(verbConstituent);
				if (object != null) p.constituents().add(object);
				propositions.add(p);
			}
		}
	}

	public List<Proposition> getPropositions() {
		return propositions;
	}

	/**
	 * The words below node in sentence order, leaving out the subtrees of skip1 and skip2 and the
	 * auxiliaries and negation of node.
	 */
	protected String text(IndexedWord node, IndexedWord skip1, IndexedWord skip2) {
		Set<IndexedWord> words = new TreeSet<IndexedWord>(semanticGraph.descendants(node));
		if (skip1 != null) words.removeAll(semanticGraph.descendants(skip1));
		if (skip2 != null) words.removeAll(semanticGraph.descendants(skip2));
		for (IndexedWord w : new ArrayList<IndexedWord>(words))
			for (SemanticGraphEdge e : semanticGraph.incomingEdgeIterable(w))
				if (e.getGovernor().equals(node) && (e.getRelation().toString().equals("aux")
						|| e.getRelation().toString().equals("auxpass") || e.getRelation().toString().equals("neg")))
					words.removeAll(semanticGraph.descendants(w));
		// collapsed dependencies fold a preposition into its edge (prep_in): put it back in front
		StringBuilder sb = new StringBuilder();
		for (IndexedWord w : words) {
			for (IndexedWord d : words)
				for (SemanticGraphEdge e : semanticGraph.incomingEdgeIterable(d))
					if (d != node && words.contains(e.getGovernor()) && e.getRelation().toString().startsWith("prep_")
							&& firstOf(d, words).equals(w))
						sb.append(sb.length() == 0 ? "" : " ").append(e.getRelation().toString().substring(5).replace('_', ' '));
			sb.append(sb.length() == 0 ? "" : " ").append(w.word());
		}
		return sb.toString();
	}

	/** The first word, in sentence order, of the subtree of d that is kept in words. */
	private IndexedWord firstOf(IndexedWord d, Set<IndexedWord> words) {
		TreeSet<IndexedWord> sub = new TreeSet<IndexedWord>(semanticGraph.descendants(d));
		sub.retainAll(words);
		return sub.first();
	}

	static String join(Set<IndexedWord> words) {
		StringBuilder sb = new StringBuilder();
		for (IndexedWord w : words)
			sb.append(sb.length() == 0 ? "" : " ").append(w.word());
		return sb.toString();
	}
}
