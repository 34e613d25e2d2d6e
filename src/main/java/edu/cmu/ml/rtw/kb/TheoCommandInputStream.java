package edu.cmu.ml.rtw.kb;

import java.util.Iterator;

/**
 * Somewhere Theo commands are read from, in order.
 */
public abstract class TheoCommandInputStream implements Iterator<TheoCommand> {

    public abstract boolean hasNext();

    public abstract TheoCommand next();

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public void close() {
    }

    /** Where the last command returned came from, for messages. */
    public abstract String getPositionString();
}
