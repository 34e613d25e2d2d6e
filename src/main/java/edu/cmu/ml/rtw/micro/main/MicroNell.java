/*
 * Turns parsed documents into featurized category and relation mentions whose gold labels come
 * from the KB lexicon, then scores each with the linear Model and tallies outcomes. init must run
 * first: it applies Config, builds the featurizer, optionally loads the KB, fills label lists and
 * feature domains, then initializes and possibly loads the Model. loadFeatures indexes, predicts,
 * may update weights, and leaves its clusters in the static mentionLabelClusters field, which
 * readDocuments reads right after each call.
 */
package edu.cmu.ml.rtw.micro.main;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.MentionLabel;
import edu.cmu.ml.rtw.micro.core.MentionLabelCluster;
import edu.cmu.ml.rtw.micro.core.MentionLabelClusterList;
import edu.cmu.ml.rtw.micro.core.Model;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.features.CategoryMentionFilter;
import edu.cmu.ml.rtw.micro.features.DocFeaturizer;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.micro.util.TrieTypedLexicon;
import edu.cmu.ml.rtw.micro.util.TrieTypedScoredLexicon;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import scala.Tuple3;

/**
 * The factorie-based reader: featurizes documents into mentions labelled from the KB, and labels
 * mentions with the linear Model (training it as a perceptron in trainMode).
 *
 * Model dir (modelsDir): micro.CategoryMentionLabelDomain$ / micro.RelationMentionLabelDomain$
 * (label per line after "#" lines, NONE label first), micro.CategoryMentionDomain$ /
 * micro.RelationMentionDomain$ (gzip, header line, then "index TAB feature TAB count"),
 * model.parameters.gz. Without a model dir the labels come from <workingDir>/onto/{cat,rel}-labels.txt
 * and the feature domains grow as features are seen.
 */
public class MicroNell {
    static Logger log = Logger.getLogger(MicroNell.class);

    /**
     * Shared static state set by init and initDomains; every later featurize, index and
     * loadFeatures call reads it.
     */
    static DocFeaturizer df;
    static TrieTypedScoredLexicon kb;
    static MentionLabelClusterList mentionLabelClusters;
    static List<String> catLabels, relLabels;
    static Map<String, Integer> catFeats, relFeats;
    /**
     * True once a feature domain was read from a model dir; then index drops unseen features
     * instead of adding them.
     */
    static boolean featsFrozen;
    static Map<String, int[]> evalCnts = new TreeMap<String, int[]>();
    static final List<String> CNT_NAMES = Arrays.asList("correct", "precErr", "recErr");

    /** KB lines "pred TAB inst TAB score" (category) or "pred TAB arg1 TAB arg2 TAB score" (relation). */
    static TrieTypedLexicon.TypeAssociationFactory kbTaf = new TrieTypedLexicon.TypeAssociationFactory() {
        public void create(String[] parts, TrieTypedLexicon lexicon) {
            // Three fields key the instance; four key "arg1 || arg2", the same form featurize
            // gives relation insts. E.g. "city TAB new_york TAB 0.9" adds "new york" with type
            // city; other lengths are ignored.
            if (parts.length == 3) {
                lexicon.add(parts[1].replace("_", " "), parts[0]);
            } else if (parts.length == 4) {
                lexicon.add(parts[1].replace("_", " ") + " || " + parts[2].replace("_", " "), parts[0]);
            }
        }
    };

    public static void init(Properties p) {
        Config.init(p);
        df = new DocFeaturizer();
        String kbDir = p.get("kbDir") != null ? p.get("kbDir") : workingDir(p);
        // The KB is loaded only when loadKB is true and kbFile is set, read relative to kbDir or
        // else the working directory, with a trie size defaulting to 1000000.
        if (Boolean.parseBoolean(p.get("loadKB")) && p.get("kbFile") != null) {
            int trieSize = p.get("trieSize") == null ? 1000000 : p.getPropertyIntegerValue("trieSize");
            kb = TrieTypedScoredLexicon.loadFromFile(kbDir + "/" + p.get("kbFile"), kbTaf, trieSize, 1.0);
        }
        // Labels must exist before Model.init, which takes both lists; parameters load only after
        // that and only if model.parameters.gz exists, so a fresh run starts from the initialized
        // Model.
        initDomains(p);
        Model.init(catLabels, relLabels);
        String modelsDir = p.get("modelsDir");
        if (modelsDir != null && new File(modelsDir + "/model.parameters.gz").exists()) {
            try {
                Model.loadParameters(modelsDir + "/model.parameters.gz");
            } catch (Exception e) {
                throw new RuntimeException("Cannot read the model in " + modelsDir, e);
            }
        }
    }

    static String workingDir(Properties p) {
        return p.get("workingDir") != null ? p.get("workingDir") : ".";
    }

    public static void initDomains(Properties p) {
        String modelsDir = p.get("modelsDir");
        String onto = workingDir(p) + "/onto/";
        catLabels = labels(modelsDir, "micro.CategoryMentionLabelDomain$", onto + "cat-labels.txt", "CNONE");
        relLabels = labels(modelsDir, "micro.RelationMentionLabelDomain$", onto + "rel-labels.txt", "RNONE");
        catFeats = new HashMap<String, Integer>();
        relFeats = new HashMap<String, Integer>();
        // The non-short-circuit | makes both domain files be read; if either exists, both maps are
        // frozen, so neither grows during labelling.
        featsFrozen = modelsDir != null && readFeatDomain(modelsDir + "/micro.CategoryMentionDomain$", catFeats)
                | modelsDir != null && readFeatDomain(modelsDir + "/micro.RelationMentionDomain$", relFeats);
    }

    static List<String> labels(String modelsDir, String domainFile, String labelsFile, String none) {
        List<String> ret = new ArrayList<String>();
        // Index 0 ends up as the NONE label either way: from the model domain file, whose layout
        // puts it first, or added here ahead of the labels file's lines; loadFeatures reads
        // prediction 0 as NONE. A missing labels file leaves only the none label.
        if (modelsDir != null && new File(modelsDir + "/" + domainFile).exists()) {
            for (String l : FileUtility.readFileIntoList(modelsDir + "/" + domainFile)) {
                if (!l.startsWith("#") && l.trim().length() > 0) ret.add(l.trim());
            }
        } else {
            ret.add(none);
            if (new File(labelsFile).exists()) {
                for (String l : FileUtility.readFileIntoListWithoutComments(labelsFile)) {
                    if (l.trim().length() > 0) ret.add(l.trim());
                }
            }
        }
        return ret;
    }

    static boolean readFeatDomain(String file, Map<String, Integer> dom) {
        if (!new File(file).exists()) return false;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
            // Skips the header line; lines that do not split into exactly index, feature and count
            // are ignored, and each kept line maps the feature to its index.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split("\t");
                if (parts.length == 3) dom.put(parts[1], Integer.parseInt(parts[0]));
            }
            in.close();
            return true;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read feature domain " + file, e);
        }
    }

    /** "docID TAB Stanford XML" to its mentions. */
    public static FeaturizedMentionList featurizeDocumentString(String s) throws Exception {
        return featurize(Document.fromStanfordXMLString(s, "\t", true));
    }

    static FeaturizedMentionList featurize(Document d) {
        FeaturizedMentionList ret = new FeaturizedMentionList();
        // Per sentence, category mentions come first and relation mentions after, each built only
        // for phrases or pairs the KB filters let through; a null type set skips the phrase.
        for (Sentence sent : df.getFeaturizableSents(d)) {
            List<NounPhrase> nps = df.getNps(sent);
            for (NounPhrase np : nps) {
                Set<String> types = CategoryMentionFilter.isFeaturizable(np, sent, kb);
                if (types == null) continue;
                String label = join(types);
                Span sp = span(np, d, sent);
                ret.add(new FeaturizedMention(np.baseNp.content, label, false, new ArrayList<Span>(Arrays.asList(sp)),
                        sent, df.extractCatFeatures(label, sp, sent)));
            }
            for (Tuple3<NounPhrase, NounPhrase, Set<String>> t : df.getFeaturizableNpPairs(nps, sent, kb)) {
                String label = join(t._3());
                List<Span> args = new ArrayList<Span>(Arrays.asList(span(t._1(), d, sent), span(t._2(), d, sent)));
                // Relation inst joins both base phrases with " || ", matching the KB key form
                // built in kbTaf.
                ret.add(new FeaturizedMention(t._1().baseNp.content + " || " + t._2().baseNp.content, label, true, args,
                        sent, df.extractRelFeatures(label, args, sent)));
            }
        }
        return ret;
    }

    static Span span(NounPhrase np, Document d, Sentence sent) {
        Span sp = np.toBaseSpan();
        // docID and sentID are stamped here so FeaturizedMention.write can serialize them beside
        // each span.
        sp.docID = d.getDocID();
        sp.sentID = sent.getId();
        return sp;
    }

    static String join(Set<String> types) {
        StringBuilder sb = new StringBuilder();
        // Types are joined in the set's iteration order, e.g. {city, location} gives
        // "city,location"; the first becomes the gold index in loadFeatures.
        for (String t : types) sb.append(sb.length() > 0 ? "," : "").append(t);
        return sb.toString();
    }

    /**
     * Labels the mentions of one list (in trainMode: perceptron update on each wrong prediction)
     * and returns one line per correct / wrong decision: "inst:CORR|PREC_ERR|REC_ERR TAB label
     * TAB score". idx is the list's running number in the task.
     */
    public static List<String> loadFeatures(FeaturizedMentionList fml, int idx) {
        List<String> res = new ArrayList<String>();
        MentionLabelClusterList mlcl = new MentionLabelClusterList();
        MentionLabelCluster cluster = new MentionLabelCluster();
        for (FeaturizedMention fm : fml) {
            Model.Template t = fm.isRel() ? Model.relMentionTemplate() : Model.catMentionTemplate();
            // Stored indices win; otherwise the strings are indexed now, which may grow the domain
            // when it is not frozen.
            int[] inds = fm.featInds() != null ? fm.featInds() : index(fm.feats(), fm.isRel() ? relFeats : catFeats);
            List<String> gold = Arrays.asList(fm.label().split(","));
            // Only the first gold label gives the update target; a label missing from the template
            // falls back to index 0, the NONE label.
            int goldInd = Math.max(0, t.labels().indexOf(gold.get(0)));
            int pred = t.predict(inds);
            String predLabel = t.labels().get(pred);
            double score = t.score(pred, inds);
            // Perceptron step on a miss: add the features to the gold label, subtract them from
            // the predicted one. E.g. gold "city,location" with prediction location is a hit, so
            // no update.
            if (Config.trainMode() && !gold.contains(predLabel)) {
                t.update(goldInd, inds, 1);
                t.update(pred, inds, -1);
            }
            cluster.add(new MentionLabel(fm, fm.label(), predLabel, score));
            // A non-NONE prediction in the gold set is CORR; otherwise a non-NONE prediction gives
            // PREC_ERR and a non-NONE gold gives REC_ERR, so one mention can yield both, and NONE
            // against NONE yields no line.
            boolean predNone = pred == 0, goldNone = fm.label().endsWith("NONE");
            if (!predNone && gold.contains(predLabel)) {
                res.add(fm.inst() + ":CORR\t" + predLabel + "\t" + score);
            } else {
                if (!predNone) res.add(fm.inst() + ":PREC_ERR\t" + predLabel + "\t" + score);
                // In trainMode this gold score is taken after the update above, unlike score.
                if (!goldNone) res.add(fm.inst() + ":REC_ERR\t" + gold.get(0) + "\t" + t.score(goldInd, inds));
            }
        }
        mlcl.add(cluster);
        // Only the last call's clusters survive in the static field, so callers must read it
        // before the next loadFeatures.
        mentionLabelClusters = mlcl;
        if (Config.debugLevel() > 0) log.debug("list " + idx + ": " + fml.size() + " mentions");
        return res;
    }

    /** Indices of the known features; unknown ones join the domain unless it was read from a model. */
    static int[] index(String[] feats, Map<String, Integer> dom) {
        List<Integer> inds = new ArrayList<Integer>();
        for (String f : feats) {
            Integer i = dom.get(f);
            // An unseen feature takes the next free index, e.g. with 3 entries it gets 3; when
            // frozen it is dropped, and a repeated feature yields its index each time.
            if (i == null && !featsFrozen) dom.put(f, i = dom.size());
            if (i != null) inds.add(i);
        }
        int[] ret = new int[inds.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = inds.get(i);
        return ret;
    }

    public static MentionLabelClusterList mentionLabelClusters() {
        return mentionLabelClusters;
    }

    public static List<MicroReaderResult> readDocuments(List<Document> docs) {
        List<MicroReaderResult> ret = new ArrayList<MicroReaderResult>();
        for (Document d : docs) {
            // ret.size() is the document's running number; the clusters read next are those this
            // call just stored.
            loadFeatures(featurize(d), ret.size());
            MicroReaderResult mrr = mentionLabelClusters.toMRR();
            mrr.doc = d;
            ret.add(mrr);
        }
        return ret;
    }

    /** cnt is one of correct, precErr, recErr. */
    public static void updateEvalCnts(String pred, String cnt, int n) {
        int i = CNT_NAMES.indexOf(cnt);
        if (i < 0) return;
        int[] c = evalCnts.get(pred);
        if (c == null) evalCnts.put(pred, c = new int[3]);
        c[i] += n;
    }

    /** One line per predicate and one for all: name, correct, precErr, recErr, precision, recall, F1. */
    public static void printEvalCnts(PrintStream out) {
        int[] all = new int[3];
        for (Map.Entry<String, int[]> e : evalCnts.entrySet()) {
            printCnts(out, e.getKey(), e.getValue());
            // ALL sums raw counts across predicates before the ratios, so its precision and recall
            // are pooled, not averaged.
            for (int i = 0; i < 3; i++) all[i] += e.getValue()[i];
        }
        printCnts(out, "ALL", all);
        out.flush();
    }

    static void printCnts(PrintStream out, String name, int[] c) {
        // Zero denominators give 0 instead of NaN. E.g. counts 6, 2, 4 give precision 6/8 = 0.75,
        // recall 6/10 = 0.6, F1 = 0.9/1.35 = 0.6667.
        double prec = c[0] + c[1] == 0 ? 0 : (double) c[0] / (c[0] + c[1]);
        double rec = c[0] + c[2] == 0 ? 0 : (double) c[0] / (c[0] + c[2]);
        double f1 = prec + rec == 0 ? 0 : 2 * prec * rec / (prec + rec);
        out.println(String.format("%s\t%d\t%d\t%d\t%.4f\t%.4f\t%.4f", name, c[0], c[1], c[2], prec, rec, f1));
    }
}
