package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWOntologyCommand;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;
import edu.cmu.ml.rtw.kb.TheoCommandInputStream;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Applies ontology edits (Theo commands on categories and relations, as the ontology
 * spreadsheets are turned into) on top of the ontology in the KB.  Each put is checked against the
 * ontology as it stands with the edits before it: a category or relation comes into being by
 * getting a generalization that is one, and the ontology slots (generalizations, domain, range,
 * mutexpredicates, mutexexceptions, inverse) may only name categories or relations.  Where the KB
 * has a concept layer, a put on a token predicate comes with the same put on its concept twin
 * (concept:name, naming concept: predicates), and a new one with the links conceptcategory and
 * tokencategory (conceptrelation and tokenrelation, and a relation's candidatepredicateof), as
 * the seed has them.  The checked commands
 * are written out together by commit.
 */
public class OntologyModifier {
    private static final Logger log = Logger.getLogger(OntologyModifier.class);

    protected static final List<String> ONTOLOGY_SLOTS = Arrays.asList("generalizations", "domain", "range",
            "mutexpredicates", "mutexexceptions", "inverse");

    protected final Set<String> predicates = new HashSet<String>();
    protected final Set<String> relations = new HashSet<String>();
    protected TheoCommandCollectionWriter pending = new TheoCommandCollectionWriter();

    /** Reads the categories and relations the KB holds now. */
    public void initializeFromKB() {
        for (RTWValue p : KbUtility.getCategories(false)) predicates.add(p.asString());
        for (RTWValue p : KbUtility.getRelations(false)) relations.add(p.asString());
        relations.add(KbUtility.TOKEN_RELATION_ROOT);
        relations.add(KbUtility.CONCEPT_RELATION_ROOT);
        predicates.addAll(relations);
        log.info("Ontology has " + predicates.size() + " categories and relations");
    }

    /** Checks and queues the commands of one ontology edit file. */
    public void process(TheoCommandInputStream in) {
        try {
            while (in.hasNext()) {
                TheoCommand cmd = in.next();
                if (cmd instanceof RTWOntologyCommand) {
                    log.warn("Skipping RTWOntology command, which nothing carries out: " + cmd.toXML());
                    continue;
                }
                if (cmd instanceof RTWPutValueCommand) check((RTWPutValueCommand) cmd);
                pending.write(cmd);
                if (cmd instanceof RTWPutValueCommand) writeTwin((RTWPutValueCommand) cmd);
            }
        } catch (Exception e) {
            throw new RuntimeException("process(" + in.getPositionString() + ")", e);
        } finally {
            in.close();
        }
    }

    protected void check(RTWPutValueCommand cmd) {
        String slot = cmd.getSlot().toLowerCase();
        if (cmd.getEntity().size() != 1 || !ONTOLOGY_SLOTS.contains(slot) || cmd.getValue() == null) return;
        String entity = cmd.getEntity().get(0);
        String value = cmd.getValue().asString();
        if (!predicates.contains(value))
            throw new RuntimeException("\"" + entity + " " + slot + " " + value + "\": " + value
                                       + " is no category or relation");
        if (slot.equals("generalizations")) predicates.add(entity);
        if (slot.equals("generalizations") && relations.contains(value)) relations.add(entity);
    }

    /** The put on the concept twin of cmd's token predicate, and the links of a new twin. */
    protected void writeTwin(RTWPutValueCommand cmd) {
        String entity = cmd.getEntity().get(0), slot = cmd.getSlot(), twin = "concept:" + entity;
        if (cmd.getEntity().size() != 1 || KbUtility.isConceptEntity(entity) || cmd.getValue() == null) return;
        boolean ontologySlot = ONTOLOGY_SLOTS.contains(slot.toLowerCase());
        RTWValue value = ontologySlot ? new RTWStringValue("concept:" + cmd.getValue().asString()) : cmd.getValue();
        if (ontologySlot && !predicates.contains(value.asString())) return;  // a KB without the concept layer
        if (slot.equalsIgnoreCase("generalizations") && predicates.add(twin)) {
            boolean relation = relations.contains(value.asString());
            if (relation) {
                relations.add(twin);
                put(cmd, entity, "candidatepredicateof", new RTWStringValue(entity));
                put(cmd, twin, "candidatepredicateof", new RTWStringValue(twin));
            }
            put(cmd, entity, relation ? "conceptrelation" : "conceptcategory", new RTWStringValue(twin));
            put(cmd, twin, relation ? "tokenrelation" : "tokencategory", new RTWStringValue(entity));
        }
        if (predicates.contains(twin)) put(cmd, twin, slot, value);
    }

    protected void put(RTWPutValueCommand like, String entity, String slot, RTWValue value) {
        RTWPutValueCommand cmd = new RTWPutValueCommand(like.toXML());
        cmd.setEntity(KbManipulation.getLoc(entity));
        cmd.setSlot(slot);
        cmd.setValue(value);
        pending.write(cmd);
    }

    /** Writes the queued commands to out. */
    public void commit(TheoCommandOutputStream out) {
        out.write(pending.getInputStream());
        pending = new TheoCommandCollectionWriter();
    }
}
