package edu.cmu.ml.rtw.micro.features;

import edu.cmu.ml.rtw.micro.core.NounPhrase;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.micro.util.TrieTypedScoredLexicon;

import java.util.HashSet;
import java.util.Set;

/** Decides which noun phrases become category mentions, and with which KB labels. */
public class CategoryMentionFilter {

    /**
     * The KB categories of the NP's base text, or {CNONE} for an NP the KB does not know (null
     * instead when Config.considerOnlyCatKbInsts). Null also for an NP longer than
     * Config.maxLexLength tokens. lexicon may be null (no KB loaded).
     */
    public static Set<String> isFeaturizable(NounPhrase np, Sentence sent, TrieTypedScoredLexicon lexicon) {
        String text = np.baseNp.content;
        if (text == null || text.split(" ").length > Config.maxLexLength()) return null;
        Set<String> types = lexicon == null ? null : lexicon.get(text);
        if (types != null && !types.isEmpty()) return types;
        if (Config.considerOnlyCatKbInsts()) return null;
        Set<String> none = new HashSet<String>();
        none.add("CNONE");
        return none;
    }
}
