/*
 * Builds compact description strings for experiment runs from a shared Properties object, joining
 * fields with "_", sections with "--" and sometimes a "/" segment. getDesc handles the FACTORIE
 * phase through getFACTORIEdesc, which ends with getFeatsDirName's corpus tag. For every other
 * phase it appends one section per phase, in enum order, up to the requested one, so a later
 * phase's string extends an earlier one's. The small add*PropertyDesc helpers append a tag only
 * when a property is set and differs from its default, so unset or default settings leave the
 * string unchanged.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.mapred.grep.CategoryInstanceGrep;
import edu.cmu.ml.rtw.micro.patternbased.train.ExampleLabeler;
import edu.cmu.ml.rtw.micro.patternbased.train.ExampleLabeler.LabelingTask;
import edu.cmu.ml.rtw.micro.util.Experiments.Phase;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Arrays;
import java.util.List;

public class ExperimentDescriptions {
	
	/**
	 * The null check comes first, so getPropertyBooleanValue is never called for a missing key; a
	 * set, true property adds "_" plus the code.
	 */
	static void addBooleanPropertyDesc(StringBuilder sb, Properties p, String prop, String desc) {
		if (p.get(prop) != null && p.getPropertyBooleanValue(prop)) {
			sb.append("_");
			sb.append(desc);
		}
	}
	
	/**
	 * Appends the stored text rather than the parsed double, so gamma=0.50 gives "_G0.50", while 0
	 * or 0.0 adds nothing.
	 */
	static void addDoublePropertyDesc(StringBuilder sb, Properties p, String prop, String desc) {
		if (p.get(prop) != null && p.getPropertyDoubleValue(prop) != 0.0) {
			sb.append("_");
			sb.append(desc);
			sb.append(p.get(prop));
		}
	}
	
	/**
	 * Same as above with an explicit default, e.g. beta=1.0 is omitted and beta=2 gives "_B2".
	 */
	static void addDoublePropertyDesc(StringBuilder sb, Properties p, String prop, String desc, double defVal) {
	    if (p.get(prop) != null && p.getPropertyDoubleValue(prop) != defVal) {
	        sb.append("_");
	        sb.append(desc);
	        sb.append(p.get(prop));
	    }
	}
	
	/**
	 * Integer form, e.g. maxExamples=-1 is omitted and 500 gives "_ME500".
	 */
	static void addIntegerPropertyDesc(StringBuilder sb, Properties p, String prop, String desc, int defVal) {
	    if (p.get(prop) != null && p.getPropertyIntegerValue(prop) != defVal) {
	        sb.append("_");
	        sb.append(desc);
	        sb.append(p.get(prop));
	    }
	}
	
	/**
	 * Appends the value itself with no code letter.
	 */
	static void addStringPropertyDesc(StringBuilder sb, Properties p, String prop) {
		if (p.get(prop) != null) {
			sb.append("_");
			sb.append(p.get(prop));
		}
	}
	
	/**
	 * Here the last argument is a default value, not a code, so regularizer=N is omitted and
	 * regularizer=L1 gives "_L1".
	 */
	static void addStringPropertyDesc(StringBuilder sb, Properties p, String prop, String defVal) {
	    if (p.get(prop) != null && !p.get(prop).equals(defVal)) {
	        sb.append("_");
	        sb.append(p.get(prop));
	    }
	}
	
	/**
	 * The string starts with prefix and the first letter, upper-cased, of each type-checking
	 * setting, e.g. hard gives "TC-H"; both settings must be non-empty or substring throws.
	 */
	static String getFACTORIEdesc(Properties p) {
		StringBuilder sb = new StringBuilder();
		sb.append(p.get("prefix"));
		sb.append("_");
		sb.append("TC-" + p.get("trainTypeChecking").substring(0, 1).toUpperCase());
		sb.append("_");
		sb.append("PC-" + p.get("predictTypeChecking").substring(0, 1).toUpperCase());
		addIntegerPropertyDesc(sb, p, "argTypeCheckingTurnOnOuterIter", "AI", 1);
		addDoublePropertyDesc(sb, p, "wghtOrScoreThresh", "W");
		addDoublePropertyDesc(sb, p, "alpha", "A", 0.0);
		addDoublePropertyDesc(sb, p, "beta", "B", 1.0);
		addDoublePropertyDesc(sb, p, "gamma", "G");
		addDoublePropertyDesc(sb, p, "lambda", "L", 0.0);
		addDoublePropertyDesc(sb, p, "tao", "T", 0.0);
		addDoublePropertyDesc(sb, p, "eta0", "E", 1.0);
		addIntegerPropertyDesc(sb, p, "proxStepSize", "PS", 0);
		addIntegerPropertyDesc(sb, p, "maxExamples", "ME", -1);
		addDoublePropertyDesc(sb, p, "catK", "CK", -1.0);
		addDoublePropertyDesc(sb, p, "relK", "RK", -1.0);
		addStringPropertyDesc(sb, p, "regularizer", "N");
		addBooleanPropertyDesc(sb, p, "constrainJointSearchSpace", "CS");
		addBooleanPropertyDesc(sb, p, "indivAlpha", "IA");
		addBooleanPropertyDesc(sb, p, "predicateAlphas", "PA");
		addBooleanPropertyDesc(sb, p, "dsAssumption", "DS");
		addBooleanPropertyDesc(sb, p, "useIdfFeatVals", "IDF");
		addBooleanPropertyDesc(sb, p, "useSGD", "SGD");
		// A double underscore separates the model settings from the feature-directory part.
		sb.append("__");
		// getFeatsDirName picks hdfsTrainDir or hdfsInputDir from trainMode, so forcing true names
		// the training corpus; writing the old value back keeps the caller's Properties as it was.
		if (p.get("modelsDir") == null) {
		    // no models dir: describe the training features dir, then restore trainMode
		    String tm = p.get("trainMode");
		    p.setProperty("trainMode", "true");
		    sb.append(getFeatsDirName(p));
            p.setProperty("trainMode", tm);
		}else {
		    sb.append(getFeatsDirName(p));
		}
		return sb.toString();
	}
	
	/**
	 * Reduces the train or input directory to a corpus name, then adds tags for feature and
	 * sampling options that differ from their defaults.
	 */
	public static String getFeatsDirName(Properties p) {
		String corpusName = "corpus";
		String dirName = p.getPropertyBooleanValue("trainMode")
				? p.get("hdfsTrainDir") : p.get("hdfsInputDir");
		// An Accumulo spec must contain "__"; the second field is used, e.g. "Accumulo__docs__x"
		// gives "docs".
		if (dirName.startsWith("Accumulo")) {
			String[] parts = dirName.split("__");
			String table = parts[1];
			corpusName = table;
		}
		else { // hdfs or file system directory
			corpusName = dirName
					.replaceAll("\\/[0-9]+$", "")
					.replaceAll("[\\/\\*]+$", "")
					.replaceAll("^.*\\/", "")
					.replaceAll("-one-doc-per-line$", "")
					.replaceAll("\\.filelist$", "");
		}
		StringBuilder sb = new StringBuilder(corpusName);
		addBooleanPropertyDesc(sb, p, "onlyContextFeats", "OCF");
		addBooleanPropertyDesc(sb, p, "noWordFeats", "NWF");
		addBooleanPropertyDesc(sb, p, "conjoinCatFeats", "CCF");
		addBooleanPropertyDesc(sb, p, "useKBFeats", "KB");
		addIntegerPropertyDesc(sb, p, "catMinMentionCnt", "CM", 1);
		addIntegerPropertyDesc(sb, p, "relMinMentionCnt", "RM", 1);
		addDoublePropertyDesc(sb, p, "catNERNegPerc", "CE");
		addDoublePropertyDesc(sb, p, "relNERNegPerc", "RE");
		addDoublePropertyDesc(sb, p, "catNegPerc", "CN");
		addDoublePropertyDesc(sb, p, "relNegPerc", "RN");
		addDoublePropertyDesc(sb, p, "maxPredInstances", "PI", -1.0);
		addIntegerPropertyDesc(sb, p, "minInstMentionCnt", "IC", 1);
		addDoublePropertyDesc(sb, p, "negMaxNpMentions", "NNM", 0.0);
		addDoublePropertyDesc(sb, p, "maxNpMentions", "NM", 0.0);
		addIntegerPropertyDesc(sb, p, "maxSentLen", "SL", 1);
        addDoublePropertyDesc(sb, p, "pos", "pos");
        addDoublePropertyDesc(sb, p, "neg", "neg");
		return sb.toString();
	}

	/**
	 * Builds a description string for the given phase out of the relevant
	 * properties in the given Properties.
	 */
	public static String getDesc(Phase phase, Properties p) {
		StringBuilder sb = new StringBuilder();
		
		// FACTORIE returns its own format and skips every cumulative section below.
		if (phase == Phase.FACTORIE) {
			return getFACTORIEdesc(p);
		}
		
		// Each check compares declaration order, so reordering Phase changes every name; for LABEL
		// the CTX, FIL, MEN, FEATS and LABEL steps run, though FEATS adds nothing there.
		if (phase.ordinal() >= Phase.FACTZOR_CTX.ordinal()) {
			addFACTZOR_CTXdesc(sb, p);
		}
		if (phase.ordinal() >= Phase.FACTZOR_FIL.ordinal()) {
			addFACTZOR_FILdesc(sb, p);
		}
		if (phase.ordinal() >= Phase.FACTZOR_MEN.ordinal()) {
			addFACTZOR_MENdesc(sb, p);
		}
		if (phase.ordinal() >= Phase.FEATS.ordinal()) {
			addFEATSdesc(phase, sb, p);		// place holder
		}
		if (phase.ordinal() >= Phase.LABEL.ordinal()) {
			addLABELdesc(sb, p);
		}
		if (phase.ordinal() >= Phase.SCREEN.ordinal()) {
			addSCREENdesc(sb, p);
		}
		if (phase.ordinal() >= Phase.MODELS.ordinal()) {
			addMODELSdesc(sb, p);
		}
		if (phase.ordinal() >= Phase.TUNE.ordinal()) {
			addTUNEdesc(phase, sb, p);
		}
		if (phase.ordinal() >= Phase.EVAL.ordinal()) {
			addEVALdesc(phase, sb, p);
		}
		
		return sb.toString();
	}

	/**
	 * Takes the text after the last "/" of the test mentions dir; with no slash lastIndexOf gives
	 * -1, so the whole value is kept.
	 */
	static void addEVALdesc(Phase phase, StringBuilder sb, Properties p) {
		sb.append("--");
		String dir = p.get("evaluator.hdfsTestMentionsDir");
		sb.append(dir.substring(dir.lastIndexOf("/") + 1));
		sb.append("_");
		// Both flags are read under inference.<evaluator.prefix>, not under training.prefix.
		if (p.getPropertyBooleanValue("inference." + p.get("evaluator.prefix") + ".useThresholds")) {
			sb.append("UT");
		}
		else {
			sb.append("NoUT");
		}
		sb.append("_");
		if (p.getPropertyBooleanValue("inference." + p.get("evaluator.prefix") + ".addSuperPredLabels")) {
			sb.append("ASPL");
		}
		else {
			sb.append("NoASPL");
		}
		// The iteration is added only when EVAL is the requested phase.
		if (phase == Phase.EVAL) {
			sb.append("/");
			sb.append(p.get("evaluator.modelsIter"));
		}
	}

	/**
	 * Appends metric and sample percentage; the "/iteration" suffix appears only when TUNE itself
	 * is requested.
	 */
	static void addTUNEdesc(Phase phase, StringBuilder sb, Properties p) {
		sb.append("--");
		sb.append(p.get("training.threshold-tuner.metric"));
		sb.append("_");
		sb.append(p.get("training.threshold-tuner.samplePerc"));
		if (phase == Phase.TUNE) {
			sb.append("/");
			sb.append(p.get("training.threshold-tuner.modelsIter"));
		}
	}

	static void addMODELSdesc(StringBuilder sb, Properties p) {
		sb.append("--");
		// Without priors only "NoP" is written.
		if (p.getPropertyBooleanValue("training.models.usePriors")) {
			sb.append(p.get("training.models.instPrior"));
			sb.append("_");
			sb.append(p.get("training.models.pattPrior"));
			// Relation models add two more priors; training.prefix must be set or equals throws.
			if (p.get("training.prefix").equals("rel")) {
				sb.append("_");
				sb.append(p.get("training.models.argTypePrior"));
				sb.append("_");
				sb.append(p.get("training.models.instArgPrior"));
			}
		}
		else {
			sb.append("NoP");
		}
		sb.append("_");
		// Commas in the condition lists become dashes, e.g. "a,b" gives "a-b".
		sb.append(p.get("training.models.posConditionNames").replace(',', '-'));
		sb.append("_");
		sb.append(p.get("training.models.negConditionNames").replace(',', '-'));
		sb.append("_");
		if (p.getPropertyBooleanValue("training.models.useExampleWeights")) {
			sb.append("EW");
		}
		else {
			sb.append("NoEW");
		}
		sb.append("_");
		sb.append(p.get("training.models.percExamples"));
		// Uses characters 30 to 32 of the classifier class name, which must be at least 33
		// characters long; only the codes "Per" and "MBW" pull in extra settings.
		String ccn = p.get("inference." + p.get("training.prefix") + ".classifierClassName").substring(30, 33);
		sb.append("_");
		sb.append(ccn);
		if (ccn.equals("Per")) {
			sb.append("_");
			sb.append(p.get("training.perceptron.bigC"));
			sb.append("_");
			sb.append(p.get("training.perceptron.modelType"));
			sb.append("_");
			sb.append(p.get("training.perceptron.paType"));
		}
		else if (ccn.equals("MBW")) {
			sb.append("_");
			sb.append(p.get("training.mbw.initialPosWeight"));
			sb.append("_");
			sb.append(p.get("training.mbw.initialNegWeight"));
			sb.append("_");
			sb.append(p.get("training.mbw.thresh"));
			sb.append("_");
			sb.append(p.get("training.mbw.margin"));
			sb.append("_");
			sb.append(p.get("training.mbw.alpha"));
			sb.append("_");
			sb.append(p.get("training.mbw.beta"));
		}
	}

	/**
	 * This section holds only the screener's t threshold.
	 */
	static void addSCREENdesc(StringBuilder sb, Properties p) {
		sb.append("--");
		sb.append(p.get("training.feature-screener.tThreshold"));
	}

	static void addLABELdesc(StringBuilder sb, Properties p) {
		sb.append("--");
		String tasksStr = p.get("training.example-labeler.tasks");
		// The literal NONE is written as-is and never parsed into tasks.
		if (tasksStr.equals("NONE")) {
			sb.append(tasksStr);
		}
		else {
			List<LabelingTask> tasks = 
				ExampleLabeler.initTasks(Arrays.asList(tasksStr.split(",")));
			// "_" goes only between task short names, never before the first.
			for (int i = 0; i < tasks.size(); i++) {
				if (i > 0)
					sb.append("_");
				sb.append(tasks.get(i).getShortName());
			}
		}
	}

	/**
	 * Adds "--NONE" only when FEATS is the requested phase; later phases get nothing from this
	 * step.
	 */
	static void addFEATSdesc(Phase phase, StringBuilder sb, Properties p) {
		if (phase == Phase.FEATS) {
			sb.append("--");
			sb.append("NONE");
		}
	}

	static void addFACTZOR_MENdesc(StringBuilder sb, Properties p) {
		sb.append("--");
		// Records whether mentions are sampled.
		if (p.getPropertyBooleanValue("training.factzor.sampleMentions")) {
			sb.append("SM");
		}
		else {
			sb.append("NoSM");
		}
		// The parse-feature flag is read under inference.<training.prefix> and adds "_parsed_"
		// plus percExamples.
		if (p.getPropertyBooleanValue("inference." + p.get("training.prefix") + ".useParseFeats")) {
			sb.append("_parsed_");
			sb.append(p.get("training.models.percExamples"));
		}
	}

	static void addFACTZOR_FILdesc(StringBuilder sb, Properties p) {
		// Vanilla distant supervision skips this section, matching the early return in
		// addFACTZOR_CTXdesc.
		if (p.getPropertyBooleanValue("training.vanilla-distant-supervision")) {
			return;
		}
		sb.append("--");
		sb.append(p.get("training.factzor.contexts.percInstances"));
		sb.append("_");
		sb.append(p.get("training.factzor.diversityThreshold"));
		sb.append("_");
		sb.append(p.get("training.factzor.frequencyThreshold"));
		sb.append("_");
		sb.append(p.get("training.factzor.posNegRatioThreshold"));
		sb.append("_");
		sb.append(p.get("training.factzor.posPortionThreshold"));
		// Ranking metric, method and value are added only when ranking is on.
		if (p.getPropertyBooleanValue("training.factzor.context-filter.doRanking")) {
			String metricStr = p.get("training.factzor.context-filter.metric");
			sb.append("_");
			sb.append(metricStr);
			sb.append("_");
			sb.append(p.get("training.factzor.context-filter.method"));
			sb.append("_");
			sb.append(p.get("training.factzor.context-filter.val"));
		}
		// A contexts file is appended as its raw value when set.
		String useContextsFile = p.get("training.useContextsFile");
		if (useContextsFile != null) {
			sb.append("_");
			sb.append(useContextsFile);
		}
	}

	/**
	 * Starts the non-FACTORIE string; test mode puts it under a "TEST/" segment.
	 */
	static void addFACTZOR_CTXdesc(StringBuilder sb, Properties p) {
		if (p.getPropertyBooleanValue("training.testMode")) {
			sb.append("TEST/");
		}
		// VDS runs take the sample probability keyed by the grep class's simple name, e.g. 0.1
		// gives "VDS0.1", and skip the corpus and context parts.
		if (p.getPropertyBooleanValue("training.vanilla-distant-supervision")) {
			sb.append("VDS");
			sb.append(p.get(
					CategoryInstanceGrep.class.getSimpleName() + ".sampleProb"));
			return;
		}
		// The corpus is the Accumulo table field or the last path component; String.split drops
		// trailing empty strings, so "/x/y/" gives "y".
		String i = p.get("training.hdfsCorpusDir");
		if (i.startsWith("Accumulo")) {
			sb.append(i.split("__")[1]);
		}
		else {
			String[] a = i.split("/");
			sb.append(a[a.length-1]);
		}
		sb.append("_");
		// Category runs read training.factzor keys, all others training.relation-factzor keys.
		String s = p.get("training.prefix").equals("cat") ? "" : "relation-";
		// The five token limits are joined with no separator, e.g. 0,3,0,3,1 gives "03031".
		sb.append(p.get("training." + s + "factzor.contexts.minLeftTokens"));
		sb.append(p.get("training." + s + "factzor.contexts.maxLeftTokens"));
		sb.append(p.get("training." + s + "factzor.contexts.minRightTokens"));
		sb.append(p.get("training." + s + "factzor.contexts.maxRightTokens"));
		sb.append(p.get("training." + s + "factzor.contexts.minTotalTokens"));
		sb.append("_");
		sb.append(p.get("training.factzor.contexts.instCntsThresh"));
	}
	
}
