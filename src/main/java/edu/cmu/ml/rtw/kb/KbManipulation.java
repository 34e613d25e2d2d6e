package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import edu.cmu.ml.rtw.util.Pair;

/**
 * The KB: values stored at locations, kept in a TCHStoreMap file.
 *
 * Layout: the values at a location are one record keyed by the location's text form
 * (e.g. "pittsburgh generalizations" -> ["city"]).  The names of the subslots that hold something
 * under a location are a record keyed by SUBSLOTS followed by the location's text.  The sources of
 * a value v at location L are SourceProb lists (AbstractSourceProb.toRTWValue form) stored at
 * L.element(v).subslot("source"), one per agent.  Candidate values of a slot are the values of its
 * "candidateValues" subslot.
 *
 * A concept-level source whose belief came from token-level ones carries the tokens at the start
 * of its comment as "[token1|token2] ..." (see getTokensFromConceptSource).
 */
public class KbManipulation {
    private static final Logger log = Logger.getLogger(KbManipulation.class);

    public static final RTWValue NO_THEO_VALUE = RTWValue.NO_THEO_VALUE;

    protected static final String SUBSLOTS = "\u0001";
    protected static final String SOURCE = "source";
    protected static final String CANDIDATE_VALUES = "candidateValues";
    protected static final RTWListValue EMPTY = new RTWImmutableListValue();

    protected static TCHStoreMap db = null;
    protected static String dbFilePath = null;

    // Opening and closing ---------------------------------------------------------------------

    /** Opens the KB file at path (created if missing unless readOnly), closing any open one. */
    public static synchronized void setDbFilePath(String path, boolean readOnly) {
        closeDBs();
        TCHStoreMap m = new TCHStoreMap();
        m.open(path, readOnly);
        db = m;
        dbFilePath = path;
        log.info("Opened KB " + path + (readOnly ? " read-only" : ""));
    }

    public static synchronized void closeDBs() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public static synchronized boolean isDbOpen() {
        return db != null;
    }

    public static synchronized void optimize() {
        db().optimize();
    }

    public static synchronized void giveLargeAccessHint() {
        db().giveLargeAccessHint();
    }

    protected static TCHStoreMap db() {
        if (db == null) throw new RuntimeException("No KB is open; call setDbFilePath first");
        return db;
    }

    // Locations ---------------------------------------------------------------------------------

    /** The primitive entity of the given name. */
    public static RTWValue gpe(String name) {
        return new RTWStringValue(name);
    }

    /**
     * The location of an entity followed by slots and elements.  The first two items are the
     * entity and slot names (Strings or string values); after them a String is a slot and any other
     * value an element.  A single location is returned as it is.
     */
    public static RTWLocation getLoc(Object... path) {
        if (path.length == 1 && path[0] instanceof RTWLocation) return (RTWLocation) path[0];
        Object[] p = path.clone();
        for (int i = 0; i < p.length && i < 2; i++)
            if (p[i] instanceof RTWValue) p[i] = ((RTWValue) p[i]).asString();
        return new KbMLocation(p);
    }

    /** The location of a path of names; null for none. */
    public static RTWLocation getLoc(List<String> path) {
        return path == null ? null : new KbMLocation(path);
    }

    /** The location "entity slot", standing for the values there. */
    public static RTWLocation getValue(Object slot, Object entity) {
        return getLoc(entity, slot);
    }

    /** The values stored at loc; as a bag, a type test asks about its one value. */
    public static synchronized RTWValue getValue(RTWLocation loc) {
        return new RTWImmutableListValue(read(loc)) {
            @Override public boolean isString() { return size() == 1 && get(0).isString(); }
            @Override public boolean isInt() { return size() == 1 && get(0).isInt(); }
            @Override public boolean isDouble() { return size() == 1 && get(0).isDouble(); }
            @Override public boolean isBool() { return size() == 1 && get(0).isBool(); }
        };
    }

    public static RTWLocation getCandidateValues(RTWLocation loc) {
        return loc.subslot(CANDIDATE_VALUES);
    }

    public static RTWLocation getCandidateValues(Object entity, Object slot) {
        return getLoc(entity, slot).subslot(CANDIDATE_VALUES);
    }

    /** Names of the subslots holding something under a location (or entity). */
    public static synchronized Collection<String> getSubSlots(Object locOrEntity) {
        RTWListValue l = db().get(SUBSLOTS + key(getLoc(locOrEntity)));
        List<String> r = new ArrayList<String>();
        if (l != null) for (RTWValue v : l) r.add(v.asString());
        return r;
    }

    public static boolean isEntity(Object name) {
        return !getSubSlots(name).isEmpty();
    }

    public static boolean doesContentExist(String entity) {
        return isEntity(entity);
    }

    // Changing values ---------------------------------------------------------------------------

    /**
     * Adds value at loc unless it is there.  With doInverse, the entity is added to the value's
     * inverse slot (see inverseLocation).  promoted says whether loc holds promoted (as opposed to
     * candidate) beliefs; it changes nothing here.
     */
    public static synchronized void addValue(RTWLocation loc, RTWValue value, boolean promoted, boolean doInverse) {
        RTWListValue l = read(loc);
        if (!l.contains(value)) {
            RTWArrayListValue n = RTWArrayListValue.copy(l);
            n.add(value);
            write(loc, n);
        }
        if (doInverse) {
            RTWLocation inv = inverseLocation(loc, value);
            if (inv != null) addValue(inv, gpe(loc.getPrimitiveEntity()), promoted, false);
        }
    }

    /** Makes value the only value at loc; a value already there keeps its sources. */
    public static synchronized void putValue(RTWLocation loc, RTWValue value, boolean doInverse) {
        for (RTWValue v : new ArrayList<RTWValue>(read(loc)))
            if (!v.equals(value)) deleteValue(loc, v, doInverse);
        addValue(loc, value, true, doInverse);
    }

    public static synchronized void deleteAllSlotValues(RTWLocation loc, boolean doInverse) {
        for (RTWValue v : new ArrayList<RTWValue>(read(loc)))
            deleteValue(loc, v, doInverse);
    }

    /** Removes value from loc, with everything stored under it (its sources...). */
    protected static synchronized void deleteValue(RTWLocation loc, RTWValue value, boolean doInverse) {
        RTWListValue l = read(loc);
        if (l.contains(value)) {
            RTWArrayListValue n = RTWArrayListValue.copy(l);
            n.remove(value);
            deleteTree(loc.element(value));
            write(loc, n);
        }
        if (doInverse) {
            RTWLocation inv = inverseLocation(loc, value);
            if (inv != null) deleteValue(inv, gpe(loc.getPrimitiveEntity()), false);
        }
    }

    /** Removes everything at and under loc. */
    protected static synchronized void deleteTree(RTWLocation loc) {
        for (String s : getSubSlots(loc)) {
            RTWLocation sub = loc.subslot(s);
            for (RTWValue v : read(sub)) deleteTree(sub.element(v));
            deleteTree(sub);
        }
        db().remove(SUBSLOTS + key(loc));
        write(loc, EMPTY);
    }

    /**
     * Where the inverse of "value" at loc goes: for loc "e slot" (or "e slot candidateValues") and
     * a string value, "value inverse" (or "value inverse candidateValues"), where inverse is the
     * slot's inverse in the ontology, generalizations and specializations being each other's.
     * null if there is none.
     */
    protected static RTWLocation inverseLocation(RTWLocation loc, RTWValue value) {
        if (!(value instanceof RTWStringValue) || value.isNull() || loc.size() < 2 || loc.size() > 3) return null;
        boolean candidate = loc.size() == 3;
        if (candidate && !loc.lastAsSlot().equalsIgnoreCase(CANDIDATE_VALUES)) return null;
        String slot = (candidate ? loc.parent().lastAsSlot() : loc.lastAsSlot()).toLowerCase();
        RTWListValue invs = read(getLoc(slot, "inverse"));
        RTWValue inv = invs.isEmpty() ? null : invs.get(0);
        String inverse = inv != null ? inv.asString()
            : slot.equals("generalizations") ? "specializations"
            : slot.equals("specializations") ? "generalizations" : null;
        if (inverse == null) return null;
        RTWLocation l = getLoc(value.asString(), inverse);
        return candidate ? l.subslot(CANDIDATE_VALUES) : l;
    }

    // Sources -----------------------------------------------------------------------------------

    /**
     * Records a source of the value that elementLoc ends in.  An agent has one source per value: a
     * later one from the same agent replaces it, keeping the first iteration.
     */
    public static synchronized void addSP(RTWLocation elementLoc, RTWStringValue agent, SourceProb.AgentType agentType,
            String date, RTWIntegerValue iteration, RTWStringValue comment, RTWDoubleValue probability,
            RTWIntegerValue updateIteration) {
        RTWLocation sloc = elementLoc.subslot(SOURCE);
        int it = iteration.asInteger();
        RTWArrayListValue n = new RTWArrayListValue();
        for (RTWValue v : read(sloc)) {
            SourceProb old = AbstractSourceProb.fromRTWValue(v);
            if (old.getAgent().equals(agent.asString())) it = old.getIteration();
            else n.add(v);
        }
        SourceProb sp = new OldSourceProb(probability.asDouble(), it, date == null ? "" : date, agent.asString(),
                agentType == null ? SourceProb.AgentType.GOLD : agentType,
                comment == null ? "" : comment.asString(), updateIteration.asInteger());
        n.add(AbstractSourceProb.toRTWValue(sp));
        write(sloc, n);
    }

    public static synchronized Collection<SourceProb> getAllSourceProbs(RTWLocation loc, Object value) {
        List<SourceProb> r = new ArrayList<SourceProb>();
        for (RTWValue v : read(loc.element(toValue(value)).subslot(SOURCE)))
            r.add(new OldSourceProb(AbstractSourceProb.fromRTWValue(v)));
        if (!loc.lastAsSlot().equals(CANDIDATE_VALUES))
            for (RTWValue v : read(loc.subslot(CANDIDATE_VALUES).element(toValue(value)).subslot(SOURCE)))
                r.add(new OldSourceProb(AbstractSourceProb.fromRTWValue(v)));
        return r;
    }

    public static Collection<SourceProb> getSourceProbs(RTWLocation loc, Object value, SourceProb.AgentType type) {
        return getSourceProbs(getAllSourceProbs(loc, value), type);
    }

    /** Those of sps that match type. */
    public static Collection<SourceProb> getSourceProbs(Collection<SourceProb> sps, SourceProb.AgentType type) {
        List<SourceProb> r = new ArrayList<SourceProb>();
        for (SourceProb sp : sps)
            if (sp.matchesAgentType(type)) r.add(sp);
        return r;
    }

    public static boolean hasSourceProb(RTWLocation loc, Object value, SourceProb.AgentType type) {
        return !getSourceProbs(loc, value, type).isEmpty();
    }

    /** The promoter's source of value at loc, or null. */
    public static SourceProb getPromoterSourceProb(RTWLocation loc, Object value) {
        return getPromoterSourceProb(getAllSourceProbs(loc, value));
    }

    /** The promoter's source among sps, or null. */
    public static SourceProb getPromoterSourceProb(Collection<SourceProb> sps) {
        for (SourceProb sp : getSourceProbs(sps, SourceProb.AgentType.PROMOTER)) return sp;
        return null;
    }

    /** The source from the named agent of value at loc, or null. */
    public static SourceProb getAgentSourceProb(RTWLocation loc, Object value, String agent) {
        for (SourceProb sp : getAllSourceProbs(loc, value))
            if (sp.getAgent().equals(agent)) return sp;
        return null;
    }

    protected static final Pattern tokenPattern = Pattern.compile("^\\[([^|\\]]*)\\|([^\\]]*)\\]\\s?(.*)$", Pattern.DOTALL);

    /**
     * The tokens a concept-level source comment "[token1|token2] rest" names (an empty side is
     * null); (null, null) for a comment without them; null for a malformed one.
     */
    public static Pair<String, String> getTokensFromConceptSource(String comment) {
        if (comment == null) return null;
        if (!comment.startsWith("[")) return new Pair<String, String>(null, null);
        Matcher m = tokenPattern.matcher(comment);
        if (!m.matches()) return null;
        return new Pair<String, String>(m.group(1).isEmpty() ? null : m.group(1),
                m.group(2).isEmpty() ? null : m.group(2));
    }

    /** Whether concept-level source sp was made from token-level source tsp. */
    public static boolean isSameAsTokenSP(SourceProb sp, SourceProb tsp) {
        String c = sp.getComment();
        Matcher m = tokenPattern.matcher(c == null ? "" : c);
        String rest = m.matches() ? m.group(3) : c;
        return sp.getAgent().equals(tsp.getAgent()) && sp.getIteration() == tsp.getIteration()
            && String.valueOf(rest).equals(String.valueOf(tsp.getComment()));
    }

    // Ontology ----------------------------------------------------------------------------------

    /** Whether ancestor is entity or reached from it by generalizations. */
    public static boolean isAncestor(Object ancestor, Object entity) {
        return reaches(name(ancestor), name(entity), false);
    }

    /** Like isAncestor, also following candidate generalizations. */
    public static boolean isCandidateAncestor(Object ancestor, Object entity) {
        return reaches(name(ancestor), name(entity), true);
    }

    protected static synchronized boolean reaches(String ancestor, String entity, boolean candidates) {
        Set<String> seen = new HashSet<String>();
        LinkedList<String> todo = new LinkedList<String>();
        todo.add(entity);
        while (!todo.isEmpty()) {
            String e = todo.removeFirst();
            if (e.equalsIgnoreCase(ancestor)) return true;
            if (!seen.add(e)) continue;
            RTWLocation g = getLoc(e, "generalizations");
            for (RTWValue v : read(g)) todo.add(v.asString());
            if (candidates) for (RTWValue v : read(getCandidateValues(g))) todo.add(v.asString());
        }
        return false;
    }

    /** Drops each generalization of entity that is an ancestor of another of its generalizations. */
    public static synchronized void eliminateAncestorsGeneralizations(RTWValue entity) {
        RTWLocation g = getLoc(entity, "generalizations");
        List<RTWValue> gens = new ArrayList<RTWValue>(read(g));
        for (RTWValue a : gens)
            for (RTWValue b : gens)
                if (!a.equals(b) && isAncestor(a, b) && read(g).contains(a)) {
                    deleteValue(g, a, true);
                    break;
                }
    }

    /**
     * Drops value from arg1's slots for the relations that generalize relation, now that the more
     * specific relation holds it.
     */
    public static synchronized void eliminateAncestorRelations(RTWValue arg1, RTWValue relation, RTWValue value) {
        String rel = relation.asString();
        for (String e : getSubSlots(arg1)) {
            if (e.equalsIgnoreCase(rel) || !isAncestor(e, rel)) continue;
            RTWLocation l = getLoc(arg1, e);
            if (read(l).contains(value)) deleteValue(l, value, true);
        }
    }

    // Storage -----------------------------------------------------------------------------------

    protected static RTWValue toValue(Object o) {
        return o instanceof RTWValue ? (RTWValue) o : new RTWStringValue((String) o);
    }

    protected static String name(Object o) {
        return o instanceof RTWValue ? ((RTWValue) o).asString() : (String) o;
    }

    protected static RTWListValue read(RTWLocation loc) {
        RTWListValue l = db().get(key(loc));
        return l == null ? EMPTY : l;
    }

    /** Stores l at loc, keeping the subslot records of loc's ancestors in step. */
    protected static void write(RTWLocation loc, RTWListValue l) {
        String key = key(loc);
        if (l.isEmpty()) {
            db().remove(key);
            prune(loc);
        } else {
            db().put(key, l instanceof RTWArrayListValue ? l : RTWArrayListValue.copy(l));
            register(loc);
        }
    }

    /** Records loc (ending in a slot) as a subslot of its parent, and so on up. */
    protected static void register(RTWLocation loc) {
        if (loc.size() < 2) return;
        RTWLocation parent = loc.parent();
        String slot = loc.lastAsSlot().toLowerCase();
        String key = SUBSLOTS + key(parent);
        RTWListValue l = db().get(key);
        if (l != null && l.contains(new RTWStringValue(slot))) return;
        RTWArrayListValue n = l == null ? new RTWArrayListValue() : RTWArrayListValue.copy(l);
        n.add(new RTWStringValue(slot));
        db().put(key, n);
        if (lastItem(parent) instanceof String) register(parent);
    }

    /** Unrecords loc from its parent's subslots once nothing is at or under it, and so on up. */
    protected static void prune(RTWLocation loc) {
        if (loc.size() < 2 || !(lastItem(loc) instanceof String)) return;
        if (db().get(key(loc)) != null || db().get(SUBSLOTS + key(loc)) != null) return;
        RTWLocation parent = loc.parent();
        String key = SUBSLOTS + key(parent);
        RTWStringValue slot = new RTWStringValue(loc.lastAsSlot().toLowerCase());
        RTWListValue l = db().get(key);
        if (l == null || !l.contains(slot)) return;
        RTWArrayListValue n = RTWArrayListValue.copy(l);
        n.remove(slot);
        if (n.isEmpty()) db().remove(key);
        else db().put(key, n);
        prune(parent);
    }

    /** The record key of loc: its text with names in lower case. */
    protected static String key(RTWLocation loc) {
        return ((RTWLocationBase) loc).toString(true);
    }

    protected static Object lastItem(RTWLocation loc) {
        return ((RTWLocationBase) loc).list[loc.size() - 1];
    }
}
