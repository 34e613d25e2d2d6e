/*
 * Collects commands in memory: write appends and rewind clears, both under the instance lock.
 * getInputStream copies the collection at call time, so reading it is unaffected by later writes
 * or rewinds.
 */
package edu.cmu.ml.rtw.kb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Keeps written commands in a collection (a new list, or the one given).
 */
public class TheoCommandCollectionWriter extends TheoCommandOutputStream {
    protected final Collection<TheoCommand> commands;

    public TheoCommandCollectionWriter() {
        this(new ArrayList<TheoCommand>());
    }

    public TheoCommandCollectionWriter(Collection<TheoCommand> commands) {
        // A caller's collection is used as given, so written commands appear in it and rewind
        // empties it.
        this.commands = commands;
    }

    @Override public synchronized void write(TheoCommand cmd) {
        commands.add(cmd);
    }

    @Override public synchronized void rewind() {
        commands.clear();
    }

    /** Reads the commands written so far. */
    public synchronized TheoCommandInputStream getInputStream() {
        // The copy is taken under the lock, so a concurrent write cannot change what is read.
        final Iterator<TheoCommand> it = new ArrayList<TheoCommand>(commands).iterator();
        return new TheoCommandInputStream() {
            // Counts the commands returned so far, so the position string gives the 1-based index
            // of the last one.
            int n = 0;
            public boolean hasNext() {
                return it.hasNext();
            }
            public TheoCommand next() {
                n++;
                return it.next();
            }
            public String getPositionString() {
                return "command collection:" + n;
            }
        };
    }
}
