package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes things from the KB.  What value, location and predicate mean depends on deleteType:
 * <ul>
 * <li>slotvalue: value from the slot at location.</li>
 * <li>entity, noninstance: the entity named value, with all it holds and the inverse links to it.</li>
 * <li>orphanEntity: the same, if entity value has no generalizations left but the defaults
 *     (everycandidatething) and no candidate generalizations.</li>
 * <li>depromoteCat / decandidateCat: category location (every category if none) from the
 *     (candidate) generalizations of value; the ...Desc forms also its descendant categories.</li>
 * <li>depromoteRel / decandidateRel: value from the (candidate) values of relation predicate of
 *     entity location.</li>
 * <li>candsp: the source whose compound source is value from the candidate value at location
 *     (entity slot candidateValues value).</li>
 * <li>conceptInstances: every concept instance ("concept:category:name") below category predicate.</li>
 * <li>batch: each of the commands in batch, in order.</li>
 * </ul>
 */
public class RTWDeleteCommand extends TheoCommand {
    public String deleteType;
    public RTWValue value;
    public List<String> location;
    public RTWValue predicate;
    public String justification = "";
    public List<RTWDeleteCommand> batch;

    public RTWDeleteCommand(String deleteType, Object value, Object location, Object predicate) {
        this.deleteType = deleteType;
        this.value = toValue(value);
        this.predicate = toValue(predicate);
        if (location instanceof RTWLocation) this.location = pathOf((RTWLocation) location);
        else if (location instanceof RTWValue) this.location = list(((RTWValue) location).asString());
        else if (location instanceof String) this.location = list((String) location);
        else if (location != null) throw new RuntimeException("Bad location " + location);
    }

    /** A batch of the delete commands in cmds. */
    public RTWDeleteCommand(Collection<? extends TheoCommand> cmds) {
        deleteType = "batch";
        batch = new ArrayList<RTWDeleteCommand>();
        for (TheoCommand c : cmds) batch.add((RTWDeleteCommand) c);
    }

    /** A batch of the delete commands read from in. */
    public RTWDeleteCommand(TheoCommandInputStream in) {
        deleteType = "batch";
        batch = new ArrayList<RTWDeleteCommand>();
        while (in.hasNext()) batch.add((RTWDeleteCommand) in.next());
    }

    /** A command from its line in a Theo commands file. */
    public RTWDeleteCommand(String line) {
        Map<String, String> f = parseFields(line);
        if (!"RTWDelete".equals(f.get("name")))
            throw new RuntimeException("Not an RTWDelete command: " + line);
        deleteType = f.get("type");
        if (f.containsKey("value")) value = RTWValue.parse(f.get("value"));
        if (f.containsKey("location")) location = parsePath(f.get("location"));
        if (f.containsKey("predicate")) predicate = RTWValue.parse(f.get("predicate"));
        if (f.containsKey("justification")) justification = f.get("justification");
        if (f.containsKey("batch")) {
            batch = new ArrayList<RTWDeleteCommand>();
            for (String l : splitBatch(f.get("batch"))) batch.add(new RTWDeleteCommand(l));
        }
    }

    @Override public String toXML() {
        StringBuilder sb = start("RTWDelete");
        field(sb, "type", deleteType);
        if (value != null) field(sb, "value", value.toMachineString());
        if (location != null) field(sb, "location", pathText(location));
        if (predicate != null) field(sb, "predicate", predicate.toMachineString());
        if (!justification.isEmpty()) field(sb, "justification", justification);
        if (batch != null) {
            sb.append("<batch>");
            for (RTWDeleteCommand c : batch) sb.append(c.toXML());
            sb.append("</batch>");
        }
        return sb.append("</command>").toString();
    }

    public void execute() {
        synchronized (KbManipulation.class) {
            if (deleteType.equals("batch")) {
                for (RTWDeleteCommand c : batch) c.execute();
            } else if (deleteType.equals("slotvalue")) {
                KbManipulation.deleteValue(KbManipulation.getLoc(location), value, true);
            } else if (deleteType.equals("entity") || deleteType.equals("noninstance")) {
                deleteEntity(value.asString());
            } else if (deleteType.equals("orphanEntity")) {
                String e = value.asString();
                boolean orphan = KbManipulation.getValue(KbManipulation.getCandidateValues(e, "generalizations")).isEmpty();
                for (RTWValue g : KbManipulation.getValue(KbManipulation.getLoc(e, "generalizations")).iter())
                    if (!g.asString().endsWith("everycandidatething")) orphan = false;
                if (orphan && KbManipulation.isEntity(e)) deleteEntity(e);
            } else if (deleteType.startsWith("depromoteCat") || deleteType.startsWith("decandidateCat")) {
                boolean candidate = deleteType.startsWith("decandidate");
                RTWLocation gens = KbManipulation.getLoc(value, "generalizations");
                if (candidate) gens = KbManipulation.getCandidateValues(gens);
                Set<String> cats = new HashSet<String>();
                if (location == null) {
                    for (RTWValue v : KbManipulation.getValue(gens).iter()) cats.add(v.asString());
                } else {
                    cats.add(location.get(0));
                    if (deleteType.endsWith("Desc")) cats.addAll(descendants(location.get(0)));
                }
                for (String c : cats) KbManipulation.deleteValue(gens, new RTWStringValue(c), true);
            } else if (deleteType.equals("depromoteRel") || deleteType.equals("decandidateRel")) {
                RTWLocation l = KbManipulation.getLoc(location.get(0), predicate);
                if (deleteType.equals("decandidateRel")) l = KbManipulation.getCandidateValues(l);
                KbManipulation.deleteValue(l, value, true);
            } else if (deleteType.equals("candsp")) {
                RTWLocation l = KbManipulation.getLoc(location.subList(0, location.size() - 1))
                    .element(new RTWStringValue(location.get(location.size() - 1))).subslot(KbManipulation.SOURCE);
                RTWArrayListValue n = new RTWArrayListValue();
                for (RTWValue v : KbManipulation.read(l))
                    if (!new OldSourceProb(AbstractSourceProb.fromRTWValue(v)).getCompoundSource().equals(value.asString()))
                        n.add(v);
                KbManipulation.write(l, n);
            } else if (deleteType.equals("conceptInstances")) {
                for (String e : descendants(predicate.asString()))
                    if (e.startsWith("concept:") && e.indexOf(":", 8) > 0) deleteEntity(e);
            } else {
                throw new RuntimeException("Unknown delete type \"" + deleteType + "\"");
            }
        }
    }

    /** Everything below entity e by (candidate) specializations. */
    protected static Set<String> descendants(String e) {
        Set<String> seen = new HashSet<String>();
        LinkedList<String> todo = new LinkedList<String>();
        todo.add(e);
        while (!todo.isEmpty()) {
            RTWLocation s = KbManipulation.getLoc(todo.removeFirst(), "specializations");
            List<RTWValue> l = new ArrayList<RTWValue>(KbManipulation.read(s));
            l.addAll(KbManipulation.read(KbManipulation.getCandidateValues(s)));
            for (RTWValue v : l)
                if (seen.add(v.asString())) todo.add(v.asString());
        }
        seen.remove(e);
        return seen;
    }

    /** Removes entity e: its values (with their inverse links) and everything under it. */
    protected static void deleteEntity(String e) {
        RTWLocation loc = KbManipulation.getLoc(e);
        for (String s : KbManipulation.getSubSlots(loc)) {
            RTWLocation sl = loc.subslot(s);
            KbManipulation.deleteAllSlotValues(KbManipulation.getCandidateValues(sl), true);
            KbManipulation.deleteAllSlotValues(sl, true);
        }
        KbManipulation.deleteTree(loc);
    }

    protected static RTWValue toValue(Object o) {
        if (o == null || o instanceof RTWValue) return (RTWValue) o;
        if (o instanceof String) return new RTWStringValue((String) o);
        throw new RuntimeException("Bad value " + o);
    }

    protected static List<String> list(String s) {
        List<String> l = new ArrayList<String>();
        l.add(s);
        return l;
    }
}
