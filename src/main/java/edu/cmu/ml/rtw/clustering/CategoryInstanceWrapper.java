package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The noun phrases (token entities) of one token category, not of its subcategories, that have at
 * least minUniqueSlots useful slots, with the concepts of the category's concept category that they
 * refer to. Concept changes are written as Theo commands and kept in step here, so later lookups
 * see them.
 */
public class CategoryInstanceWrapper {
    private static Logger log = Logger.getLogger(CategoryInstanceWrapper.class);

    private RTWValue category;
    private RTWValue conceptCategory;
    private RelationCache relationCache;

    private Set<String> nps = new LinkedHashSet<String>();
    private HashMap<String, RTWValue> npConcepts = new HashMap<String, RTWValue>();
    private HashMap<RTWValue, Set<String>> conceptNps = new HashMap<RTWValue, Set<String>>();

    public CategoryInstanceWrapper(RTWValue category, RelationCache relationCache, boolean useCandidates,
            boolean useCandidateRelations, int minUniqueSlots) {
        this.category = category;
        this.relationCache = relationCache;
        this.conceptCategory = KbManipulation.getValue("conceptCategory", category).needScalar();
        Iterator<RTWValue> it = KbUtility.getCategoryInstanceIterator(category, true, useCandidates, true);
        Set<RTWValue> subcategories = KbUtility.getDescendentCategories(category);
        subcategories.remove(category);
        int skipped = 0;
        while (it.hasNext()) {
            RTWValue token = it.next();
            String np = tokenEntityToNP(token);
            // A token of a subcategory is left to that one, so that it gets its most specific concept
            boolean inSubcategory = false;
            for (RTWValue sub : subcategories)
                inSubcategory |= KbUtility.isCandidateOfCategory(token, sub);
            if (inSubcategory)
                continue;
            if (relationCache.getUsefulEntitySlots(np).size() >= minUniqueSlots) {
                addNp(np);
            } else {
                skipped++;
            }
        }
        log.info(category + ": " + nps.size() + " nps with at least " + minUniqueSlots + " slots (" + skipped
                + " with fewer), " + conceptNps.size() + " concepts");
    }

    public static RTWValue npToTokenEntity(String np) {
        return KbManipulation.gpe(np);
    }

    public static String tokenEntityToNP(RTWValue token) {
        return token.asString();
    }

    public RTWValue getCategory() {
        return category;
    }

    public RelationCache getRelationCache() {
        return relationCache;
    }

    public Set<String> getCategoryInstances() {
        return nps;
    }

    public boolean containsInstance(String np) {
        return nps.contains(np);
    }

    /** Adds the np with the first concept of this category that it refers to. */
    public void addNp(String np) {
        nps.add(np);
        for (RTWValue concept : KbManipulation.getValue("refersToConcept", npToTokenEntity(np)).iter()) {
            if (KbUtility.isCandidateOfCategory(concept, conceptCategory)) {
                link(np, concept);
                break;
            }
        }
    }

    private void link(String np, RTWValue concept) {
        npConcepts.put(np, concept);
        if (!conceptNps.containsKey(concept)) {
            conceptNps.put(concept, new HashSet<String>());
        }
        conceptNps.get(concept).add(np);
    }

    public boolean tokenRefersToAConcept(String np) {
        return npConcepts.containsKey(np);
    }

    public RTWValue getConceptReferredToByToken(String np) {
        return npConcepts.get(np);
    }

    /** The concepts that nps of this category refer to. */
    public Set<RTWValue> getCategoryEntities() {
        return conceptNps.keySet();
    }

    /** The nps referring to the concept. */
    public Cluster getConceptCluster(RTWValue concept) {
        Set<String> s = conceptNps.get(concept);
        return new Cluster(s == null ? new HashSet<String>() : s);
    }

    /** The current grouping of the nps: one cluster per concept, and one per np with no concept. */
    public Set<Cluster> getNpClusters() {
        Set<Cluster> clusters = new HashSet<Cluster>();
        for (Set<String> s : conceptNps.values()) {
            if (!s.isEmpty()) {
                clusters.add(new Cluster(s));
            }
        }
        for (String np : nps) {
            if (!npConcepts.containsKey(np)) {
                Set<String> s = new HashSet<String>();
                s.add(np);
                clusters.add(new Cluster(s));
            }
        }
        return clusters;
    }

    /** Makes the concept a (candidate, unless promote) member of the concept category. */
    public void createConcept(RTWValue concept, TinkerToyServices tts, TheoCommandOutputStream theoOut, boolean promote) {
        writeGeneralization(concept, tts, theoOut, promote);
        if (!conceptNps.containsKey(concept)) {
            conceptNps.put(concept, new HashSet<String>());
        }
    }

    public void updatePromotionStatus(RTWValue concept, TinkerToyServices tts, TheoCommandOutputStream theoOut,
            boolean promote) {
        writeGeneralization(concept, tts, theoOut, promote);
    }

    /**
     * An unpromoted concept's candidate category carries probability 0: it is no evidence of its
     * own, the token candidates that ConceptRelationUpdator carries up to the concept are.
     */
    private void writeGeneralization(RTWValue concept, TinkerToyServices tts, TheoCommandOutputStream theoOut,
            boolean promote) {
        RTWPutValueCommand cmd = promote
            ? new RTWPutValueCommand("generalizations", KbManipulation.getLoc(concept), conceptCategory, 1.0,
                    tts.getTTName(), SourceProb.AgentType.LEARNER, tts.getDateString(), tts.getIteration(), "")
            : new RTWPutValueCommand("candidateValues", KbManipulation.getLoc(concept, "generalizations"),
                    conceptCategory, 0.0, tts.getTTName(), SourceProb.AgentType.LEARNER, tts.getDateString(),
                    tts.getIteration(), "");
        cmd.setEntityIsLiteral(false);
        cmd.setValueIsLiteral(false);
        theoOut.write(cmd);
    }

    /** Makes the np refer to the concept instead of the concept it referred to before, if any. */
    public void remapNpToConcept(String np, RTWValue concept, TinkerToyServices tts, TheoCommandOutputStream theoOut) {
        RTWValue old = npConcepts.get(np);
        if (concept.equals(old)) {
            return;
        }
        if (old != null) {
            theoOut.write(new RTWDeleteCommand("slotvalue", old, KbManipulation.getLoc(np, "refersToConcept"), null));
            conceptNps.get(old).remove(np);
        }
        RTWPutValueCommand cmd = new RTWPutValueCommand("refersToConcept", KbManipulation.getLoc(np), concept, 1.0,
                tts.getTTName(), SourceProb.AgentType.LEARNER, tts.getDateString(), tts.getIteration(), "");
        cmd.setEntityIsLiteral(false);
        cmd.setValueIsLiteral(false);
        theoOut.write(cmd);
        link(np, concept);
    }

    /** Deletes the concept; its nps then refer to no concept. */
    public void deleteConcept(RTWValue concept, TinkerToyServices tts, TheoCommandOutputStream theoOut) {
        theoOut.write(new RTWDeleteCommand("entity", concept, null, null));
        Set<String> s = conceptNps.remove(concept);
        if (s != null) {
            for (String np : s) {
                npConcepts.remove(np);
            }
        }
    }
}
