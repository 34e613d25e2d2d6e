/*
 * Turns a literal into part-of-speech features using one shared OpenNLP tagger. The pipe method
 * appends them to an instance's TokenSequence, and features returns them to other callers.
 * getTagger loads the tagger lazily under the class lock, and features locks the tagger while
 * tagging. The constructor forces the load, so a bad model path fails when the pipe is built.
 */
package edu.cmu.ml.rtw.morph.features;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import edu.cmu.ml.rtw.morph.MorphologyEvaluator;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.lang.english.PosTagger;
import opennlp.tools.postag.POSDictionary;

/**
 * Adds the part-of-speech tags of the lower-cased literal: each tag and the whole tag sequence.
 * The OpenNLP tagger is read once, from the files posModelFile and posTagDictFile of
 * MorphologyEvaluator.properties.
 */
public class PosPipe extends Pipe {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every PosPipe and PosPipe3; null until getTagger first succeeds.
     */
    private static PosTagger tagger;

    public PosPipe() {
        getTagger();
    }

    static synchronized PosTagger getTagger() {
        // A failed load leaves this null, so the next call tries loading again.
        if (tagger == null) {
            Properties p = Properties.loadFromClassName(MorphologyEvaluator.class.getName());
            String modelFile = p.getProperty("posModelFile");
            try {
                tagger = new PosTagger(modelFile, new POSDictionary(p.getProperty("posTagDictFile"), true));
            } catch (Exception e) {
                throw new RuntimeException("Loading POS tagger " + modelFile, e);
            }
        }
        return tagger;
    }

    public Instance pipe(Instance carrier) {
        TokenSequence ts = (TokenSequence) carrier.getData();
        for (String f : features(carrier.getName().toString())) ts.add(f);
        return carrier;
    }

    /** e.g. "red dogs" tagged "red/JJ dogs/NNS" gives POS=JJ POS=NNS FULL_POS=JJ_NNS */
    public static List<String> features(String literal) {
        String tagged;
        PosTagger t = getTagger();
        // Holding the tagger's lock makes concurrent callers tag one literal at a time.
        synchronized (t) {
            tagged = t.tag(literal.trim().toLowerCase());
        }
        List<String> ret = new ArrayList<String>();
        StringBuilder tags = new StringBuilder();
        for (String word : tagged.split("\\s+")) {
            // Greedy match strips through the last slash, so "dogs/NNS" gives "NNS" even if the
            // word itself holds a slash.
            String tagOnly = word.replaceAll("^.*/", "");
            ret.add("POS=" + tagOnly);
            if (tags.length() > 0) tags.append('_');
            tags.append(tagOnly);
        }
        ret.add("FULL_POS=" + tags);
        return ret;
    }
}
