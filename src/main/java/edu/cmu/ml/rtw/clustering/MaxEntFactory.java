/*
 * Declares an empty class with no fields or methods.
 */
package edu.cmu.ml.rtw.clustering;

public class MaxEntFactory {
}
