/*
 * Wraps the static KbManipulation store in Theo0 entity objects that each hold only an
 * RTWLocation, so every read and write goes straight to KbManipulation and two wrappers of one
 * location see the same data. open points KbManipulation at a file and, for a writable KB without
 * "everything", seeds the base entities and slots. get(RTWLocation) picks the wrapper class from
 * the location's length and last item. Entity methods mostly route through getQuery, where the
 * value operations live. Referring values and mirror images are found by looking up a slot's
 * inverse through inverseOf.
 */
package edu.cmu.ml.rtw.kb;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Theo0 store of the "tch" KB format: the project's Tokyo Cabinet KB (KbManipulation).  An
 * entity is a location there: a primitive entity its name, a query the location of an entity and
 * a slot, a belief the location of a query and a value.  Values that name entities are kept as
 * their names, as in the rest of the KB; an entity is referred to in a slot through the inverse
 * of that slot (KbManipulation keeps both sides).  The process has one KB open at a time.
 */
public class TCHTheo0 implements Theo0 {
    /**
     * Set by open and reused by setReadOnly to reopen the same file.
     */
    protected String filename;
    /**
     * The mode given to the last open; isReadOnly reports this field, not KbManipulation.
     */
    protected boolean readOnly;

    /**
     * open runs before the shutdown hook is registered, so an open that throws leaves no hook
     * behind.
     */
    public TCHTheo0(String location, boolean readOnly, boolean createFlag) {
        open(location, readOnly);
        // as the Neo4j store does, the KB is closed (and so written out) when the JVM exits
        Runtime.getRuntime().addShutdownHook(new Thread(KbManipulation::closeDBs));
    }

    /**
     * Fields are set only after setDbFilePath returns. Seeding happens only when writable and
     * "everything" is absent, so a read-only open of a fresh file gets no base entities.
     */
    public void open(String location, boolean openInReadOnlyMode) {
        KbManipulation.setDbFilePath(location, openInReadOnlyMode);
        filename = location;
        readOnly = openInReadOnlyMode;
        if (!readOnly && !KbManipulation.isEntity("everything")) {
            // Makes "slot" with "everything" as its generalization. The wrapper for "everything"
            // is built directly because get("everything"), which createPrimitiveEntity uses for a
            // null generalization, gives null before "everything" exists.
            createPrimitiveEntity("slot", new TCHPrimitiveEntity("everything"));
            for (String s : new String[] {"generalizations", "specializations", "inverse", "maintaininverse"})
                createSlot(s, null, null);
            getSlot("generalizations").addValue("inverse", "specializations");
            getSlot("specializations").addValue("inverse", "generalizations");
        }
    }

    /**
     * Reports KbManipulation's process-wide state, not anything held by this object.
     */
    public boolean isOpen() { return KbManipulation.isDbOpen(); }
    public boolean isReadOnly() { return readOnly; }
    /**
     * Reopening as writable also seeds the base entities if "everything" is missing.
     */
    public void setReadOnly(boolean makeReadOnly) { if (makeReadOnly != readOnly) open(filename, makeReadOnly); }
    public String getFilename() { return filename; }
    /**
     * Nothing to do here: values are written out when KbManipulation closes the KB, through close
     * or the shutdown hook.
     */
    public void flush(boolean sync) { }
    public void logStats() { KbManipulation.db().logStats(); }
    public void close() { KbManipulation.closeDBs(); }

    /**
     * The wrapper stores nothing; the entity comes into being when addValue writes its
     * "generalizations" value. For a name that already exists, this returns a wrapper for it and
     * adds the generalization to its values.
     */
    public PrimitiveEntity createPrimitiveEntity(String name, Entity generalization) {
        PrimitiveEntity e = new TCHPrimitiveEntity(name);
        e.addValue("generalizations", generalization == null ? get("everything") : generalization);
        return e;
    }

    /**
     * Unlike get(String), a missing name throws instead of giving null.
     */
    public Entity getPrimitiveEntity(String name) {
        PrimitiveEntity e = get(name);
        if (e == null) throw new RuntimeException("No entity named \"" + name + "\"");
        return e;
    }

    /**
     * The inverse slave is made by a recursive call with the same generalization and no inverse of
     * its own, then each slot's "inverse" names the other. Example: createSlot("parent", null,
     * "child") gives parent inverse child and child inverse parent, both under "slot".
     */
    public Slot createSlot(String master, Slot generalization, String inverseSlave) {
        Slot s = new TCHSlot(master);
        s.addValue("generalizations", generalization == null ? new TCHSlot("slot") : generalization);
        if (inverseSlave != null) {
            Slot inv = createSlot(inverseSlave, generalization, null);
            s.addValue("inverse", inv);
            inv.addValue("inverse", s);
        }
        return s;
    }

    /** The entity at a location: a primitive entity, a query (ending in a slot) or a belief. */
    public Entity get(RTWLocation location) {
        // One element is a named entity, which may be null if the KB lacks it. A String last item
        // is a slot name, so [bob, likes] is a query. Otherwise the last item is a value, so [bob,
        // likes, "tea"] is a belief. Query and belief wrappers are made whether or not anything is
        // stored there.
        if (location.size() == 1) return get(location.getPrimitiveEntity());
        if (KbManipulation.lastItem(location) instanceof String) return new TCHQuery(location);
        return new TCHBelief(location);
    }

    /** The named primitive entity (a slot if it is one); null if the KB has none of that name. */
    public PrimitiveEntity get(String name) {
        // Checked first, so unknown names give null rather than a wrapper.
        if (!KbManipulation.isEntity(name)) return null;
        return isSlotName(name) ? new TCHSlot(name) : new TCHPrimitiveEntity(name);
    }

    public Slot getSlot(String slotName) {
        // Only checks the name; no slot is made.
        if (!isSlotName(slotName)) throw new RuntimeException("No slot named \"" + slotName + "\"");
        return new TCHSlot(slotName);
    }

    protected boolean isSlotName(String name) {
        // Only the literal "slot" is matched ignoring case; other names count as slots when
        // KbManipulation finds "slot" among their ancestors.
        return name.equalsIgnoreCase("slot") || KbManipulation.isAncestor("slot", name);
    }

    public boolean deleteEntity(Entity entity) {
        RTWLocation loc = entity.getRTWLocation();
        // A location with no sub-slots holds no values, so nothing is deleted and false is
        // returned.
        if (KbManipulation.getSubSlots(loc).isEmpty()) return false;
        // Each slot's values are cleared through deleteAllSlotValues before deleteTree removes the
        // location itself.
        for (String s : KbManipulation.getSubSlots(loc))
            KbManipulation.deleteAllSlotValues(loc.subslot(s), true);
        KbManipulation.deleteTree(loc);
        return true;
    }

    /** A dot graph of the primitive entities reachable from startEntity (or "everything") through their values. */
    public void writeDot(String fileName, String title, Entity startEntity) {
        // Breadth-first walk over primitive entity names. Each stored value becomes an edge
        // labelled with its slot, and any failure is rethrown naming the file. Quotes in the title
        // are backslash-escaped so the dot header stays well formed.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(fileName))) {
            w.write("digraph \"" + title.replace("\"", "\\\"") + "\" {\n");
            Deque<String> todo = new ArrayDeque<String>();
            Set<String> seen = new HashSet<String>();
            // With no start entity, the walk begins at "everything".
            todo.add(startEntity == null ? "everything" : startEntity.getRTWLocation().getPrimitiveEntity());
            while (!todo.isEmpty()) {
                String e = todo.poll();
                // seen.add is false for a name already expanded. This stops cycles such as slot's
                // generalizations pointing to "everything" and everything's specializations
                // pointing back to "slot".
                if (!seen.add(e)) continue;
                for (String s : KbManipulation.getSubSlots(e))
                    for (RTWValue v : KbManipulation.getValue(KbManipulation.getLoc(e, s)).iter()) {
                        // The target is written through RTWStringValue.toMachineString of the
                        // value's string form, so numbers and other values appear as nodes too.
                        w.write("  \"" + e + "\" -> " + new RTWStringValue(v.asString()).toMachineString()
                                + " [label=\"" + s + "\"];\n");
                        // Only string values that name KB entities are queued; other values stay
                        // leaves.
                        if (v instanceof RTWStringValue && KbManipulation.isEntity(v.asString())) todo.add(v.asString());
                    }
            }
            w.write("}\n");
        } catch (Exception e) {
            throw new RuntimeException("writeDot(" + fileName + ")", e);
        }
    }

    /** The name of a slot given as a Slot, a value or a String. */
    protected static String slotName(Object slot) {
        // Anything that is neither a PrimitiveEntity nor an RTWValue is cast to String, so other
        // types throw ClassCastException.
        return slot instanceof PrimitiveEntity ? ((PrimitiveEntity) slot).getName()
            : slot instanceof RTWValue ? ((RTWValue) slot).asString() : (String) slot;
    }

    /** A value as the KB keeps it: a primitive entity as its name, Java objects as RTWValues. */
    protected static RTWValue toValue(Object o) {
        // The PrimitiveEntity and Entity tests come before the RTWValue test, so an entity is
        // never passed through as it is: a primitive entity becomes its name, and a query or
        // belief is refused.
        if (o instanceof PrimitiveEntity) return new RTWStringValue(((PrimitiveEntity) o).getName());
        if (o instanceof Entity)
            throw new RuntimeException("The tch format holds no query or belief as a value: " + o);
        if (o instanceof RTWValue) return (RTWValue) o;
        if (o instanceof String) return new RTWStringValue((String) o);
        if (o instanceof Integer) return new RTWIntegerValue((Integer) o);
        if (o instanceof Double) return new RTWDoubleValue((Double) o);
        if (o instanceof Boolean) return new RTWBooleanValue((Boolean) o);
        throw new RuntimeException("No KB value for " + o + " of class " + o.getClass().getName());
    }

    /** The slot holding the other side of slot's values, or null. */
    protected static String inverseOf(String slot) {
        // Reads the slot's scalar "inverse" value. The fallback pair lets
        // generalizations/specializations work during open's seeding, before that pair is stored.
        RTWValue v = KbManipulation.getValue(KbManipulation.getLoc(slot, "inverse")).intoScalar();
        if (!v.isNull()) return v.asString();
        return slot.equalsIgnoreCase("generalizations") ? "specializations"
            : slot.equalsIgnoreCase("specializations") ? "generalizations" : null;
    }

    /**
     * Holds no data besides loc; every call reads KbManipulation afresh, so wrappers are cheap and
     * never stale.
     */
    public class TCHEntity extends Entity0Base {
        protected final RTWLocation loc;

        protected TCHEntity(RTWLocation loc) { this.loc = loc; }

        protected Slot toSlot(String name) { return new TCHSlot(name); }
        protected Entity wrapEntity(Entity entity) { return entity; }

        /**
         * The 32-bit hash of the location's key, widened to long; equal locations give equal ids.
         */
        public long getId() { return KbManipulation.key(loc).hashCode(); }
        public boolean isPrimitiveEntity() { return this instanceof PrimitiveEntity; }
        public PrimitiveEntity toPrimitiveEntity() { return (PrimitiveEntity) this; }
        public boolean isSlot() { return this instanceof Slot; }
        public Slot toSlot() { return (Slot) this; }
        public boolean isQuery() { return this instanceof Query; }
        public Query toQuery() { return (Query) this; }
        public boolean isBelief() { return this instanceof Belief; }
        public Belief toBelief() { return (Belief) this; }
        @Override public boolean isEntity() { return true; }

        /**
         * True only when the slot holds at least one value at this location.
         */
        public boolean isEntity(Slot slot) { return getNumValues(slot) > 0; }
        public boolean isEntity(String slot) { return getNumValues(slot) > 0; }

        /**
         * The query wrapper is made even for an empty slot; the value methods below all go through
         * it.
         */
        public Query getQuery(String slot) { return new TCHQuery(loc.subslot(slot)); }
        public Query getQuery(Slot slot) { return getQuery(slot.getName()); }
        public Query getQuery(Object slot) { return getQuery(slotName(slot)); }

        /**
         * A new list each call, with one TCHSlot per slot that has storage at this location.
         */
        public Collection<Slot> getSlots() {
            List<Slot> l = new ArrayList<Slot>();
            for (String s : KbManipulation.getSubSlots(loc)) l.add(new TCHSlot(s));
            return l;
        }
        public int getNumValues(Slot slot) { return getQuery(slot).getNumValues(); }
        public int getNumValues(String slot) { return getQuery(slot).getNumValues(); }
        public Iterable<Belief> getBeliefs(Slot slot) { return getQuery(slot).getBeliefs(); }
        public Iterable<Belief> getBeliefs(String slot) { return getQuery(slot).getBeliefs(); }

        /** The inverses of the slots in which this primitive entity has values. */
        public Collection<Slot> getReferringSlots() {
            List<Slot> l = new ArrayList<Slot>();
            // Only primitive entities have referring slots. Example: if bob's "parent" holds ann
            // and parent's inverse is "child", then "child" is returned, since ann refers to bob
            // through it.
            if (loc.size() == 1)
                for (String s : KbManipulation.getSubSlots(loc))
                    if (inverseOf(s) != null) l.add(new TCHSlot(inverseOf(s)));
            return l;
        }
        /**
         * The count comes from building the full list of referring beliefs.
         */
        public int getNumReferringValues(Slot slot) { return getReferringBeliefs(slot).size(); }
        public int getNumReferringValues(String slot) { return getReferringBeliefs(slot).size(); }
        public RTWBag getReferringValues(Slot slot) { return getReferringValues(slot.getName()); }
        public RTWBag getReferringValues(String slot) {
            RTWArrayListValue l = new RTWArrayListValue();
            // Each belief's query entity is the entity whose slot holds this one.
            for (Belief b : getReferringBeliefs(slot)) l.add(b.getQueryEntity());
            return l;
        }
        public Collection<Belief> getReferringBeliefs(Slot slot) { return getReferringBeliefs(slot.getName()); }
        /**
         * Reads this entity's values in the inverse slot; each names an entity that holds this one
         * in slot. Example: for bob and "child", the inverse is "parent", bob's parents are [ann],
         * giving the belief (ann child = bob). The result is empty for queries, beliefs and slots
         * with no inverse.
         */
        public Collection<Belief> getReferringBeliefs(String slot) {
            List<Belief> l = new ArrayList<Belief>();
            String inverse = inverseOf(slot);
            if (loc.size() == 1 && inverse != null)
                for (RTWValue v : KbManipulation.getValue(loc.subslot(inverse)).iter())
                    l.add(new TCHBelief(KbManipulation.getLoc(v.asString(), slot).element(toValue(this))));
            return l;
        }

        /**
         * Primitive entities print bare; queries and beliefs print their location in parentheses.
         */
        public String getTheoString() { return loc.size() == 1 ? loc.toString() : "(" + loc + ")"; }
        public RTWLocation getRTWLocation() { return loc; }

        public Belief getBelief(Slot slot, RTWValue value) { return getQuery(slot).getBelief(value); }
        public Belief getBelief(Object slot, Object value) { return getQuery(slot).getBelief(value); }
        public boolean addValue(Slot slot, RTWValue value) { return getQuery(slot).addValue(value); }
        public boolean addValue(Object slot, Object value) { return getQuery(slot).addValue(value); }
        public Belief addValueAndGetBelief(Slot slot, RTWValue value) { return getQuery(slot).addValueAndGetBelief(value); }
        public Belief addValueAndGetBelief(Object slot, Object value) { return getQuery(slot).addValueAndGetBelief(value); }
        public boolean deleteValue(Slot slot, RTWValue value) { return getQuery(slot).deleteValue(value); }
        public boolean deleteValue(Object slot, Object value) { return getQuery(slot).deleteValue(value); }
        public boolean deleteAllBeliefs(Slot slot) { return getQuery(slot).deleteAllBeliefs(); }
        public boolean deleteAllValues(Slot slot) { return getQuery(slot).deleteAllBeliefs(); }
        public boolean deleteAllValues(String slot) { return getQuery(slot).deleteAllBeliefs(); }

        @Override public String toString() { return getTheoString(); }
        @Override public boolean equals(Object o) {
            // Compares KbManipulation keys, so wrappers of different classes at one location are
            // equal; hashCode uses the same key to stay consistent.
            return o instanceof TCHEntity && KbManipulation.key(loc).equals(KbManipulation.key(((TCHEntity) o).loc));
        }
        @Override public int hashCode() { return KbManipulation.key(loc).hashCode(); }
    }

    public class TCHPrimitiveEntity extends TCHEntity implements PrimitiveEntity {
        protected TCHPrimitiveEntity(String name) { super(KbManipulation.getLoc(name)); }
        public String getName() { return loc.getPrimitiveEntity(); }
        @Override public String asString() { return getName(); }
    }

    /**
     * Adds no behaviour: the type marks a slot, and get and getSlot decide when one is made.
     */
    public class TCHSlot extends TCHPrimitiveEntity implements Slot {
        protected TCHSlot(String name) { super(name); }
    }

    public class TCHQuery extends TCHEntity implements Query {
        protected TCHQuery(RTWLocation loc) { super(loc); }

        /**
         * Built through the outer get, so it can be null when the parent is a name the KB lacks.
         */
        public Entity getQueryEntity() { return TCHTheo0.this.get(loc.parent()); }
        public Slot getQuerySlot() { return new TCHSlot(loc.lastAsSlot()); }

        /** As a bag, the query holds its values. */
        @Override public Iterable<RTWValue> iter() { return KbManipulation.getValue(loc).iter(); }
        @Override public int getNumValues() { return KbManipulation.getValue(loc).getNumValues(); }
        @Override public boolean isEmpty() { return getNumValues() == 0; }
        @Override public boolean isScalar() { return getNumValues() == 1; }
        @Override public String dump() { return KbManipulation.getValue(loc).toString(); }
        /**
         * The argument goes through toValue, so a primitive entity is matched by its name.
         */
        @Override public boolean contains(RTWValue v) { return KbManipulation.getValue(loc).contains(toValue(v)); }

        /**
         * A snapshot list, one belief per value present now; later changes are not reflected.
         */
        public Iterable<Belief> getBeliefs() {
            List<Belief> l = new ArrayList<Belief>();
            for (RTWValue v : iter()) l.add(new TCHBelief(loc.element(v)));
            return l;
        }
        public Belief getBelief(RTWValue value) { return getBelief((Object) value); }
        public Belief getBelief(Object value) {
            RTWValue v = toValue(value);
            return contains(v) ? new TCHBelief(loc.element(v)) : null;
        }
        public boolean addValue(RTWValue value) { return addValue((Object) value); }
        public boolean addValue(Object value) {
            RTWValue v = toValue(value);
            // Presence is checked before the write, so the result is true only when the value was
            // new.
            boolean had = contains(v);
            KbManipulation.addValue(loc, v, true, true);
            return !had;
        }
        public Belief addValueAndGetBelief(RTWValue value) { return addValueAndGetBelief((Object) value); }
        public Belief addValueAndGetBelief(Object value) {
            // The belief is returned whether or not the value was new.
            addValue(value);
            return new TCHBelief(loc.element(toValue(value)));
        }
        public boolean deleteValue(RTWValue value) { return deleteValue((Object) value); }
        public boolean deleteValue(Object value) {
            RTWValue v = toValue(value);
            // True only if the value was present before the delete.
            boolean had = contains(v);
            KbManipulation.deleteValue(loc, v, true);
            return had;
        }
        public boolean deleteAllBeliefs() {
            // True when the query held any value before it was cleared.
            boolean had = !isEmpty();
            KbManipulation.deleteAllSlotValues(loc, true);
            return had;
        }
    }

    public class TCHBelief extends TCHEntity implements Belief {
        protected TCHBelief(RTWLocation loc) { super(loc); }

        public Query getBeliefQuery() { return new TCHQuery(loc.parent()); }
        /**
         * The cast holds for beliefs made by get(RTWLocation), which makes a belief only when the
         * last item is not a String.
         */
        public RTWValue getBeliefValue() { return (RTWValue) KbManipulation.lastItem(loc); }
        public Entity getQueryEntity() { return getBeliefQuery().getQueryEntity(); }
        public Slot getQuerySlot() { return getBeliefQuery().getQuerySlot(); }

        /** The same fact seen from the value's side: (value inverse = entity). */
        public Belief getMirrorImage() {
            // Null unless the slot has an inverse, the belief sits on a primitive entity (entity,
            // slot, value: three items) and the value is a string. Example: (bob parent = ann)
            // with inverse "child" gives (ann child = bob). The mirror is built whether or not it
            // is stored.
            String inverse = inverseOf(getQuerySlot().getName());
            RTWValue v = getBeliefValue();
            if (inverse == null || loc.size() != 3 || !(v instanceof RTWStringValue)) return null;
            return new TCHBelief(KbManipulation.getLoc(v.asString(), inverse).element(new RTWStringValue(loc.getPrimitiveEntity())));
        }
        public boolean hasMirrorImage() { return getMirrorImage() != null; }
    }
}
