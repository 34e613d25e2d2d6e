package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Dumps KB content as tab-separated text.
 *
 * esvtsv: one line per (entity, slot, value) held in the KB; cesvtsv: the same for candidate
 * values; mttrain: "literal string, category" per promoted category instance; sql1: SQL loading
 * the KB browser's tables (see DumpKBAsSQL).  The entities
 * dumped are the root (-r) and, with recursiveDump, everything below it through specializations.
 */
public class DumpKB {
    private static final Logger log = Logger.getLogger(DumpKB.class);

    public static final List<String> ALL_COLUMNS = Arrays.asList("entity", "slot", "value", "iteration",
            "probability", "source", "entityliterals", "valueliterals");

    /** The slots that define the ontology, dumped for categories and relations by --slots=ontology. */
    public static final String ONTOLOGY = "ontology";

    /** If true, dump everything below the root too. */
    public boolean recursiveDump = false;

    /** If set, the sql1 dump also loads this file of NELLQuerier's active-learning queries. */
    public String queryFile = null;

    protected Iterator<RTWValue> entities(RTWValue root) {
        if (recursiveDump) return KbUtility.getEntityIterator(root);
        return Arrays.asList(root).iterator();
    }

    protected static String literals(RTWValue v) {
        if (!(v instanceof edu.cmu.ml.rtw.kb.RTWStringValue) || !KbManipulation.isEntity(v.asString())) return "";
        StringBuilder sb = new StringBuilder();
        for (String l : KbUtility.getLiteralStrings(v, null)) {
            if (sb.length() > 0) sb.append('|');
            sb.append(l);
        }
        return sb.toString();
    }

    protected static String column(String col, RTWValue entity, String slot, RTWValue value, SourceProb sp) {
        if (col.equals("entity")) return entity.asString();
        if (col.equals("slot")) return slot;
        if (col.equals("value")) return value.toString();
        if (col.equals("iteration")) return sp == null ? "" : String.valueOf(sp.getIteration());
        if (col.equals("probability")) return sp == null ? "" : String.valueOf(sp.getProb());
        if (col.equals("source")) return sp == null ? "" : sp.getCompoundSource();
        if (col.equals("entityliterals")) return literals(entity);
        if (col.equals("valueliterals")) return literals(value);
        throw new RuntimeException("Unknown column \"" + col + "\"");
    }

    /**
     * Writes one line per (entity slot value) below root.
     * @param slots if non-null, only these slots; {"ontology"} means every slot of categories and relations only
     * @param cols if non-null, these columns (see ALL_COLUMNS) in this order
     * @param entitiesWanted if non-null, only these entities
     * @param candidates dump candidate values instead of promoted ones
     */
    public void DumpKBAsESVTSV(String outputFile, RTWValue root, Collection<String> slots, List<String> cols,
            Set<String> entitiesWanted, boolean candidates) {
        if (cols == null) cols = ALL_COLUMNS;
        boolean ontology = slots != null && slots.contains(ONTOLOGY);
        try {
            PrintWriter out = new PrintWriter(outputFile, "UTF-8");
            out.println(String.join("\t", cols));
            int n = 0;
            for (Iterator<RTWValue> it = entities(root); it.hasNext();) {
                RTWValue entity = it.next();
                if (entitiesWanted != null && !entitiesWanted.contains(entity.asString())) continue;
                if (ontology && !KbUtility.isCategory(entity) && !KbUtility.isRelation(entity)) continue;
                for (String slot : KbManipulation.getSubSlots(entity)) {
                    if (slots != null && !ontology && !slots.contains(slot)) continue;
                    RTWLocation loc = KbManipulation.getLoc(entity, slot);
                    RTWLocation values = candidates ? KbManipulation.getCandidateValues(loc) : loc;
                    for (RTWValue value : values.iter()) {
                        Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(values, value);
                        SourceProb sp = sps.isEmpty() ? null : sps.iterator().next();
                        List<String> fields = new ArrayList<String>();
                        for (String col : cols) fields.add(column(col, entity, slot, value, sp));
                        out.println(String.join("\t", fields));
                        n++;
                    }
                }
            }
            out.close();
            log.info("Dumped " + n + " values to " + outputFile);
        } catch (Exception e) {
            throw new RuntimeException("DumpKBAsESVTSV(\"" + outputFile + "\", " + root + ", ...)", e);
        }
    }

    /** Writes "literal string, category" for each promoted category of each instance below root. */
    public void DumpKBAsMTTrain(String outputFile, RTWValue root) {
        try {
            PrintWriter out = new PrintWriter(outputFile, "UTF-8");
            for (Iterator<RTWValue> it = entities(root); it.hasNext();) {
                RTWValue entity = it.next();
                if (KbUtility.isCategory(entity) || KbUtility.isRelation(entity)) continue;
                for (RTWValue cat : KbManipulation.getValue("generalizations", entity).iter()) {
                    if (!KbUtility.isCategory(cat)) continue;
                    for (String l : KbUtility.getLiteralStrings(entity, null))
                        out.println(l + "\t" + cat.asString());
                }
            }
            out.close();
        } catch (Exception e) {
            throw new RuntimeException("DumpKBAsMTTrain(\"" + outputFile + "\", " + root + ")", e);
        }
    }

    protected static String sqlString(String v) {
        return v == null ? "NULL" : "'" + v.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** A stable id for a name, so that browser feedback keeps pointing at the same row across dumps. */
    protected static int sqlId(String name) {
        return name.hashCode() & 0x7fffffff;
    }

    /**
     * Writes the SQL that loads the KB below root into the KB browser's tables for browserID
     * (table prefix browserID_, registered in prefixmap): entities, predicates (token names, as
     * SQLFeedbackToSS hands them to SpreadsheetEdits; relation true for relations), and facts, one per promoted category membership (arg2 NULL) or relation value,
     * with the iteration of its first source.  The feedback tables are created if missing and
     * kept.  With a queryFile, its lines (entity, slot, value, score) fill the table queries.
     */
    public void DumpKBAsSQL(String outputFile, RTWValue root, String browserID) {
        String p = browserID.toLowerCase().replaceAll("[^a-z0-9_]", "_") + "_";
        try {
            PrintWriter out = new PrintWriter(outputFile, "UTF-8");
            out.println("CREATE TABLE IF NOT EXISTS prefixmap (browserid VARCHAR(64) PRIMARY KEY, prefix VARCHAR(64));");
            out.println("REPLACE INTO prefixmap VALUES (" + sqlString(browserID) + ", " + sqlString(p) + ");");
            out.println("DROP TABLE IF EXISTS " + p + "entities, " + p + "predicates, " + p + "facts;");
            out.println("CREATE TABLE " + p + "entities (eid INT PRIMARY KEY, name VARCHAR(255));");
            out.println("CREATE TABLE " + p + "predicates (pid INT PRIMARY KEY, name VARCHAR(255), relation BOOLEAN);");
            out.println("CREATE TABLE " + p + "facts (fid INT PRIMARY KEY, arg1 INT, pid INT, arg2 INT NULL, iteration INT,"
                        + " probability DOUBLE, source TEXT);");
            out.println("CREATE TABLE IF NOT EXISTS " + p + "feedback (fid INT PRIMARY KEY, fbstr TEXT);");
            out.println("CREATE TABLE IF NOT EXISTS " + p + "pfeedback (pid INT PRIMARY KEY, fbstr TEXT);");
            for (Iterator<RTWValue> it = entities(root); it.hasNext();) {
                RTWValue entity = it.next();
                if (KbUtility.isCategory(entity) || KbUtility.isRelation(entity)) continue;
                for (String slot : KbManipulation.getSubSlots(entity)) {
                    boolean gen = slot.equals("generalizations");
                    if (!gen && !KbUtility.isRelation(slot)) continue;
                    RTWLocation loc = KbManipulation.getLoc(entity, slot);
                    for (RTWValue value : loc.iter()) {
                        if (gen && !KbUtility.isCategory(value)) continue;
                        String pred = (gen ? value.asString() : slot).replaceFirst("^concept:", "");
                        String arg2 = gen ? null : value.asString();
                        Collection<SourceProb> sps = KbManipulation.getAllSourceProbs(loc, value);
                        SourceProb sp = sps.isEmpty() ? null : sps.iterator().next();
                        out.println("INSERT IGNORE INTO " + p + "entities VALUES (" + sqlId(entity.asString()) + ", "
                                    + sqlString(entity.asString()) + ");");
                        if (arg2 != null)
                            out.println("INSERT IGNORE INTO " + p + "entities VALUES (" + sqlId(arg2) + ", " + sqlString(arg2) + ");");
                        out.println("INSERT IGNORE INTO " + p + "predicates VALUES (" + sqlId(pred) + ", " + sqlString(pred) + ", "
                                    + !gen + ");");
                        out.println("INSERT IGNORE INTO " + p + "facts VALUES (" + sqlId(entity + " " + pred + " " + arg2) + ", "
                                    + sqlId(entity.asString()) + ", " + sqlId(pred) + ", " + (arg2 == null ? "NULL" : sqlId(arg2))
                                    + ", " + (sp == null ? -1 : sp.getIteration()) + ", " + (sp == null ? "NULL" : sp.getProb())
                                    + ", " + sqlString(sp == null ? null : sp.getCompoundSource()) + ");");
                    }
                }
            }
            if (queryFile != null) {
                out.println("DROP TABLE IF EXISTS " + p + "queries;");
                out.println("CREATE TABLE " + p + "queries (entity VARCHAR(255), slot VARCHAR(255), value VARCHAR(255), score DOUBLE);");
                for (String line : FileUtility.readFileIntoList(queryFile)) {
                    String[] f = line.split("\t");
                    out.println("INSERT INTO " + p + "queries VALUES (" + sqlString(f[0]) + ", " + sqlString(f[1]) + ", "
                                + sqlString(f[2]) + ", " + Double.parseDouble(f[3]) + ");");
                }
            }
            out.close();
        } catch (Exception e) {
            throw new RuntimeException("DumpKBAsSQL(\"" + outputFile + "\", " + root + ", \"" + browserID + "\")", e);
        }
    }

    public static void main(String[] args) {
        try {
            List<String> positional = new ArrayList<String>();
            String root = null;
            List<String> slots = null;
            List<String> cols = null;
            String browserID = null;
            String queryFile = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-r")) root = args[++i];
                else if (args[i].equals("--rdfprefix")) browserID = args[++i];
                else if (args[i].startsWith("--queryfile=")) queryFile = args[i].substring(12);
                else if (args[i].startsWith("--slots=")) slots = Arrays.asList(args[i].substring(8).split(","));
                else if (args[i].startsWith("--cols=")) cols = Arrays.asList(args[i].substring(7).split(","));
                else positional.add(args[i]);
            }
            if (positional.size() != 3 || root == null) {
                System.out.println("USAGE: DumpKB <esvtsv|cesvtsv|mttrain|sql1> <kb> -r <root entity> <output file>"
                                   + " [--slots=<slot,...>|--slots=ontology] [--cols=<column,...>] [--rdfprefix <browser id>] [--queryfile=<file>]\n"
                                   + "  columns: " + ALL_COLUMNS);
                System.exit(1);
            }
            String mode = positional.get(0);
            DumpKB dkb = new DumpKB();
            dkb.recursiveDump = true;
            dkb.queryFile = queryFile;
            KbManipulation.setDbFilePath(positional.get(1), true);
            try {
                RTWValue r = KbManipulation.gpe(root);
                if (mode.equals("esvtsv")) dkb.DumpKBAsESVTSV(positional.get(2), r, slots, cols, null, false);
                else if (mode.equals("cesvtsv")) dkb.DumpKBAsESVTSV(positional.get(2), r, slots, cols, null, true);
                else if (mode.equals("mttrain")) dkb.DumpKBAsMTTrain(positional.get(2), r);
                else if (mode.equals("sql1")) dkb.DumpKBAsSQL(positional.get(2), r, browserID == null ? "default" : browserID);
                else throw new RuntimeException("Unknown mode \"" + mode + "\"");
            } finally {
                KbManipulation.closeDBs();
            }
            System.exit(0);
        } catch (Exception e) {
            log.fatal("Uncaught exception", e);
            System.exit(2);
        }
    }
}
