/*
 * Renames an entity in the KB, or runs a list of renames, as a Theo command that can be built from
 * arguments, from other commands or from its own serialized line, and written back with toXML. For
 * an entity, execute copies the whole tree under the old name to the new name. It then visits
 * every promoted and candidate value in the copied slots and replaces the old name with the new
 * one in each value's inverse slot. It deletes the old tree last. All of this runs under the
 * KbManipulation class lock.
 */
package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Renames things in the KB.  renameType "entity": entity from becomes entity to, keeping all it
 * holds, and the inverse links to it follow.  "batch": each command of batch, in order.
 */
public class RTWRenameCommand extends TheoCommand {
    public String renameType;
    public String from;
    public String to;
    public List<RTWRenameCommand> batch;

    /** from and to are names, as Strings or string values. */
    public RTWRenameCommand(String renameType, Object from, Object to) {
        this.renameType = renameType;
        this.from = KbManipulation.name(from);
        this.to = KbManipulation.name(to);
    }

    /** A batch of the rename commands in cmds. */
    public RTWRenameCommand(Collection<? extends TheoCommand> cmds) {
        renameType = "batch";
        batch = new ArrayList<RTWRenameCommand>();
        // Each command is cast, so a command of any other class throws ClassCastException here and
        // the batch is never built.
        for (TheoCommand c : cmds) batch.add((RTWRenameCommand) c);
    }

    /** A command from its line in a Theo commands file. */
    public RTWRenameCommand(String line) {
        Map<String, String> f = parseFields(line);
        if (!"RTWRename".equals(f.get("name")))
            throw new RuntimeException("Not an RTWRename command: " + line);
        renameType = f.get("type");
        from = f.get("from");
        to = f.get("to");
        // Each nested line is parsed by this same constructor, so batches may nest.
        if (f.containsKey("batch")) {
            batch = new ArrayList<RTWRenameCommand>();
            for (String l : splitBatch(f.get("batch"))) batch.add(new RTWRenameCommand(l));
        }
    }

    @Override public String toXML() {
        StringBuilder sb = start("RTWRename");
        field(sb, "type", renameType);
        field(sb, "from", from);
        field(sb, "to", to);
        if (batch != null) {
            sb.append("<batch>");
            for (RTWRenameCommand c : batch) sb.append(c.toXML());
            sb.append("</batch>");
        }
        return sb.append("</command>").toString();
    }

    public void execute() {
        // Java monitors are reentrant, so the nested execute calls of a batch take this lock again
        // without blocking, and other code locking on KbManipulation.class waits for the whole
        // batch to finish.
        synchronized (KbManipulation.class) {
            if (renameType.equals("batch")) {
                for (RTWRenameCommand c : batch) c.execute();
            } else if (renameType.equals("entity")) {
                // The target must not exist yet, so copyTree never merges the old entity's values
                // into another entity's existing ones.
                if (KbManipulation.isEntity(to)) throw new RuntimeException("Cannot rename " + from + " to existing entity " + to);
                RTWLocation o = KbManipulation.getLoc(from), n = KbManipulation.getLoc(to);
                copyTree(o, n);
                RTWValue oldName = new RTWStringValue(from), newName = new RTWStringValue(to);
                for (String s : KbManipulation.getSubSlots(n)) {
                    RTWLocation sl = n.subslot(s);
                    // Promoted and candidate values are both scanned, because either kind may
                    // point at an entity whose inverse slot lists the old name.
                    for (RTWLocation l : new RTWLocation[] {sl, KbManipulation.getCandidateValues(sl)}) {
                        for (RTWValue v : KbManipulation.read(l)) {
                            RTWLocation inv = KbManipulation.inverseLocation(l, v);
                            // This check also skips repeat visits: if two slots point at the same
                            // entity through the same inverse slot, the first visit replaces the
                            // old name, and the second visit no longer finds it.
                            if (inv == null || !KbManipulation.read(inv).contains(oldName)) continue;
                            // The subtree under the old element is copied before the old value is
                            // deleted, so anything recorded under that element moves to the new
                            // one.
                            copyTree(inv.element(oldName), inv.element(newName));
                            KbManipulation.addValue(inv, newName, true, false);
                            KbManipulation.deleteValue(inv, oldName, false);
                        }
                    }
                }
                // The old tree is deleted only after every inverse slot has been rewritten.
                KbManipulation.deleteTree(o);
            } else {
                throw new RuntimeException("Unknown rename type \"" + renameType + "\"");
            }
        }
    }

    /** Copies everything at and under location o to location n. */
    protected static void copyTree(RTWLocation o, RTWLocation n) {
        // Empty lists are not written, so the copy creates no empty value entries at n.
        RTWListValue l = KbManipulation.read(o);
        if (!l.isEmpty()) KbManipulation.write(n, l);
        // For each subslot, both the subslot's own subtree and the subtree under each of its
        // values (element-level data) are copied.
        for (String s : KbManipulation.getSubSlots(o)) {
            copyTree(o.subslot(s), n.subslot(s));
            for (RTWValue v : KbManipulation.read(o.subslot(s)))
                copyTree(o.subslot(s).element(v), n.subslot(s).element(v));
        }
    }
}
