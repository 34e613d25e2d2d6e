package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWOntologyCommand;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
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
 * mutexpredicates, mutexexceptions, inverse) may only name categories or relations.  The checked
 * commands are written out together by commit.
 */
public class OntologyModifier {
    private static final Logger log = Logger.getLogger(OntologyModifier.class);

    protected static final List<String> ONTOLOGY_SLOTS = Arrays.asList("generalizations", "domain", "range",
            "mutexpredicates", "mutexexceptions", "inverse");

    protected final Set<String> predicates = new HashSet<String>();
    protected TheoCommandCollectionWriter pending = new TheoCommandCollectionWriter();

    /** Reads the categories and relations the KB holds now. */
    public void initializeFromKB() {
        for (RTWValue p : KbUtility.getCategories(false)) predicates.add(p.asString());
        for (RTWValue p : KbUtility.getRelations(false)) predicates.add(p.asString());
        predicates.add(KbUtility.TOKEN_RELATION_ROOT);
        predicates.add(KbUtility.CONCEPT_RELATION_ROOT);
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
    }

    /** Writes the queued commands to out. */
    public void commit(TheoCommandOutputStream out) {
        out.write(pending.getInputStream());
        pending = new TheoCommandCollectionWriter();
    }
}
