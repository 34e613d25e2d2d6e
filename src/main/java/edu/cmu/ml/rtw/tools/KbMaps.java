/*
 * Fills four maps keyed by category when readKnowledgeBase runs; the getters hand out the live
 * maps rather than copies. The categories are seeded first, and each training example's noun
 * phrases are then added only to seeded categories, so examples labelled with other categories
 * leave no trace. The KB and the cabinet are closed in a finally block whatever happens.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The KB's labelled noun phrases per token category: positive, negative, gold positive and gold
 * negative examples, each a set of literal strings.  With a feature cabinet, only noun phrases
 * that are keys of the cabinet are kept.
 */
public class KbMaps {
    private static final Logger log = Logger.getLogger(KbMaps.class);

    protected Map<RTWValue,Set<String>> positives = new HashMap<RTWValue,Set<String>>();
    protected Map<RTWValue,Set<String>> negatives = new HashMap<RTWValue,Set<String>>();
    protected Map<RTWValue,Set<String>> goldPositives = new HashMap<RTWValue,Set<String>>();
    protected Map<RTWValue,Set<String>> goldNegatives = new HashMap<RTWValue,Set<String>>();

    public Map<RTWValue,Set<String>> getPositives() { return positives; }
    public Map<RTWValue,Set<String>> getNegatives() { return negatives; }
    public Map<RTWValue,Set<String>> getGoldPositives() { return goldPositives; }
    public Map<RTWValue,Set<String>> getGoldNegatives() { return goldNegatives; }

    /**
     * Adds only to categories that are already keys of map, so a category of an example outside
     * the requested set never gains an entry here. One nps set is copied by addAll into every
     * listed category.
     */
    protected static void add(Map<RTWValue,Set<String>> map, Collection<RTWValue> cats, Set<String> nps) {
        for (RTWValue c : cats)
            if (map.containsKey(c)) map.get(c).addAll(nps);
    }

    /**
     * @param categories the token categories wanted; null for all populated ones
     * @param cabinetPath a feature cabinet keyed by noun phrase, or null
     */
    public void readKnowledgeBase(String kbPath, String cabinetPath, Set<RTWValue> categories) {
        // The cabinet stays null without a path, and the filter below then keeps every literal.
        TCHStoreMap cabinet = null;
        if (cabinetPath != null) {
            cabinet = new TCHStoreMap();
            cabinet.open(cabinetPath, true);
        }
        KbManipulation.setDbFilePath(kbPath, true);
        try {
            // Null categories are resolved only after the KB path has been set.
            if (categories == null) categories = KbUtility.getTokenCategories(true);
            for (RTWValue c : categories) {
                // Each requested category gets four empty sets, so a category with no examples
                // still has empty sets. A second call replaces the sets of the same categories and
                // drops what they held.
                positives.put(c, new HashSet<String>());
                negatives.put(c, new HashSet<String>());
                goldPositives.put(c, new HashSet<String>());
                goldNegatives.put(c, new HashSet<String>());
            }
            Iterator<CategoryTrainingExample> it = KbUtility.getCategoryTrainingDataIterator(categories, true, null);
            while (it.hasNext()) {
                CategoryTrainingExample e = it.next();
                // A fresh set is built for each example; if the cabinet filters out all literals,
                // the adds below run but add nothing.
                Set<String> nps = new HashSet<String>();
                for (String np : e.getLiterals())
                    if (cabinet == null || cabinet.containsKey(np)) nps.add(np);
                add(positives, e.getPositiveCategories(), nps);
                add(negatives, e.getNegativeCategories(), nps);
                add(goldPositives, e.getGoldPositives(), nps);
                add(goldNegatives, e.getGoldNegatives(), nps);
            }
            log.info("Read labelled noun phrases of " + categories.size() + " categories from " + kbPath);
        } finally {
            // If reading throws, the maps keep what was added before the failure.
            KbManipulation.closeDBs();
            if (cabinet != null) cabinet.close();
        }
    }
}
