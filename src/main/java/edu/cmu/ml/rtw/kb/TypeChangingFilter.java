package edu.cmu.ml.rtw.kb;

/**
 * Picks some objects of one type and turns them into another.
 */
public interface TypeChangingFilter<F, T> {
    boolean passes(F from);
    T convert(F from);
}
