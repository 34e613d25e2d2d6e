package edu.cmu.ml.rtw.kb;

/**
 * Somewhere Theo commands are written to.
 */
public abstract class TheoCommandOutputStream {

    public abstract void write(TheoCommand cmd);

    /** Writes every command of in, in order. */
    public void write(TheoCommandInputStream in) {
        while (in.hasNext()) write(in.next());
    }

    /** Discards what was written so far. */
    public abstract void rewind();

    public void close() {
    }
}
