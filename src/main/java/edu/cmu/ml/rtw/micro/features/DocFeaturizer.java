/*
 * Turns a document into mention candidates and feature strings. Callers pick sentences of
 * acceptable length, find their noun phrases with a configured finder, and pair non-overlapping
 * NPs into relation candidates labelled from the lexicon. The extract methods then build one
 * feature string per cue, adding KB label features when enabled.
 */
package edu.cmu.ml.rtw.micro.features;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.nps.NpFinder;
import edu.cmu.ml.rtw.micro.nps.NpFinderFactory;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.micro.util.TrieTypedScoredLexicon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scala.Tuple3;

/**
 * Finds the mentions of a document and their features (the same word, POS and context features
 * as the Mallet pipes in features/cat and features/rel, as plain strings).
 */
public class DocFeaturizer {
    /**
     * Created on the first getNps call from the configured class name, then reused.
     */
    NpFinder npFinder;

    public List<Sentence> getFeaturizableSents(Document d) {
        List<Sentence> ret = new ArrayList<Sentence>();
        for (Sentence s : d.getSentences()) {
            // Empty sentences and those over Config.maxSentLen() tokens are left out.
            if (s.size() > 0 && s.size() <= Config.maxSentLen()) ret.add(s);
        }
        return ret;
    }

    public List<NounPhrase> getNps(Sentence sent) {
        if (npFinder == null) npFinder = NpFinderFactory.createNpFinder(Config.npFinderClassName());
        return npFinder.findNps(sent);
    }

    /**
     * Ordered pairs of non-overlapping NPs with the KB relations of "arg1 || arg2", or {RNONE} for
     * a pair the KB does not relate; such a pair is dropped when Config.relateOnlyRelKbInsts, and
     * when Config.relateOnlyCatKbInsts or requireBothArgsInKB and an arg is not a KB instance.
     */
    public List<Tuple3<NounPhrase, NounPhrase, Set<String>>> getFeaturizableNpPairs(List<NounPhrase> nps,
            Sentence sent, TrieTypedScoredLexicon lexicon) {
        List<Tuple3<NounPhrase, NounPhrase, Set<String>>> ret = new ArrayList<Tuple3<NounPhrase, NounPhrase, Set<String>>>();
        for (NounPhrase np1 : nps) {
            for (NounPhrase np2 : nps) {
                // Both orders of each pair are produced, so (A, B) and (B, A) are looked up and
                // featurized separately; np1 == np2 compares identity.
                if (np1 == np2 || np1.baseOverlaps(np2)) continue;
                String a1 = np1.baseNp.content, a2 = np2.baseNp.content;
                // Relation keys join the two base texts with " || ", e.g. "Obama || Hawaii".
                Set<String> types = lexicon == null ? null : lexicon.get(a1 + " || " + a2);
                if (types == null || types.isEmpty()) {
                    if (Config.relateOnlyRelKbInsts()) continue;
                    // With no lexicon every pair fails this test, so under either flag no RNONE
                    // pair survives.
                    if ((Config.relateOnlyCatKbInsts() || Config.requireBothArgsInKB())
                            && (lexicon == null || lexicon.get(a1) == null || lexicon.get(a2) == null)) continue;
                    types = new HashSet<String>();
                    types.add("RNONE");
                }
                ret.add(new Tuple3<NounPhrase, NounPhrase, Set<String>>(np1, np2, types));
            }
        }
        return ret;
    }

    public String[] extractCatFeatures(String label, Span s, Sentence sent) {
        List<String> f = new ArrayList<String>();
        addKBFeats(label, f);
        String np = s.getText().replace(' ', '_');
        if (!Config.noWordFeats()) f.add("NP=" + np);
        StringBuilder pos = new StringBuilder();
        // Span token indices are inclusive at both ends.
        for (int i = s.startTokenIndex; i <= s.endTokenIndex; i++) {
            if (!Config.noWordFeats()) f.add("W=" + sent.getWord(i));
            pos.append(pos.length() > 0 ? "_" : "").append(sent.getPos(i));
        }
        f.add("POS=" + pos);
        // Word shape: runs of capitals become A, lower-case letters a, digits 0, and other
        // characters x; e.g. "New_York" gives "Aa_Aa".
        f.add("WP_SHORT=" + np.replaceAll("[A-Z]+", "A").replaceAll("[a-z]+", "a")
                .replaceAll("[0-9]+", "0").replaceAll("[^A-Za-z0-9_]+", "x"));
        // Boundary words come from word(), which gives <S> or </S> past the sentence edges.
        f.add("L1=" + word(sent, s.startTokenIndex - 1));
        f.add("R1=" + word(sent, s.endTokenIndex + 1));
        f.add("L1R1=" + word(sent, s.startTokenIndex - 1) + "_" + word(sent, s.endTokenIndex + 1));
        return f.toArray(new String[f.size()]);
    }

    @SuppressWarnings("rawtypes")
    public String[] extractRelFeatures(String label, List args, Sentence sent) {
        List<String> f = new ArrayList<String>();
        addKBFeats(label, f);
        Span a1 = (Span) args.get(0), a2 = (Span) args.get(1);
        // Features describe the text left to right; dir records whether arg1 comes after arg2.
        boolean inv = a2.startTokenIndex < a1.startTokenIndex;
        Span first = inv ? a2 : a1, second = inv ? a1 : a2;
        StringBuilder words = new StringBuilder(), pos = new StringBuilder();
        // Covers the tokens strictly between the two args. The loop runs zero times when they are
        // adjacent or overlap, leaving words and pos empty. E.g. "Obama was born in Hawaii" gives
        // words "_was_born_in".
        for (int i = first.endTokenIndex + 1; i < second.startTokenIndex; i++) {
            words.append('_').append(sent.getWord(i));
            pos.append('_').append(sent.getPos(i));
        }
        String dir = inv ? "INV" : "FWD";
        if (!Config.noWordFeats()) f.add("BW=" + dir + words);
        f.add("BPOS=" + dir + pos);
        // Pairs the word before the leftmost arg with the in-between words; R1 likewise pairs them
        // with the word after the rightmost arg.
        f.add("L1=" + word(sent, first.startTokenIndex - 1) + "|" + dir + words);
        f.add("R1=" + dir + words + "|" + word(sent, second.endTokenIndex + 1));
        return f.toArray(new String[f.size()]);
    }

    static void addKBFeats(String label, List<String> f) {
        // label may list several labels separated by commas, each giving one KB= feature; empty,
        // null and NONE labels add none.
        if (Config.useKBFeats() && label != null && !label.equals("") && !label.endsWith("NONE")) {
            for (String l : label.split(",")) f.add("KB=" + l);
        }
    }

    static String word(Sentence sent, int i) {
        return i < 0 ? "<S>" : i >= sent.size() ? "</S>" : sent.getWord(i);
    }
}
