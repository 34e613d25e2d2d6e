package edu.cmu.ml.rtw.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator written as one method: getNext() returns the next element, or null at the end.
 * Subclasses call primeSimpleIterator() once they are ready to produce the first element.
 */
public abstract class SimpleIterator<T> implements Iterator<T> {
    private T next;

    /** The next element, or null when there is none. */
    protected abstract T getNext();

    /** Fetches the first element; call at the end of the subclass constructor. */
    protected void primeSimpleIterator() {
        next = getNext();
    }

    public boolean hasNext() {
        return next != null;
    }

    public T next() {
        if (next == null) throw new NoSuchElementException();
        T n = next;
        next = getNext();
        return n;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
