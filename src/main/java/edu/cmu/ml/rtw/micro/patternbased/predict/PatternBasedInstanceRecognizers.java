/*
 * Runs category recognition and then optional relation recognition over each sentence of a
 * document, keeps beliefs that pass score thresholds and an overlap filter, and records them in a
 * result keyed by span or argument list. `init` must run before any `read`; the directory
 * constructor calls it, and the no-argument constructor leaves it to the caller. `init` builds the
 * category recognizer first because the relation recognizer is handed it and classifies pairs of
 * its beliefs. `read(Document)` fills in missing noun phrases for each sentence and then passes it
 * to `readSentence`.
 */
package edu.cmu.ml.rtw.micro.patternbased.predict;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Token;
import edu.cmu.ml.rtw.micro.io.BeliefsWriter;
import edu.cmu.ml.rtw.micro.io.OpenNLPMaltPreProcessor;
import edu.cmu.ml.rtw.micro.main.MicroReader;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.micro.postproc.PostProcessor;
import edu.cmu.ml.rtw.util.Properties;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class PatternBasedInstanceRecognizers implements edu.cmu.ml.rtw.micro.main.InstanceRecognizer{

	static Logger log = Logger.getLogger(MicroReader.class);
	OpenNLPMaltPreProcessor preProcessor = new OpenNLPMaltPreProcessor();
	BeliefsWriter beliefsWriter;
	PostProcessor postProc;
	List<String> scope;
	String workingDir;
	boolean parserInitialized = false;
	/**
	 * Both stay 0 until `init` reads them; beliefs scoring strictly below the matching threshold
	 * are dropped.
	 */
	double catBeliefThreshold = 0, relBeliefThreshold = 0;
	Properties p = new Properties();
	
	CategoryInstanceRecognizer cir;
	RelationInstanceRecognizer rir;
	
	/** For MicroReader, which builds the recognizer by class name and then calls init. */
	public PatternBasedInstanceRecognizers() {
	}

	public PatternBasedInstanceRecognizers(String microNellDir) {
		// Any failure to open or parse the file becomes a RuntimeException, and the given
		// directory replaces any configured working directory.
		try (FileInputStream in = new FileInputStream(microNellDir + "/conf.properties")) { p.load(in); }
		catch (Exception e) { throw new RuntimeException(e); }
		p.setProperty("micro-reader.workingDir", microNellDir);
		init(p);
	}



	public void init(Properties p) {
		this.catBeliefThreshold = Double.parseDouble(p.get("micro-reader.cat.beliefThreshold"));
		this.relBeliefThreshold = Double.parseDouble(p.get("micro-reader.rel.beliefThreshold"));
		this.workingDir = p.get("micro-reader.workingDir");
		String catRel = p.get("micro-reader.catRel");
		
		cir = new CategoryInstanceRecognizer(p);
		cir.init(workingDir);
		cir.loadModels(p);
		
		// For any other value `rir` stays null, and `readSentence` then records only category
		// beliefs.
		if (catRel.endsWith("rel")) {
			rir = new RelationInstanceRecognizer(p, cir);
			rir.init(workingDir);
			rir.loadModels(p);
		}
		// The NLP pipeline is stored in a static field, so every recognizer in the process shares
		// it.
		InstanceRecognizer.nlp = preProcessor.getNlp();
	}
	
	
	public List<MicroReaderResult> read(List<Document> docs) {
		List<MicroReaderResult> res = new ArrayList<MicroReaderResult>();
		for (Document d : docs) {
			res.add(read(d));
		}
		return res;
	}

	
	public MicroReaderResult read(Document d) {
		MicroReaderResult res = new MicroReaderResult();
		res.doc = d;
		for (int i = 0; i < d.getSentences().size(); i++) {
			Sentence sent = d.getSentence(i);
			// Noun phrases are computed only when absent and are stored on the sentence, so a
			// later read reuses them.
			if (sent.getNps() == null) {
				Collection<Span> nps = InstanceRecognizer.getNellNps(sent);
				for (Span np : nps) {
					log.debug("NP: " + np);
				}
				sent.setNps(nps);
			}
			// An exception in one sentence is printed and the loop goes on, so the other sentences
			// still add their beliefs.
			try {
				readSentence(res, sent);
			} catch (Exception e) {
				System.err.println("Error processing sent: " + d.toString());
				e.printStackTrace();
			}
		}
		return res;
	}
	
	
	public void readSentence(MicroReaderResult mrr, Sentence sent) throws Exception {
		
		// A sentence of 76 or more tokens yields no beliefs; one of 75 tokens is still read.
		if (sent.getTokens().size() > 75) {
			return; // skip very long sentences
		}
		
		log.debug("sentence: " + sent.toString());
		
		Set<Belief> allBeliefs = new HashSet<Belief>();
		
		/* generate category beliefs */
		Set<Belief> catBeliefs = cir.applyModelToInput(sent.getNps(), sent);
		
		for (Belief bel : catBeliefs) {
			log.debug("Belief returned by CIR: " + bel);
			if (bel.getScore() < catBeliefThreshold) {
				log.debug("... but ignored because score is below catBeliefThreshold");
				continue;
			}
			// drop a belief if another belief with the same predicate has an overlapping span
			// that is at least as long
			Span s = bel.getArg(0);
			boolean overlapFound = false;
			// The inner loop scans all category beliefs, including those below the threshold. For
			// example, "city" on tokens 2–3 is dropped if "city" also covers tokens 3–5. Two
			// overlapping spans of equal length with the same predicate drop each other.
			for (Belief bel2 : catBeliefs) {
				if (bel2 == bel)
					continue;
				Span s2 = bel2.getArg(0);
				if (bel2.getPredicate().equals(bel.getPredicate())) {
					if (s.tokenOverlaps(s2)) {
						if (s2.tokenSize() >= s.tokenSize()) {
							overlapFound = true;
							break;
						}
					}
				}
			}
			if (!overlapFound)
				allBeliefs.add(bel);
		}
		
		/* generate relation beliefs */
		Set<Belief> relBeliefs = new HashSet<Belief>();
		if (rir != null)
			relBeliefs = rir.applyModelToInput(allBeliefs, sent);
		for (Belief bel : relBeliefs) {
			if (bel.getScore() < relBeliefThreshold)
				continue;
			log.debug("Belief returned by RIR: " + bel);
			allBeliefs.add(bel);
		}
		
		/* record beliefs */
		for (Belief bel : allBeliefs) {
			bel.setSent(sent);
			List<Belief> l = null;
			List<Span> args = bel.getArgs();
			// Relation beliefs are grouped under their whole argument list, and category beliefs
			// under their single span.
			if (args.size() > 1) {
				l = mrr.relationBeliefs.get(args);
				if (l == null) {
					l = new ArrayList<Belief>();
					mrr.relationBeliefs.put(args, l);
				}
			} else {
				Span s = bel.getArg(0);
				if (sent != null) {
					try {
						// Character offsets come from the first and last tokens of the span; a bad
						// index is logged and the belief is still recorded.
						s.startCharacterOffset = sent.getTokens().get(s.startTokenIndex).getStartChar();
						s.endCharacterOffset = sent.getTokens().get(s.endTokenIndex).getEndChar();
					} catch (Exception e) {
						log.debug("Exception trying to set char offsets for: " + s);
						e.printStackTrace();
					}
				}
				l = mrr.categoryBeliefs.get(s);
				if (l == null) {
					l = new ArrayList<Belief>();
					mrr.categoryBeliefs.put(s, l);
				}
			}
			l.add(bel);
		}
	}

}
