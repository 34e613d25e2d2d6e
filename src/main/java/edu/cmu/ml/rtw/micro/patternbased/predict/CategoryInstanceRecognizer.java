/*
 * Sets up and applies a recognizer of category beliefs over the noun-phrase spans of a sentence.
 * The constructor reads flags from the given Properties and initializes Factzor. init then loads
 * the label list, the ontology's mutex, sub- and super-predicate lists, and, when asked, the
 * instance and pattern lexicons and the feature pipe. The applyModelToInput overloads narrow a
 * sentence to its NP spans and wrap each span in a one-argument Belief with an empty predicate.
 * Each Belief goes with a (sentence, npSet) pair to the inherited Belief-based applyModelToInput,
 * and the results are merged into one set.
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
import edu.cmu.ml.rtw.micro.features.cat.AffixPipe;
import edu.cmu.ml.rtw.micro.features.cat.ContextFeaturesPipe;
import edu.cmu.ml.rtw.micro.features.cat.WordPatternsPipe;
import edu.cmu.ml.rtw.micro.nary.pipes.RelationInstanceRecognizerPipes;
import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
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

/**
 * Recognizes category instances for the noun phrases of a sentence.
 */
public class CategoryInstanceRecognizer extends InstanceRecognizer {
	static Logger log = Logger.getLogger(CategoryInstanceRecognizer.class);

	public CategoryInstanceRecognizer(Properties p) {
		super(p);
		// Boolean.parseBoolean gives false for a missing key, so each flag is off unless its
		// property is set to true.
		debug = Boolean.parseBoolean(p.get("inference.cat.debug"));
		addSuperPredLabels = Boolean.parseBoolean(p.get("inference.cat.addSuperPredLabels"));
		useThresholds = Boolean.parseBoolean(p.get("inference.cat.useThresholds"));
		normalizeInputVector = Boolean.parseBoolean(p.get("training.models.normalizeInputVector"));
		Factzor.init(p);
	}

	@Override
	public void init(String workingDir, boolean initPipe) {
		this.workingDir = workingDir;
		// The labels file and useParseFeats come from conf.properties in workingDir, not from the
		// Properties given to the constructor.
		Properties props = PropertiesLoader.loadProps(workingDir + "/conf.properties");

		prefix = "cat";
		labels = FileUtility.readFileIntoListWithoutComments(
				workingDir + "/" + props.get("inference." + prefix + ".labelsFile"));
		// Ontology.init has to run before its static category lists are read into the inherited
		// fields.
		Ontology.init(workingDir);
		mutexLists = Ontology.catMutexLists;
		subpreds = Ontology.catSubpreds;
		superpreds = Ontology.catSuperpreds;
		if (debug) {
			// Garbage collection runs first so that the logged figures are closer to live data;
			// both values are in MB, with used equal to total minus free.
			System.gc();
			long totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
			long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / (1024 * 1024);
			log.debug("Before cat-instances (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		}

		// With initPipe false, both lexicons and the pipe p are left as they were.
		if (initPipe) {
			System.err.println("Loading NELL category instances ...");
			instLexicon = TypedLexicon.loadFromFile(workingDir + "/cat-instances.txt");

			if (debug) {
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
				long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / (1024 * 1024);
				log.debug("Before cat-contexts (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			}

			System.err.println("Loading MicroNELL category patterns ...");
			pattLexicon = TypedLexicon.loadFromFile(workingDir + "/cat-contexts.txt");

			if (debug) {
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
				long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / (1024 * 1024);
				log.debug("After cat-contexts (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			}

			// The list order fixes the order in which SerialPipes runs the feature pipes;
			// DepPathPipe is appended only when inference.cat.useParseFeats is true.
			List<Pipe> subPipes = new ArrayList<Pipe>();
			subPipes.add(new WordPatternsPipe());
			subPipes.add(new AffixPipe());
			subPipes.add(new ContextFeaturesPipe());
			if (props.getPropertyBooleanValue("inference.cat.useParseFeats"))
				subPipes.add(new RelationInstanceRecognizerPipes.DepPathPipe());
			p = new SerialPipes(subPipes);
		}
	}

	/**
	 * Builds an Instance with an empty token sequence and no target. It carries a weight-1.0
	 * Belief for pred over the single span np as its name, with the (sentence, npSet) pair as its
	 * source.
	 */
	public static Instance createInstance(String pred, Span np, Sentence sent, Collection<Span> npSet) {
		List<Span> args = new ArrayList<Span>(1);
		args.add(np);
		Belief b = new Belief(pred, args, 1.0, sent, "");
		return new Instance(new TokenSequence(), null, b, Pair.create(sent, npSet));
	}

	@Override
	public Set<Belief> applyModelToInput(Sentence sent) {
		// The sentence's NP spans serve both as the candidates and as the context set handed to
		// every span.
		Collection<Span> npSet = getNellNps(sent);
		return applyModelToInput(npSet, sent);
	}

	public Set<Belief> applyModelToInput(Collection<Span> npSet, Sentence sent) {
		Set<Belief> ret = new HashSet<Belief>();
		for (Span s : npSet) {
			Set<Belief> bels = applyModelToInput(s, sent, npSet);
			// A null result for a span is skipped; the HashSet merges beliefs that are equal.
			if (bels != null)
				ret.addAll(bels);
		}
		return ret;
	}

	public Set<Belief> applyModelToInput(Span np, Sentence sent, Collection<Span> npSet) {
		List<Span> args = new ArrayList<Span>(1);
		args.add(np);
		// The predicate is left empty, so only the span, sentence and NP set identify the
		// candidate.
		Belief b = new Belief("", args, 1.0, sent, "");
		return applyModelToInput(b, Pair.create(sent, npSet));
	}
}
